/*
 * Shows one question passed in through the launching Intent, keeps its status, answer count,
 * follower count and answer list live from Firebase Realtime Database, and lets the user attach a
 * cropped photo to an answer. onCreate fills the static views from the Question extra, then
 * attaches three persistent ValueEventListeners whose references are kept in fields so onDestroy
 * can detach them. Attaching a photo runs through a permission check, the CropImage activity and
 * onActivityResult, which only records the chosen Uri. Compression on an AsyncTask and upload to
 * Firebase Storage under answer_id follow when imageCompress is called. Notifications to the
 * question owner and its followers go to the FCM endpoint through Retrofit, with a key that
 * readServerKey reads once from the database.
 */
package com.solrero.solrero

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.solrero.solrero.Models.Answer
import com.solrero.solrero.Models.Question
import com.solrero.solrero.Models.User
import com.solrero.solrero.NavigationFragments.HomeFragment
import com.solrero.solrero.Notification.FCMInterface
import com.solrero.solrero.Notification.FCMModel
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

import de.cketti.mailto.EmailIntentBuilder

import java.io.ByteArrayOutputStream
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_question_detail.*

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class QuestionDetailActivity : AppCompatActivity() {

    lateinit var question : Question
    /**
     * Must be assigned before uploadImageToFirebase runs; it names both the answers database child
     * and the Storage folder the photo is written to.
     */
    lateinit var answer_id : String
    /**
     * Set to true only in getPermission_2, once all three permissions are granted; while false,
     * tapping the attach icon checks or requests them instead of opening the cropper.
     */
    var permission = false
    /**
     * Holds the cropped image's Uri from onActivityResult; it stays null until a crop finishes
     * with RESULT_OK.
     */
    var getImageGallery : Uri? = null
    /**
     * Filled asynchronously by readServerKey and sent in the FCM Authorization header, so a
     * notification built before that read returns carries a null value.
     */
    var SERVER_KEY : String? = null
    /**
     * Retrofit base URL; it ends in a slash, which Retrofit requires of a base URL that has a
     * path.
     */
    var BASE_URL = "https://fcm.googleapis.com/fcm/"

    // Persistent listeners, removed in onDestroy
    private lateinit var refFollowerCount : DatabaseReference
    private lateinit var followerCountListener : ValueEventListener
    private lateinit var refQuestionData : DatabaseReference
    private lateinit var questionListener : ValueEventListener
    private lateinit var refSearch : Query
    private lateinit var answersListener : ValueEventListener

    companion object {
        /**
         * Intent extra key under which the question photo's URL is passed to BigPhotoActivity.
         */
        var URL_KEY = "URL_KEY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_detail)

        imageView_question_detail_back.setOnClickListener {
            onBackPressed()
        }

        // The Question must arrive as a Parcelable extra; the !! turns a missing extra into an
        // exception here rather than null checks later on.
        question = intent.getParcelableExtra<Question>(HomeFragment.QUESTION_KEY)!!

        // An empty profile_image string means the poster has no photo, so a bundled placeholder
        // drawable is shown instead.
        if (question.profile_image != "") {
            Picasso.get().load(question.profile_image).into(imageView_question_detail_profile_photo)
        } else {
            Picasso.get().load(R.drawable.icon_fake_user).into(imageView_question_detail_profile_photo)
        }

        Picasso.get().load(question.question_photo).into(imageView_question_detail_question_photo)
        imageView_question_detail_question_photo.setOnClickListener {
            var intent = Intent(this, BigPhotoActivity::class.java)
            intent.putExtra(URL_KEY, question.question_photo)
            startActivity(intent)
        }

        // Opens an email draft whose subject carries the question_id, so a complaint can be
        // matched to the question.
        textView_question_detail_complain.setOnClickListener {
            EmailIntentBuilder.from(this)
                .to("support@questions.example")
                .subject("Soru Şikayeti, Şikayet No: ${question.question_id}")
                .body("Lütfen şikayetinizi belirtiniz")
                .start()
        }

        linearLayout_question_detail_profile.setOnClickListener {
            var intent = Intent(this, ProfileActivity::class.java)
            intent.putExtra(HomeFragment.USER_PROFILE_KEY, question.user_id)
            startActivity(intent)
        }

        textView_question_detail_name.text = question.user_name
        // All three categories are printed, each prefixed with #, even when one of them is blank.
        textView_question_detail_hashtags.text = "#${question.category_1} #${question.category_2} #${question.category_3}"

        // The i_dont_know string marks a question posted without a known answer, and the answer
        // line is then hidden.
        if (question.right_answer != getString(R.string.i_dont_know)) {
            textView_question_detail_right_answer.text = "Cevap: ${question.right_answer}"
        } else {
            textView_question_detail_right_answer.visibility = View.GONE
        }

        // The description view is made visible only when there is text; otherwise it keeps the
        // layout's default visibility.
        if (question.description != "") {
            textView_question_detail_description.visibility = View.VISIBLE
            textView_question_detail_description.text = question.description
        }

        // Started early so the key is likely present before any notification is sent; the read is
        // asynchronous and is not awaited.
        readServerKey()

        val uid = FirebaseAuth.getInstance().currentUser!!.uid

        val refFollowingQuestions = FirebaseDatabase.getInstance().getReference("following_questions")
        refFollowingQuestions.child(uid).addListenerForSingleValueEvent(FollowingQuestionsListener(this, uid))

        var refQuestionFollowers = FirebaseDatabase.getInstance().getReference("question_followers")
        refFollowerCount = refQuestionFollowers.child(question.question_id)
        followerCountListener = object : ValueEventListener{
            override fun onCancelled(p0: DatabaseError) {
            }

            override fun onDataChange(p0: DataSnapshot) {
                textView_question_detail_follower_count.text = p0.childrenCount.toInt().toString()
            }
        }
        // childrenCount counts one child per follower under question_followers/<question_id>, and
        // this listener fires again on every change to that node.
        refFollowerCount.addValueEventListener(followerCountListener)

        var refQuestion = FirebaseDatabase.getInstance().getReference("questions")
        refQuestionData = refQuestion.child(question.question_id)
        questionListener = object : ValueEventListener{
            override fun onCancelled(p0: DatabaseError) {
            }

            override fun onDataChange(p0: DataSnapshot) {
                // A deleted question yields null, and the callback then leaves the views as they
                // were.
                val dataQuestion = p0.getValue(Question::class.java) ?: return
                textView_question_detail_status.text = dataQuestion.status
                // Only the solved state recolours the text; other states keep whatever colour the
                // view already had.
                if (dataQuestion.status == getString(R.string.solved)) {
                    textView_question_detail_status.setTextColor(ContextCompat.getColor(this@QuestionDetailActivity, R.color.green_color))
                }

                textView_question_detail_answer_count.text = "${dataQuestion.answer_count}"
                textView_question_detail_answers.text = "(${dataQuestion.answer_count})"

                // Show how long ago the question was posted
                val mCurrentDate = Calendar.getInstance()
                val currentMonth = mCurrentDate.get(Calendar.MONTH)
                val currentDay = mCurrentDate.get(Calendar.DAY_OF_MONTH)
                val currentHourOfDay = mCurrentDate.get(Calendar.HOUR_OF_DAY)
                val currentMinute = mCurrentDate.get(Calendar.MINUTE)
                val postTime_month = dataQuestion.month
                val postTime_day = dataQuestion.day
                val postTime_hourOfDay = dataQuestion.hour
                val postTime_minute = dataQuestion.minute
                val currentYear = mCurrentDate.get(Calendar.YEAR)
                // The year comes from the millisecond timestamp string; if it does not parse, the
                // Calendar keeps the current time, so the year gap is zero.
                val postTime_year = Calendar.getInstance().apply { timeInMillis = dataQuestion.timestamp.toLongOrNull() ?: timeInMillis }.get(Calendar.YEAR)
                // Example: posted in month 11 of the previous year and read in month 1: (1)*12 + 1
                // - 11 = 2, shown as "2 ay önce".
                val monthGap = (currentYear - postTime_year) * 12 + currentMonth - postTime_month

                // The branches pick the coarsest unit that differs: months, then days, then hours,
                // then minutes, else the moment text. Day, hour and minute gaps are taken field by
                // field rather than from elapsed milliseconds.
                if (monthGap > 0 ) {
                    textView_question_detail_time.text = "${monthGap} ay önce"
                } else if (currentDay - postTime_day > 0) {
                    textView_question_detail_time.text = "${currentDay - postTime_day} gün önce"
                }else if (currentHourOfDay - postTime_hourOfDay > 0) {
                    // Example: posted at 9:50 and read at 10:20, the hour fields differ by 1, but
                    // 620 - 590 = 30, so the text is "30 dakika önce" rather than an hour.
                    val currentTime = currentHourOfDay*60 + currentMinute
                    val postedTime = postTime_hourOfDay*60 + postTime_minute
                    if (currentTime - postedTime >= 60) {
                        textView_question_detail_time.text = "${currentHourOfDay - postTime_hourOfDay} saat önce"
                    } else {
                        textView_question_detail_time.text = "${currentTime - postedTime} dakika önce"
                    }
                } else if (currentMinute - postTime_minute > 0) {
                    textView_question_detail_time.text = "${currentMinute - postTime_minute} dakika önce"
                } else {
                    textView_question_detail_time.text = getString(R.string.moment)
                }
            }
        }
        refQuestionData.addValueEventListener(questionListener)

        val adapter_detail = GroupAdapter<GroupieViewHolder>()
        val adapterList_detail = arrayListOf<AnswerRow>()

        // Listens to the whole answers node sorted by timestamp and filters by question_id on the
        // client, so any answer change anywhere re-runs this callback.
        refSearch = FirebaseDatabase.getInstance().getReference("answers").orderByChild("timestamp")
        answersListener = object : ValueEventListener{
            override fun onCancelled(p0: DatabaseError) {
            }

            override fun onDataChange(p0: DataSnapshot) {
                // Both lists are cleared first because each callback delivers the full node again;
                // without this, rows would duplicate on every update.
                adapterList_detail.clear()
                adapter_detail.clear()
                for (i in p0.children) {
                    val dataAnswer = i.getValue(Answer::class.java)!!
                    if (dataAnswer.question_id == question.question_id) {
                        adapterList_detail.add(AnswerRow(dataAnswer))
                    }
                }
                // Children arrive in ascending timestamp order, so reversing puts the newest
                // answer at the top.
                adapterList_detail.reverse()
                adapter_detail.addAll(adapterList_detail)
                recyclerView_question_detail_answers.adapter = adapter_detail
            }
        }
        refSearch.addValueEventListener(answersListener)

        imageView_question_detail_attach.setOnClickListener {
            // Once permission is true, the cropper opens directly with guidelines shown; its
            // result comes back through onActivityResult.
            if (permission){
                CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this@QuestionDetailActivity)
            } else { getPermission_2()}
        }

        imageView_question_detail_send.setOnClickListener(SendAnswerClickListener(this, uid))

    }

    override fun onDestroy() {
        super.onDestroy()
        // Listeners added with addValueEventListener stay active until they are removed, so the
        // three persistent ones are detached here; single-value reads need no removal.
        refFollowerCount.removeEventListener(followerCountListener)
        refQuestionData.removeEventListener(questionListener)
        refSearch.removeEventListener(answersListener)
        // Recycling the answer rows removes their own listeners
        recyclerView_question_detail_answers.adapter = null
    }

    private fun readServerKey() {
        // orderByValue sorts the children of server by value, and the first child in that order is
        // taken as the key.
        var ref = FirebaseDatabase.getInstance().getReference("server").orderByValue()
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
            }
            override fun onDataChange(p0: DataSnapshot) {
                SERVER_KEY = p0.children.iterator().next().value.toString()
            }
        })
    }

    /**
     * Looks up user/<user_id> of the question owner once, takes its token, and posts a single FCM
     * message whose data payload carries the question_id. It depends on SERVER_KEY having been
     * read.
     */
    fun pushNotification() {

        val refUser = FirebaseDatabase.getInstance().getReference("user")
        refUser.child(question.user_id).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
            }

            override fun onDataChange(p0: DataSnapshot) {
                // A missing user record ends the callback here, and nothing is sent.
                val dataUser = p0.getValue(User::class.java) ?: return

                val retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()

                val mInterface = retrofit.create(FCMInterface::class.java)

                val headers = HashMap<String, String>()
                headers.put("Content-Type", "application/json")
                headers.put("Authorization", "key=" + SERVER_KEY )

                val data = FCMModel.Data(getString(R.string.new_answer_notification), getString(R.string.new_answer_notification2), question.question_id)
                val notification = FCMModel(dataUser.token, data)

                val call = mInterface.sendNotification(headers, notification)
                // enqueue runs the HTTP call off the main thread and reports the outcome to
                // NotificationCallback.
                call.enqueue(NotificationCallback())
            }
        })

    }

    /**
     * Builds the Retrofit service, headers and payload up front, then reads
     * question_followers/<question_id> once and hands all three to
     * PushNotificationFollowersListener along with the follower snapshot.
     */
    fun pushNotificationFollowers() {

        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val mInterface = retrofit.create(FCMInterface::class.java)

        val headers = HashMap<String, String>()
        headers.put("Content-Type", "application/json")
        headers.put("Authorization", "key=" + SERVER_KEY )

        val data = FCMModel.Data(getString(R.string.new_answer_notification), getString(R.string.new_answer_notification3), question.question_id)

        val refQuestionFollowers = FirebaseDatabase.getInstance().getReference("question_followers")
        refQuestionFollowers.child(question.question_id).addListenerForSingleValueEvent(PushNotificationFollowersListener(data, mInterface, headers))
    }

    /**
     * On success, AnswerPhotoUploadListener receives the answer's database reference; on failure,
     * a retry toast is shown.
     */
    private fun uploadImageToFirebase(result: ByteArray?) {

        val mStorage = FirebaseStorage.getInstance().reference
        val refPushId = FirebaseDatabase.getInstance().getReference("answers").child(answer_id)
        val child = mStorage.child("images/answers/$answer_id/answer_image")

        // The compression task always returns a non-null array, possibly empty, so the !! holds
        // for calls coming from it.
        val mTask = child.putBytes(result!!)

        mTask.addOnSuccessListener(AnswerPhotoUploadListener(refPushId))
        mTask.addOnFailureListener { Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show() }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only crop results are handled, and a cancelled crop leaves the previous Uri and icon
        // unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            val activityResult = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                getImageGallery = activityResult.uri
                // The green-tinted tick signals that an image is attached; nothing is uploaded at
                // this point.
                imageView_question_detail_attach.setImageResource(R.drawable.icon_tick_fill)
                imageView_question_detail_attach.imageTintList = ContextCompat.getColorStateList(this, R.color.green_color)
            }
        }

    }

    /**
     * Starts compression of the given Uri on a background task, whose result feeds
     * uploadImageToFirebase.
     */
    fun imageCompress(uri: Uri) {
        val bcImage = backgroundCompressImage(this)
        bcImage.execute(uri)
    }

    /**
     * Decodes the image, or uses a Bitmap given to it, and compresses it to JPEG at quality 90 on
     * a worker thread. The bytes go back to the activity for upload in onPostExecute on the main
     * thread. It holds a strong reference to the activity for its whole run.
     */
    class backgroundCompressImage(private val activity:QuestionDetailActivity) : AsyncTask<Uri, Double, ByteArray?>(){

        var myBitmap : Bitmap? = null

        /**
         * With a Bitmap supplied, doInBackground skips decoding the Uri.
         */
        constructor(activity: QuestionDetailActivity, bitmap: Bitmap) : this(activity){
            myBitmap = bitmap
        }

        override fun doInBackground(vararg params: Uri?): ByteArray? {
            if (myBitmap == null) {
                myBitmap = MediaStore.Images.Media.getBitmap(activity.contentResolver, params[0])
            }
            return convertBitmapToByte(myBitmap, 90)
        }

        private fun convertBitmapToByte(bitmap: Bitmap?, quality: Int): ByteArray? {
            val stream = ByteArrayOutputStream()
            // A null bitmap yields an empty byte array rather than null.
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            }
            return stream.toByteArray()
        }

        override fun onPostExecute(result: ByteArray?) {
            super.onPostExecute(result)
            activity.uploadImageToFirebase(result)
        }
    }

    private fun getPermission_2(){
        // All three permissions must be granted, and request code 150 is the one
        // onRequestPermissionsResult matches.
        val permissions = arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA")
        if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, permissions[2]) == PackageManager.PERMISSION_GRANTED){
            permission = true
            // Re-runs the attach click listener now that permission is true, so the cropper opens
            // without a second tap.
            imageView_question_detail_attach.callOnClick()
        } else{
            // request permission
            ActivityCompat.requestPermissions(this, permissions, 150)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 150){
            // The size check covers an empty result array, which Android delivers when a
            // permission request is interrupted.
            if (grantResults.size >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED){
                // permission is not set here; the next tap goes through getPermission_2, which
                // finds the grants and sets it.
                CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(this@QuestionDetailActivity)
            } else{
                Toast.makeText(this, getString(R.string.get_permission), Toast.LENGTH_SHORT).show()
            }
        }
    }

}
