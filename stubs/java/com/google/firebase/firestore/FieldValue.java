// Stand-in for Firestore FieldValue: sentinels applied to a field when a write lands.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FieldValue {
    enum Kind { DELETE, SERVER_TIMESTAMP, ARRAY_UNION, ARRAY_REMOVE, INCREMENT }

    final Kind kind;
    final List<Object> elements;
    final Number operand;

    private FieldValue(Kind kind, List<Object> elements, Number operand) {
        this.kind = kind;
        this.elements = elements;
        this.operand = operand;
    }

    public static FieldValue delete() {
        return new FieldValue(Kind.DELETE, null, null);
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(Kind.SERVER_TIMESTAMP, null, null);
    }

    @SuppressWarnings("unchecked")
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(Kind.ARRAY_UNION, (List<Object>) Mapper.serialize(Arrays.asList(elements)), null);
    }

    @SuppressWarnings("unchecked")
    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(Kind.ARRAY_REMOVE, (List<Object>) Mapper.serialize(Arrays.asList(elements)), null);
    }

    /**
     * Only a long operand is offered; Firestore also has increment(double).
     */
    public static FieldValue increment(long l) {
        return new FieldValue(Kind.INCREMENT, null, l);
    }

    /** The new value of a field that held current (Mapper.MISSING when absent); Mapper.MISSING means remove it. */
    @SuppressWarnings("unchecked")
    Object applyTo(Object current) {
        switch (kind) {
            case DELETE:
                return Mapper.MISSING;
            case SERVER_TIMESTAMP:
                // Reads the device clock when the write commits; Firestore stores the server's
                // time, and local reads of a still pending write show null by default.
                return Timestamp.now();
            case ARRAY_UNION: {
                List<Object> out = current instanceof List ? new ArrayList<>((List<Object>) current) : new ArrayList<>();
                for (Object e : elements) {
                    boolean found = false;
                    for (Object o : out) if (Mapper.valueEquals(o, e)) { found = true; break; }
                    if (!found) out.add(Mapper.deepCopy(e));
                }
                return out;
            }
            case ARRAY_REMOVE: {
                List<Object> out = new ArrayList<>();
                if (current instanceof List) for (Object o : (List<Object>) current) {
                    boolean removed = false;
                    for (Object e : elements) if (Mapper.valueEquals(o, e)) { removed = true; break; }
                    if (!removed) out.add(o);
                }
                return out;
            }
            default:
                if (current instanceof Long && operand instanceof Long) return (Long) current + (Long) operand;
                if (current instanceof Number) return ((Number) current).doubleValue() + operand.doubleValue();
                return operand;
        }
    }
}
