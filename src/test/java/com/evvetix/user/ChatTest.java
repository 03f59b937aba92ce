/*
 * Drives the chat screen against the database: a booked, accepted trip with one driver message
 * must reach the trip screen, then ChatActivity shows the history, enables sending only for
 * non-blank text, writes the trimmed message into the room stored under the trip id, and shows
 * read flags in both directions. The room helper reads the stored messages by attaching a value
 * listener and idling the main looper, so every check sees the state after pending callbacks have
 * run.
 */
package com.evvetix.user;

import android.os.Looper;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.models.datamodels.ChatMessage;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chat with the driver of the running trip. */
public class ChatTest extends AppTestCase {

    @Test
    public void chatShowsTheRoomSendsAndMarksRead() throws Exception {
        signIn();
        String tripId = bookTrip(1);
        server.acceptTrip(tripId, "p1");
        server.sendChat(tripId, "I am outside");
        MainDrawerActivity home = openHome();
        // The chat starts only after the trip fragment is up, so the running trip has been loaded
        // first.
        waitUntil("the trip screen", () -> home.getSupportFragmentManager().findFragmentByTag("tripFragment") != null);
        ChatActivity chat = start(ChatActivity.class);
        RecyclerView list = chat.findViewById(R.id.rcvChat);

        // History: the driver's message, marked read once shown.
        waitUntil("the history", () -> texts(list).contains("I am outside"));
        // Index 0 is the driver's message, the only one in the room so far.
        waitUntil("read mark", () -> room(tripId).get(0).isIs_read());

        // Send needs text other than spaces.
        Button send = chat.findViewById(R.id.btnSend);
        assertFalse(send.isEnabled());
        // Three spaces leave the button disabled, so the text is trimmed before it is tested for
        // emptiness.
        type(chat, R.id.messageEditText, "   ");
        assertFalse(send.isEnabled());
        type(chat, R.id.messageEditText, " On my way ");
        assertTrue(send.isEnabled());
        tap(chat, R.id.btnSend);
        List<ChatMessage> messages = room(tripId);
        // Two messages: the driver's from the setup, then this one after it.
        assertEquals(2, messages.size());
        ChatMessage mine = messages.get(1);
        // The surrounding spaces typed above are stripped before storing.
        assertEquals("On my way", mine.getMessage());
        assertEquals(10, mine.getType());
        assertFalse(mine.isIs_read());
        // A UTC timestamp with exactly three fraction digits and a Z suffix; the stored value is
        // the failure message, so a mismatch shows it.
        assertTrue(mine.getTime(), mine.getTime().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        // Sending clears the input, which disables the button again.
        assertEquals("", ((android.widget.EditText) chat.findViewById(R.id.messageEditText)).getText().toString());
        assertFalse(send.isEnabled());
        waitUntil("my message", () -> texts(list).contains("On my way"));

        // The driver reads it, then answers.
        root().child(tripId).child(mine.getId()).child("is_read").setValue(true);
        waitUntil("Read", () -> texts(list).contains(chat.getString(R.string.text_read)));
        server.sendChat(tripId, "See you");
        waitUntil("the answer", () -> texts(list).contains("See you"));
        // Index 2 is the answer after the two earlier messages; it is marked read while the chat
        // is open.
        waitUntil("answer read", () -> room(tripId).get(2).isIs_read());
    }

    private static DatabaseReference root() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** The messages of the room, oldest first. */
    private static List<ChatMessage> room(String roomId) {
        List<ChatMessage> out = new ArrayList<>();
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out.clear();
                for (DataSnapshot child : snapshot.getChildren()) {
                    out.add(child.getValue(ChatMessage.class));
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        root().child(roomId).addValueEventListener(listener);
        shadowOf(Looper.getMainLooper()).idle();
        // Detaching means later writes cannot change the list the caller holds.
        root().child(roomId).removeEventListener(listener);
        return out;
    }
}
