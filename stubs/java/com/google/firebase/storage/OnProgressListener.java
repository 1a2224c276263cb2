// Stand-in for Firebase Storage OnProgressListener: called as bytes move.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
