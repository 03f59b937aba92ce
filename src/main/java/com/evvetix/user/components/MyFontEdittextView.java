/*
 * Plain AppCompatEditText subclass; its two pass-through constructors let it be built in code or
 * inflated from XML with attributes, and it adds no behaviour.
 */
package com.evvetix.user.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text of the app's regular font. No font file is shipped, so it draws with the theme's font.
 */
public class MyFontEdittextView extends AppCompatEditText {

    public MyFontEdittextView(Context context) {
        super(context);
    }

    public MyFontEdittextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
