/*
 * Plain AppCompatTextView subclass; its two pass-through constructors let it be built in code or
 * inflated from XML with attributes, and it adds no behaviour.
 */
package com.evvetix.user.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view of the app's medium-weight font. No font file is shipped, so it draws with the theme's font.
 */
public class MyFontTextViewMedium extends AppCompatTextView {

    public MyFontTextViewMedium(Context context) {
        super(context);
    }

    public MyFontTextViewMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
