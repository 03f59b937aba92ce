/*
 * Plain chat record, set once through the full constructor or left empty by the no-arg one, read
 * through getters, and printed by toString.
 */
package com.evvetix.user.models.datamodels;

/**
 * A chat message stored under /&lt;tripId&gt;/&lt;pushKey&gt;. The field names are the database
 * property names, so they are kept as written. Type 10 is the passenger, 11 the driver.
 */
public class ChatMessage {

    private String id;
    private String message;
    /**
     * Sent time in the server format yyyy-MM-dd'T'HH:mm:ss.SSS'Z' (UTC).
     */
    private String time;
    /**
     * Compare with 10 or 11 to tell which side sent the message; any other value matches neither.
     */
    private int type;
    /**
     * The underscore name is kept so the property matches the database key, which is why the
     * getter reads isIs_read.
     */
    private boolean is_read;

    /**
     * Needed by the database to build the message from a snapshot.
     */
    public ChatMessage() {
    }

    public ChatMessage(String id, String message, String time, int type, boolean is_read) {
        this.id = id;
        this.message = message;
        this.time = time;
        this.type = type;
        this.is_read = is_read;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Kept as the server string; this class never parses it, so sorting by it relies on the
     * fixed-width format sorting as text.
     */
    public String getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public boolean isIs_read() {
        return is_read;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, including the message text, for debug output.
        return "ChatMessage{" +
                "id='" + id + '\'' +
                ", message='" + message + '\'' +
                ", time='" + time + '\'' +
                ", type=" + type +
                ", is_read=" + is_read +
                '}';
    }
}
