/*
 * Binds one question to a feed row: author photo and name, optional question photo, answer count,
 * solved status, a relative age in Turkish, the three category hashtags and a follow toggle with a
 * live follower count. The toggle state comes from a one-time read of the signed-in user's
 * following_questions list, and only after that read returns is the change listener attached that
 * writes or removes the mirrored following_questions and question_followers entries. The follower
 * count comes from a continuous listener on question_followers that bind stores in fields and
 * unbind detaches, so the two calls must stay paired for each recycled view.
 */
package com.solrero.solrero.NavigationFragments

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton

import androidx.core.content.ContextCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.Models.Question
import com.solrero.solrero.ProfileActivity
import com.solrero.solrero.R
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Calendar

/**
 * The question is held in a var and read again inside the async callbacks, so those callbacks use
 * whatever question the row holds when they fire.
 */
class QuestionRow(var question : Question): Item<ViewHolder>() {
    /**
     * Set in bind and cleared in unbind; together with followerListener it lets unbind remove
     * exactly the listener that bind added.
     */
    private var followerRef: DatabaseReference? = null
    private var followerListener: ValueEventListener? = null

    @SuppressLint("SetTextI18n")
    override fun bind(viewHolder: ViewHolder, position: Int) {
        var profile_image: CircleImageView =
            viewHolder.itemView.findViewById(R.id.imageView_question_row_profile_photo)
        var user_name: TextView =
            viewHolder.itemView.findViewById(R.id.textView_question_row_name)
        var time: TextView = viewHolder.itemView.findViewById(R.id.textView_question_row_time)
        var question_photo: ImageView =
            viewHolder.itemView.findViewById(R.id.imageView_question_row_question_photo)
        var hashtags: TextView =
            viewHolder.itemView.findViewById(R.id.textView_question_row_hashtags)
        var toggleFollow : ToggleButton = viewHolder.itemView.findViewById(R.id.toggleButton_question_row_follow)
        var follower_count : TextView = viewHolder.itemView.findViewById(R.id.textView_question_row_follower_count)
        var answer_count : TextView = viewHolder.itemView.findViewById(R.id.textView_question_row_answer_count)
        var status : TextView = viewHolder.itemView.findViewById(R.id.textView_question_row_status)
        val linear_user_profile : LinearLayout = viewHolder.itemView.findViewById(R.id.linearLayout_question_row_user_profile)

        //load data to question row
        if (question.profile_image != "") {
            Picasso.get().load(question.profile_image).into(profile_image)
        }else{
            Picasso.get().load(R.drawable.icon_fake_user).into(profile_image)
        }
        user_name.text = question.user_name
        if (question.question_photo != "") {
            Picasso.get().load(question.question_photo).into(question_photo)
        }
        answer_count.text=question.answer_count.toString()
        val mContext = viewHolder.itemView.context
        linear_user_profile.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                val intent = Intent(mContext, ProfileActivity::class.java)
                intent.putExtra(HomeFragment.USER_PROFILE_KEY,question.user_id)
                mContext.startActivity(intent)
            }
        })
        status.text=question.status
        // Compares against the localized solved string: the status shows green only on an exact
        // match and red for any other value.
        if (question.status==mContext.getString(R.string.solved)){
            status.setTextColor(ContextCompat.getColor(mContext,R.color.green_color))
        }else{
            status.setTextColor(ContextCompat.getColor(mContext,R.color.main_red))
        }
        //get current time
        val currentCalendar = Calendar.getInstance()
        // Calendar.MONTH counts from 0, so January is 0.
        val currentMonth : Int = currentCalendar.get(Calendar.MONTH)
        val currentDay : Int = currentCalendar.get(Calendar.DAY_OF_MONTH)
        val currentHour : Int = currentCalendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute : Int = currentCalendar.get(Calendar.MINUTE)
        val currentYear : Int = currentCalendar.get(Calendar.YEAR)
        // Reads the timestamp as epoch milliseconds; if it does not parse, the calendar keeps its
        // own current time, the year gap becomes zero and only the month fields are compared.
        val postedYear : Int = Calendar.getInstance().apply { timeInMillis = question.timestamp.toLongOrNull() ?: timeInMillis }.get(Calendar.YEAR)
        // Months since posting, e.g. posted in month 10 of one year and now month 1 of the next
        // gives (1)*12+1-10 = 3.
        val monthGap : Int = (currentYear-postedYear)*12+currentMonth-question.month

        // Each branch checks one larger unit first and falls through only when that difference is
        // zero or negative; all-negative differences end in the "moment" text.
        if(monthGap>0){ // question posted before month ago
            time.text=monthGap.toString()+" ay önce"
        }else if (currentDay-question.day>0){ // question posted before day ago
            time.text=(currentDay-question.day).toString()+" gün önce"
        }else if(currentHour-question.hour>0){ // question posted before hour ago

            // Minutes since midnight for both times, so a boundary hour is not counted as a full
            // hour, e.g. now 14:10 and posted 13:50 gives 850-830 = 20 minutes rather than "1
            // saat".
            var timeBefore = currentHour*60+currentMinute
            var questionBefore = question.hour*60+question.minute

            if(timeBefore-questionBefore>=60){
                time.text=(currentHour-question.hour).toString()+" saat önce"
            }else{
                time.text=(timeBefore-questionBefore).toString()+" dakika önce"
            }
        }else if (currentMinute-question.minute>0){
            time.text=(currentMinute-question.minute).toString()+" dakika önce"
        }else{
            time.text=viewHolder.itemView.context.getString(R.string.moment)
        }
        hashtags.text="#"+question.category_1+" #"+question.category_2+" #"+question.category_3
        // clicking like button
        val instance  = FirebaseAuth.getInstance()
        // Throws if nobody is signed in, so the row can only be bound for a logged-in user.
        val uid = instance.currentUser!!.uid
        // Removes the listener left over from a recycled row before resetting isChecked; otherwise
        // the reset would fire it and delete the previous question's follow entries.
        toggleFollow.setOnCheckedChangeListener(null)
        toggleFollow.isChecked = false
        toggleFollow.background = ContextCompat.getDrawable(mContext, R.drawable.icon_favorite)
        toggleFollow.backgroundTintList = ContextCompat.getColorStateList(mContext, R.color.dark_gray_4)
        // Tag marks which question this view currently shows, so the callback below can ignore a
        // late result for an older binding.
        toggleFollow.tag = question.question_id

        FirebaseDatabase.getInstance().getReference("following_questions").child(uid).addListenerForSingleValueEvent(object :ValueEventListener{
            override fun onCancelled(error: DatabaseError) {
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                // the row was bound to another question before this read came back
                if (toggleFollow.tag != question.question_id) return
                // Each child value is a followed question id; a match sets the checked state while
                // no change listener is attached, so no database write happens.
                for(data_snapshot in snapshot.children){
                    var dataQuestion_id = data_snapshot.value.toString()
                    if(question.question_id==dataQuestion_id){
                        toggleFollow.isChecked=true
                        toggleFollow.background=ContextCompat.getDrawable(mContext,
                            R.drawable.icon_favorite_fill
                        )
                        toggleFollow.backgroundTintList=ContextCompat.getColorStateList(mContext,R.color.main_red)

                    }
                }

                // Attached only after the read succeeds; before that, or if the read is cancelled,
                // toggling changes the view but writes nothing.
                toggleFollow.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener{
                    override fun onCheckedChanged(p0: CompoundButton?, istoggle: Boolean) {
                        // Checking writes both sides of the relation, the question id under the
                        // user and the user id under the question; unchecking removes both.
                        if(istoggle){
                            toggleFollow.background=ContextCompat.getDrawable(
                                mContext,R.drawable.icon_favorite_fill)
                            toggleFollow.backgroundTintList=ContextCompat.getColorStateList(mContext,R.color.main_red)

                            //save question to following questions
                            FirebaseDatabase.getInstance().getReference("following_questions").child(uid).child(question.question_id).setValue(
                                question.question_id )
                            //save like
                            FirebaseDatabase.getInstance().getReference("question_followers").child(question.question_id).child(uid).setValue(uid)


                        }else{
                            toggleFollow.background= ContextCompat.getDrawable(
                                mContext,R.drawable.icon_favorite)
                            toggleFollow.backgroundTintList=ContextCompat.getColorStateList(mContext,R.color.dark_gray_4)
                            //remove question from following questions

                            FirebaseDatabase.getInstance().getReference("following_questions").child(uid).child(question.question_id).removeValue()
                            //remove like
                            FirebaseDatabase.getInstance().getReference("question_followers").child(question.question_id).child(uid).removeValue()


                        }
                    }


                })

            }

        })
        // Live listener keyed by question id; its count is the number of followers and refreshes
        // whenever any toggle writes to this node.
        followerRef = FirebaseDatabase.getInstance().getReference("question_followers").child(question.question_id)
        followerListener = object : ValueEventListener{
            override fun onCancelled(error: DatabaseError) {

            }

            override fun onDataChange(snapshot: DataSnapshot) {
                follower_count.text=snapshot.childrenCount.toInt().toString()
            }

        }
        followerRef!!.addValueEventListener(followerListener!!)

    }

    /**
     * Detaching stops a recycled view from receiving the old question's count; clearing the fields
     * lets the next bind store a new pair.
     */
    override fun unbind(viewHolder: ViewHolder) {
        followerListener?.let { followerRef?.removeEventListener(it) }
        followerRef = null
        followerListener = null
        super.unbind(viewHolder)
    }

    override fun getLayout(): Int {
        return R.layout.question_row
    }

}
