// Stand-in for Firestore DocumentReference: reads, writes and listens to one document by path.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String docPath;

    DocumentReference(FirebaseFirestore firestore, String docPath) {
        this.firestore = firestore;
        this.docPath = docPath;
    }

    public String getId() {
        return docPath.substring(docPath.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return docPath;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, FirebaseFirestore.checkPath(docPath + "/" + collectionPath, true));
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.done(firestore.snapshot(this));
    }

    public Task<Void> set(Object data) {
        return set(data, SetOptions.OVERWRITE);
    }

    public Task<Void> set(Object data, SetOptions options) {
        return firestore.write(new FirebaseFirestore.Write(docPath, options.merge ? FirebaseFirestore.MERGE : FirebaseFirestore.SET, Mapper.serializeData(data), null));
    }

    public Task<Void> update(Map<String, Object> data) {
        List<Object[]> updates = new ArrayList<>();
        for (Map.Entry<String, Object> e : data.entrySet()) updates.add(new Object[]{e.getKey(), Mapper.serialize(e.getValue())});
        return firestore.write(new FirebaseFirestore.Write(docPath, FirebaseFirestore.UPDATE, null, updates));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        List<Object[]> updates = new ArrayList<>();
        updates.add(new Object[]{field, Mapper.serialize(value)});
        // An odd count of extra arguments drops the last field silently, and a FieldPath fails the
        // String cast; Firestore throws IllegalArgumentException for a field with no value and
        // accepts FieldPath or String names.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2)
            updates.add(new Object[]{(String) moreFieldsAndValues[i], Mapper.serialize(moreFieldsAndValues[i + 1])});
        return firestore.write(new FirebaseFirestore.Write(docPath, FirebaseFirestore.UPDATE, null, updates));
    }

    public Task<Void> delete() {
        return firestore.write(new FirebaseFirestore.Write(docPath, FirebaseFirestore.DELETE, null, null));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(this, null, listener);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).docPath.equals(docPath);
    }

    @Override
    public int hashCode() {
        return docPath.hashCode();
    }
}
