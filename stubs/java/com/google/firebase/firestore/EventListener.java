// Stand-in for Firestore EventListener: receives each new snapshot, or an error.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
