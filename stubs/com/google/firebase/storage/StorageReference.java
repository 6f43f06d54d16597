// Stand-in for the unserved Firebase Storage library: a path in the in-process object store.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Names a path in the in-process FirebaseStorage.blobs map rather than in a cloud bucket. Uploads,
 * downloads, metadata changes, deletes and listings all run as work posted to the main thread.
 * Uploads and deletes also update the matching record's files entries in the database.
 */
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(joined.toString());
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return "/" + path;
    }

    @Override
    public String toString() {
        return "gs://local/" + path;
    }

    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask(this);
        FirebaseStorage.onMain(() -> {
            try {
                Context context = FirebaseStorage.context();
                boolean resolver = context != null && !"file".equals(uri.getScheme());
                byte[] bytes;
                try (InputStream in = resolver ? context.getContentResolver().openInputStream(uri)
                        : new FileInputStream(uri.getPath())) {
                    bytes = in.readAllBytes();
                }
                String type = resolver ? context.getContentResolver().getType(uri) : null;
                if (type == null) type = URLConnection.guessContentTypeFromName(getName());
                StorageMetadata metadata = new StorageMetadata(type == null ? "application/octet-stream" : type, null, this);
                FirebaseStorage.blobs.put(path, new FirebaseStorage.Blob(bytes, metadata));
                task.finish(new UploadTask.TaskSnapshot(task, bytes.length, metadata), null);
                // After the app's own success listeners, which may have written the entry themselves
                FirebaseStorage.onMain(() -> FirebaseStorage.syncRecordFiles(path, metadata.getContentType(), true));
            } catch (Exception e) {
                task.finish(null, e);
            }
        });
        return task;
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        FirebaseStorage.onMain(() -> {
            try {
                byte[] bytes = blob().bytes;
                try (OutputStream out = new FileOutputStream(destination)) {
                    out.write(bytes);
                }
                task.finish(new FileDownloadTask.TaskSnapshot(bytes.length), null);
            } catch (Exception e) {
                task.finish(null, e);
            }
        });
        return task;
    }

    /** A file: Uri of a copy of the object in the cache directory, so Picasso and java.net.URL can open it. */
    public Task<Uri> getDownloadUrl() {
        return FirebaseStorage.later(() -> {
            byte[] bytes = blob().bytes;
            Context context = FirebaseStorage.context();
            File dir = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
            File copy = new File(new File(dir, "firebase-storage"), path);
            copy.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(copy)) {
                out.write(bytes);
            }
            return Uri.fromFile(copy);
        });
    }

    public Task<StorageMetadata> updateMetadata(StorageMetadata changes) {
        return FirebaseStorage.later(() -> {
            FirebaseStorage.Blob blob = blob();
            StorageMetadata merged = blob.metadata.merge(changes);
            FirebaseStorage.blobs.put(path, new FirebaseStorage.Blob(blob.bytes, merged));
            return merged;
        });
    }

    public Task<Void> delete() {
        return FirebaseStorage.later(() -> {
            blob();
            FirebaseStorage.blobs.remove(path);
            FirebaseStorage.syncRecordFiles(path, null, false);
            return null;
        });
    }

    public Task<ListResult> listAll() {
        return FirebaseStorage.later(() -> {
            List<StorageReference> items = new ArrayList<>();
            String prefix = path.isEmpty() ? "" : path + "/";
            // Only objects directly under this path are listed and deeper keys are skipped; unlike
            // the real listAll, no folder prefixes are returned.
            for (String key : FirebaseStorage.blobs.keySet())
                if (key.startsWith(prefix) && key.indexOf('/', prefix.length()) < 0) items.add(new StorageReference(key));
            return new ListResult(items);
        });
    }

    private FirebaseStorage.Blob blob() throws FirebaseException {
        FirebaseStorage.Blob blob = FirebaseStorage.blobs.get(path);
        if (blob == null) throw new FirebaseException("Object does not exist at location: " + getPath());
        return blob;
    }
}
