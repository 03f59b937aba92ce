/*
 * Reads the two string arrays into matching lists once, at construction, and shows the names in a
 * plain one-line list. The tapped list position indexes both lists, so the name and code passed on
 * always come from the same array index.
 */
package com.evvetix.user.components;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evvetix.user.R;

import java.util.ArrayList;

/**
 * Lists the languages of the parallel arrays language_name and language_code. A tap hands the
 * name and code at that index to the subclass, which dismisses the dialog.
 */
public abstract class LanguageDialog extends Dialog {
    /**
     * Names shown in the list; codes holds the code at the same index.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<String> codes = new ArrayList<>();

    public LanguageDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_language);

        TypedArray nameArray = context.getResources().obtainTypedArray(R.array.language_name);
        TypedArray codeArray = context.getResources().obtainTypedArray(R.array.language_code);
        // Using the shorter length keeps both lists equal in size: with five names and four codes
        // only the first four languages are listed.
        int length = Math.min(nameArray.length(), codeArray.length());
        for (int i = 0; i < length; i++) {
            names.add(nameArray.getString(i));
            codes.add(codeArray.getString(i));
        }
        // TypedArrays must be recycled once read; the strings were already copied into the lists.
        nameArray.recycle();
        codeArray.recycle();

        ListView languageList = findViewById(R.id.lvLanguages);
        languageList.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        languageList.setOnItemClickListener((parent, view, position, id) ->
                onLanguageSelected(names.get(position), codes.get(position)));

        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public abstract void onLanguageSelected(String name, String languageCode);
}
