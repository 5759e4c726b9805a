/*
 * Runs a one-to-one chat between the signed-in user and the user whose id arrives in the intent
 * extra, using Firebase Realtime Database. onCreate loads the other user's name and photo, fetches
 * the FCM server key in the background, and attaches a child listener to the signed-in user's copy
 * of the conversation. Sending a message writes it to both users' conversation copies and both
 * latest_messages entries. If the recipient's message_notify setting is "yes", it then posts an
 * FCM message through Retrofit using the stored server key. onDestroy detaches the listener that
 * listenForMessages stored in messagesRef and messagesListener.
 */
package com.solrero.solrero

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.Models.User
import com.solrero.solrero.NavigationFragments.HomeFragment
import com.solrero.solrero.Notification.FCMInterface
import com.solrero.solrero.Notification.FCMModel
import com.squareup.picasso.Picasso
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import de.cketti.mailto.EmailIntentBuilder
import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Date

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ChatActivity : AppCompatActivity() {

    /**
     * Id of the other participant; it is the toId in every database path this activity builds.
     */
    lateinit var user_id : String

    /**
     * Rows are only ever appended, one per onChildAdded, so adapter order follows the order in
     * which the listener delivers messages.
     */
    var adapter = GroupAdapter<ViewHolder>()

    /**
     * Stays null until readServerKey's read returns; it is read only when pushNotificationMessage
     * builds its Authorization header.
     */
    var SERVER_KEY : String? = null
    var BASE_URL: String = "https://fcm.googleapis.com/fcm/"

    private lateinit var messagesRef: DatabaseReference
    /**
     * Kept in a field so onDestroy can remove the exact listener instance that was registered.
     */
    private lateinit var messagesListener: ChildEventListener


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // The !! throws if the activity is started without this extra.
        user_id = intent.getStringExtra(HomeFragment.USER_PROFILE_KEY)!!

        readServerKey()

        val recyclerView_chat = findViewById<RecyclerView>(R.id.recyclerView_chat_log)
        recyclerView_chat.adapter = adapter

        val back = findViewById<ImageView>(R.id.imageView_chat_log_back)
        back.setOnClickListener {
            onBackPressed()
        }

        val ref = FirebaseDatabase.getInstance().getReference("user")

        // A single read rather than a live listener, so the header does not change if the profile
        // is edited while the chat is open.
        ref.child(user_id).addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // A missing user node, or one that cannot be mapped to User, leaves the header
                // views untouched.
                val user = dataSnapshot.getValue(User::class.java) ?: return

                // An empty profile_image means no photo, so the bundled placeholder drawable is
                // shown instead.
                if(user.profile_image != ""){
                    Picasso.get().load(user.profile_image).into(findViewById<CircleImageView>(R.id.imageView_chat_log_user_photo))
                }
                else{
                    Picasso.get().load(R.drawable.icon_fake_user).into(findViewById<CircleImageView>(R.id.imageView_chat_log_user_photo))
                }

                findViewById<TextView>(R.id.textView_chat_log_user_name).text = user.name
            }

            override fun onCancelled(error: DatabaseError) {}
        })

        val linear_profile = findViewById<LinearLayout>(R.id.linearLayout_chat_log_user_profile)
        linear_profile.setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            intent.putExtra(HomeFragment.USER_PROFILE_KEY, user_id)
            startActivity(intent)
        }

        listenForMessages()

        val send = findViewById<Button>(R.id.button_chat_log_send)
        send.setOnClickListener {
            // The raw text is passed on unchanged; the empty check happens in performSendMessage.
            performSendMessage(findViewById<EditText>(R.id.editeText_chat_log_send_message).text.toString())
        }

        val complain = findViewById<TextView>(R.id.textView_activity_chat_complain)

        complain.setOnClickListener {


            // The subject carries user_id so the complaint identifies which conversation partner
            // it concerns.
            val intentBuilder = EmailIntentBuilder.from(this)
                .to("complaints@app.example")
                .subject("Özel Mesaj Şikayeti, Şikayet No: $user_id")
                .body("Lütfen şikayetinizi belirtiniz")

            intentBuilder.start()
        }
    }

    private fun readServerKey(){
        val ref = FirebaseDatabase.getInstance().getReference("server")

        // A query snapshot iterates its children in query order, so with orderByValue the first
        // child is the one with the lowest value; next() throws if "server" has no children.
        ref.orderByValue().addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // The first child under "server" holds the FCM server key
                val singleSnapShot = dataSnapshot.children.iterator().next()

                SERVER_KEY = singleSnapShot.value.toString()
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    private fun pushNotificationMessage(chat_message : ChatMessage){

        // The !! requires a signed-in user.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid

        val ref = FirebaseDatabase.getInstance().getReference("user")

        ref.child(user_id).addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // The whole User is loaded only for its token field, which addresses the FCM
                // message to the recipient's device.
                val user_token = dataSnapshot.getValue(User::class.java) ?: return

                // A new Retrofit client is built for every notification sent.
                val retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()

                val mInterface = retrofit.create(FCMInterface::class.java)
                val headers = HashMap<String, String>()

                headers["Content-Type"] = "application/json"
                // FCM's key-based authorization expects the form "key=<server key>".
                headers["Authorization"] = "key=$SERVER_KEY"

                // The data payload carries the new-message title string, the message text and the
                // sender's uid.
                val notification = FCMModel(user_token.token, FCMModel.Data(getString(R.string.new_message_notification), chat_message.text, uid))

                val query: Call<Response<FCMModel>> = mInterface.sendNotification(headers, notification)
                // The call runs asynchronously, and its outcome is only logged.
                query.enqueue(object :
                    Callback<Response<FCMModel>> {

                    override fun onFailure(call: Call<Response<FCMModel>>, t: Throwable) {
                        Log.e("RETROFIT", "HATA")
                    }

                    override fun onResponse(
                        call: Call<Response<FCMModel>>,
                        response: Response<Response<FCMModel>>
                    ){
                        Log.e("RETROFIT", "BASARILI $response")
                    }
                })
            }

            override fun onCancelled(error: DatabaseError) {}
        })



    }


    private fun performSendMessage(message : String){

        val uid = FirebaseAuth.getInstance().currentUser!!.uid

        val fromId = uid
        val toId = user_id

        // Each push() generates its own unique, time-ordered key locally, so the two copies get
        // different keys; chat_id records the sender copy's key.
        val ref = FirebaseDatabase.getInstance().getReference("user_messages/$fromId/$toId").push()
        val toRef = FirebaseDatabase.getInstance().getReference("user_messages/$toId/$fromId").push()

        val currentDate : Date = Date()
        val simpleDateFormat : SimpleDateFormat = SimpleDateFormat("HH:mm")
        // The HH:mm string is for display only; timestamp keeps full epoch milliseconds as a
        // string.
        val currentTime : String = simpleDateFormat.format(currentDate)
        val timestamp = System.currentTimeMillis().toString()

        val chatMessage = ChatMessage(ref.key!!, message, fromId, toId, currentTime, timestamp)
        // An empty string writes nothing, but whitespace-only text still passes this check.
        if (message.isNotEmpty()){
            // The input is cleared and the list scrolled only once the sender's copy is confirmed
            // written.
            ref.setValue(chatMessage).addOnSuccessListener {
                findViewById<EditText>(R.id.editeText_chat_log_send_message).text.clear()
                findViewById<RecyclerView>(R.id.recyclerView_chat_log).scrollToPosition(adapter.itemCount - 1)
            }

            // The recipient copy and both latest_messages writes are not awaited or checked.
            toRef.setValue(chatMessage)

            // latest_messages holds one entry per user pair, overwritten on every send, so it
            // always shows the last message.
            val latestMessagesFromRef = FirebaseDatabase.getInstance().getReference("latest_messages/$fromId/$toId")
            latestMessagesFromRef.setValue(chatMessage)

            val latestMessagesToRef = FirebaseDatabase.getInstance().getReference("latest_messages/$toId/$fromId")
            latestMessagesToRef.setValue(chatMessage)

            FirebaseDatabase.getInstance().getReference("notification_settings").child(toId).addListenerForSingleValueEvent(object :
                ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    val notification_settings = dataSnapshot.child("message_notify")

                    // A missing setting gives a null value whose toString() is "null", so no push
                    // is sent unless the value is exactly "yes".
                    if(notification_settings.value.toString() == "yes"){
                        pushNotificationMessage(chatMessage)
                    }
                }
                override fun onCancelled(error: DatabaseError) {
                }
            })
        }
    }

    private fun listenForMessages() {

        val uid = FirebaseAuth.getInstance().currentUser!!.uid

        val fromId = uid
        val toId = user_id

        // Only the sender-side path is observed; it holds both directions because
        // performSendMessage writes every message under both users.
        messagesRef = FirebaseDatabase.getInstance().getReference("user_messages/$fromId/$toId")

        messagesListener = object : ChildEventListener{
            // On attach, this fires once for each stored message and then once for each new one;
            // push keys sort chronologically, so rows arrive in send order.
            override fun onChildAdded(p0 : DataSnapshot, p1: String?) {

                val chatMessage = p0.getValue(ChatMessage::class.java)

                if(chatMessage != null){
                    // A message whose fromId equals the signed-in uid is drawn as an outgoing row;
                    // any other is drawn as incoming.
                    if(chatMessage.fromId == uid){
                        adapter.add(ChatFromItem(chatMessage.text, chatMessage.time))
                    }
                    else{
                        adapter.add(ChatToItem(chatMessage.text, chatMessage.time))
                    }
                }
                // The list scrolls to the last row even when the snapshot could not be mapped.
                findViewById<RecyclerView>(R.id.recyclerView_chat_log).scrollToPosition(adapter.itemCount - 1)
            }

            override fun onChildMoved(p0 : DataSnapshot, p1: String?) {
            }

            override fun onChildChanged(p0 : DataSnapshot, p1: String?) {
            }

            override fun onChildRemoved(p0 : DataSnapshot) {
            }

            override fun onCancelled(p0 : DatabaseError) {
            }

        }
        messagesRef.addChildEventListener(messagesListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this removal the listener would keep firing into the destroyed activity's
        // adapter and views.
        messagesRef.removeEventListener(messagesListener)
    }
}
