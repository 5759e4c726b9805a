/*
 * Sends a push notification to every follower of a question. The snapshot's child values are user
 * ids. Each user's record is loaded once, an FCMModel is built for that user's token with the
 * shared data payload, and it is posted through FCMInterface with the given headers. Each follower
 * gets a separate read and request, so a missing user or a failed send does not stop the others.
 * Nothing reports when all of them are done.
 */
package com.solrero.solrero

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.Models.User
import com.solrero.solrero.Notification.FCMInterface
import com.solrero.solrero.Notification.FCMModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PushNotificationFollowersListener(private val data: FCMModel.Data, private val mInterface: FCMInterface, private val headers: HashMap<String, String>) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        for (i in snapshot.children) {
            val user_id = "${i.value}"
            // Get each follower (to send them notifications)
            FirebaseDatabase.getInstance().getReference("user").child(user_id).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    // Followers with no user record are skipped. A record whose token is null
                    // still gives an FCMModel with a null recipient.
                    val user = snapshot.getValue(User::class.java) ?: return
                    val token = user.token
                    // Create Notification Object
                    val notification = FCMModel(token, data)
                    // Post Notification
                    val query = mInterface.sendNotification(headers, notification)
                    // The result is only logged, with the same messages NotificationCallback uses.
                    query.enqueue(object : Callback<Response<FCMModel>> {
                        override fun onFailure(call: Call<Response<FCMModel>>, t: Throwable) {
                            Log.e("RETROFIT","HATA")
                        }

                        override fun onResponse(call: Call<Response<FCMModel>>, response: Response<Response<FCMModel>>) {
                            Log.e("RETROFIT", "BASARILI " + response)
                        }

                    })
                }

            })
        }
    }
}
