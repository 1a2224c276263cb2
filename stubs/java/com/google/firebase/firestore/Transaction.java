// Stand-in for Firestore Transaction: collects writes that FirebaseFirestore.runTransaction applies together.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    Transaction() {
    }

    /**
     * Firestore checks that documentRef belongs to the same Firestore instance; this stub does
     * not.
     */
    public Transaction set(DocumentReference documentRef, Object data, SetOptions options) {
        writes.add(new FirebaseFirestore.Write(documentRef.getPath(), options.merge ? FirebaseFirestore.MERGE : FirebaseFirestore.SET, Mapper.serializeData(data), null));
        return this;
    }
}
