/*
 * Stand-in for com.google.firebase.database.DatabaseReference (see FirebaseDatabase): a path in
 * the in-memory tree. Writes apply at once; listeners hear of them later on the main looper.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, null, 0);
    }

    /** The path may hold several keys separated by slashes. */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) childPath.add(key);
        }
        return new DatabaseReference(database, childPath);
    }

    /** A child under a new unique key; later keys sort after earlier ones. */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    public String getKey() {
        return key();
    }

    /** Null removes the node; a Map or List becomes children. */
    public void setValue(Object value) {
        database.set(path, value);
    }

    /** The priority is not kept: queries here order by key or by a child's value. */
    public void setValue(Object value, Object priority, final CompletionListener listener) {
        setValue(value);
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }
}
