/*
 * Handles the tap that marks an answer as the accepted one. Three steps are chained, and each
 * waits for the previous write to succeed. First the question's status is set to the "solved"
 * string, then the answer's status is set to the "right answer" string. Last, the answer's author
 * gets one point on the weekly, monthly and all-time boards through one-shot reads handled by
 * WeeklyPointListener, MonthlyPointListener and LeadershipPointListener. The mark view is hidden
 * only after both status writes have succeeded.
 */
package com.solrero.solrero

import android.view.View
import android.widget.TextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.FirebaseDatabase

internal class MarkRightAnswerClickListener(private val row: AnswerRow, private val viewHolder: com.xwray.groupie.ViewHolder, private val correct: TextView) : View.OnClickListener {

    override fun onClick(it: View?) {
        // Both status values come from string resources, so the stored text is whatever those
        // resources hold for the current locale.
        val solved = viewHolder.itemView.context.getString(R.string.solved)
        var rightAnswer = viewHolder.itemView.context.getString(R.string.right_answer)
        FirebaseDatabase.getInstance().getReference("questions").child(row.answer.question_id).child("status")
            .setValue(solved).addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(it: Task<Void>) {
                    // If a write fails, the chain stops without a message. Nothing already written
                    // is undone.
                    if (it.isSuccessful) {
                        FirebaseDatabase.getInstance().getReference("answers").child(row.answer.answer_id).child("status")
                            .setValue(rightAnswer).addOnCompleteListener(object : OnCompleteListener<Void> {
                                override fun onComplete(it: Task<Void>) {
                                    if (it.isSuccessful) {
                                        // All three boards are keyed by the user id of the
                                        // answer's author, not of the person who taps.
                                        val weekly_ref = FirebaseDatabase.getInstance().getReference("weekly_leader").child(row.answer.user_id)
                                        val monthly_ref = FirebaseDatabase.getInstance().getReference("monthly_leader").child(row.answer.user_id)
                                        val leadership = FirebaseDatabase.getInstance().getReference("leadership").child(row.answer.user_id)

                                        weekly_ref.addListenerForSingleValueEvent(WeeklyPointListener(weekly_ref))
                                        monthly_ref.addListenerForSingleValueEvent(MonthlyPointListener(monthly_ref))
                                        leadership.addListenerForSingleValueEvent(LeadershipPointListener(leadership))

                                        correct.visibility = View.GONE
                                    }
                                }
                            })
                    }
                }
            })
    }
}
