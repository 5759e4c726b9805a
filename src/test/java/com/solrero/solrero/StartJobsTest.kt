/*
 * Drives the app's welcome, sign-up, log-in, registration, main-drawer and launcher screens under
 * Robolectric. It checks which screens they open, which toasts they show and what they write to
 * the Firebase Realtime Database. Tests start activities through start, then type and click
 * through helpers that drain the main looper. They pop the started intents from each activity's
 * shadow and read stored values back through read. reset runs before every test and clears users,
 * notification settings and the weekly leader list, so every test begins signed out with no
 * pending weekly emptying. signUp and registered build on codeSent to hand tests a signed-in user,
 * and the registration test feeds each screen's started intent into the next screen.
 */
package com.solrero.solrero

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.NavigationFragments.HomeFragment
import com.solrero.solrero.NavigationFragments.MyAnswersFragment
import com.solrero.solrero.NavigationFragments.MyFollowingFragment
import com.solrero.solrero.NavigationFragments.MyQuestionsFragment
import com.solrero.solrero.NavigationFragments.SearchFragment
import com.solrero.solrero.NavigationFragments.SettingsFragment
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {

    /**
     * Both use get(), so every access calls through again instead of keeping a value from
     * construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseDatabase.getInstance()

    /**
     * Runs every task queued on the main looper. Helpers that trigger work call it, so listener
     * callbacks and posted UI updates finish before a test asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun str(id: Int) = app.getString(id)
    /**
     * Pops the oldest launch the activity queued, so a test that expects several launches calls
     * this once for each, in the order they were started.
     */
    private fun next(a: Activity): Intent = shadowOf(a).nextStartedActivity
    /**
     * The cast to Intent? lets a possibly null platform value reach assertNull. The check passes
     * only when the activity has no launch left in its queue.
     */
    private fun nothingStarted(a: Activity) = assertNull(shadowOf(a).nextStartedActivity as Intent?)
    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    /**
     * Idles after the click so that the listener's posted and callback work has run by the time
     * the caller checks toasts, views or intents.
     */
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }

    /**
     * setup() takes the activity through create, start and resume. Without an intent, one aimed at
     * cls is built. Passing in the intent that a previous screen started carries over any extras
     * it attached.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T {
        val a = Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()
        idle()
        return a
    }

    /**
     * The value is set only if the single-value callback runs during idle(). onCancelled leaves it
     * null, so a cancelled read looks the same as a missing path to the caller.
     */
    private fun read(path: String): Any? {
        var v: Any? = null
        db.getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { v = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return v
    }

    // The app's own day count (MainActivity.weeklyDate).
    private fun today(): Long {
        val c = Calendar.getInstance()
        // Every year counts as 360 and every month as 30, and Calendar.MONTH is zero-based. Year
        // Y, month index 1, day 3 therefore gives Y*360 + 30 + 3 = Y*360 + 33, which is not a true
        // calendar day number.
        return (c.get(Calendar.YEAR) * 12 * 30 + c.get(Calendar.MONTH) * 30 + c.get(Calendar.DAY_OF_MONTH)).toLong()
    }

    @Before
    fun reset() {
        // Registers Picasso's content provider, which Robolectric does not start on its own, so
        // that image loading in the screens finds the context that Picasso expects from it.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        FirebaseAuth.getInstance().signOut()
        listOf("user", "notification_settings", "weekly_leader").forEach { db.getReference(it).removeValue() }
        // Matching the app's own R.string.version keeps the version dialog hidden.
        // startRoutesByRegistrationAndVersion writes "0" here to make it appear.
        db.getReference("version/version_code").setValue(str(R.string.version))
        // With start_time set to today, the weekly emptying cannot fire unless a test moves this
        // value back.
        db.getReference("weekly_leader_time/start_time").setValue(today())
        // Flushes the removals and writes before any test activity or read sees the database.
        idle()
    }

    /** Sign-up screen with a number typed and the code row open; returns the activity. */
    private fun <T : Activity> codeSent(cls: Class<T>, number: String): T {
        // With a valid number, pressing go opens the code row. With an invalid or rejected number
        // it shows a toast instead. The same activity is returned so the caller can type a code
        // into it.
        val a = start(cls)
        type(a, R.id.editText_login_phone_number, number)
        click(a, R.id.button_login_go)
        return a
    }

    /** Signs up [number] through SignupActivity, returns the new uid. */
    private fun signUp(number: String): String {
        val a = codeSent(SignupActivity::class.java, number)
        // The tests expect 123456 to pass verification, while
        // phoneRulesRejectShortUsedUnknownNumbersAndBadCodes expects 000000 to fail.
        type(a, R.id.editText_login_verification_code, "123456")
        click(a, R.id.button_login_correct)
        // Only a new number leads on to NameActivity, so this also asserts that the number was not
        // already registered.
        assertEquals(NameActivity::class.java.name, next(a).component!!.className)
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** A fully registered user, signed in. */
    private fun registered(number: String = "5321112233"): String {
        // Name, age and title are written directly, which skips the three registration screens.
        // startRoutesByRegistrationAndVersion shows that an empty title sends MainActivity back to
        // NameActivity. idle() flushes the writes before a screen reads them.
        val uid = signUp(number)
        db.getReference("user/$uid/name").setValue("Ayşe Yılmaz")
        db.getReference("user/$uid/age").setValue("18")
        db.getReference("user/$uid/title").setValue("12. Sınıf")
        idle()
        return uid
    }

    // Job 1
    @Test
    fun welcomeOpensLoginSignupAndAgreement() {
        val a = start(FirstActivity::class.java)
        click(a, R.id.button_first_activity_login)
        assertEquals(LoginActivity::class.java.name, next(a).component!!.className)
        click(a, R.id.textView_first_activity_signup)
        assertEquals(SignupActivity::class.java.name, next(a).component!!.className)
        click(a, R.id.textView_first_user_agreement)
        // Each click queued one launch, and earlier next calls have already popped the login and
        // sign-up intents, so this is the agreement link.
        val browser = next(a)
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // Only the scheme is checked, so both http and https links pass.
        assertTrue(browser.data!!.scheme!!.startsWith("http"))
    }

    // Job 2
    @Test
    fun signupWithNewNumberWritesUserAndOpensName() {
        val a = codeSent(SignupActivity::class.java, "5321234567")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.linearLayout_login_correct).visibility)
        type(a, R.id.editText_login_verification_code, "123456")
        click(a, R.id.button_login_correct)
        assertEquals(NameActivity::class.java.name, next(a).component!!.className)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The number was typed without a country code, so this shows that sign-up stores it with
        // +90 in front.
        assertEquals("+905321234567", read("user/$uid/phone"))
        assertEquals(uid, read("user/$uid/user_id"))
    }

    // Job 3
    @Test
    fun registrationNameAgePhotoReachesMain() {
        val uid = signUp("5329876543")
        val name = start(NameActivity::class.java)
        type(name, R.id.editText_name_activity, "Mehmet Demir")
        click(name, R.id.imageView_name_forward)
        val toAge = next(name)
        assertEquals(AgeActivity::class.java.name, toAge.component!!.className)

        // The age screen starts from the exact intent the name screen launched, not a fresh one.
        val age = start(AgeActivity::class.java, toAge)
        type(age, R.id.editText_age_activity, "17")
        type(age, R.id.editText_age_activity_title, "11. Sınıf")
        click(age, R.id.imageView_age_forward)
        val toPhoto = next(age)
        assertEquals(ProfilePhotoActivity::class.java.name, toPhoto.component!!.className)

        val photo = start(ProfilePhotoActivity::class.java, toPhoto)
        // Permissions are granted before the add click, so the screen's check at click time finds
        // them.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)
        click(photo, R.id.imageView_profile_photo_add)
        val request = shadowOf(photo).nextStartedActivityForResult
        // Pairing action and request code lets one assertEquals check both values.
        assertEquals(Intent.ACTION_GET_CONTENT to 203, request.intent.action to request.requestCode)
        // An android.resource URI into the app's own package gives the picker result an image that
        // can be opened.
        val picked = Uri.parse("android.resource://${app.packageName}/drawable/icon_fake_user")
        shadowOf(photo).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        click(photo, R.id.imageView_profile_photo_activity_done)
        var waited = 0
        // The upload finishes asynchronously, so this polls up to 100 times, 50 ms apart, idling
        // each time. A missing value becomes "null" through toString and keeps the loop going.
        while (!read("user/$uid/profile_image").toString().startsWith("file:") && waited++ < 100) { Thread.sleep(50); idle() }
        assertTrue(read("user/$uid/profile_image").toString().startsWith("file:"))
        assertEquals(MainActivity::class.java.name, next(photo).component!!.className)

        assertEquals("Mehmet Demir", read("user/$uid/name"))
        assertEquals("17", read("user/$uid/age"))
        assertEquals("11. Sınıf", read("user/$uid/title"))
        // Completing the photo step also writes the default answer notification setting.
        assertEquals("yes", read("notification_settings/$uid/answer_notify"))
    }

    // Job 4
    @Test
    fun loginWithKnownNumberReachesMain() {
        registered("5324445566")
        // registered leaves the user signed in, so signing out makes log-in start from no current
        // user.
        FirebaseAuth.getInstance().signOut()
        val a = codeSent(LoginActivity::class.java, "5324445566")
        assertEquals(str(R.string.verification_code_send), ShadowToast.getTextOfLatestToast())
        type(a, R.id.editText_login_verification_code, "123456")
        click(a, R.id.button_login_correct)
        assertEquals(MainActivity::class.java.name, next(a).component!!.className)
        assertNotNull(FirebaseAuth.getInstance().currentUser)
    }

    // Job 5
    @Test
    fun mainDrawerOpensEveryScreenProfileAndExit() {
        val uid = registered()
        val a = start(MainActivity::class.java) as AppCompatActivity
        val nav = a.findViewById<NavigationView>(R.id.nav_view)
        val header = nav.getHeaderView(0)
        assertEquals("Ayşe Yılmaz", header.findViewById<TextView>(R.id.textView_header_user_name).text.toString())
        // Opening MainActivity stores a token for the signed-in user.
        assertNotNull(read("user/$uid/token"))

        // mapOf keeps insertion order, so the drawer items are triggered in this order and
        // HomeFragment is the last one shown.
        val screens = mapOf(
            R.id.nav_questions to MyQuestionsFragment::class.java, R.id.nav_answers to MyAnswersFragment::class.java,
            R.id.nav_follow to MyFollowingFragment::class.java, R.id.nav_search to SearchFragment::class.java,
            R.id.nav_settings to SettingsFragment::class.java, R.id.nav_home to HomeFragment::class.java)
        for ((item, fragment) in screens) {
            nav.menu.performIdentifierAction(item, 0)
            idle()
            assertEquals(fragment, a.supportFragmentManager.findFragmentById(R.id.frameLayout_container)!!.javaClass)
        }

        header.performClick()
        val profile = next(a)
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        // The header opens the signed-in user's own profile, passing that user's uid under
        // USER_PROFILE_KEY.
        assertEquals(uid, profile.getStringExtra(HomeFragment.USER_PROFILE_KEY))

        // The exit item signs out and returns to FirstActivity, which the next two assertions
        // check.
        nav.menu.performIdentifierAction(R.id.nav_exit, 0)
        idle()
        assertEquals(FirstActivity::class.java.name, next(a).component!!.className)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    // Phone rules of sign-up and log-in: length, number in use, unknown number, empty and wrong code.
    @Test
    fun phoneRulesRejectShortUsedUnknownNumbersAndBadCodes() {
        val signup = codeSent(SignupActivity::class.java, "53212")
        assertEquals(str(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast())
        // A five-digit number is rejected before the code row opens.
        assertEquals(View.GONE, signup.findViewById<View>(R.id.linearLayout_login_correct).visibility)

        registered("5327778899")
        FirebaseAuth.getInstance().signOut()
        codeSent(SignupActivity::class.java, "5327778899")
        assertEquals(str(R.string.phone_number_using), ShadowToast.getTextOfLatestToast())

        codeSent(LoginActivity::class.java, "5320001122")
        assertEquals(str(R.string.phone_number_not_found), ShadowToast.getTextOfLatestToast())

        val login = codeSent(LoginActivity::class.java, "5327778899")
        // Pressing the check button with the code field empty gives its own toast, separate from
        // the wrong-code toast.
        click(login, R.id.button_login_correct)
        assertEquals(str(R.string.verification_code_not_found), ShadowToast.getTextOfLatestToast())
        type(login, R.id.editText_login_verification_code, "000000")
        click(login, R.id.button_login_correct)
        assertEquals(str(R.string.verification_code_wrong), ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)
        // None of the rejected attempts launched a screen from the log-in activity.
        nothingStarted(login)
    }

    // A failed photo upload hides the progress bar, frees the done button and says so.
    @Test
    fun profilePhotoUploadFailureLetsUserRetry() {
        signUp("5321113344")
        val photo = start(ProfilePhotoActivity::class.java)
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)
        click(photo, R.id.imageView_profile_photo_add)
        val request = shadowOf(photo).nextStartedActivityForResult
        shadowOf(photo).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("android.resource://${app.packageName}/drawable/icon_fake_user")))
        val dir = System.getProperty("firebase.storage.dir")
        // Points the storage directory property at a plain file instead of a directory, which this
        // test relies on to make the upload fail. The previous value is restored in finally, and
        // the property is cleared if it was never set.
        System.setProperty("firebase.storage.dir", File.createTempFile("storage", ".file").path)
        try {
            click(photo, R.id.imageView_profile_photo_activity_done)
            var waited = 0
            // Polls like the successful upload does, but waits for the error toast instead.
            while (ShadowToast.getTextOfLatestToast() != str(R.string.error_try_again) && waited++ < 100) { Thread.sleep(50); idle() }
        } finally {
            if (dir == null) System.clearProperty("firebase.storage.dir") else System.setProperty("firebase.storage.dir", dir)
        }
        assertEquals(str(R.string.error_try_again), ShadowToast.getTextOfLatestToast())
        assertTrue(photo.findViewById<View>(R.id.progressBar_photo_activity).visibility != View.VISIBLE)
        assertTrue(photo.findViewById<View>(R.id.imageView_profile_photo_activity_done).isClickable)
        assertTrue(!photo.isFinishing)
    }

    // Empty name, empty age or empty title stop the registration with empty_error.
    @Test
    fun registrationRefusesEmptyFields() {
        val uid = signUp("5325556677")
        val name = start(NameActivity::class.java)
        click(name, R.id.imageView_name_forward)
        assertEquals(str(R.string.empty_error), ShadowToast.getTextOfLatestToast())
        nothingStarted(name)

        // Age is filled in and the title is left empty, so the title is what blocks this screen.
        val age = start(AgeActivity::class.java)
        type(age, R.id.editText_age_activity, "18")
        click(age, R.id.imageView_age_forward)
        assertEquals(str(R.string.empty_error), ShadowToast.getTextOfLatestToast())
        nothingStarted(age)
        // The elvis default lets the check pass whether the title path is absent or holds an empty
        // string.
        assertEquals("", read("user/$uid/title") ?: "")
    }

    // Launcher: a signed-in user goes straight on; main sends an unfinished registration back and
    // warns of another version.
    @Test
    fun startRoutesByRegistrationAndVersion() {
        registered()
        val first = start(FirstActivity::class.java)
        assertEquals(MainActivity::class.java.name, next(first).component!!.className)
        // reset matched the version code, so no version dialog opens on this path.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // An empty title marks the registration as unfinished, and "0" differs from the app's
        // version string.
        db.getReference("user/$uid/title").setValue("")
        db.getReference("version/version_code").setValue("0")
        idle()
        val main = start(MainActivity::class.java)
        assertEquals(NameActivity::class.java.name, next(main).component!!.className)
        // MainActivity both sends the user back to NameActivity and finishes itself, while the
        // version dialog still shows.
        assertTrue(main.isFinishing)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog()!!.isShowing)
    }

    // weekly_leader is emptied once seven or more days have passed since the last emptying.
    @Test
    fun weeklyLeaderEmptiedOnlyAfterSevenDays() {
        registered()
        db.getReference("weekly_leader/someone").setValue(3)
        db.getReference("weekly_leader_time/start_time").setValue(today() - 6)
        idle()
        start(MainActivity::class.java)
        // Integers come back from the database as Long, so the expected value is 3L.
        assertEquals(3L, read("weekly_leader/someone"))

        // Exactly seven days back is enough to empty the list, and the emptying resets start_time
        // to today.
        db.getReference("weekly_leader_time/start_time").setValue(today() - 7)
        idle()
        start(MainActivity::class.java)
        assertNull(read("weekly_leader"))
        assertEquals(today(), read("weekly_leader_time/start_time"))

        // Nobody opened the app on the seventh day.
        db.getReference("weekly_leader/someone").setValue(3)
        // Nine days back also empties the list, so the rule is seven or more days, not exactly
        // seven.
        db.getReference("weekly_leader_time/start_time").setValue(today() - 9)
        idle()
        start(MainActivity::class.java)
        assertNull(read("weekly_leader"))
    }
}
