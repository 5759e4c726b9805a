/*
 * Runs after an answer photo has finished uploading to Firebase Storage. It asks Storage for the
 * file's download URL and, when that URL arrives, stores it as "answer_photo" under the answer
 * node given to the constructor. Only the success path is handled: a failed URL lookup writes
 * nothing.
 */
package com.solrero.solrero

import android.net.Uri
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.DatabaseReference
import com.google.firebase.storage.UploadTask

internal class AnswerPhotoUploadListener(private val reference_push_id: DatabaseReference) : OnSuccessListener<UploadTask.TaskSnapshot> {
    override fun onSuccess(snapshot: UploadTask.TaskSnapshot?) {
        // Get Image Url (From Firebase Storage)
        val reference = snapshot!!.metadata!!.reference
        val firebase_url = reference!!.downloadUrl
        firebase_url.addOnSuccessListener(object : OnSuccessListener<Uri> {
            override fun onSuccess(task: Uri?) {
                val image_url = task.toString()
                // Save Image Url To Answer
                reference_push_id.child("answer_photo").setValue(image_url)
            }
        })
    }
}
