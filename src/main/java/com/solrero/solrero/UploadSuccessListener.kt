/*
 * First step of saving a question: after the image upload succeeds, it asks storage for the file's
 * download URL and hands it to ImageUrlSuccessListener. Every later step reads its activity, uid,
 * questionId and referencePushId through this object.
 */
package com.solrero.solrero

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.DatabaseReference
import com.google.firebase.storage.UploadTask

class UploadSuccessListener(val activity: AddQuestionActivity,
                            val uid: String,
                            val questionId: String,
                            val referencePushId: DatabaseReference) : OnSuccessListener<UploadTask.TaskSnapshot> {
    override fun onSuccess(p0: UploadTask.TaskSnapshot?) {
        // Throws if the snapshot, its metadata or its storage reference is null.
        val firebaseUrl = p0!!.metadata!!.reference!!.downloadUrl
        firebaseUrl.addOnSuccessListener(ImageUrlSuccessListener(this@UploadSuccessListener))
    }
}
