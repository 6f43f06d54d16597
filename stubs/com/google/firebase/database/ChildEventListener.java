// Stand-in for the unserved Firebase Realtime Database client: only the members this app calls, done in-process.
package com.google.firebase.database;

/** Receives per-child changes at a location or query, on the main thread. */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
