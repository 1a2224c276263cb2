// Stand-in for Firestore SetOptions: set() either replaces a document or merges into it.
package com.google.firebase.firestore;

public final class SetOptions {
    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    static final SetOptions OVERWRITE = new SetOptions(false);

    public static SetOptions merge() {
        return new SetOptions(true);
    }
}
