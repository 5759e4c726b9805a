// Stand-in for Firebase Storage's StorageReference: a path under the local storage folder.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

/**
 * Paths map to local files: putBytes writes at once, and downloadUrl gives a file Uri, not
 * Firebase's https link.
 */
class StorageReference internal constructor(private val path: String) {

    private val file: File
        get() = File(FirebaseStorage.folder(), path)

    fun child(pathString: String): StorageReference =
        StorageReference(listOf(path, pathString.trim('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray): UploadTask {
        val source = TaskCompletionSource<UploadTask.TaskSnapshot>()
        try {
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            source.setResult(UploadTask.TaskSnapshot(this))
        } catch (e: Exception) {
            source.setException(e)
        }
        return UploadTask(source.task)
    }

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file))
                else Tasks.forException(FileNotFoundException("Object does not exist at location: $path"))
}
