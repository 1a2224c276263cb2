// Stand-in for Firestore CollectionReference: a collection's documents, and a query over all of them.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

/**
 * Commits add() at once and returns an already finished or failed task, whereas Firestore's task
 * finishes only after the server accepts the write.
 */
public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public String getPath() {
        return collectionPath;
    }

    public DocumentReference document() {
        return document(firestore.newId());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, FirebaseFirestore.checkPath(collectionPath + "/" + documentPath, false));
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document();
        try {
            firestore.commit(java.util.Collections.singletonList(
                    new FirebaseFirestore.Write(ref.getPath(), FirebaseFirestore.SET, Mapper.serializeData(data), null)));
            return FirebaseFirestore.done(ref);
        } catch (FirebaseFirestoreException e) {
            return FirebaseFirestore.failed(e);
        }
    }
}
