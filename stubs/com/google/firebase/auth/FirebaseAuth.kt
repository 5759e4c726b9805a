// Stand-in for Firebase Auth's FirebaseAuth: one local signed-in user, phone sign-in only, state listeners.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseException

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    var currentUser: FirebaseUser? = null
        private set

    val uid: String?
        get() = currentUser?.uid

    private val listeners = mutableListOf<AuthStateListener>()

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        post(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    /**
     * The task is already complete when it is returned. Firebase completes it later, after
     * checking the code on its servers.
     */
    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        val number = PhoneAuthProvider.sent[credential.verificationId]
        // Any verification id this process handed out, paired with the one configured code, signs
        // in. Firebase instead checks the code that was sent by SMS to that number.
        if (number == null || credential.code != System.getProperty("firebase.auth.code", "123456")) {
            source.setException(FirebaseException("The verification code is invalid."))
        } else {
            currentUser = FirebaseUser(PhoneAuthProvider.uidOf(number))
            listeners.toList().forEach { post(it) }
            source.setResult(AuthResult())
        }
        return source.task
    }

    fun signOut() {
        currentUser = null
        listeners.toList().forEach { post(it) }
    }

    // Listeners hear the state on the main thread after the call returns, unless removed by then.
    private fun post(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post {
            if (listener in listeners) listener.onAuthStateChanged(this)
        }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
