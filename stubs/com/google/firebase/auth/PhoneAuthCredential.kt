// Stand-in for Firebase Auth's PhoneAuthCredential: a verification id with the code the user typed.
package com.google.firebase.auth

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val code: String)
