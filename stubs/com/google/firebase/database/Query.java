/*
 * Stand-in for com.google.firebase.database.Query (see FirebaseDatabase): a view of one node's
 * children, ordered by key or by a child's value, optionally bounded and limited.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final String startAt, endAt;
    private final int limitToLast;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, String startAt,
          String endAt, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.startAt = startAt;
        this.endAt = endAt;
        this.limitToLast = limitToLast;
    }

    public Query orderByChild(String child) {
        // Calling it again replaces the order here, whereas Firebase throws an
        // IllegalArgumentException for a second orderBy call.
        return new Query(database, path, child, startAt, endAt, limitToLast);
    }

    public Query startAt(String value) {
        return new Query(database, path, orderByChild, value, endAt, limitToLast);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderByChild, startAt, value, limitToLast);
    }

    public Query limitToLast(int limit) {
        // Any int is taken here, and zero or less means no limit, whereas Firebase throws for a
        // limit that is not positive.
        return new Query(database, path, orderByChild, startAt, endAt, limit);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(key(), orderByChild == null && limitToLast == 0
                        ? database.get(path) : emptyToNull(children())));
            }
        });
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        // onCancelled is never called here, whereas Firebase calls it when a read is refused.
        final ChildRegistration registration = new ChildRegistration(listener);
        database.childRegistrations.add(registration);
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                registration.deliverChanges();
            }
        });
        return listener;
    }

    /** Matches a registration by its listener and its location and query, not by this object. */
    public void removeEventListener(ChildEventListener listener) {
        for (ChildRegistration registration : new ArrayList<>(database.childRegistrations)) {
            Query query = registration.query();
            if (registration.listener == listener && query.path.equals(path)
                    && Objects.equals(query.orderByChild, orderByChild) && Objects.equals(query.startAt, startAt)
                    && Objects.equals(query.endAt, endAt) && query.limitToLast == limitToLast) {
                database.childRegistrations.remove(registration);
            }
        }
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    private static Object emptyToNull(Map<String, Object> children) {
        return children.isEmpty() ? null : children;
    }

    /** The children this query selects, in its order. */
    LinkedHashMap<String, Object> children() {
        Object node = database.get(path);
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            entries.addAll(((Map<String, Object>) node).entrySet());
        }
        // Without orderByChild the children stay in key order and startAt and endAt are ignored,
        // whereas Firebase orders by priority by default and applies those bounds to priorities.
        if (orderByChild != null) {
            final Comparator<Object> valueOrder = new ValueOrder();
            List<Map.Entry<String, Object>> selected = new ArrayList<>();
            for (Map.Entry<String, Object> entry : entries) {
                Object value = orderValue(entry);
                if ((startAt == null || valueOrder.compare(value, startAt) >= 0)
                        && (endAt == null || valueOrder.compare(value, endAt) <= 0)) {
                    selected.add(entry);
                }
            }
            entries = selected;
            // A stable sort keeps the key order among equal values.
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    return valueOrder.compare(orderValue(a), orderValue(b));
                }
            });
        }
        if (limitToLast > 0 && entries.size() > limitToLast) {
            entries = entries.subList(entries.size() - limitToLast, entries.size());
        }
        LinkedHashMap<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            children.put(entry.getKey(), entry.getValue());
        }
        return children;
    }

    private Object orderValue(Map.Entry<String, Object> entry) {
        return new DataSnapshot(entry.getKey(), entry.getValue()).child(orderByChild).value;
    }

    /** No value first, then false, true, numbers, strings and nodes. */
    private static class ValueOrder implements Comparator<Object> {
        @Override
        public int compare(Object a, Object b) {
            int rankA = rank(a), rankB = rank(b);
            if (rankA != rankB) return rankA - rankB;
            if (rankA == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            return rankA == 4 ? ((String) a).compareTo((String) b) : 0;
        }

        private static int rank(Object value) {
            if (value == null) return 0;
            if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
            if (value instanceof Number) return 3;
            if (value instanceof String) return 4;
            return 5;
        }
    }

    /** A child listener and the children it has been told of so far. */
    class ChildRegistration {
        final ChildEventListener listener;
        private Map<String, Object> delivered;

        ChildRegistration(ChildEventListener listener) {
            this.listener = listener;
        }

        Query query() {
            return Query.this;
        }

        void deliverChanges() {
            if (!database.childRegistrations.contains(this)) return;
            Map<String, Object> current = children();
            Map<String, Object> previous = delivered == null
                    ? Collections.<String, Object>emptyMap() : delivered;
            delivered = current;
            for (Map.Entry<String, Object> entry : previous.entrySet()) {
                if (!current.containsKey(entry.getKey())) {
                    listener.onChildRemoved(new DataSnapshot(entry.getKey(), entry.getValue()));
                }
            }
            String previousKey = null;
            for (Map.Entry<String, Object> entry : current.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                if (!previous.containsKey(entry.getKey())) {
                    listener.onChildAdded(snapshot, previousKey);
                } else if (!previous.get(entry.getKey()).equals(entry.getValue())) {
                    // onChildMoved is never sent here, whereas Firebase also reports a child whose
                    // position in the query's order has changed.
                    listener.onChildChanged(snapshot, previousKey);
                }
                previousKey = entry.getKey();
            }
        }
    }
}
