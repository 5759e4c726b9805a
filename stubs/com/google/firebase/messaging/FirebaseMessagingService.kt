// Stand-in for Firebase Messaging's FirebaseMessagingService: a Service whose onMessageReceived the host calls with a message.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage?) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
