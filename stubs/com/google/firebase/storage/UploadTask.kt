// Stand-in for Firebase Storage's UploadTask: a Task of the upload's snapshot, handing on to a TaskCompletionSource's task.
package com.google.firebase.storage

import android.app.Activity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor

/**
 * The bytes are written before this task exists, so it offers no progress listener, pause, resume
 * or cancel. Firebase's UploadTask uploads in the background and has all of these.
 */
class UploadTask internal constructor(private val task: Task<TaskSnapshot>) : Task<UploadTask.TaskSnapshot>() {

    class TaskSnapshot internal constructor(val storage: StorageReference) {
        val metadata: StorageMetadata? = StorageMetadata(storage)
    }

    override fun isComplete() = task.isComplete
    override fun isSuccessful() = task.isSuccessful
    override fun isCanceled() = task.isCanceled
    override fun getResult(): TaskSnapshot? = task.result
    override fun <X : Throwable?> getResult(type: Class<X>): TaskSnapshot? = task.getResult(type)
    override fun getException(): Exception? = task.exception

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnSuccessListener(listener) }
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnSuccessListener(executor, listener) }
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnSuccessListener(activity, listener) }

    override fun addOnFailureListener(listener: OnFailureListener): Task<TaskSnapshot> =
        apply { task.addOnFailureListener(listener) }
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<TaskSnapshot> =
        apply { task.addOnFailureListener(executor, listener) }
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): Task<TaskSnapshot> =
        apply { task.addOnFailureListener(activity, listener) }

    override fun addOnCompleteListener(listener: OnCompleteListener<TaskSnapshot>): Task<TaskSnapshot> =
        apply { task.addOnCompleteListener { listener.onComplete(this) } }
}
