package com.solrero.solrero

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.FirebaseException
import com.google.firebase.auth.*
import com.google.firebase.database.*
import com.solrero.solrero.Models.*
import com.solrero.solrero.NavigationFragments.HomeFragment
import com.solrero.solrero.R.id.*
import com.squareup.picasso.PicassoProvider
import fcm.standin.FcmServer
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Jobs 9, 10, 14, 15, 16, 21 through the app's activities on the stand-ins; each test keeps to its own ids.
@RunWith(RobolectricTestRunner::class)
class DetailAndProfileJobsTest {

    /**
     * A getter, so each read asks Robolectric for the current application instead of holding one
     * from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own base-36 tag
     * for ids and for the x_/y_ keys.
     */
    private val tag = System.nanoTime().toString(36)
    /**
     * Increased by id on each call; for example, the first id("q") gives "q_<tag>_0" and the next
     * id("a") gives "a_<tag>_1".
     */
    private var serial = 0
    /**
     * A resource URI for a bundled drawable, used as the question photo, as the picked image and
     * as the big-photo URL.
     */
    private val photo get() = "android.resource://${app.packageName}/drawable/icon_fake_user"

    /**
     * Run before each test, so the Picasso provider exists before any screen loads an image.
     */
    @Before fun setUp() { Robolectric.setupContentProvider(PicassoProvider::class.java) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Runs the looper and clock until the condition holds (uploads, Picasso, OkHttp's thread).
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)).let { !condition() }) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Writing null deletes the node at the path, which deletedQuestionOrAccounts_noCrash uses to
     * remove a question.
     */
    private fun put(path: String, value: Any?) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value)
        idle()
    }

    /**
     * The result is set only if the single-value callback runs during idle. A missing node, an
     * ignored cancellation or a read still pending all come back as null. Numbers come back as
     * Long, which is why assertions compare against 1L rather than 1.
     */
    private fun value(path: String): Any? {
        var result: Any? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {}
            override fun onDataChange(snapshot: DataSnapshot) { result = snapshot.value }
        })
        idle()
        return result
    }

    /**
     * Example: with tag "k3x" and serial 4, id("u") gives "u_k3x_4".
     */
    private fun id(prefix: String) = "${prefix}_${tag}_${serial++}"

    // Signs a fresh phone number in through the auth stand-in and stores its user.
    private fun signIn(name: String): String {
        var verificationId: String? = null
        // The last nine digits of nanoTime are zero-padded after "+905". For example, nanoTime
        // 12_345_678_901_234 gives 678901234, so the phone is "+905678901234".
        val phone = "+905" + (System.nanoTime() % 1_000_000_000L).toString().padStart(9, '0')
        // Only onCodeSent matters here: it stores the verification id that the credential below
        // needs. The throwaway activity exists only to satisfy the call.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, Robolectric.buildActivity(Activity::class.java).get(),
            object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
                override fun onVerificationFailed(exception: FirebaseException) {}
                override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) { verificationId = id }
            })
        // Without this idle, onCodeSent may not have run yet and verificationId!! would throw.
        idle()
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId!!, "123456"))
        idle()
        // Writes a user record under the new uid, so screens that read user/<uid> find the name
        // and FCM token.
        return FirebaseAuth.getInstance().currentUser!!.uid.also { user(it, name) }
    }

    /**
     * The token is "token_<uid>", which the FCM assertions compare with message.to. The default
     * title "12. Sınıf" and age "17" are the values the edit-profile tests expect before any
     * change.
     */
    private fun user(uid: String, name: String, title: String = "12. Sınıf", age: String = "17") =
        put("user/$uid", User("", uid, name, "", "token_$uid", title, age))

    /**
     * Creates a user record without signing in, for people other than the current user.
     */
    private fun person(name: String) = id("u").also { user(it, name) }

    /**
     * Stores the month one below Calendar.MONTH, with today's day, hour and minute; for example,
     * in June (MONTH 5) it stores 4. job9 expects the detail screen to show "1 ay önce" for this.
     * Both counts start at 0, the status is the wait_answer string and the right answer is "B".
     */
    private fun question(owner: String, ownerName: String): Question {
        val now = Calendar.getInstance()
        val q = Question("", ownerName, app.getString(R.string.wait_answer), photo, "TYT", "Matematik",
            "Sayılar", 0, 0, now.get(Calendar.MONTH) - 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
            now.get(Calendar.MINUTE), "${System.currentTimeMillis()}", "Bu soruyu çözemedim", owner, id("q"), "B")
        put("questions/${q.question_id}", q)
        return q
    }

    /**
     * Writes only answers/<answer_id>; the question's answer_count is not changed, so a screen
     * showing that count stays at 0 for answers seeded this way.
     */
    private fun answer(q: Question, author: String, text: String, time: Long = System.currentTimeMillis()) =
        Answer(text, "", author, q.question_id, id("a"), 0, 0, 1, 0, 0, "$time", "").also { put("answers/${it.answer_id}", it) }

    /**
     * A missing answers node reads as null and becomes an empty list. Otherwise every answer map
     * whose question_id matches is kept.
     */
    private fun answersOf(q: Question) =
        ((value("answers") as Map<*, *>?)?.values ?: emptyList<Any>()).map { it as Map<*, *> }.filter { it["question_id"] == q.question_id }

    /**
     * Only a String or Parcelable extra is put on the intent; null and other types are dropped.
     * setup runs the create-to-resume steps, and the idle afterwards lets the screen's first
     * database reads land.
     */
    private inline fun <reified T : Activity> open(key: String? = null, extra: Any? = null): T {
        val intent = Intent(app, T::class.java)
        if (extra is String) intent.putExtra(key, extra) else if (extra is Parcelable) intent.putExtra(key, extra)
        return Robolectric.buildActivity(T::class.java, intent).setup().get().also { idle() }
    }

    private fun openDetail(q: Question) = open<QuestionDetailActivity>(HomeFragment.QUESTION_KEY, q)
    private fun openProfile(uid: String) = open<ProfileActivity>(HomeFragment.USER_PROFILE_KEY, uid)

    // Lays a list out and returns its bound rows (binding runs the rows' own reads).
    private fun rows(list: RecyclerView): List<View> {
        // The width is exactly 480 and the height may reach 20 000, so every row fits and is
        // bound. findViewHolderForAdapterPosition!! throws for any row that did not get laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 480, list.measuredHeight)
        idle()
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Each call re-lays out the list and binds the rows again. first throws NoSuchElementException
     * when no row has that answer text.
     */
    private fun row(activity: Activity, text: String) = rows(find(activity, recyclerView_question_detail_answers))
        .first { text(it, textView_answer_row_text) == text }

    /**
     * Searches an Activity or a View; any other receiver fails the cast to View.
     */
    private fun <T : View> find(on: Any, id: Int): T = if (on is Activity) on.findViewById(id) else (on as View).findViewById(id)
    private fun text(on: Any, id: Int) = find<TextView>(on, id).text.toString()
    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false, and unlike isShown the ancestors
     * are not checked.
     */
    private fun shown(on: Any, id: Int) = find<View>(on, id).visibility == View.VISIBLE
    private fun click(view: View) = view.performClick().also { idle() }
    private fun click(on: Any, id: Int) = click(find(on, id))
    /**
     * setText writes the field directly, with no key events.
     */
    private fun type(on: Any, id: Int, text: String) = find<EditText>(on, id).setText(text)
    private fun questionIn(intent: Intent) = intent.getParcelableExtra<Question>(HomeFragment.QUESTION_KEY)!!.question_id
    /**
     * nextStartedActivity removes the intent it returns from the shadow's queue, so each call
     * consumes one start. With nothing started it gives null, and the callers' !! then throws.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    // Taps the photo control and answers the cropper's image request (code 203) with a picture.
    private fun pickPhoto(activity: Activity, control: Int) {
        // Permissions are granted up front, and the next lines expect the tap to start the image
        // request directly.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA")
        click(activity, control)
        // The request is taken off the queue, checked for action GET_CONTENT and code 203, and
        // answered with RESULT_OK and the photo URI as data. The idle lets the screen handle the
        // result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to 203, request.intent.action to request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(photo)))
        idle()
    }

    // Runs the step with the storage folder made unwritable and waits for the failure message.
    private fun uploadFailsWithMessage(step: () -> Unit) {
        // The previous value is saved first, so the finally block can restore it, or clear the
        // property if it was unset, before later tests run.
        val dir = System.getProperty("firebase.storage.dir")
        // createTempFile makes a regular file, so pointing the storage folder at it leaves nowhere
        // for uploads to write.
        System.setProperty("firebase.storage.dir", File.createTempFile("storage", ".file").path)
        try {
            step()
            waitFor("the failure message") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_try_again) }
        } finally {
            if (dir == null) System.clearProperty("firebase.storage.dir") else System.setProperty("firebase.storage.dir", dir)
        }
    }

    /**
     * The server is stopped in finally even when the block's assertions fail. Tests set BASE_URL
     * on the screen they open, so its sends reach this server.
     */
    private fun withFcm(block: (String, FcmServer) -> Unit) {
        val fcm = FcmServer()
        try { block(fcm.start(), fcm) } finally { fcm.stop() }
    }

    @Test
    fun job9_questionDetail_showsQuestion_savesAnswer_notifiesAskerAndFollowers() = withFcm { base, fcm ->
        val poster = person("Ali")
        // The poster opts in to answer notifications. The follower is reached through
        // question_followers, so both should get a message.
        put("notification_settings/$poster/answer_notify", "yes")
        val follower = person("Can")
        val q = question(poster, "Ali")
        put("question_followers/${q.question_id}/$follower", follower)
        val me = signIn("Ayşe")

        val activity = openDetail(q)
        // BASE_URL is set after opening and before the send, which is when the notifications go
        // out.
        activity.BASE_URL = base
        // The follower count is "1" because of the follower written before opening, and the answer
        // count is still "0" before anything is sent.
        assertEquals(listOf("Ali", "#TYT #Matematik #Sayılar", "Bu soruyu çözemedim", "Cevap: B", app.getString(R.string.wait_answer), "0", "1", "1 ay önce"),
            listOf(textView_question_detail_name, textView_question_detail_hashtags, textView_question_detail_description,
                textView_question_detail_right_answer, textView_question_detail_status, textView_question_detail_answer_count,
                textView_question_detail_follower_count, textView_question_detail_time).map { text(activity, it) })
        assertTrue(shown(activity, textView_question_detail_description))

        type(activity, editText_question_detail_text, "Cevap B, çünkü 2x = 8")
        click(activity, imageView_question_detail_send)
        // single fails unless exactly one answer for this question was saved.
        val saved = answersOf(q).single()
        assertEquals("Cevap B, çünkü 2x = 8" to me, saved["text"] to saved["user_id"])
        assertEquals(1L, value("questions/${q.question_id}/answer_count"))
        assertEquals("1", text(activity, textView_question_detail_answer_count))
        val row = rows(find(activity, recyclerView_question_detail_answers)).single()
        assertEquals("Ayşe", text(row, textView_answer_row_user_name))
        // The signed-in user did not ask the question, so the row's mark-right control is hidden.
        assertTrue(!shown(row, textView_answer_row_correct))

        // The sends go over HTTP off the main thread, so this polls instead of idling once.
        waitFor("two notifications") { fcm.messages.size >= 2 }
        assertEquals(setOf("token_$poster", "token_$follower"), fcm.messages.map { it.to }.toSet())
        // Each message carries the new-answer header and the question id as its type.
        fcm.messages.forEach { assertEquals(listOf(app.getString(R.string.new_answer_notification), q.question_id), listOf(it.data!!["header"], it.data!!["type"])) }

        click(activity, imageView_question_detail_question_photo)
        // The photo tap starts BigPhotoActivity with the question photo under URL_KEY. The
        // complain tap starts a mailto intent.
        val big = started(activity)
        assertEquals(BigPhotoActivity::class.java.name to q.question_photo, big.component!!.className to big.getStringExtra(QuestionDetailActivity.URL_KEY))
        click(activity, textView_question_detail_complain)
        assertEquals("mailto", started(activity).data!!.scheme)
    }

    @Test
    fun job10_answerRow_askerMarksOthersAnswerRight() {
        // The asker is the signed-in user, so the control to mark another user's answer right is
        // shown.
        val asker = signIn("Ali")
        val solver = person("Zeynep")
        val q = question(asker, "Ali")
        val a = answer(q, solver, "Cevap C")

        val activity = openDetail(q)
        val row = row(activity, "Cevap C")
        // Like counts are shown in parentheses, "(0)" for none.
        assertEquals("Zeynep" to "(0)", text(row, textView_answer_row_user_name) to text(row, textView_answer_row_like_count))
        assertTrue(!shown(row, textView_answer_row_right_answer) && shown(row, textView_answer_row_correct))

        click(row.let { find<View>(it, textView_answer_row_correct) })
        assertEquals(app.getString(R.string.solved), value("questions/${q.question_id}/status"))
        assertEquals("Doğru Cevap", value("answers/${a.answer_id}/status"))
        // The solver had no points before, so each board shows 1 after the answer is marked right.
        for (board in listOf("weekly_leader", "monthly_leader", "leadership")) assertEquals(1L, value("$board/$solver/point"))
        assertTrue(!shown(row, textView_answer_row_correct))
        assertEquals(app.getString(R.string.solved), text(activity, textView_question_detail_status))
        // Fetching the row again rebinds it, and the rebound row shows the right-answer label
        // without the mark control.
        val marked = row(activity, "Cevap C")
        assertTrue(shown(marked, textView_answer_row_right_answer) && !shown(marked, textView_answer_row_correct))
    }

    @Test
    fun job14_profile_showsUser_followNotifies_opensChatQuestionsAnswers() = withFcm { base, fcm ->
        val them = id("them")
        // Created with user rather than person to set the title "Mezun" and age "19", shown
        // together as "Mezun, 19".
        user(them, "Mehmet", "Mezun", "19")
        put("notification_settings/$them/follower_notify", "yes")
        // The leadership point 7 is what the profile shows as its point. The two following entries
        // give the following count "2".
        put("leadership/$them/point", 7)
        put("following/$them/x_$tag", "x_$tag")
        put("following/$them/y_$tag", "y_$tag")
        val q = question(them, "Mehmet")
        answer(q, them, "Kendi sorumun cevabı")
        val me = signIn("Ayşe")

        val profile = openProfile(them)
        profile.BASE_URL = base
        assertEquals(listOf("Mehmet", "Mezun, 19", "0", "2", "7"), listOf(textView_profile_user_name, textView_profile_user_title,
            textView_profile_follower_count, textView_profile_following_count, textView_profile_point).map { text(profile, it) })
        // The edit button stays hidden on a profile that is not the signed-in user's.
        assertTrue(!shown(profile, button_profile_edit_profile))

        click(profile, toggleButton_profile_add)
        // Following writes both sides, following/<me>/<them> and follower/<them>/<me>, and the
        // follower count rises to 1.
        assertEquals(them to me, value("following/$me/$them") to value("follower/$them/$me"))
        assertEquals("1", text(profile, textView_profile_follower_count))
        waitFor("the follower notification") { fcm.messages.isNotEmpty() }
        val message = fcm.messages.single()
        // The message content is built from the follower's name, here "Ayşe".
        assertEquals(listOf("token_$them", app.getString(R.string.new_follower_notification), "Ayşe adlı kullanıcı seni takip etti"),
            listOf(message.to, message.data!!["header"], message.data!!["content"]))

        click(profile, imageView_profile_message)
        val chat = started(profile)
        assertEquals(ChatActivity::class.java.name to them, chat.component!!.className to chat.getStringExtra(HomeFragment.USER_PROFILE_KEY))

        click(rows(profile.findViewById(recyclerView_fragment_profile_questions)).single())
        val opened = started(profile)
        assertEquals(QuestionDetailActivity::class.java.name to q.question_id, opened.component!!.className to questionIn(opened))
        // Tab 1 shows the answers list; its single row opens the detail of the question it
        // answers.
        profile.findViewById<TabLayout>(tabLayout_profile).getTabAt(1)!!.select()
        idle()
        click(rows(profile.findViewById(recyclerView_fragment_profile_answers)).single())
        assertEquals(q.question_id, questionIn(started(profile)))
    }

    @Test
    fun job15_followLists_rowOpensProfile() {
        signIn("Ayşe")
        val them = person("Mehmet")
        val fan = person("Deniz")
        val idol = person("Ece")
        put("follower/$them/$fan", fan)
        put("following/$them/$idol", idol)
        val profile = openProfile(them)

        // Each tuple is a List<Any> destructured through component1 to component4, so the panel id
        // and the string id need the casts below.
        for ((panel, type, name, uid) in listOf(listOf(linearLayout_profile_follower, R.string.follower, "Deniz", fan),
                listOf(linearLayout_profile_following, R.string.following, "Ece", idol))) {
            click(profile, panel as Int)
            val intent = started(profile)
            assertEquals(FollowActivity::class.java.name to them, intent.component!!.className to intent.getStringExtra(HomeFragment.USER_PROFILE_KEY))
            // The follow list is built from the intent the panel tap started, so it receives the
            // profile's uid.
            val list = Robolectric.buildActivity(FollowActivity::class.java, intent).setup().get().also { idle() }
            assertEquals(app.getString(type as Int), text(list, textView_follow_title))
            val row = rows(list.findViewById(recyclerView_follow)).single()
            assertEquals(name, text(row, textView_follow_row_user_name))
            click(row)
            val next = started(list)
            assertEquals(ProfileActivity::class.java.name to uid, next.component!!.className to next.getStringExtra(HomeFragment.USER_PROFILE_KEY))
        }
    }

    @Test
    fun job16_editProfile_savesNameAge_renamesOwnQuestions() {
        val me = signIn("Ayşe")
        val mine = question(me, "Ayşe")
        // A question owned by someone else keeps the name "Bora" after the rename.
        val other = question(id("other"), "Bora")
        val activity = open<EditProfileActivity>()
        assertEquals("Ayşe" to "17", text(activity, editText_edit_profile_name) to text(activity, editText_edit_profile_age))

        type(activity, editText_edit_profile_name, "Ayşe Yılmaz")
        type(activity, editText_edit_profile_age, "18")
        click(activity, imageView_edit_profile_done)
        assertEquals("Ayşe Yılmaz" to "18", value("user/$me/name") to value("user/$me/age"))
        assertEquals("Ayşe Yılmaz", value("questions/${mine.question_id}/user_name"))
        assertEquals("Bora", value("questions/${other.question_id}/user_name"))
        // Saving starts MainActivity and finishes the edit screen.
        assertEquals(MainActivity::class.java.name, started(activity).component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun job21_bigPhoto_showsPhoto_backCloses() {
        val activity = open<BigPhotoActivity>(QuestionDetailActivity.URL_KEY, photo)
        // Picasso loads off the main thread, so this polls until the image has a drawable.
        waitFor("the photo") { activity.findViewById<ImageView>(imageView_big_photo_image).drawable != null }
        click(activity, imageView_big_photo_back)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun markRight_addsPointToScores_noButtonOnOwnAnswer() {
        val asker = signIn("Ali")
        val solver = person("Zeynep")
        // Starting points of 2, 5 and 9 each go up by one, to 3, 6 and 10.
        put("weekly_leader/$solver/point", 2)
        put("monthly_leader/$solver/point", 5)
        put("leadership/$solver/point", 9)
        val q = question(asker, "Ali")
        answer(q, solver, "Cevap D", 1000)
        answer(q, asker, "Benim notum", 2000)

        val activity = openDetail(q)
        // The asker's own answer gets no mark-right control.
        assertTrue(!shown(row(activity, "Benim notum"), textView_answer_row_correct))
        click(row(activity, "Cevap D").let { find<View>(it, textView_answer_row_correct) })
        assertEquals(listOf(3L, 6L, 10L), listOf("weekly_leader", "monthly_leader", "leadership").map { value("$it/$solver/point") })
    }

    @Test
    fun likeToggle_writesRemoves_likedRowOpensLiked() {
        val me = signIn("Ayşe")
        val solver = person("Zeynep")
        val q = question(id("poster"), "Ali")
        val a = answer(q, solver, "Cevap A")
        val like = "answer_likes/${q.question_id}/${a.answer_id}/$me"

        val row = row(openDetail(q), "Cevap A")
        val toggle = row.findViewById<ToggleButton>(toggleButton_answer_row_like)
        // The first tap writes the like under the signed-in uid and shows "(1)". The second tap
        // removes it and shows "(0)". A third tap likes again, so a newly opened screen starts
        // with the toggle checked and "(1)".
        click(toggle)
        assertEquals(me to "(1)", value(like) to text(row, textView_answer_row_like_count))
        click(toggle)
        assertEquals(null to "(0)", value(like) to text(row, textView_answer_row_like_count))

        click(toggle)
        val again = row(openDetail(q), "Cevap A")
        assertTrue(again.findViewById<ToggleButton>(toggleButton_answer_row_like).isChecked)
        assertEquals("(1)", text(again, textView_answer_row_like_count))
    }

    @Test
    fun emptyAnswer_refused() {
        signIn("Ayşe")
        val q = question(id("poster"), "Ali")
        // Sending with no text and no photo shows the please_add_an_answer toast, writes no answer
        // and leaves answer_count at 0.
        click(openDetail(q), imageView_question_detail_send)
        assertEquals(app.getString(R.string.please_add_an_answer), ShadowToast.getTextOfLatestToast())
        assertTrue(answersOf(q).isEmpty())
        assertEquals(0L, value("questions/${q.question_id}/answer_count"))
    }

    @Test
    fun photoAnswer_getsAnswerPhoto() {
        val me = signIn("Ayşe")
        val q = question(id("poster"), "Ali")
        val activity = openDetail(q)
        pickPhoto(activity, imageView_question_detail_attach)
        click(activity, imageView_question_detail_send)

        val saved = answersOf(q).single()
        assertEquals(me, saved["user_id"])
        // The photo URL is written after the answer itself, so this waits for a "file:" URL to
        // appear.
        waitFor("the answer photo") { value("answers/${saved["answer_id"]}/answer_photo").toString().startsWith("file:") }
        // The photo went with that answer: an empty send after it is refused.
        click(activity, imageView_question_detail_send)
        assertEquals(app.getString(R.string.please_add_an_answer), ShadowToast.getTextOfLatestToast())
        assertEquals(1, answersOf(q).size)
        // A photo that fails to upload is not passed over in silence.
        pickPhoto(activity, imageView_question_detail_attach)
        // The second photo's send happens with storage unwritable, and the helper waits for the
        // error toast.
        uploadFailsWithMessage { click(activity, imageView_question_detail_send) }
    }

    @Test
    fun questionFollow_writesRemoves_followedOpensChecked() {
        val me = signIn("Ayşe")
        val q = question(id("poster"), "Ali")
        val activity = openDetail(q)
        click(activity, toggleButton_question_detail_follow)
        // Following a question writes both following_questions and question_followers, and the
        // count on the same screen rises to 1.
        assertEquals(q.question_id to me, value("following_questions/$me/${q.question_id}") to value("question_followers/${q.question_id}/$me"))
        assertEquals("1", text(activity, textView_question_detail_follower_count))
        // A second screen for the same question opens with the follow toggle already checked.
        assertTrue(openDetail(q).findViewById<ToggleButton>(toggleButton_question_detail_follow).isChecked)

        // Unfollowing on the first screen removes both records, and its count falls back to 0.
        click(activity, toggleButton_question_detail_follow)
        assertEquals(null to null, value("following_questions/$me/${q.question_id}") to value("question_followers/${q.question_id}/$me"))
        assertEquals("0", text(activity, textView_question_detail_follower_count))
    }

    @Test
    fun profileFollow_followedOpensChecked_unfollowRemoves() {
        val me = signIn("Ayşe")
        val them = person("Mehmet")
        // Both sides of the follow are seeded, so the profile opens checked and one tap unfollows.
        put("following/$me/$them", them)
        put("follower/$them/$me", me)
        val profile = openProfile(them)
        assertTrue(profile.let { find<ToggleButton>(it, toggleButton_profile_add).isChecked })

        click(profile, toggleButton_profile_add)
        assertEquals(null to null, value("following/$me/$them") to value("follower/$them/$me"))
        assertEquals("0", text(profile, textView_profile_follower_count))
    }

    @Test
    fun ownProfile_editButton_pointZero() {
        val profile = openProfile(signIn("Ayşe"))
        // With no leadership record for the user, the point shows "0".
        assertEquals("0", text(profile, textView_profile_point))
        assertTrue(shown(profile, button_profile_edit_profile))
        click(profile, button_profile_edit_profile)
        assertEquals(EditProfileActivity::class.java.name, started(profile).component!!.className)
    }

    @Test
    fun editProfile_refusesEmptyNameOrAge() {
        val me = signIn("Ayşe")
        // The two cases are an empty name and an empty age. Each opens a fresh screen, gets the
        // empty_error toast, leaves the stored "Ayşe"/"17" untouched and stays open.
        for ((name, age) in listOf("" to "18", "Ayşe Yılmaz" to "")) {
            val activity = open<EditProfileActivity>()
            type(activity, editText_edit_profile_name, name)
            type(activity, editText_edit_profile_age, age)
            click(activity, imageView_edit_profile_done)
            assertEquals(app.getString(R.string.empty_error), ShadowToast.getTextOfLatestToast())
            assertEquals("Ayşe" to "17", value("user/$me/name") to value("user/$me/age"))
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun editProfile_newPhotoOnUserAndQuestions() {
        val me = signIn("Ayşe")
        val mine = question(me, "Ayşe")
        val activity = open<EditProfileActivity>()
        pickPhoto(activity, imageView_edit_profile_add)
        click(activity, imageView_edit_profile_done)

        // The question's copy is written after the upload, so polling on it also covers the user
        // record. The stored URL must point to a non-empty file.
        waitFor("the profile photo") { value("questions/${mine.question_id}/profile_image").toString().startsWith("file:") }
        val url = value("user/$me/profile_image").toString()
        assertEquals(url, value("questions/${mine.question_id}/profile_image"))
        assertTrue(File(Uri.parse(url).path!!).length() > 0)
    }

    @Test
    fun editProfile_failedPhotoUpload_staysOpenAndSays() {
        signIn("Ayşe")
        val activity = open<EditProfileActivity>()
        pickPhoto(activity, imageView_edit_profile_add)
        uploadFailsWithMessage { click(activity, imageView_edit_profile_done) }
        // After the failure, the progress bar is hidden and the screen does not finish.
        assertTrue(!shown(activity, progressBar_edit_profile) && !activity.isFinishing)
    }

    // A profile or a follow row whose user record is gone stays up, empty.
    @Test
    fun missingUser_profileAndFollowRowStayUp() {
        signIn("Ayşe")
        val them = person("Mehmet")
        val gone = id("gone")
        put("follower/$them/$gone", gone)
        // No user record exists under "gone", so the profile opens with an empty name instead of
        // failing.
        assertEquals("", text(openProfile(gone), textView_profile_user_name))
        val profile = openProfile(them)
        click(profile, linearLayout_profile_follower)
        val list = Robolectric.buildActivity(FollowActivity::class.java, started(profile)).setup().get().also { idle() }
        assertEquals("", text(rows(list.findViewById(recyclerView_follow)).single(), textView_follow_row_user_name))
    }

    // A closed profile no longer hears its follower and following counts.
    @Test
    fun profile_closedStopsCounting() {
        signIn("Ayşe")
        val them = person("Mehmet")
        // The controller is kept so the screen can be destroyed and still be read afterwards.
        val screen = Robolectric.buildActivity(ProfileActivity::class.java,
            Intent(app, ProfileActivity::class.java).putExtra(HomeFragment.USER_PROFILE_KEY, them)).setup()
        idle()
        screen.pause().stop().destroy()
        // These writes come after destroy, so both counts stay "0".
        put("follower/$them/x_$tag", "x_$tag")
        put("following/$them/y_$tag", "y_$tag")
        assertEquals("0" to "0", text(screen.get(), textView_profile_follower_count) to text(screen.get(), textView_profile_following_count))
    }

    @Test
    fun questionDetail_oldRowsAndLeftScreenStopListening() {
        signIn("Ayşe")
        val q = question(id("poster"), "Ali")
        val a = answer(q, person("Zeynep"), "Cevap A")
        val screen = Robolectric.buildActivity(QuestionDetailActivity::class.java,
            Intent(app, QuestionDetailActivity::class.java).putExtra(HomeFragment.QUESTION_KEY, q)).setup().also { idle() }
        val old = row(screen.get(), "Cevap A")
        // Adding an answer changes the list, so the next row call binds a fresh row for "Cevap A".
        answer(q, id("other"), "Cevap B")
        val row = row(screen.get(), "Cevap A")
        put("answer_likes/${q.question_id}/${a.answer_id}/x", "x")
        // The like reaches the current row as "(1)", while the earlier row view still shows "(0)".
        assertEquals("(1)" to "(0)", text(row, textView_answer_row_like_count) to text(old, textView_answer_row_like_count))

        // After destroy, none of the three writes below changes the screen. The answer count stays
        // "0" because answer does not touch answer_count, and the row keeps "(1)" without counting
        // the like from "y".
        screen.pause().stop().destroy()
        put("question_followers/${q.question_id}/x", "x")
        put("answer_likes/${q.question_id}/${a.answer_id}/y", "y")
        put("questions/${q.question_id}/answer_count", 5)
        assertEquals(listOf("0", "0", "(1)"), listOf(text(screen.get(), textView_question_detail_follower_count),
            text(screen.get(), textView_question_detail_answer_count), text(row, textView_answer_row_like_count)))
    }

    @Test
    fun deletedQuestionOrAccounts_noCrash() = withFcm { base, fcm ->
        val poster = id("gone")
        put("notification_settings/$poster/answer_notify", "yes")
        val follower = person("Can")
        val q = question(poster, "Ali")
        put("question_followers/${q.question_id}/${id("ghost")}", "ghost_$tag")
        put("question_followers/${q.question_id}/$follower", follower)
        answer(q, id("gone"), "Silinen hesabın cevabı")
        signIn("Ayşe")
        val activity = openDetail(q)
        activity.BASE_URL = base
        assertEquals("Silinen hesabın cevabı", text(rows(find(activity, recyclerView_question_detail_answers)).single(), textView_answer_row_text))

        type(activity, editText_question_detail_text, "Cevap A")
        click(activity, imageView_question_detail_send)
        waitFor("the follower's notification") { fcm.messages.isNotEmpty() }
        assertEquals(listOf("token_$follower"), fcm.messages.map { it.to })

        // Writing null deletes the question. The shown count stays "1", the second send ends in
        // the error toast, the progress bar is hidden and the send control is clickable again.
        put("questions/${q.question_id}", null)
        assertEquals("1", text(activity, textView_question_detail_answer_count))
        type(activity, editText_question_detail_text, "Cevap B")
        click(activity, imageView_question_detail_send)
        // Laying out the list after the failed send has to finish without throwing.
        rows(find(activity, recyclerView_question_detail_answers))
        assertEquals(app.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast())
        assertTrue(!shown(activity, progressBar_question_detail) && find<View>(activity, imageView_question_detail_send).isClickable)
    }
}
