/*
 * Registers a new user by phone number through Firebase. Tapping Go checks the typed number's
 * length, then queries the "user" node for a record with the same full number, and only when none
 * exists requests an SMS code. The callbacks object receives the verification ID, stores it in
 * verificationCode and reveals the code-entry row. Tapping Verify combines that ID with the typed
 * code, signs in, writes a User record keyed by the new uid and then opens NameActivity. Verify
 * does nothing useful until onCodeSent has stored an ID.
 */
package com.solrero.solrero

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.hbb20.CountryCodePicker
import com.solrero.solrero.Models.User

import java.util.concurrent.TimeUnit

class SignupActivity : AppCompatActivity() {

    /**
     * Set only in onCodeSent; while null or empty, verify() shows a toast instead of signing in.
     */
    private var verificationCode: String? = null
    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var ccp: CountryCodePicker
    private lateinit var buttonGo: Button
    private lateinit var buttonVerify: Button
    private lateinit var linearLayoutVerification: LinearLayout
    /**
     * Assigned in onCreate and passed to verifyPhoneNumber, so sendVerificationCode must not run
     * before onCreate finishes.
     */
    private lateinit var mCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    private lateinit var mAuth: FirebaseAuth
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        //back click
        val imageViewBack = findViewById<ImageView>(R.id.imageView_login_back)
        imageViewBack.setOnClickListener { onBackPressed() }

        findViewById<TextView>(R.id.textView_login_title).text = getString(R.string.signup)

        etPhone = findViewById(R.id.editText_login_phone_number)

        etCode = findViewById(R.id.editText_login_verification_code)

        ccp = findViewById(R.id.ccp)

        buttonGo = findViewById(R.id.button_login_go)
        buttonVerify = findViewById(R.id.button_login_correct)
        linearLayoutVerification = findViewById(R.id.linearLayout_login_correct)
        // Links the picker to the phone field so fullNumberWithPlus joins the selected country
        // code with the typed digits.
        ccp.registerCarrierNumberEditText(etPhone)
        mAuth = FirebaseAuth.getInstance()

        buttonGo.setOnClickListener {
            // Counts only the characters typed in the field, not the country code; for example, a
            // 9-character entry or an empty field is rejected before any database call.
            if (etPhone.text.isEmpty() || etPhone.text.length < 10) {
                toast(R.string.invalid_phone_number)
            } else {
                // Matches children of "user" whose phone field equals the full number, and the
                // single-value listener fires once rather than staying attached.
                FirebaseDatabase.getInstance().getReference("user").orderByChild("phone")
                    .equalTo(ccp.fullNumberWithPlus).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(error: DatabaseError) {
                            toast(R.string.error_try_again)
                        }

                        override fun onDataChange(snapshot: DataSnapshot) {
                            // A match with any existing record stops the signup, so the same
                            // number is not sent a code again here.
                            if (snapshot.exists()) {//Telefon numarası veritabanında var ise
                                toast(R.string.phone_number_using)
                            } else {//Telefon numarası veritabanında yok ise
                                sendVerificationCode()
                            }
                        }

                    })
            }
        }

        mCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            // Left empty, so an automatically retrieved credential does not sign the user in; the
            // code must still be typed and verified.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            }

            override fun onVerificationFailed(exception: FirebaseException) {
                toast(R.string.error_try_again)
            }

            // The string s is the verification ID, not the SMS code itself; it is kept so verify()
            // can build a credential from it.
            override fun onCodeSent(s: String, forceResendingToken: PhoneAuthProvider.ForceResendingToken) {
                super.onCodeSent(s, forceResendingToken)
                verificationCode = s
                Log.e("SEND", s)
                toast(R.string.verification_code_send)
                // The code-entry row becomes visible only once an ID exists to pair with the typed
                // code.
                linearLayoutVerification.visibility = View.VISIBLE
            }
        }

        buttonVerify.setOnClickListener { verify() }

    }

    private fun verify() {
        if (verificationCode.isNullOrEmpty() || etCode.text.isNullOrEmpty()) {
            toast(R.string.verification_code_not_found)
        } else {
            val inputCode = etCode.text.toString()
            // The non-null assertion holds because the check above already ruled out a null ID.
            verifyPhoneNumber(verificationCode!!, inputCode)
        }
    }

    private fun verifyPhoneNumber(verificationId: String, code: String) {
        val credential = PhoneAuthProvider.getCredential(verificationId, code)
        signInWithPhone(credential)
    }

    private fun signInWithPhone(credential: PhoneAuthCredential) {
        mAuth.signInWithCredential(credential)
            .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (task.isSuccessful) {
                        findViewById<ProgressBar>(R.id.progressBar_login).visibility = View.VISIBLE
                        // The current user is asserted non-null here because sign-in has just
                        // succeeded.
                        val user = FirebaseAuth.getInstance().currentUser!!
                        val user_id = user.uid
                        val newUser = User()
                        val phone = ccp.fullNumberWithPlus
                        newUser.phone = (phone)
                        newUser.user_id = (user_id)
                        // setValue writes the whole User object under the uid key, replacing
                        // anything already stored there.
                        FirebaseDatabase.getInstance().getReference("user").child(user_id).setValue(newUser)
                            .addOnCompleteListener(object : OnCompleteListener<Void> {
                                override fun onComplete(task: Task<Void>) {
                                    if (task.isSuccessful) {
                                        val intent = Intent(this@SignupActivity, NameActivity::class.java)
                                        startActivity(intent)
                                        // Finishing removes the signup screen, so Back from
                                        // NameActivity does not return to it.
                                        finish()
                                    } else {
                                        // The progress bar is hidden again so the user can retry
                                        // after the write fails.
                                        findViewById<ProgressBar>(R.id.progressBar_login).visibility = View.INVISIBLE
                                        toast(R.string.error_try_again)
                                    }
                                }

                            })
                    } else {
                        // Any failed sign-in, such as a wrong or expired code, reaches this
                        // branch.
                        toast(R.string.verification_code_wrong)
                    }
                }

            })
    }

    internal fun sendVerificationCode() {
        val number = ccp.fullNumberWithPlus
        // Asks for an SMS to the full number with a 60-second timeout, and results arrive through
        // mCallbacks.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(number, 60, TimeUnit.SECONDS, this, mCallbacks)
    }

    /**
     * The data parameter is a string resource ID, resolved with getString before showing a short
     * toast.
     */
    internal fun toast(data: Int) {
        Toast.makeText(this, getString(data), Toast.LENGTH_SHORT).show()
    }
}
