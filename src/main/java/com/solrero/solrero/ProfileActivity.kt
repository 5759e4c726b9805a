/*
 * Shows one user's profile, whose id arrives in the launching intent, and wires its actions:
 * complaint email, follower and following lists, chat, back, and an edit button shown only on the
 * viewer's own profile. Two tabs swap the questions and answers fragments into one container.
 * Follower and following counts come from persistent database listeners that onDestroy detaches,
 * while points are read once. readServerKey fills SERVER_KEY at start, and
 * pushNotificationFollower, called from FollowNotifyListener, later sends an FCM request through
 * Retrofit using it.
 */
package com.solrero.solrero

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.Models.User
import com.solrero.solrero.NavigationFragments.HomeFragment
import com.solrero.solrero.Notification.FCMInterface
import com.solrero.solrero.Notification.FCMModel
import com.solrero.solrero.ProfileFragments.ProfileAnswersFragment
import com.solrero.solrero.ProfileFragments.ProfileQuestionsFragment

import de.cketti.mailto.EmailIntentBuilder

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ProfileActivity : AppCompatActivity() {
    /**
     * Id of the profile being shown, set at the start of onCreate; every database path and intent
     * extra here uses it.
     */
    lateinit var user_id: String
    /**
     * Stays null until the one-shot read in readServerKey returns; pushNotificationFollower places
     * it in the Authorization header.
     */
    var SERVER_KEY: String? = null
    /**
     * Retrofit requires a base URL that ends with a slash, and request paths resolve against it.
     */
    var BASE_URL = "https://fcm.googleapis.com/fcm/"
    //Follower and following count listeners, removed in onDestroy
    private lateinit var followerRef: DatabaseReference
    private lateinit var followerListener: ValueEventListener
    private lateinit var followingRef: DatabaseReference
    private lateinit var followingListener: ValueEventListener

    companion object {
        /**
         * Intent extra name that tells FollowActivity which list to open; its value is the
         * follower or following string resource.
         */
        var FOLLOW_TYPE_KEY = "FOLLOW_TYPE_KEY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // The !! makes a launch without the profile id extra fail at once with an exception,
        // before any listener is set up.
        user_id = intent.getStringExtra(HomeFragment.USER_PROFILE_KEY)!!
        // The read is asynchronous and nothing waits for it, so SERVER_KEY can still be null after
        // this call returns.
        readServerKey()
        val profileImageBack = findViewById<ImageView>(R.id.imageView_profile_back)
        val profileImageMessage = findViewById<ImageView>(R.id.imageView_profile_message)
        val followerLayout = findViewById<LinearLayout>(R.id.linearLayout_profile_follower)
        val followingLayout = findViewById<LinearLayout>(R.id.linearLayout_profile_following)
        val profileComplainText = findViewById<TextView>(R.id.textView_profile_complain)

        //Complain Button Clicker
        profileComplainText.setOnClickListener{
            // The subject carries the reported profile's id, so each complaint identifies which
            // user it concerns.
            EmailIntentBuilder.from(this)
                .to("support@app.example")
                .subject("Kullanıcı Şikayeti, Şikayet No: "+user_id)
                .body("Lütfen şikayetinizi belirtiniz")
                .start()
        }

        //Follower Layout Clicker
        followerLayout.setOnClickListener{
            val intent = Intent(this, FollowActivity::class.java)
            intent.putExtra(HomeFragment.USER_PROFILE_KEY,user_id)
            // Both list clickers send the same user id; only this extra differs, and here it
            // selects the follower list.
            intent.putExtra(FOLLOW_TYPE_KEY,getString(R.string.follower))
            startActivity(intent)
        }

        //Following Layout Clicker
        followingLayout.setOnClickListener{
            val intent = Intent(this, FollowActivity::class.java)
            intent.putExtra(HomeFragment.USER_PROFILE_KEY,user_id)
            intent.putExtra(FOLLOW_TYPE_KEY,getString(R.string.following))
            startActivity(intent)
        }

        //Message Image Clicker
        profileImageMessage.setOnClickListener{
            // Opens a chat with the profile owner, identified by the same user id extra.
            val intent = Intent(this,ChatActivity::class.java)
            intent.putExtra(HomeFragment.USER_PROFILE_KEY,user_id)
            startActivity(intent)
        }

        //Back Image Clicker
        profileImageBack.setOnClickListener{
            onBackPressed()
        }



        //Tab Layout
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout_profile)
        //Profile Fragments
        val profileQuestionsFragment = ProfileQuestionsFragment.newInstance()
        // This fragment gets its arguments only when the second tab is selected.
        val profileAnswersFragment = ProfileAnswersFragment.newInstance()
        // One Bundle is shared by both fragments; each tab switch puts the same id into it again,
        // so both end up with identical arguments.
        val bundle1 = Bundle()
        bundle1.putString(HomeFragment.USER_PROFILE_KEY,user_id)
        profileQuestionsFragment.arguments = bundle1

        //showing ProfileQuestionsFragment onCreate Activity
        openFragment(profileQuestionsFragment)

        //Tab layout tabs
        tabLayout.addTab(tabLayout.newTab().setText("Sorular"))
        // The order of these calls fixes the positions checked below: questions at 0, answers at
        // 1.
        tabLayout.addTab(tabLayout.newTab().setText("Cevaplar"))
        //Tab layout click spaces.
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        // The listener is attached after both tabs exist, so the automatic selection of the first
        // added tab does not call openFragment a second time; the explicit call above shows the
        // first fragment.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Branches on selectedTabPosition, not the tab argument; with only two tabs, position
            // 0 or 1 is always matched.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                //Show ProfileQuestionsFragment on first Tab
                if (tabLayout.selectedTabPosition == 0) {
                    bundle1.putString(HomeFragment.USER_PROFILE_KEY, user_id)
                    profileQuestionsFragment.arguments = bundle1
                    openFragment(profileQuestionsFragment)
                } else {
                    //Show ProfileAnswersFragment on second Tab
                    if (tabLayout.selectedTabPosition == 1) {
                        bundle1.putString(HomeFragment.USER_PROFILE_KEY, user_id)
                        profileAnswersFragment.arguments = bundle1
                        openFragment(profileAnswersFragment)
                    }
                }
            }

            // Tapping the current tab again does not reload its fragment.
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })

        //If user Id is the Current user ID and shows the Edit Profile button when user ID is the current user ID
        val current_id = FirebaseAuth.getInstance().currentUser!!.uid
        //Edit profile button is only visible on the user's own profile
        if(user_id == current_id){
            // The button is only made visible here; on another user's profile its visibility stays
            // as the layout defines it.
            val editProfileButton = findViewById<Button>(R.id.button_profile_edit_profile)
            editProfileButton.visibility = View.VISIBLE
        }
        //Edit profile button clicker
        val editProfileButton = findViewById<Button>(R.id.button_profile_edit_profile)
        editProfileButton.setOnClickListener{
            val intent = Intent(this,EditProfileActivity::class.java)
            startActivity(intent)
        }
        //Connect follow state listener
        FirebaseDatabase.getInstance().getReference("user").child(user_id).addListenerForSingleValueEvent(
            ProfileUserListener(this,current_id))

        //counting followers
        followerRef = FirebaseDatabase.getInstance().getReference("follower").child(user_id)
        // Each child under follower/user_id is one follower id, so the child count is the follower
        // count; for example, three keys show "3". It fires on every change, so a follow made on
        // this page through FollowToggleListener appears without reloading.
        followerListener = object : ValueEventListener{
            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val possibleFollower = dataSnapshot.childrenCount.toInt()
                val followerCountText = findViewById<TextView>(R.id.textView_profile_follower_count)
                followerCountText.text = possibleFollower.toString()
            }
        }
        followerRef.addValueEventListener(followerListener)

        //counting following
        followingRef = FirebaseDatabase.getInstance().getReference("following").child(user_id)
        // Counts following/user_id the same way and stays attached until onDestroy.
        followingListener = object : ValueEventListener{
            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val possibleFollowing = dataSnapshot.childrenCount.toInt()
                val followingCountText = findViewById<TextView>(R.id.textView_profile_following_count)
                followingCountText.text = possibleFollowing.toString()
            }
        }
        followingRef.addValueEventListener(followingListener)

        // A one-shot read, so a points change made while the page is open is not shown.
        FirebaseDatabase.getInstance().getReference("leadership").child(user_id).addListenerForSingleValueEvent(
            object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {

                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.exists()) {
                        val point = dataSnapshot.child(("point")).value.toString()
                        val textViewPoint = findViewById<TextView>(R.id.textView_profile_point)
                        textViewPoint.text = point
                    } else {
                        val textViewPoint = findViewById<TextView>(R.id.textView_profile_point)
                        // A user with no leadership entry shows 0 points.
                        textViewPoint.text = "0"
                    }
                }
            }
        )

    }

    //Read Server Key
    private fun readServerKey(){
        val ref = FirebaseDatabase.getInstance().getReference("server")
        // Sorts the children of server by value and takes the first, so with several children the
        // lowest value is used; at least one child must exist, because next() on an empty iterator
        // throws.
        ref.orderByValue().addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val singleSnapshot = dataSnapshot.children.iterator().next()
                val serverKeyResult = singleSnapshot.value.toString()
                SERVER_KEY = serverKeyResult
                // Logs only that loading finished, not the key itself.
                Log.e("SERVERKEY","Server key loaded")
            }
        })
    }

    //prepare and send follower push notification
    fun pushNotificationFollower(user_name:String){
        //Getting target user by ID and prepare to send notification
        FirebaseDatabase.getInstance().getReference("user").child(user_id).addListenerForSingleValueEvent(
            object : ValueEventListener{
                override fun onCancelled(p0: DatabaseError) {

                }

                // Reads the profile owner, not the follower: user_name supplies the follower's
                // name for the text, while the owner's token addresses the message.
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val data_user = dataSnapshot.getValue(User::class.java)
                    // A new Retrofit client is built for each notification.
                    val retrofit = Retrofit.Builder()
                        .baseUrl(BASE_URL)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                    val mInterface = retrofit.create(FCMInterface::class.java)
                    val headers = HashMap<String,String>()
                    headers["Content-Type"] = "application/json"
                    // Uses whatever SERVER_KEY holds at this moment; if readServerKey has not
                    // returned yet, the header reads key=null.
                    headers["Authorization"] = "key=$SERVER_KEY"

                    //Notification data
                    val notificationTitle = getString(R.string.new_follower_notification)
                    val notificationContent = "$user_name adlı kullanıcı seni takip etti"
                    val targetUserId = user_id
                    // The payload carries the profile owner's id as the target, together with the
                    // fixed title resource and a body that names the follower.
                    val data = FCMModel.Data(notificationTitle,notificationContent,targetUserId)
                    // The !! makes an owner with no user record fail here with an exception; a
                    // null token is passed on as it is.
                    val token:String? = data_user!!.token
                    val fcmModel = FCMModel(token,data)
                    val request = mInterface.sendNotification(headers,fcmModel)
                    // The request is sent asynchronously, and PushNotificationCallback receives
                    // the outcome.
                    request.enqueue(PushNotificationCallback())

                }
            })
    }

    /**
     * Only the two persistent count listeners need removing; single-value listeners detach
     * themselves after firing once.
     */
    override fun onDestroy() {
        super.onDestroy()
        followerRef.removeEventListener(followerListener)
        followingRef.removeEventListener(followingListener)
    }

    /**
     * Replaces the contents of fragment_container_profile without adding to the back stack, so
     * back leaves the activity instead of returning to the previous tab. commit is asynchronous,
     * so the fragment appears after this method returns.
     */
    private fun openFragment(fragment:Fragment){
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_container_profile,fragment)
        fragmentTransaction.commit()
    }

}
