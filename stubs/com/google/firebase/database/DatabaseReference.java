// Stand-in for the unserved Firebase Realtime Database client: only the members this app calls, done in-process.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/** A location in the database tree. Writes apply at once; listeners hear of them later on the main thread. */
public class DatabaseReference extends Query {
    DatabaseReference(String path) {
        super(path, null, NONE, NONE, 0);
    }

    public DatabaseReference child(String path) {
        String sub = String.join("/", FirebaseDatabase.segments(path));
        return new DatabaseReference(this.path.isEmpty() ? sub : sub.isEmpty() ? this.path : this.path + "/" + sub);
    }

    /** A child with a new unique key that sorts after every key pushed before it. Nothing is written. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    /** The last path segment, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Replaces the data here; null removes it. Maps, lists, numbers, strings, booleans, enums and beans are accepted. */
    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    /** Sets each entry relative to here, all at once; keys may be paths such as "a/b/c". */
    public Task<Void> updateChildren(Map<String, ?> update) {
        FirebaseDatabase.write(FirebaseDatabase.prefixed(path, update));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** The location's URL, which getReferenceFromUrl turns back into this reference. */
    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(FirebaseDatabase.BASE_URL);
        try {
            for (String segment : FirebaseDatabase.segments(path))
                url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return url.toString();
    }
}
