/*
 * Drives the home feed, its question rows and the ask-question screen under Robolectric against
 * the Firebase auth and database the test JVM reaches. Before each test, `signInWithTitledUser`
 * signs a user in by phone with a fixed code and stores their record. Each test then seeds
 * questions whose names and ids carry the `run` prefix, starts an activity, and works its
 * spinners, dialogs and clicks. Every write or click is followed by `idle()`, so database and
 * listener callbacks queued on the main looper run before anything is asserted. `rows` lays the
 * feed out tall enough to bind every row and keys the rows by poster name with the prefix removed,
 * so questions left over from other tests are ignored.
 */
package com.solrero.solrero

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.Models.Question
import com.solrero.solrero.NavigationFragments.HomeFragment
import com.solrero.solrero.NavigationFragments.QuestionRow
import com.squareup.picasso.PicassoProvider
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeAndAskJobsTest {

    /**
     * Used both for phone verification and as the `phone` field of the stored user record.
     */
    private val phone = "+905554446606"
    private lateinit var uid: String
    // The database stand-in lives as long as the test JVM and other classes' screens still listen
    // to it: each test writes its own keys and names, under this prefix, and looks at those only.
    private val run = "h6-${System.nanoTime()}-"

    /**
     * Runs every task queued on the main looper, which is where auth and database callbacks
     * arrive, so it has to follow each write, selection or click before a result can be checked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun db(path: String) = FirebaseDatabase.getInstance().getReference(path)

    /**
     * Returns null both when the path holds nothing and when the callback has not fired (or was
     * cancelled) by the time `idle()` returns; callers cannot tell these cases apart.
     */
    private fun read(path: String): Any? {
        var value: Any? = null
        db(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        // Without this pump the listener would not have run yet, and `value` would still be null.
        idle()
        return value
    }

    /**
     * Each test starts from this signed-in user, whose `uid` keys every follow path the tests read
     * back.
     */
    @Before
    fun signInWithTitledUser() {
        // Registers Picasso's content provider, which Robolectric does not create by itself,
        // before any screen asks Picasso to load an image.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val auth = FirebaseAuth.getInstance()
        // Stays empty unless `onCodeSent` runs during the following `idle()`, so the credential
        // built below depends on that callback having been delivered.
        var verificationId = ""
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS,
            Robolectric.buildActivity(Activity::class.java).get(),
            object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
                override fun onVerificationFailed(exception: FirebaseException) {}
                override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) { verificationId = id }
            })
        idle()
        // Completes sign-in with the verification id captured above and the fixed code this setup
        // expects.
        auth.signInWithCredential(PhoneAuthProvider.getCredential(verificationId, "123456"))
        idle()
        // The `!!` makes setup fail at once if sign-in did not finish during the previous
        // `idle()`.
        uid = auth.currentUser!!.uid
        // The name gets the `run` prefix so that a question this user posts shows up in `rows`
        // under its bare name; the title is set here as well.
        db("user").child(uid).setValue(mapOf("user_id" to uid, "phone" to phone, "name" to run + "Ayşe",
            "title" to "Öğrenci", "age" to "17", "profile_image" to ""))
        idle()
    }

    /**
     * Stores a question under `questions/<run><id>`, with its poster name and `question_id` both
     * set to `run + id`. The poster id `poster-<id>` has no prefix, which is the value a profile
     * click later passes on. The timestamp is stored as a string. It returns the `Question` object
     * so a test can change its fields or bind it directly.
     */
    private fun seedQuestion(id: String, exam: String, subject: String, topic: String, status: String, timestamp: Long): Question {
        val q = Question("", run + id, status, "", exam, subject, topic, 0, 0, 0, 1, 0, 0,
            timestamp.toString(), "", "poster-$id", run + id, "A")
        // Nothing waits here; callers seed a batch and then call `idle()` once.
        db("questions").child(run + id).setValue(q)
        return q
    }

    /**
     * Reads strings and arrays from the app's resources, so the expected statuses and topics match
     * whatever the screens themselves load.
     */
    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)
    private fun array(id: Int) = RuntimeEnvironment.getApplication().resources.getStringArray(id).toList()

    // This test's rows of the feed as shown, top first, each by its poster name (for a seeded
    // question, its id).
    private fun rows(recycler: RecyclerView): Map<String, View> {
        // An exact 1080 by 200000 pixel measure makes the RecyclerView bind every row at once
        // rather than only those on a phone-sized screen, because `childCount` counts bound rows
        // only.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(200000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 200000)
        // `associateBy` keeps insertion order, so the map still lists rows top first. For example,
        // a row named `h6-<nanos>-q5` becomes key `q5`, while rows from other runs fail
        // `startsWith(run)` and are dropped.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.textView_question_row_name).text.toString() }
            .filterKeys { it.startsWith(run) }.mapKeys { it.key.removePrefix(run) }
    }

    /**
     * Gives only the visible order of this test's rows, such as `[q5, q4]`.
     */
    private fun shownRows(recycler: RecyclerView) = rows(recycler).keys.toList()

    /**
     * Passing `false` selects without animation; `idle()` then lets the spinner's item-selected
     * listener run and the feed refilter.
     */
    private fun select(spinner: Spinner, position: Int) {
        spinner.setSelection(position, false)
        idle()
    }

    private fun startHome(): Activity {
        // `setup()` takes the activity through create, start and resume; the `idle()` after it
        // delivers the feed's first database read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Seeds five questions with timestamps 1000 to 5000, so newest first reads q5 to q1. Three are
     * AYT (q2, q3, q4), two of those are AYT Matematik on different topics (q2, q3), and only q1
     * and q2 are waiting for an answer.
     */
    private fun seedFeed() {
        val aytMat = array(R.array.ayt_matematik)
        seedQuestion("q1", "TYT", "Matematik", array(R.array.tyt_matematik)[0], string(R.string.wait_answer), 1000)
        seedQuestion("q2", "AYT", "Matematik", aytMat[0], string(R.string.wait_answer), 2000)
        seedQuestion("q3", "AYT", "Matematik", aytMat[1], string(R.string.solved), 3000)
        seedQuestion("q4", "AYT", "Fizik", "Tüm Konular", string(R.string.solved), 4000)
        seedQuestion("q5", "TYT", "Geometri", array(R.array.tyt_geometri)[0], string(R.string.solved), 5000)
        idle()
    }

    // Job 6: the home feed, its three filters, pull to refresh, the status dialog and a row click.
    @Test
    fun homeFeedListsNewestFirstAndNarrowsByExamSubjectTopicAndStatus() {
        seedFeed()
        val activity = startHome()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerView_fragment_home)
        // Descending timestamps: 5000, 4000, 3000, 2000, 1000.
        assertEquals(listOf("q5", "q4", "q3", "q2", "q1"), shownRows(recycler))
        // The shortcut boxes show their words.
        for (word in listOf(R.string.home_messages, R.string.home_leadership, R.string.home_filter)) {
            val found = ArrayList<View>()
            // Searches the whole fragment container for views whose text matches the resource
            // string, then requires at least one of them to be a `TextView` that is actually
            // shown.
            activity.findViewById<View>(R.id.frameLayout_container).findViewsWithText(found, string(word), View.FIND_VIEWS_WITH_TEXT)
            assertTrue(found.any { it is TextView && it.isShown })
        }

        // Exam position 1 keeps q4, q3 and q2, the seeded AYT questions.
        select(activity.findViewById(R.id.spinner_fragment_home_category_1), 1)
        assertEquals(listOf("q4", "q3", "q2"), shownRows(recycler))

        // Subject position 1 keeps only the AYT Matematik questions.
        select(activity.findViewById(R.id.spinner_fragment_home_category_2), 1)
        assertEquals(listOf("q3", "q2"), shownRows(recycler))
        val topics = activity.findViewById<Spinner>(R.id.spinner_fragment_home_category_3)
        // The topic spinner puts "Tüm Konular" in front of the AYT mathematics array, so its
        // position n maps to array index n - 1.
        assertEquals(listOf("Tüm Konular") + array(R.array.ayt_matematik),
            (0 until topics.adapter.count).map { topics.adapter.getItem(it).toString() })

        // Position 2 is `aytMat[1]`, the topic only q3 has.
        select(topics, 2)
        assertEquals(listOf("q3"), shownRows(recycler))

        // Pull to refresh reads the database again under the same filter.
        seedQuestion("q6", "AYT", "Matematik", array(R.array.ayt_matematik)[1], string(R.string.wait_answer), 6000)
        // q7 sits on `aytMat[0]` and is filtered out by the chosen topic; q6 on `aytMat[1]`
        // passes, so a refresh should show q6 above q3.
        seedQuestion("q7", "AYT", "Matematik", array(R.array.ayt_matematik)[0], string(R.string.wait_answer), 7000)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_fragment_home)
        // Fetches the private `mListener` field by reflection so the test can call the app's
        // refresh listener directly instead of simulating a swipe; if the library renames the
        // field, `getDeclaredField` throws `NoSuchFieldException`.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        assertEquals(listOf("q6", "q3"), shownRows(recycler))

        // The status dialog keeps only the waiting ones.
        activity.findViewById<LinearLayout>(R.id.linearLayout_home_fragment_filter).performClick()
        idle()
        // The status filter is shown as an `AlertDialog`, which Robolectric's shadow records as
        // the latest one shown.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The solving button keeps only waiting questions: q6 is waiting and q3 is solved.
        dialog.findViewById<Button>(R.id.button_select_filter_type_solving).performClick()
        idle()
        assertEquals(listOf("q6"), shownRows(recycler))

        rows(recycler).getValue("q6").performClick()
        // `nextStartedActivity` removes the intent it returns, so each start can be checked only
        // once.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(QuestionDetailActivity::class.java.name, started.component!!.className)
        // The detail screen receives the whole question as a Parcelable under `QUESTION_KEY`;
        // checking its id ties the click to the right row.
        assertEquals(run + "q6", started.getParcelableExtra<Question>(HomeFragment.QUESTION_KEY)!!.question_id)
    }

    // Job 7: a row's follow toggle writes and removes the follow, and the count follows it.
    @Test
    fun questionRowFollowToggleWritesAndRemovesTheFollowAndCount() {
        // Newer than the other tests' questions: q2 stands right above q1.
        val now = System.currentTimeMillis() + 10_000_000
        // Both timestamps sit far in the future, so these two rows lead the feed above any data
        // left in the database by other tests.
        seedQuestion("q1", "TYT", "Matematik", "Tüm Konular", string(R.string.wait_answer), now)
        seedQuestion("q2", "TYT", "Fizik", "Tüm Konular", string(R.string.wait_answer), now + 1)
        idle()
        val activity = startHome()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerView_fragment_home)
        // Scroll q1 onto the screen: a row off it is recycled and hears its question no more.
        val home = (activity as MainActivity).supportFragmentManager.findFragmentById(R.id.frameLayout_container) as HomeFragment
        // Looks up q1's position in the fragment's own list so the RecyclerView scrolls there and
        // binds that row.
        recycler.scrollToPosition(home.adapterList.indexOfFirst { it.question.question_id == run + "q1" })
        idle()
        // `single` fails if q1's row is not bound or is bound twice.
        val row = (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.textView_question_row_name).text.toString() == run + "q1" }
        val toggle = row.findViewById<ToggleButton>(R.id.toggleButton_question_row_follow)
        val count = row.findViewById<TextView>(R.id.textView_question_row_follower_count)
        // The follower count starts at zero because nobody follows this newly seeded question.
        assertEquals("0", count.text.toString())

        // One click should write both sides of the follow: the question id under the user's
        // `following_questions`, and the uid under the question's `question_followers`. The count
        // listener then shows "1".
        toggle.performClick()
        idle()
        assertEquals(run + "q1", read("following_questions/$uid/${run}q1"))
        assertEquals(uid, read("question_followers/${run}q1/$uid"))
        assertEquals("1", count.text.toString())

        // A second click should delete both entries, which `read` reports as null, and the count
        // returns to "0".
        toggle.performClick()
        idle()
        assertEquals(null, read("following_questions/$uid/${run}q1"))
        assertEquals(null, read("question_followers/${run}q1/$uid"))
        assertEquals("0", count.text.toString())

        row.findViewById<LinearLayout>(R.id.linearLayout_question_row_user_profile).performClick()
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        // The profile screen gets the poster id stored with the question, without the run prefix.
        assertEquals("poster-q1", profile.getStringExtra(HomeFragment.USER_PROFILE_KEY))

        // Filters rebind reused rows: they follow nothing, and each toggle shows its own question.
        toggle.performClick()
        idle()
        val following = read("following_questions/$uid")
        val followers = read("question_followers")
        val subject = activity.findViewById<Spinner>(R.id.spinner_fragment_home_category_2)
        select(subject, 1)
        // `rows` forces rows to be bound for the new filter; `idle()` then delivers each bound
        // row's database reads.
        rows(recycler).also { idle() }
        select(subject, 0)
        assertEquals(following, read("following_questions/$uid"))
        assertEquals(followers, read("question_followers"))
        // Only q1 is followed, so each row's toggle must be checked exactly when its key is q1;
        // the key doubles as the assertion message.
        rows(recycler).also { idle() }.forEach { (id, shown) ->
            assertEquals(id, id == "q1", shown.findViewById<ToggleButton>(R.id.toggleButton_question_row_follow).isChecked)
        }
    }

    // A row reused (as a fast scroll does) before its old question's reads came back shows and
    // writes its new question only; a question from a year ago in this very minute is 12 months old.
    @Test
    fun reusedQuestionRowHearsOnlyItsNewQuestionAndAgesCountTheYear() {
        val now = System.currentTimeMillis()
        val q1 = seedQuestion("q1", "TYT", "Fizik", "Tüm Konular", string(R.string.wait_answer), now)
        val q2 = seedQuestion("q2", "TYT", "Fizik", "Tüm Konular", string(R.string.wait_answer), now + 1)
        // Seeds q2 as already followed by this user, so the rebound row should show a checked
        // toggle.
        db("following_questions/$uid/${run}q2").setValue(run + "q2")
        db("question_followers/${run}q2/$uid").setValue(uid)
        val yearAgo = Calendar.getInstance().apply { add(Calendar.YEAR, -1) }
        // Sets `month`, `day`, `hour` and `minute` from the same instant a year back as the
        // timestamp, so the age text the row computes should come out as 12 months.
        val old = seedQuestion("q3", "TYT", "Fizik", "Tüm Konular", string(R.string.wait_answer), yearAgo.timeInMillis).apply {
            month = yearAgo.get(Calendar.MONTH); day = yearAgo.get(Calendar.DAY_OF_MONTH)
            hour = yearAgo.get(Calendar.HOUR_OF_DAY); minute = yearAgo.get(Calendar.MINUTE)
        }
        idle()
        val recycler = startHome().findViewById<RecyclerView>(R.id.recyclerView_fragment_home)
        // Uses a separate adapter that is never attached to the RecyclerView, so the test controls
        // binding and recycling itself; the layout id serves as the view type.
        val adapter = GroupAdapter<ViewHolder>().apply { addAll(listOf(q1, q2, old).map { QuestionRow(it) }) }
        val holder = adapter.onCreateViewHolder(recycler, R.layout.question_row)
        // Binds q1, recycles the row and rebinds it to q2 before `idle()`, so any reads q1's
        // binding started are still pending when the row already shows q2.
        adapter.onBindViewHolder(holder, 0)
        adapter.onViewRecycled(holder)
        adapter.onBindViewHolder(holder, 1)
        idle()
        // Checked only because q2 was followed; a late answer for q1 must not change it.
        assertTrue(holder.itemView.findViewById<ToggleButton>(R.id.toggleButton_question_row_follow).isChecked)
        assertEquals(null, read("following_questions/$uid/${run}q1"))
        // Gives q1 two followers after the row moved on; the count must stay at q2's single
        // follower.
        db("question_followers/${run}q1").setValue(mapOf("a" to "a", "b" to "b"))
        idle()
        assertEquals("1", holder.itemView.findViewById<TextView>(R.id.textView_question_row_follower_count).text.toString())

        adapter.onViewRecycled(holder)
        adapter.onBindViewHolder(holder, 2)
        assertEquals("12 ay önce", holder.itemView.findViewById<TextView>(R.id.textView_question_row_time).text.toString())
    }

    /**
     * Grants storage and camera permissions so the click goes straight to the picker intent and no
     * permission prompt appears.
     */
    private fun pickPhoto(activity: AddQuestionActivity) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        activity.findViewById<LinearLayout>(R.id.linearLayout_add_question_photo).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The test expects the picker to be started for result with request code 203 and
        // `ACTION_GET_CONTENT`.
        assertEquals(203, request.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The gallery answers with a content Uri of the picked image.
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLUE)
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val picked = Uri.parse("content://gallery.test/images/42")
        // The supplier builds a new stream on each open, so the picked image can be read more than
        // once.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(png) }
        // Delivers the gallery's answer to the activity's result handler, just as a returning
        // picker would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        idle()
    }

    // Job 8: asking a question saves the whole Question and returns to the feed, where it is first.
    @Test
    fun askQuestionUploadsPhotoSavesQuestionAndFeedShowsItFirst() {
        // An older solved question, which the new question must appear above once it is posted.
        seedQuestion("q1", "TYT", "Fizik", "Tüm Konular", string(R.string.solved), 1000)
        idle()
        val activity = Robolectric.buildActivity(AddQuestionActivity::class.java).setup().get()
        idle()
        val done = activity.findViewById<ImageView>(R.id.imageView_add_question_done)
        // Without a picked photo, the done button only shows the select-a-photo error toast.
        done.performClick()
        assertEquals(string(R.string.select_a_photo_error), ShadowToast.getTextOfLatestToast())

        pickPhoto(activity)
        // On this screen the topic list has no "Tüm Konular" entry, so exam 1, subject 1 and topic
        // 2 become AYT, Geometri and `ayt_geometri[2]`, and answer position 3 becomes "C".
        select(activity.findViewById(R.id.spinner_add_question_category_1), 1)
        select(activity.findViewById(R.id.spinner_add_question_category_2), 1)
        select(activity.findViewById(R.id.spinner_add_question_category_3), 2)
        select(activity.findViewById(R.id.spinner_add_question_right_answer), 3)
        activity.findViewById<EditText>(R.id.editText_add_question_desc).setText("Bu soruyu çözemedim")
        done.performClick()
        // Polls for up to 10 seconds of wall time, sleeping 20 ms between looper pumps, because
        // saving the photo and question can finish off the main thread; the loop ends as soon as
        // the activity is finishing.
        val deadline = System.currentTimeMillis() + 10000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle() }
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        @Suppress("UNCHECKED_CAST")
        val questions = read("questions") as Map<String, Map<String, Any?>>
        // Finds the new question by this run's prefixed user name; `single` fails if the save
        // produced no record or more than one.
        val (pushId, saved) = questions.entries.single { it.value["user_name"] == run + "Ayşe" }
        assertEquals("AYT", saved["category_1"])
        assertEquals("Geometri", saved["category_2"])
        assertEquals(array(R.array.ayt_geometri)[2], saved["category_3"])
        assertEquals("C", saved["right_answer"])
        assertEquals("Bu soruyu çözemedim", saved["description"])
        assertEquals(string(R.string.wait_answer), saved["status"])
        assertEquals(uid, saved["user_id"])
        // The stored `question_id` must equal the database key the question was pushed under.
        assertEquals(pushId, saved["question_id"])
        assertNotNull(saved["timestamp"])
        // The saved photo is a `file` Uri pointing at a non-empty local file.
        val photo = Uri.parse(saved["question_photo"] as String)
        assertEquals("file", photo.scheme)
        assertTrue(File(photo.path!!).length() > 0)

        val home = startHome()
        val names = shownRows(home.findViewById(R.id.recyclerView_fragment_home))
        // The new question comes first because its timestamp is the current time, far above 1000;
        // its prefixed poster name appears as the bare name.
        assertEquals(listOf("Ayşe", "q1"), names)
    }

    /**
     * Lists a spinner's entries in order as strings, so tests can compare whole lists.
     */
    private fun entries(spinner: Spinner) = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }

    // The home filters: the exam and the subject each narrow the feed and pick the topic list,
    // whichever of the two is changed; "Tüm Dersler" and "Tüm Konular" widen it again.
    @Test
    fun homeExamAndSubjectFiltersPickQuestionsAndTopicsTogether() {
        seedFeed()
        val activity = startHome()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerView_fragment_home)
        val exam = activity.findViewById<Spinner>(R.id.spinner_fragment_home_category_1)
        val subject = activity.findViewById<Spinner>(R.id.spinner_fragment_home_category_2)
        val topic = activity.findViewById<Spinner>(R.id.spinner_fragment_home_category_3)
        // With every subject allowed, the topic spinner offers only "Tüm Konular".
        assertEquals(listOf("Tüm Konular"), entries(topic))

        // Subject position 2 with the exam left at position 0 keeps only q5, the TYT Geometri
        // question, and loads the TYT geometry topics.
        select(subject, 2)
        assertEquals(listOf("q5"), shownRows(recycler))
        assertEquals(listOf("Tüm Konular") + array(R.array.tyt_geometri), entries(topic))

        // No AYT Geometri question was seeded, so the feed is empty, and the topic list switches
        // to AYT geometry.
        select(exam, 1)
        assertEquals(emptyList<String>(), shownRows(recycler))
        assertEquals(listOf("Tüm Konular") + array(R.array.ayt_geometri), entries(topic))

        // Subject 0 widens to all of the exam's subjects: the three AYT questions come back and
        // the topic list falls back to "Tüm Konular" alone.
        select(subject, 0)
        assertEquals(listOf("q4", "q3", "q2"), shownRows(recycler))
        assertEquals(listOf("Tüm Konular"), entries(topic))

        // Subject position 3 keeps q4, the AYT Fizik question; this subject has no topic array, so
        // only "Tüm Konular" is offered.
        select(subject, 3)
        assertEquals(listOf("q4"), shownRows(recycler))
        assertEquals(listOf("Tüm Konular"), entries(topic))

        select(subject, 1)
        // Topic position 1 is `aytMat[0]`, which only q2 has; position 0 brings q3 back.
        select(topic, 1)
        assertEquals(listOf("q2"), shownRows(recycler))
        select(topic, 0)
        assertEquals(listOf("q3", "q2"), shownRows(recycler))
    }

    // The status dialog: "solved" keeps only solved questions, "close" leaves the list as it is.
    @Test
    fun statusDialogKeepsSolvedQuestionsAndCloseChangesNothing() {
        seedFeed()
        val activity = startHome()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerView_fragment_home)
        val filter = activity.findViewById<LinearLayout>(R.id.linearLayout_home_fragment_filter)

        filter.performClick()
        idle()
        val first = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The close button has to dismiss the dialog without refiltering, so all five seeded rows
        // remain.
        first.findViewById<Button>(R.id.button_select_filter_type_close).performClick()
        idle()
        assertTrue(!first.isShowing)
        assertEquals(listOf("q5", "q4", "q3", "q2", "q1"), shownRows(recycler))

        filter.performClick()
        idle()
        val second = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The solved button keeps q5, q4 and q3, the three solved questions in the seed.
        second.findViewById<Button>(R.id.button_select_filter_type_solved).performClick()
        idle()
        assertTrue(!second.isShowing)
        assertEquals(listOf("q5", "q4", "q3"), shownRows(recycler))
    }

    // The topic list while asking: each exam and subject pair picks its topics, and switching
    // either one refills the list; subjects without topics leave only "Tüm Konular".
    @Test
    fun askQuestionTopicListFollowsExamAndSubject() {
        val activity = Robolectric.buildActivity(AddQuestionActivity::class.java).setup().get()
        idle()
        val exam = activity.findViewById<Spinner>(R.id.spinner_add_question_category_1)
        val subject = activity.findViewById<Spinner>(R.id.spinner_add_question_category_2)
        val topic = activity.findViewById<Spinner>(R.id.spinner_add_question_category_3)
        // At first the topic list is exactly the TYT mathematics array, with no "Tüm Konular"
        // entry in front of it.
        assertEquals(array(R.array.tyt_matematik), entries(topic))

        select(exam, 1)
        assertEquals(array(R.array.ayt_matematik), entries(topic))
        select(subject, 1)
        assertEquals(array(R.array.ayt_geometri), entries(topic))
        select(exam, 0)
        assertEquals(array(R.array.tyt_geometri), entries(topic))
        // Subject position 2 has no topic array here, so only "Tüm Konular" is offered.
        select(subject, 2)
        assertEquals(listOf("Tüm Konular"), entries(topic))
        // Moves to subject 0 and then 7, so the check below sees the list refilled by the second
        // choice.
        select(subject, 0)
        select(subject, 7)
        assertEquals(listOf("Tüm Konular"), entries(topic))
        // Changing the exam first and then the subject has to give the same topics as the reverse
        // order did.
        select(exam, 1)
        select(subject, 0)
        assertEquals(array(R.array.ayt_matematik), entries(topic))
    }
}
