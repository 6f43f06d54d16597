// Stand-in for the unserved Firebase Realtime Database client: only the members this app calls, done in-process.
package com.google.firebase.database;

/** A failed read. The in-process tree has no access rules, so nothing raises one today. */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public RuntimeException toException() {
        return new RuntimeException("Firebase Database error: " + message);
    }
}
