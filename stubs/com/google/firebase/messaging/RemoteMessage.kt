// Stand-in for Firebase Messaging's RemoteMessage: a message built from a Bundle; data holds its string entries.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(bundle: Bundle) {

    val data: Map<String, String> =
        bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()
}
