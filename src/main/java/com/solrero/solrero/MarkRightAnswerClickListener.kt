package com.solrero.solrero

import android.view.View
import android.widget.TextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.util.concurrent.atomic.AtomicReference

internal class MarkRightAnswerClickListener(private val row: AnswerRow, private val viewHolder: com.xwray.groupie.ViewHolder, private val correct: AtomicReference<TextView?>) : View.OnClickListener {

    override fun onClick(it: View?) {
        val solved = viewHolder.itemView.context.getString(R.string.solved)
        var rightAnswer = viewHolder.itemView.context.getString(R.string.right_answer)
        FirebaseDatabase.getInstance().getReference("questions").child(row.answer.question_id).child("status")
            .setValue(solved).addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(it: Task<Void>) {
                    if (it.isSuccessful) {
                        FirebaseDatabase.getInstance().getReference("answers").child(row.answer.answer_id).child("status")
                            .setValue(rightAnswer).addOnCompleteListener(object : OnCompleteListener<Void> {
                                override fun onComplete(it: Task<Void>) {
                                    if (it.isSuccessful) {
                                        val weekly_ref = AtomicReference<DatabaseReference?>()
                                        weekly_ref.set(FirebaseDatabase.getInstance().getReference("weekly_leader").child(row.answer.user_id))
                                        val monthly_ref = AtomicReference<DatabaseReference?>()
                                        monthly_ref.set(FirebaseDatabase.getInstance().getReference("monthly_leader").child(row.answer.user_id))
                                        val leadership = AtomicReference<DatabaseReference?>()
                                        leadership.set(FirebaseDatabase.getInstance().getReference("leadership").child(row.answer.user_id))

                                        weekly_ref.get()!!.addListenerForSingleValueEvent(WeeklyPointListener(weekly_ref))
                                        monthly_ref.get()!!.addListenerForSingleValueEvent(MonthlyPointListener(monthly_ref))
                                        leadership.get()!!.addListenerForSingleValueEvent(LeadershipPointListener(leadership))

                                        correct.get()!!.visibility = View.GONE
                                    }
                                }
                            })
                    }
                }
            })
    }
}
