// Stand-in for the unserved Firebase Realtime Database client: only the members this app calls, done in-process.
package com.google.firebase.database;

/**
 * A location plus an ordering, bounds and a limit. Listeners attached here see only the selected
 * children, in the query's order; events arrive later on the main thread.
 */
public class Query {
    static final Object NONE = new Object();
    static final String BY_KEY = "$key";

    final String path;
    /** null: key order with no query; BY_KEY: key order; else the child path ordered by. */
    final String orderBy;
    /** NONE, or the bound (String, Boolean or Double). */
    final Object start;
    final Object end;
    /** 0: no limit, else the number of last children kept. */
    final int limitLast;

    Query(String path, String orderBy, Object start, Object end, int limitLast) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
        this.limitLast = limitLast;
    }

    boolean isDefault() {
        return orderBy == null && start == NONE && end == NONE && limitLast == 0;
    }

    public Query orderByChild(String path) {
        return new Query(this.path, String.join("/", FirebaseDatabase.segments(path)), start, end, limitLast);
    }

    public Query orderByKey() {
        return new Query(path, BY_KEY, start, end, limitLast);
    }

    public Query startAt(String value) {
        return new Query(path, orderBy, value, end, limitLast);
    }

    public Query startAt(boolean value) {
        return new Query(path, orderBy, value, end, limitLast);
    }

    public Query startAt(double value) {
        return new Query(path, orderBy, value, end, limitLast);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value, value, limitLast);
    }

    public Query equalTo(boolean value) {
        return new Query(path, orderBy, value, value, limitLast);
    }

    public Query equalTo(double value) {
        return new Query(path, orderBy, value, value, limitLast);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderBy, start, end, limit);
    }

    /** The current value arrives first, then one event for each change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.attach(this, listener, null);
        return listener;
    }

    /** The listener hears the current value once, and is then detached. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                removeEventListener(this);
                listener.onDataChange(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                removeEventListener(this);
                listener.onCancelled(error);
            }
        });
    }

    /** onChildAdded arrives first for each current child, in order, then one event for each change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.attach(this, null, listener);
        return listener;
    }

    /** Detaches the listener from every query at this location. */
    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.detach(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.detach(path, listener);
    }

    /** All data is held in this process, so there is nothing to keep in step. */
    public void keepSynced(boolean keepSynced) {
    }
}
