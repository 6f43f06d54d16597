// Stand-in for the unserved Firebase Storage library: an upload into the in-process object store.
package com.google.firebase.storage;

/**
 * Unlike the real UploadTask, this stub has no cancel, pause or resume.
 */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    final StorageReference reference;

    UploadTask(StorageReference reference) {
        this.reference = reference;
    }

    public static class TaskSnapshot extends StorageTask.SnapshotBase {
        private final UploadTask task;
        private final StorageMetadata metadata;

        TaskSnapshot(UploadTask task, long bytes, StorageMetadata metadata) {
            super(bytes);
            this.task = task;
            this.metadata = metadata;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }

        public StorageReference getStorage() {
            return task.reference;
        }

        public UploadTask getTask() {
            return task;
        }
    }
}
