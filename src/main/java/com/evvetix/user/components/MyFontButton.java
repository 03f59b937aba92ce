/*
 * Plain AppCompatButton subclass; its two pass-through constructors let it be built in code or
 * inflated from XML with attributes, and it adds no behaviour.
 */
package com.evvetix.user.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button of the app's regular font. No font file is shipped, so it draws with the theme's font.
 */
public class MyFontButton extends AppCompatButton {

    public MyFontButton(Context context) {
        super(context);
    }

    public MyFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
