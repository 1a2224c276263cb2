// Stand-in for Firestore QuerySnapshot: the documents a query returned at one moment.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates plain DocumentSnapshot here, where Firestore's QuerySnapshot iterates
 * QueryDocumentSnapshot.
 */
public class QuerySnapshot implements Iterable<DocumentSnapshot> {
    private final List<DocumentSnapshot> docs;

    QuerySnapshot(List<DocumentSnapshot> docs) {
        this.docs = docs;
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(docs);
    }

    public boolean isEmpty() {
        return docs.isEmpty();
    }

    public int size() {
        return docs.size();
    }

    public <T> List<T> toObjects(Class<T> clazz) {
        List<T> out = new ArrayList<>();
        for (DocumentSnapshot d : docs) out.add(d.toObject(clazz));
        return out;
    }

    @Override
    public Iterator<DocumentSnapshot> iterator() {
        return getDocuments().iterator();
    }
}
