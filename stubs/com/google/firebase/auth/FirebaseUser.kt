// Stand-in for Firebase Auth's FirebaseUser: the signed-in user, of whom the app reads uid.
package com.google.firebase.auth

class FirebaseUser internal constructor(val uid: String)
