/*
 * Binds one Question into a Groupie row with its photo, categories, status, answer count, a live
 * follower count and a relative age label. bind registers a Firebase listener on the question's
 * node under question_followers and stores it in fields. unbind uses those fields to detach it, so
 * each bind must be matched by unbind before the row is reused. The age label compares current
 * Calendar fields with the question's stored month, day, hour and minute, using its timestamp only
 * for the year.
 */
package com.solrero.solrero.NavigationFragments

import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.Models.Question
import com.solrero.solrero.R
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

import java.util.Calendar

class MyQuestionRow (var question: Question): Item<ViewHolder>() {
    /**
     * Set by bind and cleared by unbind; keeping both lets unbind remove exactly the listener that
     * bind registered.
     */
    private var followerRef: DatabaseReference? = null
    private var followerListener: ValueEventListener? = null

    override fun getLayout(): Int {
        return R.layout.my_question_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val question_image = viewHolder.itemView.findViewById<ImageView>(R.id.imageView_my_question_row)
        val category12 = viewHolder.itemView.findViewById<TextView>(R.id.textView_my_question_row_category12)
        val category3 = viewHolder.itemView.findViewById<TextView>(R.id.textView_my_question_row_category3)
        val status = viewHolder.itemView.findViewById<TextView>(R.id.textView_my_question_row_status)
        val time = viewHolder.itemView.findViewById<TextView>(R.id.textView_my_question_row_time)
        val follower_count = viewHolder.itemView.findViewById<TextView>(R.id.textView_my_question_row_follower_count)
        val answer_count = viewHolder.itemView.findViewById<TextView>(R.id.textView_my_question_row_answer_count)

        Picasso.get().load(question.question_photo).into(question_image)
        category12.text = question.category_1 + " " + question.category_2
        category3.text = question.category_3
        status.text = question.status
        // Rows are recycled, so the tint is reset to null for any other status; otherwise a green
        // tint from an earlier solved question would stay.
        if (status.text == viewHolder.itemView.context.getString(R.string.solved)) {
            status.backgroundTintList = ContextCompat.getColorStateList(viewHolder.itemView.context, R.color.green_color)
        } else {
            status.backgroundTintList = null
        }
        followerRef = FirebaseDatabase.getInstance().getReference("question_followers").child(question.question_id)
        followerListener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                // The follower node holds one child per follower, so its child count is shown;
                // this callback fires on each change while the listener is attached.
                follower_count.text = snapshot.childrenCount.toInt().toString()
            }
        }
        followerRef!!.addValueEventListener(followerListener!!)
        answer_count.text = question.answer_count.toString()

        val currentCalendar = Calendar.getInstance()
        val currentMonth = currentCalendar.get(Calendar.MONTH)
        val currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH)
        val currentHour = currentCalendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = currentCalendar.get(Calendar.MINUTE)
        val currentYear = currentCalendar.get(Calendar.YEAR)
        // An unparsable timestamp falls back to the calendar's own current time, which makes
        // postedYear the current year.
        val postedYear = Calendar.getInstance().apply { timeInMillis = question.timestamp.toLongOrNull() ?: timeInMillis }.get(Calendar.YEAR)
        // Months are counted across years: a question posted in month 11 of the previous year,
        // viewed in month 1, gives 1*12 + 1 - 11 = 2.
        val monthGap = (currentYear - postedYear) * 12 + currentMonth - question.month

        // Shows the age of the question in the largest unit that differs
        if (monthGap > 0) {
            time.text = monthGap.toString() + " ay önce"
        } else if (currentDay - question.day > 0) {
            time.text = (currentDay - question.day).toString() + " gün önce"
        } else if (currentHour - question.hour > 0) {
            var currentTime = currentHour * 60 + currentMinute
            var questionTime = question.hour * 60 + question.minute
            // Minutes are compared to catch hour boundaries: posted at 9:50 and viewed at 10:05,
            // the hour difference is 1 but 605 - 590 = 15, so the minute text is shown.
            if (currentTime - questionTime >= 60) {
                time.text = (currentHour - question.hour).toString() + " saat önce"
            } else {
                time.text = (currentTime - questionTime).toString() + " dakika önce"
            }
        } else if (currentMinute - question.minute > 0) {
            time.text = (currentMinute - question.minute).toString() + " dakika önce"
        } else {
            // Reached when no unit difference is positive, including when the stored fields are
            // ahead of the current ones.
            time.text = viewHolder.itemView.context.getString(R.string.moment)
        }
    }

    override fun unbind(viewHolder: ViewHolder) {
        // Detaches the follower listener so a scrolled-away or recycled row stops receiving
        // updates for this question.
        followerListener?.let { followerRef?.removeEventListener(it) }
        followerRef = null
        followerListener = null
        super.unbind(viewHolder)
    }
}
