/*
 * Runs a live chat for the current trip, stored in Firebase Realtime Database under a child keyed
 * by the trip id. initFirebase must run before setupRecycler, because the query is built from
 * databaseReference and roomId. A FirebaseUI adapter renders the messages and only receives
 * updates between onResume and onPause. Sending pushes a new key under the room, writes a
 * ChatMessage there with a UTC timestamp, and clears the input. markAsRead writes the is_read flag
 * of one message.
 */
package com.evvetix.user;

import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.evvetix.user.adapter.ChatAdapter;
import com.evvetix.user.models.datamodels.ChatMessage;
import com.evvetix.user.utils.LocationHelper;
import com.evvetix.user.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChatActivity extends BaseActivity implements LocationHelper.LocationCallback {

    private RecyclerView recyclerView;
    private Button sendButton;
    private EditText messageEditText;
    private SimpleDateFormat timeFormat;
    /**
     * Replaced with the trip id in initFirebase before any query or write uses it.
     */
    private String roomId = "Demo";
    private DatabaseReference databaseReference;
    private ChatAdapter chatAdapter;

    /**
     * Turns each database snapshot into a ChatMessage through Firebase's class mapping; the
     * adapter's parser delegates to this.
     */
    private static ChatMessage toMessageModel(DataSnapshot snapshot) {
        return snapshot.getValue(ChatMessage.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setupToolbar();
        setToolbarTitle(getResources().getString(R.string.text_chat_to_driver) + " " + appSession.getFirstName() + " " + appSession.getLastName());

        // Must come before setupRecycler, which reads databaseReference and roomId.
        initFirebase();

        recyclerView = findViewById(R.id.rcvChat);
        sendButton = findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);
        // Send starts disabled and dimmed, and the text watcher below turns it on once there is
        // text.
        sendButton.setEnabled(false);
        sendButton.setAlpha(0.5f);
        messageEditText = findViewById(R.id.messageEditText);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means a message of only spaces keeps Send disabled: "  " has trimmed
                // length 0, while " hi " has 2.
                if (s.toString().trim().length() > 0) {
                    sendButton.setEnabled(true);
                    sendButton.setAlpha(1f);
                } else {
                    sendButton.setEnabled(false);
                    sendButton.setAlpha(0.5f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        setupRecycler();

    }

    private void setupRecycler() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Messages fill the view from the bottom, as a chat does.
        layoutManager.setStackFromEnd(true);

        SnapshotParser<ChatMessage> parser = snapshot -> toMessageModel(snapshot);

        // Every child of the room node is one message, and the adapter watches this query.
        DatabaseReference messagesRef = databaseReference.child(roomId);
        FirebaseRecyclerOptions<ChatMessage> options =
                new FirebaseRecyclerOptions.Builder<ChatMessage>()
                        .setQuery(messagesRef, parser)
                        .build();

        chatAdapter = new ChatAdapter(this, options);
        chatAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // Scroll to the new item, or to the end of the list
                int lastPosition = chatAdapter.getItemCount() - 1;
                int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // Example: with 6 items, lastPosition is 5; if an item is inserted at 5 while item
                // 4 is the last fully visible, the view scrolls to 5. If nothing is fully visible
                // yet, it scrolls to the inserted item; otherwise it jumps to the end.
                if (lastVisiblePosition == RecyclerView.NO_POSITION ||
                        (positionStart >= lastPosition && lastVisiblePosition == positionStart - 1)) {
                    recyclerView.scrollToPosition(positionStart);
                } else {
                    recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(chatAdapter);
    }

    private void initFirebase() {
        // The formatter is set to UTC so that the literal 'Z' in the pattern matches the time it
        // prints.
        timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // initialize Firebase components
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // Each trip gets its own message room, so the driver and rider of the same trip share one
        // node.
        roomId =sessionPrefs.getTripId() ;
    }

    private void sendMessage() {

        if (databaseReference != null) {
            // push() creates a new unique key under the room, and the message is then written at
            // that key with setValue.
            String key = databaseReference.child(roomId).push().getKey();
            if (!TextUtils.isEmpty(key)) {
                ChatMessage chatMessage = new ChatMessage(key, messageEditText.getText().toString().trim(),
                        timeFormat.format(new Date()), 10, false);

                LogUtils.logMessage(ChatActivity.class.getSimpleName(), "" + chatMessage);
                if (key != null)
                    databaseReference.child(roomId).child(key).setValue(chatMessage);

                // Clearing the field fires the text watcher, which disables Send again.
                messageEditText.setText("");

            }
        }
    }

    /**
     * This override and the other empty ones below mean the chat ignores foreground, connectivity,
     * approval and location events.
     */
    @Override

    public void onForegroundChanged(boolean state) {

    }

    @Override
    protected boolean validate() {
        return false;
    }

    @Override
    public void goBack() {

        onBackPressed();
    }

    @Override
    public void onConnectivityChanged(boolean state) {

    }

    @Override
    public void onDeclined() {

    }

    @Override
    public void onApproved() {

    }

    @Override
    public void onClientSuspended(int status) {

    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onClientConnected(Bundle connectionHint) {

    }

    @Override
    public void onClientConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }

    public void markAsRead(String messageId) {
        // Sets only the is_read child of one message, leaving its other fields unchanged.
        databaseReference.child(roomId).child(messageId).child("is_read").setValue(Boolean.valueOf(true));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnSend:
                sendMessage();
                break;
        }
    }
    @Override
    public void onPause() {
        // Stops the Firebase listener before pausing, so the adapter gets no updates while the
        // screen is not in the foreground.
        if (chatAdapter != null)
            chatAdapter.stopListening();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the listener after super.onResume, so the adapter follows the room again.
        if (chatAdapter != null)
            chatAdapter.startListening();

    }
}
