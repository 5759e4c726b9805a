// Stand-in for Firebase Auth's AuthResult: the result type of signInWithCredential (the app reads nothing from it).
package com.google.firebase.auth

class AuthResult internal constructor()
