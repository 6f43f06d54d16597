// Stand-in for the unserved Firebase Storage library: only the members this app calls, with the bytes held in this process.
package com.google.firebase.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    /** Stored objects by path ("a/b/file.pdf"). */
    static final TreeMap<String, Blob> blobs = new TreeMap<>();

    static final class Blob {
        final byte[] bytes;
        final StorageMetadata metadata;

        Blob(byte[] bytes, StorageMetadata metadata) {
            this.bytes = bytes;
            this.metadata = metadata;
        }
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** Stand-in only, for tests: forgets every stored object. */
    public static void reset() {
        blobs.clear();
    }

    /** The running application (the process's ActivityThread knows it), else null (Uris are then read as file paths). */
    static Context context() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException unavailable) {
            return null;
        }
    }

    /**
     * What the app's backend does when a file under /<subscriber>/<records>/<record id>/ is uploaded
     * (added) or deleted: it keeps that record's files/<key> entries ({fileName, fileType}) in step.
     * Objects elsewhere, and records that don't exist, are left alone.
     */
    static void syncRecordFiles(String path, String contentType, boolean added) {
        String[] parts = path.split("/");
        if (parts.length != 4) return;
        DatabaseReference record = FirebaseDatabase.getInstance().getReference("subscribers/" + parts[0] + "/" + parts[1] + "/" + parts[2]);
        record.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                record.removeEventListener(this);
                if (snapshot.getValue() == null) return;
                for (DataSnapshot file : snapshot.child("files").getChildren()) {
                    if (!parts[3].equals(file.child("fileName").getValue())) continue;
                    if (!added) file.getRef().removeValue();
                    return;
                }
                if (!added) return;
                Map<String, Object> entry = new HashMap<>();
                entry.put("fileName", parts[3]);
                entry.put("fileType", contentType != null && contentType.startsWith("image/") ? 1 : 0);
                record.child("files").push().setValue(entry);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    static void onMain(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    static <T> Task<T> later(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        onMain(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
