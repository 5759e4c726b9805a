/*
 * Tests chat, the conversation list, leader boards, the my-questions, my-answers and following
 * lists, search, notification settings and push handling under Robolectric, against Firebase auth
 * and database. Its helpers sign in by phone, write and read database paths and pump the main
 * looper, and `rows` lays a list out so its rows get bound. Chat tests start an `FcmServer` and
 * set `ChatActivity.BASE_URL` to its address, so outgoing pushes land in `fcm.messages`.
 * Notification tests build `MyFirebaseMessagingService`, pass it `RemoteMessage` bundles and read
 * back the intents of the notifications it posts. Most ids are fixed strings, so some tests clear
 * whole nodes before writing their own.
 */
package com.solrero.solrero

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.RemoteMessage
import com.solrero.solrero.Models.Answer
import com.solrero.solrero.Models.Question
import com.solrero.solrero.Models.User
import com.solrero.solrero.NavigationFragments.HomeFragment
import com.solrero.solrero.NavigationFragments.MyAnswerRow
import com.solrero.solrero.Notification.MyFirebaseMessagingService
import com.squareup.picasso.PicassoProvider
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import fcm.standin.FcmServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.concurrent.TimeUnit

// Jobs 11-13 and 17-20: chat, conversations, leader boards, my lists, search, settings, push messages.
@RunWith(RobolectricTestRunner::class)
class SocialJobsTest {

    /**
     * A getter rather than a stored value, so each use returns the application Robolectric made
     * for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Registers Picasso's content provider before any screen loads images through Picasso.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    // ---- helpers ----

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Phone sign-in through the auth service, with the code it expects.
    private fun signIn(phone: String): String {
        // Stays null unless `onCodeSent` runs during the next `idle()`; the `!!` below then fails
        // the test.
        var verificationId: String? = null
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS,
            Robolectric.buildActivity(FirstActivity::class.java).get(),
            object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
                override fun onVerificationFailed(exception: FirebaseException) {}
                override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) { verificationId = id }
            })
        idle()
        FirebaseAuth.getInstance().signInWithCredential(
            PhoneAuthProvider.getCredential(verificationId!!, System.getProperty("firebase.auth.code", "123456")))
        idle()
        // Returns the signed-in uid, which tests use as the user's database key.
        return FirebaseAuth.getInstance().uid!!
    }

    /**
     * Pumps the looper after each write, so the following step already sees it; a null value
     * deletes the node.
     */
    private fun write(path: String, value: Any?) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value)
        idle()
    }

    private fun read(path: String): DataSnapshot {
        var result: DataSnapshot? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) { result = dataSnapshot }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        // Fails with a `NullPointerException` if no snapshot arrived during `idle()`.
        return result!!
    }

    // A registered user (title set, so MainActivity keeps them) with all notifications on.
    private fun saveUser(uid: String, name: String, token: String = "token-$uid") {
        // The phone is "+90" followed by the uid, and the push token defaults to `token-<uid>`.
        // Every notification setting is stored as "yes", so no setting blocks a push.
        write("user/$uid", User("+90$uid", uid, name, "", token, "Öğrenci", "18"))
        write("notification_settings/$uid", mapOf("answer_notify" to "yes", "follower_notify" to "yes", "message_notify" to "yes"))
    }

    private fun question(id: String, owner: String, timestamp: String) =
        Question("", "Soran", app.getString(R.string.wait_answer), "file:///nonexistent/$id.png", "TYT", "Matematik",
            "Sayılar", 0, 0, 1, 1, 1, 1, timestamp, "açıklama", owner, id, "A")

    // Lays the list out so that its rows are bound, and returns them.
    private fun rows(recyclerView: RecyclerView): List<View> {
        idle()
        // A 20000 pixel tall exact measure binds every row of these short lists at once.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        recyclerView.layout(0, 0, 1080, 20000)
        idle()
        return (0 until recyclerView.childCount).map { recyclerView.getChildAt(it) }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun openChat(partner: String): ChatActivity =
        Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra(HomeFragment.USER_PROFILE_KEY, partner)).setup().get()
            .also { idle() }

    private fun send(chat: ChatActivity, message: String) {
        chat.findViewById<EditText>(R.id.editeText_chat_log_send_message).setText(message)
        chat.findViewById<Button>(R.id.button_chat_log_send).performClick()
        idle()
    }

    private fun openMain(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    // Picks a drawer item, as the user does.
    private fun nav(main: MainActivity, itemId: Int) {
        // Calls the activity's drawer handler directly with the menu item, instead of opening the
        // drawer and tapping it.
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(itemId))
        idle()
    }

    /**
     * Reads starts from the application shadow, so it catches activities started by any activity
     * or service; each call removes the intent it returns.
     */
    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    private fun startedQuestionId(): String {
        val intent = nextStarted()
        assertEquals(QuestionDetailActivity::class.java.name, intent.component!!.className)
        // The question id comes from the Parcelable `Question` extra on the detail screen's
        // intent.
        return intent.getParcelableExtra<Question>(HomeFragment.QUESTION_KEY)!!.question_id
    }

    private fun openLeaderBoards(): LeadershipActivity =
        Robolectric.buildActivity(LeadershipActivity::class.java).setup().get().also { idle() }

    /**
     * Reads the first, second and third place names, in that order.
     */
    private fun podium(activity: Activity) = listOf(
        R.id.textView_fragment_leader_first_name, R.id.textView_fragment_leader_second_name,
        R.id.textView_fragment_leader_third_name).map { activity.findViewById<TextView>(it).text.toString() }

    private fun receive(header: String, content: String, type: String) {
        // Runs the messaging service's `onMessageReceived` directly, with a data bundle holding
        // the `header`, `content` and `type` keys a push would carry.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("header", header); putString("content", content); putString("type", type)
        }))
        idle()
    }

    private fun notificationIntents(): List<Intent> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .map { shadowOf(it.contentIntent).savedIntent }

    // ---- one test per job ----

    @Test
    fun job11_chatMessageShowsOnBothSidesIsStoredAndNotifiesThePartner() {
        // `start` returns the base URL the chat should send pushes to; the `finally` block stops
        // the server even when an assertion fails.
        val fcm = FcmServer()
        val baseUrl = fcm.start()
        try {
            // The partner signs in first only to get a real uid and stored token; signing in as
            // the sender afterwards makes the sender the current user.
            val partner = signIn("+905550011002")
            saveUser(partner, "Deniz Ak", "token-deniz")
            val me = signIn("+905550011001")
            saveUser(me, "Ece Su")

            val chat = openChat(partner)
            // Set after setup but before sending, so the push goes to the local server.
            chat.BASE_URL = baseUrl
            assertEquals("Deniz Ak", chat.findViewById<TextView>(R.id.textView_chat_log_user_name).text.toString())
            send(chat, "Merhaba")

            val mine = rows(chat.findViewById(R.id.recyclerView_chat_log))
            assertEquals(listOf("Merhaba"), mine.map { text(it, R.id.textView_chat_from_row_text) })
            // Each message is written in both directions, under the sender's and the recipient's
            // `user_messages` and `latest_messages`.
            for ((from, to) in listOf(me to partner, partner to me)) {
                assertEquals(listOf("Merhaba"), read("user_messages/$from/$to").children.map { it.child("text").value })
                assertEquals("Merhaba", read("latest_messages/$from/$to").child("text").value)
            }

            var waited = 0
            // Waits up to about 5 seconds, 100 rounds of 50 ms, because the push request completes
            // off the main thread.
            while (fcm.messages.isEmpty() && waited++ < 100) { Thread.sleep(50); idle() }
            val pushed = fcm.messages.single()
            assertEquals("token-deniz", pushed.to)
            // The push carries the message header string, the text, and the sender's uid as
            // `type`, which a notification for the message uses to open the chat.
            assertEquals(mapOf("header" to app.getString(R.string.new_message_notification), "content" to "Merhaba",
                "type" to me), pushed.data)

            // Signing back in as the partner and opening the chat shows the same message in the
            // incoming row layout.
            signIn("+905550011002")
            val theirs = rows(openChat(me).findViewById(R.id.recyclerView_chat_log))
            assertEquals(listOf("Merhaba"), theirs.map { text(it, R.id.textView_chat_to_row_text) })
        } finally {
            fcm.stop()
        }
    }

    @Test
    fun job12_conversationsListPartnersOpenTheChatAndDeleteOnLongClick() {
        val me = signIn("+905550012001")
        saveUser(me, "Ece Su")
        val first = "partner12first0000000000000"
        val second = "partner12second000000000000"
        saveUser(first, "Deniz Ak")
        saveUser(second, "Kaan Er")
        // Only the first partner has stored messages; the second conversation exists only as a
        // latest message.
        write("user_messages/$me/$first/m1", ChatMessage("m1", "Selam", first, me, "10:00", "1000"))
        write("latest_messages/$me/$first", ChatMessage("m1", "Selam", first, me, "10:00", "1000"))
        write("latest_messages/$me/$second", ChatMessage("m2", "Görüşürüz", me, second, "11:00", "2000"))

        val activity = Robolectric.buildActivity(LatestMessagesActivity::class.java).setup().get()
        val list = rows(activity.findViewById(R.id.recyclerView_latest_messages))
        // Rows are listed with the partner's name, from the user record, next to the latest text.
        assertEquals(listOf("Deniz Ak" to "Selam", "Kaan Er" to "Görüşürüz"),
            list.map { text(it, R.id.textView_latest_messages_row_user_name) to text(it, R.id.textView_latest_messages_row_text) })

        list[0].performClick()
        val chat = nextStarted()
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(first, chat.getStringExtra(HomeFragment.USER_PROFILE_KEY))

        // A row opened for deleting, then shown for another conversation, offers no delete.
        list[0].performLongClick()
        write("latest_messages/$me/$first", ChatMessage("m3", "Naber", first, me, "12:00", "3000"))
        val moved = rows(activity.findViewById(R.id.recyclerView_latest_messages))
        assertEquals(listOf("Kaan Er", "Deniz Ak"), moved.map { text(it, R.id.textView_latest_messages_row_user_name) })
        assertEquals(listOf(View.GONE, View.GONE), moved.map { it.findViewById<TextView>(R.id.textView_latest_messages_delete).visibility })

        // `moved[1]` is now the first partner's conversation, so deleting there should remove that
        // conversation's `latest_messages` and `user_messages` entries and leave the second
        // conversation in place.
        moved[1].performLongClick()
        val delete = moved[1].findViewById<TextView>(R.id.textView_latest_messages_delete)
        assertEquals(View.VISIBLE, delete.visibility)
        assertEquals(View.VISIBLE, moved[1].findViewById<TextView>(R.id.textView_latest_messages_cancel).visibility)
        delete.performClick()
        idle()
        assertFalse(read("latest_messages/$me/$first").exists())
        assertFalse(read("user_messages/$me/$first").exists())
        assertTrue(read("latest_messages/$me/$second").exists())
        // After a delete the conversation list screen is started again.
        assertEquals(LatestMessagesActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun job13_leaderBoardTabsShowWeeklyMonthlyAndAllTimeLeaders() {
        signIn("+905550013001")
        // Clears all three boards, since the fixed uids and points from other runs would otherwise
        // compete for first place.
        listOf("weekly_leader", "monthly_leader", "leadership").forEach { write(it, null) }
        val users = listOf("Haftanın", "Ayın", "Genelin").mapIndexed { i, name ->
            ("leader13user${i}00000000000000").also { saveUser(it, name) }
        }
        // Each board gets its own user at the same point value, so the first-place name tells
        // which board a tab shows.
        write("weekly_leader/${users[0]}/point", 90001)
        write("monthly_leader/${users[1]}/point", 90001)
        write("leadership/${users[2]}/point", 90001)

        val activity = openLeaderBoards()
        assertEquals("Haftanın", podium(activity)[0])
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout_leadership)
        // Tabs 1 and 2 switch the board; each needs `idle()` before its podium is read.
        tabs.getTabAt(1)!!.select()
        idle()
        assertEquals("Ayın", podium(activity)[0])
        tabs.getTabAt(2)!!.select()
        idle()
        assertEquals("Genelin", podium(activity)[0])
    }

    @Test
    fun job17_myQuestionsAnswersAndFollowedQuestionsListMineAndOpenTheQuestion() {
        // The other user is stored before signing in; writing their record needs no session of
        // their own.
        val other = "other17user0000000000000000"
        saveUser(other, "Başkası")
        val me = signIn("+905550017001")
        saveUser(me, "Ece Su")
        // Posted a year ago, in this very minute.
        val yearAgo = Calendar.getInstance().apply { add(Calendar.YEAR, -1) }
        // As with the home feed, `month`, `day`, `hour` and `minute` are taken from the same
        // instant a year back as the timestamp, so the row should read "12 ay önce".
        write("questions/q17mine", question("q17mine", me, yearAgo.timeInMillis.toString()).apply {
            month = yearAgo.get(Calendar.MONTH); day = yearAgo.get(Calendar.DAY_OF_MONTH)
            hour = yearAgo.get(Calendar.HOUR_OF_DAY); minute = yearAgo.get(Calendar.MINUTE)
        })
        // The answers cross over: this user answered the other's question, and the other answered
        // this user's question. This user follows q17other, and the other user follows q17mine,
        // which makes its follower count 1.
        write("questions/q17other", question("q17other", other, "200"))
        write("answers/a17mine", Answer("x = 2", "", me, "q17other", "a17mine", 0, 1, 1, 1, 1, "300", ""))
        write("answers/a17other", Answer("x = 3", "", other, "q17mine", "a17other", 0, 1, 1, 1, 1, "400", ""))
        write("following_questions/$me/q17other", "q17other")
        write("question_followers/q17mine/$other", other)

        val main = openMain()
        nav(main, R.id.nav_questions)
        // `single` requires the list to show only this user's own question.
        val mine = rows(main.findViewById(R.id.recyclerView_fragment_my_questions)).single()
        assertEquals("1", text(mine, R.id.textView_my_question_row_follower_count))
        assertEquals("12 ay önce", text(mine, R.id.textView_my_question_row_time))
        mine.performClick()
        assertEquals("q17mine", startedQuestionId())

        nav(main, R.id.nav_answers)
        val answer = rows(main.findViewById(R.id.recyclerView_fragment_my_answers)).single()
        assertEquals("x = 2", text(answer, R.id.textView_my_answer_row_text))
        answer.performClick()
        // Pumps the looper after the answer click, before the started intent is read.
        idle()
        assertEquals("q17other", startedQuestionId())
        // A row reused from an answer with a photo and no text shows the next one's text and no photo.
        val list = main.findViewById<RecyclerView>(R.id.recyclerView_fragment_my_answers)
        // A separate adapter, never attached to the list, binds a photo-only answer, recycles the
        // row and rebinds it to a text answer, so view visibility left over from the first binding
        // would show in the asserts.
        val adapter = GroupAdapter<ViewHolder>().apply { addAll(listOf(
            MyAnswerRow(Answer("", "file:///nonexistent/a.png", me, "q17other", "a17photo", 0, 1, 1, 1, 1, "250", "")),
            MyAnswerRow(Answer("x = 2", "", me, "q17other", "a17mine", 0, 1, 1, 1, 1, "300", "")))) }
        val holder = adapter.onCreateViewHolder(list, R.layout.my_answer_row)
        adapter.onBindViewHolder(holder, 0)
        adapter.onViewRecycled(holder)
        adapter.onBindViewHolder(holder, 1)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<TextView>(R.id.textView_my_answer_row_text).visibility)
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.linearLayout_my_answer_row_view).visibility)

        nav(main, R.id.nav_follow)
        // Only q17other is followed, so the list has one row, and clicking it opens that question.
        rows(main.findViewById(R.id.recyclerView_fragment_my_following)).single().performClick()
        assertEquals("q17other", startedQuestionId())
    }

    @Test
    fun job18_searchListsUsersByNameAndOpensTheProfile() {
        val found = "search18found00000000000000"
        saveUser(found, "Qarzan Vell")
        val me = signIn("+905550018001")
        saveUser(me, "Ece Su")

        val main = openMain()
        nav(main, R.id.nav_search)
        // `setQuery` with `false` only changes the text and does not submit; the list has to
        // filter on the text change.
        main.findViewById<SearchView>(R.id.searchView_fragment_search).setQuery("Qarzan", false)
        idle()
        val row = rows(main.findViewById(R.id.recyclerView_fragment_search)).single()
        assertEquals("Qarzan Vell", text(row, R.id.textView_follow_row_user_name))
        row.performClick()
        val profile = nextStarted()
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(found, profile.getStringExtra(HomeFragment.USER_PROFILE_KEY))
    }

    @Test
    fun job19_settingsSwitchesShowAndWriteNotificationSettings() {
        val me = signIn("+905550019001")
        saveUser(me, "Ece Su")
        // Overwrites the settings so the follower switch starts off and the others on.
        write("notification_settings/$me", mapOf("answer_notify" to "yes", "follower_notify" to "no", "message_notify" to "yes"))

        val main = openMain()
        nav(main, R.id.nav_settings)
        val answer = main.findViewById<Switch>(R.id.switch_fragment_settings_answer)
        val follower = main.findViewById<Switch>(R.id.switch_fragment_settings_follower)
        val message = main.findViewById<Switch>(R.id.switch_fragment_settings_message)
        assertEquals(listOf(true, false, true), listOf(answer.isChecked, follower.isChecked, message.isChecked))

        // Each click flips one switch and writes it back: answer becomes "no", follower becomes
        // "yes", and message stays as it was.
        answer.performClick()
        follower.performClick()
        idle()
        val settings = read("notification_settings/$me")
        assertEquals(listOf("no", "yes", "yes"),
            listOf("answer_notify", "follower_notify", "message_notify").map { settings.child(it).value })
    }

    @Test
    fun job20_answerMessagePostsANotificationThatOpensTheQuestion() {
        signIn("+905550020001")
        // The question must be in the database, because the notification's intent carries the full
        // `Question` read from there.
        write("questions/q20question000000", question("q20question000000", "someone", "100"))

        // For answer notifications the `type` field carries the question id.
        receive(app.getString(R.string.new_answer_notification), "Sorunuza yeni bir cevap var", "q20question000000")

        val intent = notificationIntents().single()
        assertEquals(QuestionDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("q20question000000", intent.getParcelableExtra<Question>(HomeFragment.QUESTION_KEY)!!.question_id)
    }

    // ---- the rules they rest on ----

    @Test
    fun emptyMessageSendsNothing() {
        val fcm = FcmServer()
        val baseUrl = fcm.start()
        try {
            val partner = "partnerEmpty000000000000000"
            saveUser(partner, "Deniz Ak")
            val me = signIn("+905550021001")
            saveUser(me, "Ece Su")

            val chat = openChat(partner)
            chat.BASE_URL = baseUrl
            // An empty text must leave the list, both users' message nodes and the push server
            // untouched.
            send(chat, "")
            // Gives any push started off the main thread 300 ms in which it would reach the
            // server.
            Thread.sleep(300)
            idle()

            assertTrue(rows(chat.findViewById(R.id.recyclerView_chat_log)).isEmpty())
            assertFalse(read("user_messages/$me").exists())
            assertFalse(read("latest_messages/$me").exists())
            assertFalse(read("latest_messages/$partner").exists())
            assertTrue(fcm.messages.isEmpty())
        } finally {
            fcm.stop()
        }
    }

    @Test
    fun aMessageWithAWrongServerKeyIsRefusedButStaysInTheChat() {
        val fcm = FcmServer()
        val baseUrl = fcm.start()
        // Saves the current `server/key` value so the `finally` block can put it back for the
        // tests that follow.
        val key = read("server/key").value
        try {
            val partner = "partnerWrongKey00000000000000"
            saveUser(partner, "Deniz Ak")
            val me = signIn("+905550022001")
            saveUser(me, "Ece Su")
            write("server/key", "wrong-key")

            val chat = openChat(partner)
            chat.BASE_URL = baseUrl
            send(chat, "Merhaba")
            // Waits a second for the push attempt. The message is still stored for the chat, while
            // the server records no accepted push.
            Thread.sleep(1000)
            idle()

            assertEquals("Merhaba", read("latest_messages/$me/$partner").child("text").value)
            assertTrue(fcm.messages.isEmpty())
        } finally {
            write("server/key", key)
            fcm.stop()
        }
    }

    @Test
    fun leaderBoardRanksTopThreeApartAndTheRestByPointsDescending() {
        signIn("+905550022001")
        write("weekly_leader", null)
        // The map lists users out of point order, so the expected podium and rows can only come
        // from sorting: 80050, 80040 and 80030 on the podium, then 80020, 80010 and 80005 in
        // places 4 to 6.
        val points = mapOf("Beşinci" to 80010L, "Birinci" to 80050L, "Altıncı" to 80005L,
            "Üçüncü" to 80030L, "İkinci" to 80040L, "Dördüncü" to 80020L)
        points.entries.forEachIndexed { i, (name, point) ->
            val uid = "rank22user${i}0000000000000000"
            saveUser(uid, name)
            write("weekly_leader/$uid/point", point)
        }

        val activity = openLeaderBoards()
        assertEquals(listOf("Birinci", "İkinci", "Üçüncü"), podium(activity))
        assertEquals("80050", activity.findViewById<TextView>(R.id.textView_fragment_leader_first_point).text.toString())
        // The list rows start at place 4; `take(3)` checks the first three of them.
        val rest = rows(activity.findViewById(R.id.recyclerView_fragment_leader)).take(3)
        assertEquals(listOf("4" to "Dördüncü", "5" to "Beşinci", "6" to "Altıncı"),
            rest.map { text(it, R.id.textView_leadership_row_position) to text(it, R.id.textView_leadership_row_user_name) })
        assertEquals(listOf("80020", "80010", "80005"), rest.map { text(it, R.id.textView_leadership_row_point) })

        // The board's view made again (paging away and back) lists each rank once.
        val fragments = activity.supportFragmentManager
        val board = fragments.findFragmentById(R.id.fragment_container_leadership)!!
        // Detaching and reattaching the board fragment destroys and recreates its view. Rows added
        // again without the old ones being cleared would make the position list longer than 4, 5,
        // 6.
        fragments.beginTransaction().detach(board).commitNow()
        fragments.beginTransaction().attach(board).commitNow()
        assertEquals(listOf("4", "5", "6"), rows(activity.findViewById(R.id.recyclerView_fragment_leader))
            .map { text(it, R.id.textView_leadership_row_position) })
    }

    @Test
    fun leaderBoardsSkipAUserWhoseRecordIsGone() {
        signIn("+905550026001")
        val kept = "leader26kept000000000000000".also { saveUser(it, "Kalan") }
        // Deletes the second user's record while keeping their points, and gives them more points
        // than the kept user.
        val gone = "leader26gone000000000000000".also { write("user/$it", null) }
        for (board in listOf("weekly_leader", "monthly_leader", "leadership")) {
            write(board, null)
            write("$board/$kept/point", 90002)
            write("$board/$gone/point", 90003)
        }

        val activity = openLeaderBoards()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout_leadership)
        for (tab in 0..2) {
            tabs.getTabAt(tab)!!.select()
            idle()
            // The assertion expects the kept user's name in the second podium slot on every tab.
            assertEquals("Kalan", podium(activity)[1])
        }
    }

    @Test
    fun closedChatAndConversationsHearNoMoreMessages() {
        val partner = "partner27000000000000000000"
        saveUser(partner, "Deniz Ak")
        val me = signIn("+905550027001")
        saveUser(me, "Ece Su")
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra(HomeFragment.USER_PROFILE_KEY, partner)).setup()
        val list = Robolectric.buildActivity(LatestMessagesActivity::class.java).setup()
        idle()
        // Both screens are destroyed before the message arrives, so their adapters must stay at
        // zero items; listeners still attached would add rows.
        chat.destroy()
        list.destroy()

        val message = ChatMessage("m1", "Selam", partner, me, "10:00", "1000")
        write("user_messages/$me/$partner/m1", message)
        write("latest_messages/$me/$partner", message)
        assertEquals(0, chat.get().adapter.itemCount)
        assertEquals(0, list.get().adapter.itemCount)
    }

    @Test
    fun aConversationWithAGoneUserShowsOpensAndDeletes() {
        val me = signIn("+905550028001")
        saveUser(me, "Ece Su")
        val gone = "partner28gone00000000000000"
        // The partner has messages but no user record.
        write("user/$gone", null)
        val message = ChatMessage("m1", "Selam", gone, me, "10:00", "1000")
        write("user_messages/$me/$gone/m1", message)
        write("latest_messages/$me/$gone", message)

        val activity = Robolectric.buildActivity(LatestMessagesActivity::class.java).setup().get()
        val row = rows(activity.findViewById(R.id.recyclerView_latest_messages)).single()
        // The row still shows the latest text, opens the chat and can be deleted, even though no
        // user record exists.
        assertEquals("Selam", text(row, R.id.textView_latest_messages_row_text))
        row.performClick()
        assertEquals(gone, nextStarted().getStringExtra(HomeFragment.USER_PROFILE_KEY))
        val chat = rows(openChat(gone).findViewById(R.id.recyclerView_chat_log))
        assertEquals(listOf("Selam"), chat.map { text(it, R.id.textView_chat_to_row_text) })

        row.performLongClick()
        row.findViewById<TextView>(R.id.textView_latest_messages_delete).performClick()
        idle()
        assertFalse(read("latest_messages/$me/$gone").exists())
        assertFalse(read("user_messages/$me/$gone").exists())
    }

    @Test
    fun myListsShowTheNoneYetPanelWhenEmpty() {
        val me = signIn("+905550023001")
        saveUser(me, "Yeni Kullanıcı")

        val main = openMain()
        for ((item, panel) in listOf(R.id.nav_questions to R.id.linearLayout_my_question_no_question,
                R.id.nav_answers to R.id.linearLayout_my_answers_no_answer,
                R.id.nav_follow to R.id.linearLayout_my_follow_no_follow)) {
            nav(main, item)
            assertEquals(View.VISIBLE, main.findViewById<LinearLayout>(panel).visibility)
        }
    }

    @Test
    fun searchMatchesAnyPartOfTheNameInAnyCase() {
        // Only the names containing "velmo" in some letter case should match, wherever it appears
        // in the name; the third name breaks off before "o".
        saveUser("search24upper000000000000000", "VELMORA BEY")
        saveUser("search24lower000000000000000", "ali velmoroğlu")
        saveUser("search24none0000000000000000", "Mert Velm")
        val me = signIn("+905550024001")
        saveUser(me, "Ece Su")

        val main = openMain()
        nav(main, R.id.nav_search)
        main.findViewById<SearchView>(R.id.searchView_fragment_search).setQuery("vELmo", false)
        idle()
        val names = rows(main.findViewById(R.id.recyclerView_fragment_search)).map { text(it, R.id.textView_follow_row_user_name) }
        // Compared as sets, because the result order is not part of what is tested.
        assertEquals(setOf("VELMORA BEY", "ali velmoroğlu"), names.toSet())
    }

    @Test
    fun followerAndMessageNotificationsOpenTheProfileAndTheChat() {
        receive(app.getString(R.string.new_follower_notification), "Yeni takipçin var", "followerUid25000000000000000")
        receive(app.getString(R.string.new_message_notification), "Merhaba", "senderUid25xyz0000000000000")

        // Follower notifications open the profile and message notifications open the chat, each
        // with the `type` uid as the `USER_PROFILE_KEY` extra.
        val byTarget = notificationIntents().associate { it.component!!.className to it.getStringExtra(HomeFragment.USER_PROFILE_KEY) }
        assertEquals(mapOf(ProfileActivity::class.java.name to "followerUid25000000000000000",
            ChatActivity::class.java.name to "senderUid25xyz0000000000000"), byTarget)
    }

    @Test
    fun notificationsForTwoUsersOpenEachTheirOwnAndAGoneQuestionOpensHome() {
        // No question with this id exists in the database, so the answer notification opens the
        // main screen instead.
        receive(app.getString(R.string.new_answer_notification), "Sorunuza yeni bir cevap var", "q29gone000000000000")
        assertEquals(MainActivity::class.java.name, notificationIntents().single().component!!.className)

        receive(app.getString(R.string.new_follower_notification), "Yeni takipçin var", "u29aa0000000000000000000000")
        receive(app.getString(R.string.new_follower_notification), "Yeni takipçin var", "u29bb0000000000000000000000")
        // Notifications accumulate within a test, so this set comes from all three posted.
        // `mapNotNull` drops the answer notification's intent, assuming it carries no profile
        // extra; each follower notification must keep its own uid.
        assertEquals(setOf("u29aa0000000000000000000000", "u29bb0000000000000000000000"),
            notificationIntents().mapNotNull { it.getStringExtra(HomeFragment.USER_PROFILE_KEY) }.toSet())
    }
}
