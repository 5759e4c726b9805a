/*
 * Collects an age and a title from the signed-in user and writes both under that user's node in
 * the "user" tree of Firebase Realtime Database, then opens ProfilePhotoActivity. The close icon
 * goes back. The forward icon checks both fields, shows a progress bar and starts the two writes.
 * Only the completion of the second write hides the bar and moves on.
 */
package com.solrero.solrero

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class AgeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_age)

        val close: ImageView = findViewById(R.id.imageView_age_close)

        close.setOnClickListener {
            onBackPressed()
        }

        // The `!!` makes onCreate throw when no user is signed in, so this screen must only be
        // opened after sign-in.
        val currentUser = FirebaseAuth.getInstance().currentUser!!
        val uid = currentUser.uid

        val forward: ImageView = findViewById(R.id.imageView_age_forward)

        forward.setOnClickListener {

            val ageText: EditText = findViewById(R.id.editText_age_activity)
            val titleText: EditText = findViewById(R.id.editText_age_activity_title)

            if (ageText.text.isNotEmpty() && titleText.text.isNotEmpty()) {
                val progressBar: ProgressBar = findViewById(R.id.progressBar_age_activity)
                progressBar.visibility = View.VISIBLE

                val reference = FirebaseDatabase.getInstance().getReference("user").child(uid)
                // Nothing listens to the age write. Moving on waits for the title write alone, and
                // a completion listener runs on failure as well as on success, so the next screen
                // opens either way.
                reference.child("age").setValue(ageText.text.toString())
                reference.child("title").setValue(titleText.text.toString())
                    .addOnCompleteListener {

                        progressBar.visibility = View.INVISIBLE
                        val nextIntent = Intent(this@AgeActivity, ProfilePhotoActivity::class.java)
                        startActivity(nextIntent)

                    }

            } else {
                // Shown when either field is empty, and no write is made.
                Toast.makeText(this, getString(R.string.empty_error), Toast.LENGTH_SHORT).show()
            }

        }


    }
}
