/*
 * Lists countries with name and phone code and filters them by the start of the name. getFilter
 * builds one CountryFilter on first use, which copies the list at that moment; each search runs
 * against that copy and publishResults replaces the adapter's list and redraws. getCountries
 * returns whichever list is current, so a row position should be looked up there, not in the list
 * first passed in.
 */
package com.evvetix.user.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.R;
import com.evvetix.user.models.datamodels.Country;

import java.util.ArrayList;

public class CountryCodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Replaced by publishResults with the filtered list, so row positions refer to the current
     * results.
     */
    private ArrayList<Country> countries;
    private Filter filter;

    public CountryCodeAdapter(ArrayList<Country> countries) {
        this.countries = countries;
    }


    @Override
    public int getItemCount() {
        return countries.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateCountryHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCountry((CountryViewHolder) holder, position);
    }


    protected static class CountryViewHolder extends RecyclerView.ViewHolder {
        TextView codeText;
        TextView nameText;
        TextView flagText;
        View divider;

        public CountryViewHolder(View itemView) {
            super(itemView);
            codeText = (TextView) itemView.findViewById(R.id.tvCountryCodeDigit);
            nameText = (TextView) itemView.findViewById(R.id.tvCountryName);
            flagText = (TextView) itemView.findViewById(R.id.tvFlag);
            divider = itemView.findViewById(R.id.viewDiveCountry);
        }
    }


    public CountryViewHolder inflateCountryHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country_code, parent, false);
        return new CountryViewHolder(view);
    }


    public void bindCountry(CountryViewHolder holder, int position) {
        holder.codeText.setText(countries.get(position).getCountryPhoneCode());
        holder.nameText.setText(countries.get(position).getCountryName());
    }


    public ArrayList<Country> getCountries() {
        return countries;
    }


    @Override
    public Filter getFilter() {
        // Created once; countries added to the list after this first call are not in the filter's
        // copy.
        if (filter == null) {
            filter = new CountryFilter(countries);
        }
        return filter;
    }


    private class CountryFilter extends Filter {
        private ArrayList<Country> allCountries = new ArrayList<Country>();

        public CountryFilter(ArrayList<Country> countries) {
            synchronized (this) {
                allCountries.addAll(countries);
            }
        }


        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String query = constraint.toString();
            FilterResults results = new FilterResults();
            // An empty query returns the filter's full copy, restoring every country.
            if (query.length() > 0) {
                ArrayList<Country> matchedCountries = new ArrayList<>();

                for (Country country : allCountries) {
                    // Case-insensitive prefix match: the query in matches India and Indonesia but
                    // not Bahrain.
                    if (country.getCountryName().toUpperCase().startsWith(query.toUpperCase())) {
                        matchedCountries.add(country);
                    }
                }
                results.values = matchedCountries;
                results.count = matchedCountries.size();
            } else {
                synchronized (this) {
                    results.values = allCountries;
                    results.count = allCountries.size();
                }
            }
            return results;
        }


        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // With no matches the list is left as it was, so the previous results stay on screen.
            if (filterResults.count != 0) {
                // For an empty query this is the filter's own copy, which the adapter then holds
                // directly.
                countries = (ArrayList<Country>) filterResults.values;
                notifyDataSetChanged();
            }
        }
    }
}
