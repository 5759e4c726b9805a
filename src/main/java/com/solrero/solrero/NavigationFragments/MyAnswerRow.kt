/*
 * Binds one of the user's answers into a list row. It shows the answer's photo and text, then an
 * age label computed by comparing the stored month, day, hour and minute fields against the device
 * clock. It then reads the parent question once from the Realtime Database to fill in the
 * categories and the status. Those question fields appear asynchronously, after bind has returned.
 */
package com.solrero.solrero.NavigationFragments

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.BigPhotoActivity
import com.solrero.solrero.Models.Answer
import com.solrero.solrero.Models.Question
import com.solrero.solrero.QuestionDetailActivity
import com.solrero.solrero.R
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import java.util.Calendar

class MyAnswerRow(var answer: Answer) : Item<ViewHolder>() {

    override fun getLayout(): Int {
        return R.layout.my_answer_row
    }

    override fun bind(viewHolder: ViewHolder, position: Int) {

        val answerPhoto =
            viewHolder.itemView.findViewById<ImageView>(R.id.imageView_my_answer_row)
        val category12 =
            viewHolder.itemView.findViewById<TextView>(R.id.textView_my_answer_row_category12)
        val category3 =
            viewHolder.itemView.findViewById<TextView>(R.id.textView_my_answer_row_category3)
        val answerText =
            viewHolder.itemView.findViewById<TextView>(R.id.textView_my_answer_row_text)
        val time =
            viewHolder.itemView.findViewById<TextView>(R.id.textView_my_answer_row_time)
        val status =
            viewHolder.itemView.findViewById<TextView>(R.id.textView_my_answer_row_status)
        val linearLayoutView =
            viewHolder.itemView.findViewById<LinearLayout>(R.id.linearLayout_my_answer_row_view)

        val question_id = answer.question_id

        // An empty URL hides the photo container, but the placeholder drawable is still loaded so
        // a reused row view does not keep showing an earlier image.
        if (answer.answer_photo != "") {
            Picasso.get().load(answer.answer_photo).into(answerPhoto)
            linearLayoutView.visibility = View.VISIBLE
        } else {
            Picasso.get().load(R.drawable.button_empty_gray_stroke_default_bg).into(answerPhoto)
            linearLayoutView.visibility = View.GONE
        }


        val mContext = viewHolder.itemView.context
        // Tapping passes the photo URL to BigPhotoActivity under QuestionDetailActivity.URL_KEY.
        linearLayoutView.setOnClickListener {
            val intent = Intent(mContext, BigPhotoActivity::class.java)
            intent.putExtra(QuestionDetailActivity.URL_KEY, answer.answer_photo)
            mContext.startActivity(intent)
        }

        if (answer.text != "") {
            answerText.text = answer.text
            answerText.visibility = View.VISIBLE
        } else answerText.visibility = View.GONE


        val currentCalendar = Calendar.getInstance()
        val currentMonth = currentCalendar.get(Calendar.MONTH)
        val currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH)
        val currentHour = currentCalendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = currentCalendar.get(Calendar.MINUTE)
        val currentYear = currentCalendar.get(Calendar.YEAR)
        // The posted year comes from the timestamp string. If it does not parse as a Long, the
        // calendar keeps the current time, so the year difference becomes zero.
        val postedYear = Calendar.getInstance().apply { timeInMillis = answer.timestamp.toLongOrNull() ?: timeInMillis }.get(Calendar.YEAR)

        // Years are folded into months: an answer in month 11 of last year, viewed in month 1,
        // gives 12 + 1 - 11 = 2.
        val monthDiff: Int = (currentYear - postedYear) * 12 + currentMonth - answer.month
        val dayDiff: Int = currentDay - answer.day
        val hourDiff: Int = currentHour - answer.hour
        val minuteDiff: Int = currentMinute - answer.minute

        // Shows the age of the answer in the largest unit that differs
        if (monthDiff > 0)
            time.text = "$monthDiff ay önce"
        else if (dayDiff > 0)
            time.text = "$dayDiff gün önce"
        else if (hourDiff > 0)
            // For an hour-level difference, total minutes decide the unit. Posted at 10:50 and
            // viewed at 11:20 gives hourDiff 1, but 680 - 650 = 30, so the row shows minutes
            // instead of one hour.
            if (currentHour * 60 + currentMinute - (answer.hour * 60 + answer.minute) >= 60)
                time.text = "$hourDiff saat önce"
            else time.text =
                "${currentHour * 60 + currentMinute - (answer.hour * 60 + answer.minute)} dakika önce"
        else if (minuteDiff > 0)
            time.text = "$minuteDiff dakika önce"
        else time.text = viewHolder.itemView.context.getString(R.string.moment)

        // Reads questions/<question_id> once. The category and status views are only set when the
        // result arrives.
        FirebaseDatabase.getInstance().getReference("questions")
            .child(question_id)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {
                    // If the question is missing, the category and status views are left as they
                    // were.
                    val question = p0.getValue(Question::class.java) ?: return
                    category12.text =
                        question.category_1 + " " + question.category_2
                    category3.text = question.category_3
                    status.text = question.status
                    // The status is compared against the localized solved string. Otherwise the
                    // tint is reset to null, so a green tint from an earlier bind of a reused view
                    // does not remain.
                    if (status.text == mContext.getString(R.string.solved))
                        status.backgroundTintList =
                            ContextCompat.getColorStateList(mContext, R.color.green_color)
                    else status.backgroundTintList = null
                }

                // A cancelled read leaves the question views unchanged.
                override fun onCancelled(error: DatabaseError) {
                }

            })
    }
}
