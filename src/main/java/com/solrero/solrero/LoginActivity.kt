/*
 * Signs in an already registered user with an SMS code. The Go button checks the number length,
 * then queries user nodes whose phone equals the picker's full number with its plus sign, and
 * starts phone verification only if a match exists. mCallbacks receives the verification id in
 * onCodeSent, stores it in verificationCode and reveals the code entry layout. verify then pairs
 * that id with the typed code, and a successful sign-in opens MainActivity and finishes this
 * screen.
 */
package com.solrero.solrero

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnCompleteListener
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
import java.util.concurrent.TimeUnit

class LoginActivity : AppCompatActivity() {
    /**
     * This is assigned after the Go listener is registered in onCreate. It is only used once a
     * click has passed the database check, so it is initialized by then.
     */
    private lateinit var mCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks

    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var ccp: CountryCodePicker

    private lateinit var buttonGo: Button
    private lateinit var buttonVerify: Button

    private lateinit var linearLayoutVerification: LinearLayout

    private lateinit var mAuth: FirebaseAuth

    /**
     * Holds the verification id from onCodeSent, not the SMS code itself; it stays null until a
     * code has been sent.
     */
    private var verificationCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val imageViewBack = findViewById<ImageView>(R.id.imageView_login_back)
        imageViewBack.setOnClickListener {
            onBackPressed()
        }

        etPhone = findViewById(R.id.editText_login_phone_number)
        etCode = findViewById(R.id.editText_login_verification_code)
        ccp = findViewById(R.id.ccp)
        buttonGo = findViewById(R.id.button_login_go)
        buttonVerify = findViewById(R.id.button_login_correct)
        linearLayoutVerification = findViewById(R.id.linearLayout_login_correct)
        // Linking the field lets fullNumberWithPlus combine the selected country code with the
        // typed digits.
        ccp.registerCarrierNumberEditText(etPhone)

        mAuth = FirebaseAuth.getInstance()

        buttonGo.setOnClickListener {
            when {
                // The length check counts raw characters, so nine typed digits are rejected with
                // the invalid-number toast and no database query is made.
                etPhone.text.isEmpty() || etPhone.text.length < 10 -> {
                    toast(R.string.invalid_phone_number)
                }
                else -> {
                    // Only registered phone numbers may receive a verification code
                    val ref = FirebaseDatabase.getInstance().getReference("user").orderByChild("phone").equalTo(ccp.fullNumberWithPlus)
                    ref.addListenerForSingleValueEvent(object : ValueEventListener {
                          override fun onCancelled(databaseError: DatabaseError) {
                              toast(R.string.error_try_again)
                         }

                        override fun onDataChange(p0: DataSnapshot) {
                            // exists() is true when at least one user node matched the query.
                            if (p0.exists()) {
                                // The progress bar shown here is hidden again in
                                // onVerificationFailed or onCodeSent.
                                findViewById<ProgressBar>(R.id.progressBar_login).visibility = View.VISIBLE
                                sendVerificationCode()
                            } else {
                                toast(R.string.phone_number_not_found)
                            }
                        }
                    })
                }
            }
            }

        mCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            // Automatic verification is ignored here, so sign-in still happens only when the user
            // enters the code and presses verify.
            override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {}
            override fun onVerificationFailed(e: FirebaseException) {
                this@LoginActivity.findViewById<ProgressBar>(R.id.progressBar_login).visibility = View.INVISIBLE
                toast(R.string.error_try_again)
            }
            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                super.onCodeSent(verificationId, token)
                // verify reads this id later; a second send replaces it with the newer id.
                verificationCode = verificationId
                this@LoginActivity.findViewById<ProgressBar>(R.id.progressBar_login).visibility = View.INVISIBLE
                toast(R.string.verification_code_send)
                // The code entry area stays hidden until a code has actually been sent.
                linearLayoutVerification.visibility = View.VISIBLE
            }
        }

        buttonVerify.setOnClickListener { verify() }
    }

    private fun verify() {
        // Pressing verify before a code was sent, or with an empty code field, only shows a toast.
        if (verificationCode.isNullOrEmpty()
            || etCode.text.isNullOrEmpty()
        ) toast(R.string.verification_code_not_found) else verifyPhoneNumber(
            verificationCode!!,
            etCode.text.toString()
        )
    }

    private fun verifyPhoneNumber(verificationCode1: String, code: String) {
        // A mismatch between the id and the typed code is not caught here; it shows up as an
        // unsuccessful sign-in task.
        val credential = PhoneAuthProvider.getCredential(verificationCode1, code)

        signInWithPhone(credential)
    }

    private fun signInWithPhone(credential: PhoneAuthCredential) {
        // The listener receives the result of the sign-in attempt; only a successful task leads on
        // to the main screen.
        mAuth.signInWithCredential(credential).addOnCompleteListener(OnCompleteListener<AuthResult?> { task ->
            if (task.isSuccessful) {
                this@LoginActivity.findViewById<ProgressBar>(R.id.progressBar_login).visibility = View.VISIBLE
                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                startActivity(intent)
                // Finishing this activity removes the login screen from the back stack after a
                // successful sign-in.
                finish()
            } else {
                // Every failed sign-in, whatever the cause, shows the wrong-code message.
                toast(R.string.verification_code_wrong)
            }
        })
    }


    fun sendVerificationCode() {
        val phone = ccp.fullNumberWithPlus

        // 60 seconds is the timeout for this attempt, and passing the activity ties the callbacks
        // to its lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, this, mCallbacks)
    }

    fun toast(stringId : Int) {
        Toast.makeText(this, getString(stringId), Toast.LENGTH_SHORT).show()
    }
}
