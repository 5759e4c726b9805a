/*
 * Lists either the users who follow a given user or those that user follows, and opens a profile
 * when a row is tapped. The user id and the list type arrive as intent extras. The type is
 * compared with the follower and following string resources to pick the title and the database
 * node. A single read of that node's child for the user adds one FollowRow per child to a shared
 * GroupAdapter, and the adapter is attached to the RecyclerView once the read returns. Each row
 * then loads its own name and photo.
 */
package com.solrero.solrero

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.NavigationFragments.HomeFragment
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

class FollowActivity : AppCompatActivity() {

    /**
     * Filled from the intent extra under HomeFragment.USER_PROFILE_KEY. The !! makes onCreate
     * throw if the extra is missing.
     */
    lateinit var user_id : String
    lateinit var follow_type : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow)

        val adapter = GroupAdapter<ViewHolder>()
        // Profil Activity'den profil resminin ya da profil isminin
        // tıklandığının marker olarak tanımladığımız key ile bakıyoruz.
        user_id = intent.getStringExtra(HomeFragment.USER_PROFILE_KEY)!!

        // Takipçi mi, takip edilen mi?
        follow_type = intent.getStringExtra(ProfileActivity.FOLLOW_TYPE_KEY)!!

        // Geri dön icon'una tıklandıgında bir önceki aktiviteye
        //geri dönülüyor.
        val imageView_follow_back = findViewById<ImageView>(
            R.id.imageView_follow_back)

        imageView_follow_back.setOnClickListener {
            // Bir önceki aktiviteye dönülüyor.
            onBackPressed()
        }

        // If follow_type matches neither string resource, no title is set, no read is made and the
        // list stays empty.
        if (follow_type == getString(R.string.follower)) {
            // Başlık satırındaki textView'e Takipçiler yaziliyor.
            val textView_follow_title = findViewById<TextView>(
                R.id.textView_follow_title)
            textView_follow_title.text = getString(R.string.follower)
            // follower dugumune bakmak icin
            val follower = FirebaseDatabase.getInstance().getReference ("follower")
            // The read happens once, so later changes to the node do not update the list. The
            // empty onCancelled leaves the list empty if the read fails.
            follower.child(user_id).addListenerForSingleValueEvent (object : ValueEventListener {

                override fun onCancelled(p0: DatabaseError) {
                }

                override fun onDataChange(p0: DataSnapshot) {
                    // Kullanıcının takipçilerini ekliyoruz.
                    p0.children.forEach() {
                        // Each child's value, not its key, is used as the user id. The string
                        // template turns a null value into the text "null".
                        val follower_id = "${it.value}"
                        adapter.add(FollowRow(follower_id))
                    }
                    val follow_recyclerView = findViewById<RecyclerView>(
                        R.id.recyclerView_follow)
                    follow_recyclerView.adapter = adapter
                }
            })

        } else if (follow_type == getString(R.string.following)) {

            // Başlık satırındaki textView'e Takip Edilenler yaziliyor.
            val textView_follow_title = findViewById<TextView>(
                R.id.textView_follow_title)
            textView_follow_title.text = getString(R.string.following)
            // following dugumune bakmak icin
            val following = FirebaseDatabase.getInstance().getReference ("following")

            following.child(user_id).addListenerForSingleValueEvent (object : ValueEventListener {

                override fun onCancelled(p0: DatabaseError) {
                }

                override fun onDataChange(p0: DataSnapshot) {
                    // Kullanıcının takip ettiklerini ekliyoruz.
                    p0.children.forEach() {
                        val following_id = "${it.value}"
                        adapter.add(FollowRow(following_id))
                    }
                    val follow_recyclerView = findViewById<RecyclerView>(
                        R.id.recyclerView_follow)
                    follow_recyclerView.adapter = adapter
                }
            })
        }
        // Kullanıcı satırlarından herhangi birine
        // tıklandıgında Profile Activity'e geçiş yapılıyor.

        adapter.setOnItemClickListener { item, view ->
            // Tıklanan kullanıcının profil aktivitesine geçiş yapılıyor.
            val intent = Intent(this, ProfileActivity::class.java)
            // The cast holds because only FollowRow items are ever added to this adapter.
            val userItem = item as FollowRow
            // The clicked user's id is passed under the same key this activity reads, so
            // ProfileActivity receives it the same way.
            intent.putExtra(HomeFragment.USER_PROFILE_KEY, userItem.user_id)
            startActivity(intent)
        }
    }
}
