// Stand-in for Firebase Storage's StorageMetadata: the app reads only the reference of an uploaded file.
package com.google.firebase.storage

class StorageMetadata internal constructor(val reference: StorageReference?)
