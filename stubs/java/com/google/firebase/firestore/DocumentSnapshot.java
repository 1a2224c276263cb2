// Stand-in for Firestore DocumentSnapshot: one document's data as read at one moment.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference ref;
    final Map<String, Object> fields;

    DocumentSnapshot(DocumentReference ref, Map<String, Object> fields) {
        this.ref = ref;
        this.fields = fields;
    }

    public String getId() {
        return ref.getId();
    }

    public DocumentReference getReference() {
        return ref;
    }

    public boolean exists() {
        return fields != null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return fields == null ? null : (Map<String, Object>) Mapper.deepCopy(fields);
    }

    public Object get(String field) {
        if (fields == null) return null;
        Object v = Mapper.getPath(fields, field);
        return v == Mapper.MISSING ? null : Mapper.deepCopy(v);
    }

    public <T> T toObject(Class<T> valueType) {
        return fields == null ? null : Mapper.toObject(fields, valueType);
    }
}
