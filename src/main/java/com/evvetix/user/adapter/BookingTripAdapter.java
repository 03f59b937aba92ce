/*
 * Shows booked trips in a RecyclerView, one row per Trip with the day and month, the clock time
 * and the address. Both RecyclerView callbacks delegate to inflateBookingHolder and bindBooking,
 * and the bind cast assumes every holder came from inflateBookingHolder. bindBooking parses the
 * server booking time, moves it by the trip's own zone offset and prints it through three
 * formatters that every row shares, so their zone is reset to UTC on each bind.
 */
package com.evvetix.user.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.R;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.models.datamodels.Trip;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BookingTripAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list object itself, read on every count and bind; the adapter does not notify
     * on its own, so whoever changes the list must call a notify method.
     */
    private ArrayList<Trip> trips;
    /**
     * Shared by all rows and used only from bindBooking; Locale.US keeps month names and the AM/PM
     * marker in English whatever the device locale.
     */
    private SimpleDateFormat monthFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dayFormat;

    public BookingTripAdapter(ArrayList<Trip> trips) {
        this.trips = trips;
        timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
        monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.US);
        // Day of month without padding, such as 7, so the result can go straight to
        // Integer.parseInt.
        dayFormat = new SimpleDateFormat("d", Locale.US);
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateBookingHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBooking((BookingViewHolder) holder, position);
    }


    protected static class BookingViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView addressText;
        MyFontTextView dateText;
        MyFontTextView timeText;

        public BookingViewHolder(View itemView) {
            super(itemView);
            dateText = (MyFontTextView) itemView.findViewById(R.id.tvBookingDate);
            addressText = (MyFontTextView) itemView.findViewById(R.id.tvBookingAddress);
            timeText = (MyFontTextView) itemView.findViewById(R.id.tvBookingTime);
        }
    }


    public BookingViewHolder inflateBookingHolder(ViewGroup parent, int viewType) {
        View bookingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_booking_trip, parent, false);
        return new BookingViewHolder(bookingView);
    }


    public void bindBooking(BookingViewHolder holder, int position) {
        try {
            Date trip_date = ResponseValidator.getInstance().serverTimeFormat.parse(trips.get(position).getBookingTime());
            // An unknown zone ID makes TimeZone.getTimeZone return GMT, so the offset is zero and
            // the UTC time is shown; getOffset counts daylight time at that instant, e.g. 10:00
            // UTC in a zone at +5:30 prints as 3:30 PM.
            TimeZone src = TimeZone.getTimeZone(trips.get(position).getTimeZone());
            // Shift by the trip's zone offset so the UTC formatters below print the local time
            trip_date.setTime(trip_date.getTime() + src.getOffset(trip_date.getTime()));
            // Without UTC here the formatters would apply the device zone on top of the shift
            // already added.
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            monthFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The day is formatted, parsed back to an int and given to
            // DialogUtils.getDayWithSuffix, then joined with the full month name and four-digit
            // year.
            String orgDay = DialogUtils.getDayWithSuffix(Integer.parseInt(dayFormat.format(trip_date)));
            holder.dateText.setText(orgDay + " " + monthFormat.format(trip_date));
            holder.timeText.setText(timeFormat.format(trip_date));
            holder.addressText.setText(trips.get(position).getAddress());
        } catch (ParseException e) {
            // On a parse failure the date and time are cleared and the address is set, so a
            // recycled row shows nothing of another trip.
            LogUtils.logException(BookingTripAdapter.class.getSimpleName(), e);
            holder.dateText.setText("");
            holder.timeText.setText("");
            holder.addressText.setText(trips.get(position).getAddress());
        }
    }
}
