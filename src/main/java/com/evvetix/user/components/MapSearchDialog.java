/*
 * Wires a text field, a result list and a close icon to one SearchAdapter, which holds the query
 * and the optional location bias. Every edit resets the adapter's address, and a tap asks the
 * adapter to look up the place at that position. The lookup's answer reaches onPlaceSelected only
 * while the dialog is still showing. The window is stretched to fill the screen in both
 * directions.
 */
package com.evvetix.user.components;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.evvetix.user.R;
import com.evvetix.user.adapter.SearchAdapter;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;

/**
 * Full-screen address search. The field starts with the given address; each change lists the
 * place predictions for it, biased towards the given position. A tapped prediction is looked up
 * and handed, with the request type the dialog was opened with, to onPlaceSelected; then the
 * dialog closes.
 */
public abstract class MapSearchDialog extends Dialog {
    /**
     * Kept only to be returned with the result, so one handler can serve several kinds of request.
     */
    private final int requestType;
    private final SearchAdapter searchAdapter;

    /**
     * @param latLng      position to bias the search towards, or null
     * @param address     text the search field starts with, or null
     * @param requestType passed back unchanged to onPlaceSelected
     */
    public MapSearchDialog(Context context, LatLng latLng, String address, int requestType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_map_search);
        this.requestType = requestType;

        searchAdapter = new SearchAdapter(context);
        // Both corners of the bias rectangle are the given point, so the bias is that single
        // position; without a point no bias is set.
        if (latLng != null) {
            searchAdapter.setBounds(RectangularBounds.newInstance(latLng, latLng));
        }
        ListView resultList = findViewById(R.id.lvSearchResults);
        resultList.setAdapter(searchAdapter);
        resultList.setOnItemClickListener((parent, view, position, id) -> onPredictionClick(position));
        findViewById(R.id.ivSearchClose).setOnClickListener(v -> dismiss());

        MyFontEdittextView addressInput = findViewById(R.id.etSearchAddress);
        // The text is set before the watcher is attached, so filling the field does not fire the
        // watcher; the setAddress call below covers the initial text once.
        addressInput.setText(address);
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchAdapter.setAddress(s.toString());
            }
        });
        searchAdapter.setAddress(address);

        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }

    /**
     * The lookup answers through a callback, possibly after the dialog was closed; onPlaceSelected
     * runs before dismiss, so the subclass handles the place while the dialog is still open.
     */
    private void onPredictionClick(int position) {
        searchAdapter.getPlace(position, (placeAddress, latLng) -> {
            // A lookup that answers after the dialog was closed selects nothing.
            if (isShowing()) {
                onPlaceSelected(placeAddress, latLng, requestType);
                dismiss();
            }
        });
    }

    public abstract void onPlaceSelected(String address, LatLng latLng, int requestType);
}
