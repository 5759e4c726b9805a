/*
 * Posts an answer to the question open in QuestionDetailActivity. After checking that there is
 * text or a picked photo, it locks the send button and creates an answer id with push(). It fills
 * an Answer from the text box, the current date parts and a millisecond timestamp, and saves it
 * under "answers". On success it starts compressing the picked photo if there is one, reads the
 * question again to raise its answer_count by one, resets the input area, and sends notifications
 * when the question owner's "answer_notify" is "yes". Any failed step calls failed(), which
 * unlocks the button again.
 */
package com.solrero.solrero

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.Models.Answer
import com.solrero.solrero.Models.Question
import java.util.Calendar

internal class SendAnswerClickListener(private val outer: QuestionDetailActivity, private val uid: String) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Send Answer on Click
        if (outer.getImageGallery == null) {
            if (outer.findViewById<EditText>(R.id.editText_question_detail_text).text.length <= 0) {
                Toast.makeText(outer, outer.getString(R.string.please_add_an_answer), Toast.LENGTH_SHORT).show()
                return
            }
        }

        // Disable Send Button and Show Progress Bar
        outer.findViewById<ImageView>(R.id.imageView_question_detail_send).isClickable = false
        outer.findViewById<ProgressBar>(R.id.progressBar_question_detail).visibility = View.VISIBLE

        // Create Answer Id
        outer.answer_id = "${FirebaseDatabase.getInstance().getReference("answers").push().key}"

        // Create Answer Object
        val answer = Answer()
        answer.answer_id = outer.answer_id
        answer.user_id = uid
        answer.question_id = outer.question.question_id

        // EditText
        answer.text = outer.findViewById<EditText>(R.id.editText_question_detail_text).text.toString()

        // Date
        val calendar = Calendar.getInstance()
        // Calendar.MONTH counts from zero, so a March answer stores month 2. Hour is 0 to 23, and
        // all fields use the device's local time zone.
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        answer.month = month
        answer.day = day
        answer.hour = hour
        answer.minute = minute

        // Timestamp
        val timestamp = "${System.currentTimeMillis()}"
        answer.timestamp = timestamp

        // Save Answer
        FirebaseDatabase.getInstance().getReference("answers").child(outer.answer_id).setValue(answer).addOnCompleteListener(object :
            OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                if (task.isSuccessful) {
                    // Compression starts only after the answer record exists.
                    if (outer.getImageGallery != null) {
                        outer.imageCompress(outer.getImageGallery!!)

                    }
                    // Example: a stored answer_count of 3 is written back as 4.
                    FirebaseDatabase.getInstance().getReference("questions").child(outer.question.question_id).addListenerForSingleValueEvent(object :
                        ValueEventListener {
                        override fun onCancelled(error: DatabaseError) {
                            failed()
                        }
                        override fun onDataChange(snapshot: DataSnapshot) {
                            // If the question no longer exists, failed() runs even though the
                            // answer has already been saved.
                            val dataQuestion = snapshot.getValue(Question::class.java) ?: return failed()
                            val answer_count: Int = dataQuestion.answer_count + 1
                            FirebaseDatabase.getInstance().getReference("questions").child(outer.question.question_id)
                                .child("answer_count").setValue(answer_count).addOnCompleteListener(object : OnCompleteListener<Void> {
                                override fun onComplete(task: Task<Void>) {
                                    if (task.isSuccessful) {
                                        // Question Answer Count Count Up
                                        // Hide Progress Bar
                                        outer.findViewById<ProgressBar>(R.id.progressBar_question_detail).visibility = View.INVISIBLE
                                        // Clear Edit Text
                                        outer.findViewById<EditText>(R.id.editText_question_detail_text).text.clear()
                                        // Clear Picked Photo
                                        outer.getImageGallery = null
                                        outer.findViewById<ImageView>(R.id.imageView_question_detail_attach).setImageResource(R.drawable.icon_add)
                                        // Removing the tint lets the add icon show its own
                                        // colours.
                                        outer.findViewById<ImageView>(R.id.imageView_question_detail_attach).imageTintList = null
                                        // Set Send Button to Clickable
                                        outer.findViewById<ImageView>(R.id.imageView_question_detail_send).isClickable = true
                                        // Push Notify
                                        FirebaseDatabase.getInstance().getReference("notification_settings").child(outer.question.user_id).addListenerForSingleValueEvent(object : ValueEventListener {
                                            override fun onCancelled(error: DatabaseError) {}

                                            override fun onDataChange(snapshot: DataSnapshot) {
                                                // The setting is read as text, so only the exact
                                                // value "yes" sends notifications. A missing node
                                                // reads as "null" and sends nothing.
                                                val answer_notify = "${snapshot.child("answer_notify").value}"
                                                if (answer_notify == "yes") {
                                                    // The owner's setting alone decides whether the
                                                    // followers are notified too; their own settings are
                                                    // not read here.
                                                    outer.pushNotification()
                                                    outer.pushNotificationFollowers()
                                                }
                                            }

                                        })
                                    } else {
                                        // The count write failed. The answer stays saved, but the
                                        // count was not raised.
                                        failed()
                                    }
                                }
                            })
                        }
                    })
                } else {
                    // The answer write failed. The id created above is not used again, and the
                    // next tap creates a new one.
                    failed()
                }
            }
        })
    }

    // Saving failed: Hide Progress Bar, Set Send Button to Clickable and tell the user
    private fun failed() {
        outer.findViewById<ProgressBar>(R.id.progressBar_question_detail).visibility = View.INVISIBLE
        outer.findViewById<ImageView>(R.id.imageView_question_detail_send).isClickable = true
        Toast.makeText(outer, outer.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show()
    }
}
