/*
 * Stand-in for Firebase Storage (com.google.firebase.storage), which is not served here. Each
 * object is a file under one local folder, firebase-storage in the temporary directory; other
 * clients put the files there.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final File folder = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(folder);
    }
}
