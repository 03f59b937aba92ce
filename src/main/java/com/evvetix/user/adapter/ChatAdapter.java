/*
 * Binds chat messages from a Firebase query into rows whose layout holds both a sent and a
 * received bubble, only one of which is shown. The raw FirebaseRecyclerAdapter type passes each
 * item as Object, so onBindViewHolder casts it to ChatMessage and the holder to MessageViewHolder.
 * bindMessage picks the side by message type, reads the timestamp with a format that depends on
 * that side and reprints it, and for received messages still unread asks the owning ChatActivity
 * to mark them read.
 */
package com.evvetix.user.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.evvetix.user.ChatActivity;
import com.evvetix.user.R;
import com.evvetix.user.models.datamodels.ChatMessage;
import com.evvetix.user.network.ResponseValidator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChatAdapter extends FirebaseRecyclerAdapter {
    /**
     * The 'Z' is quoted, so it is matched as a literal letter and not read as a zone; the UTC zone
     * set in the constructor is what makes the parsed time count as UTC.
     */
    private SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    /**
     * No zone is set, so times are printed in the device's default zone, as day-month-year and
     * 24-hour time.
     */
    private SimpleDateFormat displayFormat;
    private ResponseValidator responseValidator;
    private ChatActivity activity;

    public ChatAdapter(ChatActivity activity, FirebaseRecyclerOptions<ChatMessage> options) {
        super(options);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        displayFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm", Locale.US);
        responseValidator = ResponseValidator.getInstance();
        this.activity = activity;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateMessageHolder(parent, viewType);
    }


    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, Object o) {
        bindMessage((MessageViewHolder) viewHolder, position, (ChatMessage) o);
    }


    protected static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView receiveMessageText;
        TextView sentMessageText;
        TextView readText;
        TextView receiveTimeText;
        TextView sentTimeText;
        LinearLayout receiveLayout;
        LinearLayout sentLayout;

        public MessageViewHolder(View itemView) {
            super(itemView);
            receiveMessageText = (TextView) itemView.findViewById(R.id.tvReceiveMessage);
            sentMessageText = (TextView) itemView.findViewById(R.id.tvSentMessage);
            readText = (TextView) itemView.findViewById(R.id.tvRead);
            receiveTimeText = (TextView) itemView.findViewById(R.id.tvReceiveTime);
            sentTimeText = (TextView) itemView.findViewById(R.id.tvSentTime);
            receiveLayout = (LinearLayout) itemView.findViewById(R.id.llReceive);
            sentLayout = (LinearLayout) itemView.findViewById(R.id.llSent);
        }
    }


    public MessageViewHolder inflateMessageHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false));
    }


    /**
     * When parsing fails the time text is not touched and keeps what a recycled row last showed;
     * the read label is only set on the sent side.
     */
    protected void bindMessage(MessageViewHolder holder, int position, ChatMessage message) {
        // Type 10 is shown on the sent side, everything else on the received side
        if (message.getType() == 10) {
            holder.sentLayout.setVisibility(View.VISIBLE);
            holder.receiveLayout.setVisibility(View.GONE);
            holder.sentMessageText.setText(message.getMessage());
            try {
                // Sent messages are read with the ISO format above, received ones with the server
                // format from ResponseValidator.
                Date sentDate = isoFormat.parse(message.getTime());
                String sentTime = displayFormat.format(sentDate);
                holder.sentTimeText.setText(sentTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Cleared when unread so a recycled row does not keep an earlier read label.
            if (message.isIs_read()) {
                holder.readText.setText(R.string.text_read);
            } else {
                holder.readText.setText("");
            }
        } else {
            holder.sentLayout.setVisibility(View.GONE);
            holder.receiveLayout.setVisibility(View.VISIBLE);
            holder.receiveMessageText.setText(message.getMessage());
            try {
                Date sentDate = responseValidator.serverTimeFormat.parse(message.getTime());
                String sentTime = displayFormat.format(sentDate);
                holder.receiveTimeText.setText(sentTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (!message.isIs_read()) {
                // Runs on every bind of an unread received message, so it can fire again on scroll
                // until the message's read flag changes in the data.
                activity.markAsRead(message.getId());
            }
        }
    }
}
