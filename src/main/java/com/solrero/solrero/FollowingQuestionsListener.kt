/*
 * Reads the question ids the current user follows and, if the open question is among them, shows
 * the follow toggle on the detail screen as followed. Only after that does it attach the toggle's
 * change handler. Turning the toggle on writes the question id under "following_questions/<uid>"
 * and the uid under "question_followers/<question_id>". Turning it off removes both entries, so
 * the two trees mirror each other. The icon and tint are set in code together with every state
 * change.
 */
package com.solrero.solrero

import android.widget.CompoundButton
import android.widget.ToggleButton
import androidx.core.content.ContextCompat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class FollowingQuestionsListener(private val outer: QuestionDetailActivity, private val uid: String) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {
    }
    override fun onDataChange(snapshot: DataSnapshot) {
        for (i in snapshot.children) {
            val dataQuestion_id = "${i.value}"
            // Each child value is turned into a string and compared with the open question's id. A
            // match shows the filled red heart before the handler below is attached.
            if (dataQuestion_id == outer.question.question_id) {
                outer.findViewById<ToggleButton>(R.id.toggleButton_question_detail_follow).isChecked = true
                outer.findViewById<ToggleButton>(R.id.toggleButton_question_detail_follow).background =
                    ContextCompat.getDrawable(outer, R.drawable.icon_favorite_fill)
                outer.findViewById<ToggleButton>(R.id.toggleButton_question_detail_follow).backgroundTintList =
                    ContextCompat.getColorStateList(outer, R.color.main_red)
            }
        }
        // The handler is attached after the initial isChecked = true. That earlier change in code
        // therefore does not fire it and does not write to the database again.
        outer.findViewById<ToggleButton>(R.id.toggleButton_question_detail_follow).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    outer.findViewById<ToggleButton>(R.id.toggleButton_question_detail_follow).background =
                        ContextCompat.getDrawable(outer, R.drawable.icon_favorite_fill)
                    outer.findViewById<ToggleButton>(R.id.toggleButton_question_detail_follow).backgroundTintList =
                        ContextCompat.getColorStateList(outer, R.color.main_red)
                    // Save To Database
                    FirebaseDatabase.getInstance().getReference("following_questions").child(uid)
                        .child(outer.question.question_id).setValue(outer.question.question_id)
                    FirebaseDatabase.getInstance().getReference("question_followers")
                        .child(outer.question.question_id)
                        .child(uid)
                        .setValue(uid)
                } else {
                    // Unchecking clears both sides of the follow relation and goes back to the
                    // outline icon with a gray tint.
                    outer.findViewById<ToggleButton>(R.id.toggleButton_question_detail_follow).background =
                        ContextCompat.getDrawable(outer, R.drawable.icon_favorite)
                    outer.findViewById<ToggleButton>(R.id.toggleButton_question_detail_follow).backgroundTintList =
                        ContextCompat.getColorStateList(outer, R.color.dark_gray_4)
                    // Remove From Database
                    FirebaseDatabase.getInstance().getReference("following_questions").child(uid)
                        .child(outer.question.question_id).removeValue()
                    FirebaseDatabase.getInstance().getReference("question_followers")
                        .child(outer.question.question_id)
                        .child(uid)
                        .removeValue()
                }
            }
        })
    }
}
