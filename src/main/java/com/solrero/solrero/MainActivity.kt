/*
 * Hosts the signed-in user's main screen: a navigation drawer whose menu swaps fragments into one
 * container, and a header that shows the user's name and photo and opens their profile. On
 * creation it also starts several independent one-shot Firebase tasks. These save the messaging
 * token under the user's node, roll the weekly and monthly leader periods, compare the app version
 * with the database, and send users with no title back to finish registration. Every method that
 * reads the current user asserts that one is signed in, so the activity must only be started after
 * login. The Firebase callbacks arrive asynchronously, and nothing in the code orders them
 * relative to each other.
 */
package com.solrero.solrero

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.solrero.solrero.Models.User
import com.solrero.solrero.NavigationFragments.HomeFragment
import com.solrero.solrero.NavigationFragments.MyAnswersFragment
import com.solrero.solrero.NavigationFragments.MyFollowingFragment
import com.solrero.solrero.NavigationFragments.MyQuestionsFragment
import com.solrero.solrero.NavigationFragments.SearchFragment
import com.solrero.solrero.NavigationFragments.SettingsFragment
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_main.*
import java.util.Calendar

/**
 * Acts as its own drawer listener, so onNavigationItemSelected below receives menu taps once it is
 * registered in onCreate.
 */
class MainActivity : AppCompatActivity() , NavigationView.OnNavigationItemSelectedListener{

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //Main Fragment başlangıç
        val homeFragment = HomeFragment.newInstance()
        // Home is loaded on every creation, including recreation, because nothing checks
        // savedInstanceState.
        openFragment(homeFragment)
        //Main Fragment bitiş

        initFCM() // burada tüm kullanıcılara fcm token verilir
        weeklyDate() // burada haftanın başlamasına göre weekly_leader,
                        // ayın başlamasına göre monthly_leader tablosundaki bilgiler silinir.
        updateControl()
        // userInfoControl may finish this activity asynchronously, after the rest of onCreate has
        // already built the UI.
        userInfoControl()

        val toolBar=findViewById<Toolbar>(R.id.toolBar)
        setSupportActionBar(toolBar)
        supportActionBar?.title=getString(R.string.app_name)

        // The empty anonymous subclass adds no behaviour; the toggle links the toolbar's menu icon
        // to drawerLayout, using the open and close strings for accessibility.
        val drawerToggle : ActionBarDrawerToggle=object :ActionBarDrawerToggle(this,drawerLayout,
            toolBar,
            R.string.open,
            R.string.close_for_toolbar){

        }
        drawerToggle.isDrawerIndicatorEnabled= true
        drawerLayout.addDrawerListener(drawerToggle)
        // syncState sets the icon to match the drawer's current open or closed state.
        drawerToggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)
                //activity fotoğraflarını barındıran header
            val header: View = nav_view.getHeaderView(0)
            val textView_header = header.findViewById<TextView>(R.id.textView_header_user_name)
            val imageView_header = header.findViewById<ImageView>(R.id.imageView_header_profile_image)

        val mAuth = FirebaseAuth.getInstance()
        // Throws if nobody is signed in; the same assertion appears in userInfoControl and
        // databaseToken.
        val currentUser = mAuth.currentUser!!
        val uid=currentUser.uid

        val data = FirebaseDatabase.getInstance().getReference("user").child(uid)
        // A single read of the user node, so the header is not refreshed if the name or photo
        // changes while this activity is open.
        data.addListenerForSingleValueEvent(object :ValueEventListener{
            override fun onCancelled(error: DatabaseError) {

            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val user= dataSnapshot.getValue(User::class.java)!!
                textView_header.text=user.name

                // An empty profile_image string is treated as no photo, so the bundled placeholder
                // icon is loaded instead.
                if (user.profile_image!=""){
                    Picasso.get().
                        load(user.profile_image)
                        .into(imageView_header)
                }else{
                    Picasso.get().
                        load(R.drawable.icon_fake_user)
                        .into(imageView_header)
                }
            }

        })

        header.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val intent =Intent(this@MainActivity ,ProfileActivity::class.java)
                // The profile screen receives the current uid under the key HomeFragment defines,
                // so it opens this user's own profile.
                intent.putExtra(HomeFragment.USER_PROFILE_KEY,uid)
                startActivity(intent)
            }

        })

    }

    /**
     * Sends users whose stored title is empty back to registration; finishAffinity closes this and
     * every activity below it in the task, so Back cannot return to the main screen without
     * completing it.
     */
    private fun userInfoControl() {
        val mAuth = FirebaseAuth.getInstance()
        val currentUser = mAuth.currentUser!!
        val uid = currentUser.uid
        val data = FirebaseDatabase.getInstance().getReference("user").child(uid)

        data.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onCancelled(p0: DatabaseError) {

            }

            override fun onDataChange(p0: DataSnapshot) {
                val user= p0.getValue(User::class.java)!!

                if (user.title==""){
                    Toast.makeText(this@MainActivity,getString(R.string.please_complete_register),Toast.LENGTH_LONG)
                        .show()
                    val intent = Intent(this@MainActivity, NameActivity::class.java)
                    startActivity(intent)
                    finishAffinity()
                }
            }
        })
    }

    /**
     * Compares the version string resource with version/version_code in the database as text.
     */
    private fun updateControl() {
            // burada sürüm farklıysa kullanıcıya yeni bir sürüm var uyarısı verilir.

            val version = getString(R.string.version)
            val dbVersionControl = FirebaseDatabase.getInstance().getReference("version")
                .child("version_code")
            dbVersionControl.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {

                }

                override fun onDataChange(p0: DataSnapshot) {
                    val version_code = p0.value.toString()
                    // Any difference, newer or older, shows the dialog;
                    // setCanceledOnTouchOutside(false) stops a tap outside from dismissing it.
                    if (version != version_code) {
                        val mDialogView = LayoutInflater.from(this@MainActivity)
                            .inflate(R.layout.update_version_view, null)
                        val mBuilder = AlertDialog.Builder(this@MainActivity).setView(mDialogView)
                        val mAlertDialog = mBuilder.show()
                        mAlertDialog.setCanceledOnTouchOutside(false)

                    }
                }
            })
    }

    /**
     * Fetches this installation's messaging token asynchronously and hands it to databaseToken; on
     * failure it logs a warning and writes nothing.
     */
    private fun initFCM() {
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("FCM", "getInstanceId failed", task.exception)
                    return@OnCompleteListener
                }

                val token = task.result?.token

                databaseToken(token)

            })
    }

    /**
     * Overwrites user/<uid>/token on each launch, so the stored value belongs to whichever device
     * signed into this account launched last.
     */
    private fun databaseToken(token: String?) {
        val mAuth = FirebaseAuth.getInstance()
        val currentUser = mAuth.currentUser!!
        val uid=currentUser.uid

        val dbToken = FirebaseDatabase.getInstance().getReference("user").child(uid)
            .child("token")
        dbToken.setValue(token)

    }

    /**
     * Rolls the leaderboard periods using day and month counters. It writes the current counter to
     * end_time and then reads start_time back. Once the gap reaches the period length, it moves
     * start_time to end_time and deletes the leader table. The weekly and monthly chains run
     * independently.
     */
    private fun weeklyDate() {

        val currentCalendar = Calendar.getInstance()

        val currentYear = currentCalendar.get(Calendar.YEAR)
        val currentmonth = currentCalendar.get(Calendar.MONTH)
        val currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH)
        // Every month counts as 30 days, and Calendar.MONTH is zero-based, so day 31 of month
        // index 0 and day 1 of month index 1 both give 0*30+31 = 1*30+1 = 31. The gap across a
        // month boundary can therefore differ from the real number of days.
        val result_day = (currentYear * 12 * 30) + (currentmonth * 30) +currentDay // ayları 30 gün olarak düşünüyorum.
        // Counts whole months, so any two dates in adjacent months differ by exactly 1.
        val result_month = (currentYear * 12) + (currentmonth)

        // end_time is written first, and the node is read only after that write succeeds, so the
        // comparison uses the counter just stored.
        FirebaseDatabase.getInstance().getReference("weekly_leader_time").child("end_time")
            .setValue(result_day).addOnCompleteListener(OnCompleteListener {
            if (it.isSuccessful){
                FirebaseDatabase.getInstance().getReference("weekly_leader_time")
                    .addListenerForSingleValueEvent(object : ValueEventListener{
                        override fun onCancelled(p0: DatabaseError) {

                        }

                        override fun onDataChange(p0: DataSnapshot) {
                            val start_time = (p0.child("start_time").value as Long)
                            val end_time = (p0.child("end_time").value as Long)
                            val result = end_time - start_time

                            // Example: start_time 500 and a current counter of 507 give 7, so
                            // start_time becomes 507 and weekly_leader is emptied; at 506 nothing
                            // changes. Periods are counted from the stored start, not aligned to
                            // calendar weeks.
                            if (result>=7L){
                                FirebaseDatabase.getInstance().getReference("weekly_leader_time")
                                    .child("start_time").setValue(end_time)
                                        .addOnCompleteListener(OnCompleteListener {
                                            if (it.isSuccessful){
                                                // The table is deleted only after the new start_time
                                                // has been saved.
                                                FirebaseDatabase.getInstance().getReference("weekly_leader").removeValue()
                                            }
                                        })
                            }
                        }

                    })
            }
        })

        FirebaseDatabase.getInstance().getReference("monthly_leader_time").child("end_time")
            .setValue(result_month).addOnCompleteListener(OnCompleteListener {
                if (it.isSuccessful){
                    FirebaseDatabase.getInstance().getReference("monthly_leader_time")
                        .addListenerForSingleValueEvent(object : ValueEventListener{
                            override fun onCancelled(p0: DatabaseError) {

                            }

                            override fun onDataChange(p0: DataSnapshot) {
                                val start_time = (p0.child("start_time").value as Long)
                                val end_time = (p0.child("end_time").value as Long)
                                val result = end_time -start_time

                                // Any later month gives a gap of at least 1 (for example, start
                                // 100 and end 101), which triggers the reset.
                                if (result >=1L){
                                    FirebaseDatabase.getInstance().getReference("monthly_leader_time")
                                        .child("start_time").setValue(end_time)
                                            .addOnCompleteListener(OnCompleteListener {
                                                // Runs when the start_time write completes, with no
                                                // check of whether it succeeded.
                                                FirebaseDatabase.getInstance().getReference("monthly_leader").removeValue()
                                            })
                                }
                            }

                        })
                }
            })

    }

    /**
     * Every menu id loads a new fragment instance except nav_exit, which signs out, opens
     * FirstActivity and clears the task; returning true marks the tapped item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.nav_answers -> {

                val myAnswersFragment = MyAnswersFragment.newInstance()
                openFragment(myAnswersFragment)
            }
            R.id.nav_exit -> {
                FirebaseAuth.getInstance().signOut()
                val intent = Intent(this, FirstActivity::class.java)
                startActivity(intent)
                finishAffinity()
            }
            R.id.nav_follow -> {

                val myFollowFragment = MyFollowingFragment.newInstance()
                openFragment(myFollowFragment)
            }
            R.id.nav_home -> {

                val homeFragment = HomeFragment.newInstance()
                openFragment(homeFragment)
            }
            R.id.nav_questions -> {

                val myQuestionsFragment = MyQuestionsFragment.newInstance()
                openFragment(myQuestionsFragment)
            }
            R.id.nav_search -> {

                val searchFragment = SearchFragment.newInstance()
                openFragment(searchFragment)
            }
            R.id.nav_settings -> {

                val settingsFragment = SettingsFragment.newInstance()
                openFragment(settingsFragment)
            }
        }
        // Runs for every item, including ids not listed in the when.
        drawerLayout.closeDrawer(
            Gravity.START)

        return true
    }
    /**
     * Back closes an open drawer first; Back only reaches the default handling when the drawer is
     * already closed.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)){
            drawerLayout.closeDrawer(Gravity.START)
        }else{
            super.onBackPressed()
        }
    }
    /**
     * replace removes whatever fragment the container holds, and with no back-stack entry, Back
     * leaves the activity instead of returning to the previous fragment.
     */
    private fun openFragment( fragment : Fragment){
        // Main ekranıma başladığımda bu method functionu başlayarak main fragmentimi açtım.
        val transaction=supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frameLayout_container,fragment)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.commit()
    }

}
