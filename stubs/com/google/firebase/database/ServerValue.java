// Stand-in for the unserved Firebase Realtime Database client: only the members this app calls, done in-process.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/** Placeholder values the database fills in when it stores a write. */
public class ServerValue {
    /** Written as a value, it becomes the current time in epoch milliseconds. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
