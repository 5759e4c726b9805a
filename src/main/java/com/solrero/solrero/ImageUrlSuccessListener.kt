/*
 * Second step of saving a question: takes the uploaded image's download URL and reads the user's
 * record once under user/uid, passing the URL on to QuestionValueListener.
 */
package com.solrero.solrero

import android.net.Uri

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.FirebaseDatabase

class ImageUrlSuccessListener(val uploadListener: UploadSuccessListener) : OnSuccessListener<Uri> {
    override fun onSuccess(task: Uri) {
        val imageUrl = task.toString()
        FirebaseDatabase.getInstance().getReference("user").child(uploadListener.uid)
                .addListenerForSingleValueEvent(QuestionValueListener(this@ImageUrlSuccessListener, imageUrl))
    }
}
