// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database client), which no
// registry serves. The in-memory tree never cancels a listener, so nothing makes one; kept for the
// onCancelled signatures.
package com.google.firebase.database;

public class DatabaseError {
    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
