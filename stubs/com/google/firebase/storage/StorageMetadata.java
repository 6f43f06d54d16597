// Stand-in for the unserved Firebase Storage library: an object's content type and custom metadata.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a content type, custom metadata and the owning reference; this Builder sets only custom
 * metadata, unlike the real one, which also has setContentType.
 */
public class StorageMetadata {
    private final String contentType;
    private final Map<String, String> custom;
    private final StorageReference reference;

    StorageMetadata(String contentType, Map<String, String> custom, StorageReference reference) {
        this.contentType = contentType;
        this.custom = custom == null ? new HashMap<>() : custom;
        this.reference = reference;
    }

    public String getContentType() {
        return contentType;
    }

    public StorageReference getReference() {
        return reference;
    }

    StorageMetadata merge(StorageMetadata changes) {
        Map<String, String> merged = new HashMap<>(custom);
        merged.putAll(changes.custom);
        return new StorageMetadata(changes.contentType != null ? changes.contentType : contentType, merged, reference);
    }

    public static class Builder {
        private final Map<String, String> custom = new HashMap<>();

        public Builder setCustomMetadata(String key, String value) {
            custom.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(null, custom, null);
        }
    }
}
