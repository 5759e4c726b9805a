// Stand-in for Firebase Storage's FirebaseStorage: files kept in a local folder (property firebase.storage.dir).
package com.google.firebase.storage

import java.io.File

class FirebaseStorage private constructor() {

    val reference: StorageReference = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance

        // Default: <java.io.tmpdir>/firebase-storage
        internal fun folder(): File =
            File(System.getProperty("firebase.storage.dir")
                ?: File(System.getProperty("java.io.tmpdir"), "firebase-storage").path)
    }
}
