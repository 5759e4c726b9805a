// Stand-in for Firebase's base exception com.google.firebase.FirebaseException (no Firebase library is served).
package com.google.firebase

class FirebaseException(message: String) : Exception(message)
