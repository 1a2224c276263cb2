// Stand-in for Firestore Query: filters, ordering, cursor and limit over one collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private static final int EQ = 0, GTE = 1, LTE = 2;

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Object[]> filters;
    private final List<Object[]> orders;
    private final long limit;
    private final List<Object> startAfter;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<>(), new ArrayList<>(), -1, null);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Object[]> filters, List<Object[]> orders, long limit, List<Object> startAfter) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    private Query where(String field, int op, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[]{field, op, Mapper.serialize(value)});
        return new Query(firestore, collectionPath, f, orders, limit, startAfter);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, EQ, value);
    }

    /**
     * A null value is accepted and matches fields that hold null, whereas Firestore throws because
     * it allows null only in equality filters.
     */
    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, GTE, value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, LTE, value);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> o = new ArrayList<>(orders);
        o.add(new Object[]{field, direction});
        return new Query(firestore, collectionPath, filters, o, limit, startAfter);
    }

    /**
     * A negative limit means no limit here, because run only applies limit >= 0, and 0 gives an
     * empty result; Firestore throws for any limit that is not positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, collectionPath, filters, orders, limit, startAfter);
    }

    @SuppressWarnings("unchecked")
    public Query startAfter(Object... fieldValues) {
        return new Query(firestore, collectionPath, filters, orders, limit, (List<Object>) Mapper.serialize(Arrays.asList(fieldValues)));
    }

    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.done(new QuerySnapshot(run()));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(null, this, listener);
    }

    List<DocumentSnapshot> run() {
        List<Object[]> order = new ArrayList<>(orders);
        if (order.isEmpty()) for (Object[] f : filters) if ((int) f[1] != EQ) {
            order.add(new Object[]{f[0], Direction.ASCENDING});
            break;
        }
        List<DocumentSnapshot> docs = new ArrayList<>();
        for (DocumentSnapshot d : firestore.documentsOf(collectionPath)) if (matches(d.fields, order)) docs.add(d);
        final boolean lastDescending = !order.isEmpty() && order.get(order.size() - 1)[1] == Direction.DESCENDING;
        docs.sort(new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                int c = compareByOrder(a.fields, order, valuesOf(b.fields, order));
                if (c != 0) return c;
                c = a.getId().compareTo(b.getId());
                return lastDescending ? -c : c;
            }
        });
        List<DocumentSnapshot> out = new ArrayList<>();
        for (DocumentSnapshot d : docs) {
            if (startAfter != null && compareByOrder(d.fields, order, startAfter) <= 0) continue;
            if (limit >= 0 && out.size() >= limit) break;
            out.add(d);
        }
        return out;
    }

    private boolean matches(Map<String, Object> data, List<Object[]> order) {
        for (Object[] f : filters) {
            Object v = Mapper.getPath(data, (String) f[0]);
            if (v == Mapper.MISSING) return false;
            int op = (int) f[1];
            if (op == EQ) {
                if (!Mapper.valueEquals(v, f[2])) return false;
            } else {
                if (!Mapper.sameKind(v, f[2])) return false;
                int c = Mapper.compare(v, f[2]);
                if (op == GTE ? c < 0 : c > 0) return false;
            }
        }
        for (Object[] o : order) if (Mapper.getPath(data, (String) o[0]) == Mapper.MISSING) return false;
        return true;
    }

    private static List<Object> valuesOf(Map<String, Object> data, List<Object[]> order) {
        List<Object> out = new ArrayList<>();
        for (Object[] o : order) out.add(Mapper.getPath(data, (String) o[0]));
        return out;
    }

    private static int compareByOrder(Map<String, Object> data, List<Object[]> order, List<Object> values) {
        // Cursor values beyond the number of orderBy clauses are ignored here, while Firestore
        // throws when startAfter is given more values than there are orderBy clauses.
        for (int i = 0; i < Math.min(order.size(), values.size()); i++) {
            int c = Mapper.compare(Mapper.getPath(data, (String) order.get(i)[0]), values.get(i));
            if (c != 0) return order.get(i)[1] == Direction.DESCENDING ? -c : c;
        }
        return 0;
    }
}
