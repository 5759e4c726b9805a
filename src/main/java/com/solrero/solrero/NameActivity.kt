/*
 * Collects the signed-in user's name during onboarding and stores it in Firebase Realtime Database
 * before moving on to the age screen. On creation it writes three notification flags under the
 * user's id. It then waits for the forward button. A non-empty name is saved under user/uid/name
 * while a progress bar is shown. Success starts AgeActivity, and failure shows a retry toast.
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

class NameActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_name)

        val close: ImageView = findViewById(R.id.imageView_name_close)

        close.setOnClickListener {
            onBackPressed()
        }

        // The `!!` throws if no user is signed in, so this screen must only be opened after
        // authentication.
        val currentUser = FirebaseAuth.getInstance().currentUser!!
        val uid = currentUser.uid

        val notification_ref = FirebaseDatabase.getInstance().getReference("notification_settings").child(uid)

        // Each creation, including recreation, overwrites all three flags with "yes". These writes
        // are neither awaited nor checked.
        notification_ref.child("answer_notify").setValue("yes")
        notification_ref.child("message_notify").setValue("yes")
        notification_ref.child("follower_notify").setValue("yes")

        val forward: ImageView = findViewById(R.id.imageView_name_forward)

        forward.setOnClickListener {

            val nameText: EditText = findViewById(R.id.editText_name_activity)

            // Only an empty field is rejected. Whitespace-only text such as "  " passes and is
            // saved unchanged.
            if (nameText.text.isNotEmpty()) {
                val progressBar: ProgressBar = findViewById(R.id.progressBar_name_activity)
                progressBar.visibility = View.VISIBLE

                val reference = FirebaseDatabase.getInstance().getReference("user").child(uid).child("name")
                reference.setValue(nameText.text.toString())
                    .addOnCompleteListener {

                        // The bar is hidden before the result check so it clears on both success
                        // and failure.
                        progressBar.visibility = View.INVISIBLE
                        if (!it.isSuccessful) {
                            Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show()
                            return@addOnCompleteListener
                        }
                        val nextIntent = Intent(this@NameActivity, AgeActivity::class.java)
                        startActivity(nextIntent)

                    }

            } else {
                Toast.makeText(this, getString(R.string.empty_error), Toast.LENGTH_SHORT).show()
            }

        }


    }
}
