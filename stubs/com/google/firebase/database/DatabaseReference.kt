// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree that can be written.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class DatabaseReference internal constructor(path: List<String>) : Query(path) {

    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference = DatabaseReference(path + Tree.split(pathString))

    fun push(): DatabaseReference = child(nextPushKey())

    // null removes the node; the task completes once the tree holds the write.
    fun setValue(value: Any?): Task<Void> {
        Tree.write(path, value)
        val source = TaskCompletionSource<Void>()
        source.setResult(null)
        return source.task
    }

    fun removeValue(): Task<Void> = setValue(null)

    private companion object {
        const val CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        var lastTime = 0L
        var count = 0L

        // 8 characters of time and 12 of a counter, in ASCII order: each key sorts after the last.
        fun nextPushKey(): String {
            val now = maxOf(System.currentTimeMillis(), lastTime)
            count = if (now == lastTime) count + 1 else 0
            lastTime = now
            return encode(now, 8) + encode(count, 12)
        }

        fun encode(number: Long, length: Int): String {
            val chars = CharArray(length)
            var n = number
            for (i in length - 1 downTo 0) {
                chars[i] = CHARS[(n % 64).toInt()]
                n /= 64
            }
            return String(chars)
        }
    }
}
