/*
 * Binds one answer to a Groupie row and wires its like toggle, live like count and mark-correct
 * button to Firebase Realtime Database, where likes sit under answer_likes/question/answer/uid.
 * bind sets the views' default state synchronously, then starts one-time reads for the user's own
 * like, the question's owner and the author's profile, whose callbacks update the views later.
 * Only the like-count listener stays attached, and it is kept in fields so unbind can detach it.
 * Rows are recycled, so every view is reset on each bind before any asynchronous result arrives.
 */
package com.solrero.solrero

import android.content.Intent
import android.view.View

import androidx.core.content.ContextCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.Models.Answer
import com.solrero.solrero.Models.Question
import com.solrero.solrero.NavigationFragments.HomeFragment
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

import kotlinx.android.synthetic.main.answer_row.view.*

import java.util.Calendar

class AnswerRow(var answer: Answer): Item<ViewHolder>() {

    // Like count listener, removed in unbind
    private var likeCountRef : DatabaseReference? = null
    /**
     * Kept together with likeCountRef so unbind removes exactly the listener this bind attached;
     * each bind overwrites both fields.
     */
    private var likeCountListener : ValueEventListener? = null

    override fun getLayout(): Int {
        return R.layout.answer_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val profile_image = viewHolder.itemView.imageView_answer_row_profile_image
        val user_name = viewHolder.itemView.textView_answer_row_user_name
        val time = viewHolder.itemView.textView_answer_row_time
        val correct = viewHolder.itemView.textView_answer_row_correct
        val answer_image = viewHolder.itemView.imageView_answer_row_answer
        val toggle_like = viewHolder.itemView.toggleButton_answer_row_like
        val like_count = viewHolder.itemView.textView_answer_row_like_count
        val right_answer = viewHolder.itemView.textView_answer_row_right_answer
        val text = viewHolder.itemView.textView_answer_row_text

        // The non-null assertion throws if no user is signed in, so a row may only be bound in an
        // authenticated session.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val mContext = viewHolder.itemView.context

        profile_image.setOnClickListener {
            val intent = Intent(mContext, ProfileActivity::class.java)
            intent.putExtra(HomeFragment.USER_PROFILE_KEY, answer.user_id)
            mContext.startActivity(intent)
        }

        // The old listener is cleared before isChecked is reset, so the reset cannot fire it and
        // remove a like from the database for the previously bound answer.
        toggle_like.setOnCheckedChangeListener(null)
        toggle_like.isChecked = false
        toggle_like.background = ContextCompat.getDrawable(mContext, R.drawable.icon_like)
        toggle_like.backgroundTintList = ContextCompat.getColorStateList(mContext, R.color.dark_gray_4)
        // The tag records which answer this bind belongs to, for the check in the like read's
        // callback.
        toggle_like.tag = answer.answer_id

        val ref = FirebaseDatabase.getInstance().getReference("answer_likes").child(answer.question_id).child(answer.answer_id)
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {}
            override fun onDataChange(p0: DataSnapshot) {
                // the row was bound to another answer before this read came back
                if (toggle_like.tag != answer.answer_id) return
                // Each child's value is compared with the current uid, and a match marks the
                // toggle as liked; no change listener is attached at this point, so this restore
                // writes nothing back.
                for (data in p0.children) {
                    val dataQuestionAnswers_id = data.value.toString()

                    if (dataQuestionAnswers_id == uid) {
                        toggle_like.isChecked = true
                        toggle_like.background = ContextCompat.getDrawable(mContext, R.drawable.icon_like_fill)
                        toggle_like.backgroundTintList = ContextCompat.getColorStateList(mContext, R.color.blue_a2)
                    }
                }

                // The change listener is attached only after the restored state is set; checking
                // writes the uid under its own key and unchecking removes that key, so each user
                // counts at most once.
                toggle_like.setOnCheckedChangeListener { _, isChecked ->

                    if (isChecked) {
                        toggle_like.background = ContextCompat.getDrawable(mContext, R.drawable.icon_like_fill)
                        toggle_like.backgroundTintList = ContextCompat.getColorStateList(mContext, R.color.blue_a2)
                        FirebaseDatabase.getInstance().getReference("answer_likes").child(answer.question_id).child(answer.answer_id).child(uid).setValue(uid)
                    } else {
                        toggle_like.background = ContextCompat.getDrawable(mContext, R.drawable.icon_like)
                        toggle_like.backgroundTintList = ContextCompat.getColorStateList(mContext, R.color.dark_gray_4)
                        FirebaseDatabase.getInstance().getReference("answer_likes").child(answer.question_id).child(answer.answer_id).child(uid).removeValue()
                    }

                }

            }
        })


        likeCountRef = FirebaseDatabase.getInstance().getReference("answer_likes").child(answer.question_id).child(answer.answer_id)
        likeCountListener = object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {}
            override fun onDataChange(p0: DataSnapshot) {
                // Runs on every change under this answer, so three liker keys show as "(3)".
                like_count.text = "(" + p0.childrenCount.toInt() + ")"
            }
        }
        likeCountRef!!.addValueEventListener(likeCountListener!!)

        // Hidden by default and revealed only by the question read below, so a recycled row never
        // keeps a stale button.
        correct.visibility = View.GONE

        FirebaseDatabase.getInstance().getReference("questions").child(answer.question_id).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {}
            override fun onDataChange(p0: DataSnapshot) {
                val question = p0.getValue(Question::class.java) ?: return

                // The button appears only for the question's author, only on answers by others,
                // and only when the answer is not already marked with that status.
                if (question.user_id == uid) {
                    if (answer.user_id != uid && answer.status != "Doğru Cevap") {
                        correct.visibility= View.VISIBLE
                    }
                }
            }
        })

        correct.setOnClickListener(MarkRightAnswerClickListener(this, viewHolder, correct))

        // Settings Answer
        if (answer.text != "") {
            text.visibility = View.VISIBLE
            text.text = answer.text
        } else {
            text.visibility = View.GONE
        }


        if (answer.answer_photo != "") {
            answer_image.visibility = View.VISIBLE
            Picasso.get().load(answer.answer_photo).into(answer_image)
        } else {
            answer_image.visibility = View.GONE
        }
        answer_image.setOnClickListener {
            val intent = Intent(mContext, BigPhotoActivity::class.java)
            intent.putExtra(QuestionDetailActivity.URL_KEY, answer.answer_photo)
            mContext.startActivity(intent)
        }


        // Any non-empty status shows the right-answer label, not only the value checked above.
        if (answer.status != "") {
            right_answer.visibility = View.VISIBLE
        } else {
            right_answer.visibility = View.GONE
        }


        // User information
        val user_id = answer.user_id
        val ref_user = FirebaseDatabase.getInstance().getReference("user").child(user_id)
        // The author's record is read once and handed to AnswerUserListener together with the name
        // and image views.
        ref_user.addListenerForSingleValueEvent(AnswerUserListener(user_name, profile_image))

        // Time
        val currentCalendar = Calendar.getInstance()
        val currentMonth = currentCalendar.get(Calendar.MONTH)
        val currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH)
        val currentHour = currentCalendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = currentCalendar.get(Calendar.MINUTE)
        val currentYear = currentCalendar.get(Calendar.YEAR)
        // The timestamp is parsed as epoch milliseconds; if it is not a number, the current time
        // is kept, so the year gap becomes zero.
        val postedYear = Calendar.getInstance().apply { timeInMillis = answer.timestamp.toLongOrNull() ?: timeInMillis }.get(Calendar.YEAR)
        // Months are counted across years, for example posted in month 10 of the previous year and
        // now month 1 gives 1*12 + 1 - 10 = 3.
        val monthGap = (currentYear - postedYear) * 12 + currentMonth - answer.month


        // The cascade picks the largest unit whose field difference is positive and compares only
        // that field.
        if (monthGap > 0) {
            val value = monthGap
            time.text = "$value ay önce"
        } else if (currentDay-answer.day > 0) {
            val value = currentDay-answer.day
            time.text = "$value gün önce"
        } else if (currentHour-answer.hour > 0) {
            val current = (currentHour*60) + currentMinute
            val ans = (answer.hour*60) + answer.minute
            // A positive hour difference can still be under an hour: posted 10:50, now 11:20 gives
            // 680 - 650 = 30, so minutes are shown.
            if (current-ans >= 60) {
                val value = currentHour-answer.hour
                time.text = "$value saat önce"
            } else {
                val value = current-ans
                time.text = "$value dakika önce"
            }

        } else if (currentMinute-answer.minute > 0) {
            val value = currentMinute-answer.minute
            time.text = "$value dakika önce"
        } else {
            // Reached when no unit has a positive difference, which includes timestamps later than
            // the current time.
            time.text = viewHolder.itemView.context.getString(R.string.moment)
        }

    }

    /**
     * Removing the persistent listener keeps a recycled row from having its count overwritten by
     * the previous answer; the one-time reads finish on their own.
     */
    override fun unbind(viewHolder: ViewHolder) {
        likeCountListener?.let { likeCountRef?.removeEventListener(it) }
        super.unbind(viewHolder)
    }

}
