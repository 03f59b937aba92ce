/*
 * Lists countries in a searchable dialog and reports a tapped row to an abstract callback. The
 * constructor inflates the layout and connects the list to a CountryCodeAdapter built from the
 * given countries. Then onCreate, which runs when the dialog is first shown, attaches the search
 * watcher and the row touch listener; both rely on the adapter made earlier. Each keystroke sends
 * the whole search text to the adapter's filter. Unlike the other dialogs here, this one stays
 * cancelable.
 */
package com.evvetix.user.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.R;
import com.evvetix.user.adapter.CountryCodeAdapter;
import com.evvetix.user.listeners.OnItemClickListener;
import com.evvetix.user.listeners.RecyclerItemTouchListener;
import com.evvetix.user.models.datamodels.Country;

import java.util.ArrayList;

public abstract class CountryCodeDialog extends Dialog {

    /**
     * Kept for onCreate, which needs it to build the touch listener.
     */
    private Context context;
    private RecyclerView recyclerView;
    private MyFontEdittextView searchInput;
    private CountryCodeAdapter adapter;

    public CountryCodeDialog(Context context, ArrayList<Country> countries) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_country_code);
        recyclerView = findViewById(R.id.rcvCountryCode);
        searchInput = findViewById(R.id.etCountrySearch);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new CountryCodeAdapter(countries);
        recyclerView.setAdapter(adapter);
        this.context = context;

        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // On every change the filter receives the full current text, not just the changed
                // characters.
                if (adapter!= null)
                    adapter.getFilter().filter(s);
                else
                    Log.d("filter", "no filter availible");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(context, recyclerView, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The list passed alongside the position is the one the adapter holds now, not the
                // constructor argument, so the subclass indexes the same list the rows were drawn
                // from.
                onCountrySelected(position , adapter.getCountries());
            }

            // Long presses are ignored.
            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    public abstract void onCountrySelected(int position , ArrayList<Country> countries);
}
