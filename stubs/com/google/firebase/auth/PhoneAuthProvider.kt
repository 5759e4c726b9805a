// Stand-in for Firebase Auth's PhoneAuthProvider: sends no SMS; one code (property firebase.auth.code, default 123456) verifies any number.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {

    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(exception: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    /**
     * timeout, unit and activity are ignored, and any string counts as a number. onCodeSent always
     * follows, whereas Firebase may call onVerificationCompleted on its own, or
     * onVerificationFailed for an invalid number.
     */
    fun verifyPhoneNumber(phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity,
                          callbacks: OnVerificationStateChangedCallbacks) {
        val verificationId = UUID.randomUUID().toString()
        sent[verificationId] = phoneNumber
        Handler(Looper.getMainLooper()).post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
    }

    companion object {
        private val instance = PhoneAuthProvider()

        // verification id -> phone number it was sent to
        internal val sent = mutableMapOf<String, String>()

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = instance

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential =
            PhoneAuthCredential(verificationId, smsCode)

        // The same 28 letters and digits for the same number, every time.
        internal fun uidOf(phoneNumber: String): String {
            val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            val hash = MessageDigest.getInstance("SHA-256").digest(phoneNumber.toByteArray())
            return (0 until 28).map { chars[(hash[it].toInt() and 0xff) % chars.length] }.joinToString("")
        }
    }
}
