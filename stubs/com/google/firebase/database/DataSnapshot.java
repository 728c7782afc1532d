/*
 * Stand-in for com.google.firebase.database.DataSnapshot (see FirebaseDatabase): an unchanging
 * copy of one node of the in-memory tree.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** The path may hold several keys separated by slashes. */
    public DataSnapshot child(String path) {
        Object node = value;
        String childKey = key;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            node = node instanceof Map ? ((Map) node).get(part) : null;
            childKey = part;
        }
        return new DataSnapshot(childKey, node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map) value).size() : 0;
    }

    /** In the order of the query that read them. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    /**
     * A leaf as stored (Boolean, Long, Double or String); a node as a Map, or as a List when its
     * keys are 0 to n-1.
     */
    public Object getValue() {
        return plain(value);
    }

    public <T> T getValue(GenericTypeIndicator<T> type) {
        return (T) getValue();
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> children = (Map<String, Object>) node;
        Map<String, Object> map = new HashMap<>();
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            Object child = plain(entry.getValue());
            map.put(entry.getKey(), child);
            if (entry.getKey().equals(String.valueOf(list.size()))) list.add(child);
        }
        return list.size() == map.size() ? list : map;
    }
}
