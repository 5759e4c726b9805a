/*
 * Turns incoming data messages into system notifications whose tap target depends on the message
 * header. sendNotification derives a notification id from the type string, ensures the channel
 * exists, and picks an intent by comparing the header with localized strings. Follower and message
 * headers open the profile or chat screen with the type as user id. An answer header also loads
 * the question and later posts a notification under the same id that opens its detail screen. The
 * chosen intent is held in a shared field that the common posting code reads.
 */
package com.solrero.solrero.Notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.solrero.solrero.ChatActivity
import com.solrero.solrero.MainActivity
import com.solrero.solrero.Models.Question
import com.solrero.solrero.NavigationFragments.HomeFragment
import com.solrero.solrero.ProfileActivity
import com.solrero.solrero.QuestionDetailActivity
import com.solrero.solrero.R

/**
 * Receives Firebase Cloud Messaging messages and shows them as notifications.
 */

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * One of the header branches in sendNotification must assign this before the common post reads
     * it. The value persists across messages handled by the same service instance.
     */
    lateinit var intent: Intent

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        /**
         * header - the title of the notification.
         * content - the text of the notification.
         * type - the id of the related question or user.
         */
        val header = remoteMessage?.data?.get("header")
        val content = remoteMessage?.data?.get("content")
        // type carries a question id for answer notifications and a user id for follower and
        // message notifications.
        val type = remoteMessage?.data?.get("type")

        sendNotification(header, content, type)

        Log.e("FCM", "Header: $header, Content: $content, Type: $type")
    }

    private fun sendNotification(header: String?, content: String?, id: String?) {
        // Throws if the message has no type. The same number serves as both notification id and
        // PendingIntent request code, so a later message with an equal number replaces the earlier
        // notification.
        val identification: Int = notificationIdOlustur(id!!)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "solrero_channel"
        // Channels exist only from Android O. Creating the channel again on every message is
        // allowed, and an existing channel keeps its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "my_channel"
            val description = "This is my channel"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(channelId, name, importance)
            mChannel.description = description
            mChannel.enableLights(true)
            mChannel.enableVibration(true)
            mChannel.setShowBadge(false)
            notificationManager.createNotificationChannel(mChannel)
        }

        // Headers are matched against strings in the device's current locale, so only an exact
        // text match selects a target.
        if (header == getString((R.string.new_answer_notification))) {
            /**
             * The question is loaded from the database and a notification
             * opening its detail screen is posted.
             */

            val questionId = id
            // The common post below uses this MainActivity intent right away; the database
            // callback later posts under the same id and replaces that notification.
            intent = Intent(this, MainActivity::class.java)

            val dbReference = FirebaseDatabase.getInstance().getReference("questions").child(questionId)
            dbReference.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // If the question does not exist, nothing more is posted and the MainActivity
                    // notification stays.
                    val question = dataSnapshot.getValue(Question::class.java) ?: return
                    val intent = Intent(this@MyFirebaseMessagingService, QuestionDetailActivity::class.java)
                    intent.putExtra(HomeFragment.QUESTION_KEY, question)
                    // With FLAG_UPDATE_CURRENT and the same request code, this question extra
                    // replaces the one held by an earlier PendingIntent for this target.
                    val pendingIntent = PendingIntent.getActivity(this@MyFirebaseMessagingService, identification, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    val builder = NotificationCompat.Builder(this@MyFirebaseMessagingService, channelId)
                        .setSmallIcon(R.drawable.app_notification_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(resources,R.drawable.app_notification_icon))
                        .setContentTitle(header)
                        .setAutoCancel(true)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                        .setOnlyAlertOnce(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingIntent)
                    notificationManager.notify(identification, builder.build())
                }

                override fun onCancelled(p0: DatabaseError) {
                }
            })
        }

        if (header == getString((R.string.new_follower_notification))) {
            val userId = id
            intent = Intent(this, ProfileActivity::class.java)
            intent.putExtra(HomeFragment.USER_PROFILE_KEY, userId)
        }

        if (header == getString((R.string.new_message_notification))) {
            val userId = id
            intent = Intent(this, ChatActivity::class.java)
            intent.putExtra(HomeFragment.USER_PROFILE_KEY, userId)
        }

        val pendingIntent = PendingIntent.getActivity(this, identification, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.app_notification_icon)
            .setLargeIcon(BitmapFactory.decodeResource(resources,R.drawable.app_notification_icon))
            .setContentTitle(header)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setOnlyAlertOnce(true)
            .setDefaults(Notification.DEFAULT_ALL)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pendingIntent)
        notificationManager.notify(identification, builder.build())
    }

    /**
     * Sums the character codes at indices 4 through 8, which are five characters, so the id must
     * be at least nine characters long. For "abcdefghij" the result is 101+102+103+104+105 = 515.
     * Ids that share those five characters in any order produce the same number.
     */
    private fun notificationIdOlustur(notificationId: String): Int {
        var notification_ID = 0
        for (i in 4..8) notification_ID += notificationId[i].toInt()
        return notification_ID
    }
}
