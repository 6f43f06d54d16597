// Stand-in for the unserved Firebase Realtime Database client: only the members this app calls, done in-process.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** An unchanging copy of the data at a location, or of the children a query selected, in query order. */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object data;
    private final List<String> order;

    DataSnapshot(DatabaseReference ref, Object data, List<String> order) {
        this.ref = ref;
        this.data = data;
        this.order = order;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** A HashMap for an object, an ArrayList for an object keyed like an array, else Long, Double, String, Boolean or null. */
    public Object getValue() {
        return FirebaseDatabase.toPlain(data);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.get(data, FirebaseDatabase.segments(path)), null);
    }

    public boolean hasChild(String path) {
        return child(path).data != null;
    }

    public long getChildrenCount() {
        return data instanceof Map ? ((Map<?, ?>) data).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        if (!(data instanceof Map)) return Collections.emptyList();
        Map<?, ?> map = (Map<?, ?>) data;
        List<DataSnapshot> children = new ArrayList<>();
        for (Object key : order != null ? order : map.keySet())
            children.add(new DataSnapshot(ref.child((String) key), map.get(key), null));
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
