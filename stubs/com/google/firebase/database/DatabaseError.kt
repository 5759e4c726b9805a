// Stand-in for Firebase Realtime Database's DatabaseError: the in-memory tree never cancels a listener, so none is made.
package com.google.firebase.database

class DatabaseError private constructor()
