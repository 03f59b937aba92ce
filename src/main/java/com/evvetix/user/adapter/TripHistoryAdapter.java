/*
 * Turns one flat list into day headers and trip rows, choosing each row's kind by looking its
 * position up in the header set. Both kinds read their text from the Trip at the same index, and
 * both the day label and the row time come from the one server date string via parseDate. A tap on
 * a trip row starts the detail screen. Nothing is copied, so the caller must notify the adapter
 * after changing either collection.
 */
package com.evvetix.user.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.R;
import com.evvetix.user.TripHistoryDetailActivity;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.models.datamodels.Trip;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.CurrencyFormatter;
import com.evvetix.user.utils.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Past trips grouped by day. Rows whose positions are in headerPositions are day headers (a Trip
 * with only its date set); every other row is a trip, and a tap on it opens its detail screen.
 * The caller owns both collections and refills them in place.
 */
public class TripHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_TRIP = 1;

    private final Context context;
    /**
     * Headers and trips share this list, so its size is the row count.
     */
    private final ArrayList<Trip> trips;
    private final TreeSet<Integer> headerPositions;
    /**
     * Used for days before yesterday; Locale.US keeps the month name in English whatever the
     * device language.
     */
    private final SimpleDateFormat headerFormat = new SimpleDateFormat("d MMMM yyyy", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);

    public TripHistoryAdapter(Context context, ArrayList<Trip> trips, TreeSet<Integer> headerPositions) {
        this.context = context;
        this.trips = trips;
        this.headerPositions = headerPositions;
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A position missing from the set is a trip, so an empty set shows every row as a trip.
        return headerPositions.contains(position) ? TYPE_HEADER : TYPE_TRIP;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.item_trip_history_header, parent, false));
        }
        return new TripViewHolder(inflater.inflate(R.layout.item_trip_history, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // For a header row only the Trip's date is read.
        Trip trip = trips.get(position);
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).dateText.setText(getDayLabel(parseDate(trip.getDate())));
        } else {
            bindTrip((TripViewHolder) holder, trip);
        }
    }

    private void bindTrip(TripViewHolder holder, final Trip trip) {
        // A missing or unparsable date comes back null and leaves the time blank rather than
        // failing the bind.
        Date date = parseDate(trip.getDate());
        holder.timeText.setText(date == null ? "" : timeFormat.format(date));
        // The resource text is joined straight to the number, so any separating space must be part
        // of the resource.
        holder.tripNumberText.setText(context.getString(R.string.text_trip_number) + trip.getTripNumber());
        holder.sourceText.setText(trip.getSourceName());
        holder.destinationText.setText(trip.getDestinationName());
        holder.fareText.setText(CurrencyFormatter.getInstance(context)
                .getCurrencyFormat(trip.getCurrencyCode()).format(trip.getTotalFare()));
        // Set on each bind because holders are recycled; the listener captures the trip bound now,
        // so a reused row opens the trip it shows.
        holder.itemView.setOnClickListener(v -> openTripDetail(trip));
    }

    private void openTripDetail(Trip trip) {
        Intent intent = new Intent(context, TripHistoryDetailActivity.class);
        intent.putExtra("trip_id", trip.getTripId());
        intent.putExtra("unit", trip.getUnit());
        context.startActivity(intent);
        // The slide animation needs an Activity; any other Context opens the screen with the
        // default transition.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Server dates (and the header dates the activity writes) use the server date-time format.
     */
    private Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            return ResponseValidator.getInstance().serverTimeFormat.parse(date);
        } catch (ParseException e) {
            // A malformed string is logged and treated as no date, so one bad row does not stop
            // the list.
            LogUtils.logException(TripHistoryAdapter.class.getSimpleName(), e);
            return null;
        }
    }

    /**
     * Checks today, then yesterday, then falls back to the full date; DateUtils.isToday judges in
     * the device's time zone.
     */
    private String getDayLabel(Date date) {
        if (date == null) {
            return "";
        }
        if (DateUtils.isToday(date.getTime())) {
            return context.getString(R.string.text_today);
        }
        // Yesterday is found by adding one day and asking whether that is today: 23:00 yesterday
        // plus 24 hours is 23:00 today.
        if (DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS)) {
            return context.getString(R.string.text_yesterday);
        }
        return headerFormat.format(date);
    }

    protected static class HeaderViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView dateText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.tvHistoryDate);
        }
    }

    /**
     * Looks the five views up once per created row; the trip layout must contain all five ids.
     */
    protected static class TripViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView timeText;
        MyFontTextView tripNumberText;
        MyFontTextView sourceText;
        MyFontTextView destinationText;
        MyFontTextView fareText;

        public TripViewHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tvHistoryTime);
            tripNumberText = itemView.findViewById(R.id.tvHistoryTripNumber);
            sourceText = itemView.findViewById(R.id.tvHistorySource);
            destinationText = itemView.findViewById(R.id.tvHistoryDestination);
            fareText = itemView.findViewById(R.id.tvHistoryFare);
        }
    }
}
