// Stand-in for the unserved FirebaseUI database library: only the members this app calls.
package com.firebase.ui.database;

import com.google.firebase.database.Query;

/** Settings for a list bound to a query: the query, the model class its items map to, the row layout. */
public final class FirebaseListOptions<T> {
    private final Query query;
    private final Class<T> modelClass;
    private final int layout;

    private FirebaseListOptions(Query query, Class<T> modelClass, int layout) {
        this.query = query;
        this.modelClass = modelClass;
        this.layout = layout;
    }

    public static final class Builder<T> {
        private Query query;
        private Class<T> modelClass;
        private int layout;

        public Builder<T> setQuery(Query query, Class<T> modelClass) {
            this.query = query;
            this.modelClass = modelClass;
            return this;
        }

        public Builder<T> setLayout(int layout) {
            this.layout = layout;
            return this;
        }

        public FirebaseListOptions<T> build() {
            return new FirebaseListOptions<>(query, modelClass, layout);
        }
    }
}
