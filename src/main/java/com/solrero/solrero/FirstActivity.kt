/*
 * Shows the entry screen, which links to login, signup and a terms page, and skips straight to
 * MainActivity when a user is already signed in. onCreate wires the three click handlers and
 * builds the auth listener. onStart registers that listener and onStop removes it, so the redirect
 * can only fire while the screen is visible. The listener must be built in onCreate before onStart
 * reads the lateinit field, or accessing it would throw.
 */
package com.solrero.solrero

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth

class FirstActivity : AppCompatActivity() {

    // AuthStateListener değişkeni tanımlanıyor.
    lateinit var myAuthStateListener: FirebaseAuth.AuthStateListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first)

        // initMyAuthStateListener() fonksiyonu çağırılıyor.
        initMyAuthStateListener()

        // Giriş Yap butonuna tıklandığında Login Activity'e
        //geçiş yapılıyor.
        val button_first_activity_login = findViewById<Button>(
            R.id.button_first_activity_login)

        button_first_activity_login.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }

        // Üye Ol butonuna tıklandığında Signup Activity'e
        //geçiş yapılıyor.
        val textView_first_activity_signup = findViewById<TextView>(
            R.id.textView_first_activity_signup)

        textView_first_activity_signup.setOnClickListener {
            val intent = Intent(this, SignupActivity::class.java)
            startActivity(intent)
        }

        // Kullanıcı Sözleşmesi textView'e tıklandığında sözleşme
        // sayfası tarayıcıda açılıyor.
        val textView_first_user_agreement = findViewById<TextView>(
            R.id.textView_first_user_agreement)

        textView_first_user_agreement.setOnClickListener {
            val openURL = Intent(Intent.ACTION_VIEW)
            openURL.data = Uri.parse("http://www.qaforum.example/frm/help/terms")
            startActivity(openURL)
        }
    }


    /**
     * The listener receives the FirebaseAuth instance and acts only when currentUser is non-null.
     * It opens MainActivity and calls finish, so Back does not return to this screen. Firebase
     * also calls a listener right after it is added, so a user who is already signed in is
     * redirected as soon as onStart runs.
     */
    private fun initMyAuthStateListener() {
        myAuthStateListener = FirebaseAuth.AuthStateListener {
            // Kullanıcı oturum açmışsa...
            if (it.currentUser != null) {
                // Burada kullanıcıyı Main Activity'e yönlendirmeliyiz.
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                    finish()

            }
        }
    }

    override fun onStart() {
        super.onStart()
        // AuthStateListener aktif ediliyor.
        FirebaseAuth.getInstance().addAuthStateListener(myAuthStateListener)
    }

    /**
     * Removal pairs with the registration in onStart, so a stopped or finished activity gets no
     * auth callbacks and starts no MainActivity.
     */
    override fun onStop() {
        super.onStop()
        // AuthStateListener iptal ediliyor.
        FirebaseAuth.getInstance().removeAuthStateListener(myAuthStateListener)
    }


}
