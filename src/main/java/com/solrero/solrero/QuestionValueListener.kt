/*
 * Builds a Question once the poster's user record has been read. It combines the screen's spinner
 * and description values, the current time, the user's id, name and profile image, and the
 * uploaded image URL. It then writes the question to the push reference prepared before the
 * upload, and QuestionSaveCompleteListener handles completion.
 */
package com.solrero.solrero

import android.widget.EditText
import android.widget.Spinner

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.Models.Question
import com.solrero.solrero.Models.User

import java.util.Calendar

class QuestionValueListener(val imageUrlListener: ImageUrlSuccessListener, private val imageUrl: String): ValueEventListener{
    /**
     * If the read is cancelled nothing is written, and this chain never reaches the step that
     * hides the progress bar.
     */
    override fun onCancelled(p0: DatabaseError) {

    }

    override fun onDataChange(p0: DataSnapshot) {
        val user = p0.getValue(User::class.java)
        val question = Question()

        question.category_1 = imageUrlListener.uploadListener.activity.findViewById<Spinner>(R.id.spinner_add_question_category_1).selectedItem.toString()
        question.category_2 = imageUrlListener.uploadListener.activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem.toString()
        question.category_3 = imageUrlListener.uploadListener.activity.findViewById<Spinner>(R.id.spinner_add_question_category_3).selectedItem.toString()
        question.right_answer = imageUrlListener.uploadListener.activity.findViewById<Spinner>(R.id.spinner_add_question_right_answer).selectedItem.toString()
        question.question_id = imageUrlListener.uploadListener.questionId
        question.description = imageUrlListener.uploadListener.activity.findViewById<EditText>(R.id.editText_add_question_desc).text.toString()
        val calendar = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so January is stored as 0 and December as 11; HOUR_OF_DAY
        // uses a 24-hour clock, so 3 pm gives 15.
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DATE)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        question.month = month
        question.day = day
        question.hour = hour
        question.minute = minute
        question.status = imageUrlListener.uploadListener.activity.getString(R.string.wait_answer)

        // Epoch milliseconds stored as a string.
        val timestamp = System.currentTimeMillis().toString()
        question.timestamp = timestamp

        // Throws if the snapshot holds no user record, in which case nothing is saved.
        question.user_id = user!!.user_id
        question.user_name = user.name
        question.profile_image = user.profile_image
        question.question_photo = imageUrl

        imageUrlListener.uploadListener.referencePushId.setValue(question).addOnCompleteListener(QuestionSaveCompleteListener(this@QuestionValueListener))
    }
}
