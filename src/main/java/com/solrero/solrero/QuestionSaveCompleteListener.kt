/*
 * Ends the question-saving chain once the database write finishes: it hides the progress bar,
 * opens MainActivity and finishes the add-question activity, reaching it through the earlier
 * listeners it holds.
 */
package com.solrero.solrero

import android.content.Intent
import android.view.View
import android.widget.ProgressBar

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class QuestionSaveCompleteListener(private val questionListener: QuestionValueListener): OnCompleteListener<Void> {

    /**
     * The task's result is not read, so this runs the same way whether the write succeeded or
     * failed.
     */
    override fun onComplete(p0: Task<Void>) {
        val progressBar = questionListener.imageUrlListener.uploadListener.activity.findViewById<ProgressBar>(R.id.progressBar_add_question)
        progressBar.visibility = View.INVISIBLE
        val intent = Intent(questionListener.imageUrlListener.uploadListener.activity, MainActivity::class.java)
        questionListener.imageUrlListener.uploadListener.activity.startActivity(intent)
        questionListener.imageUrlListener.uploadListener.activity.finish()
    }
}
