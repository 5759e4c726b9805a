// View accessors for layout activity_question_detail, written as the retired kotlinx.android.synthetic plugin would generate them.
package kotlinx.android.synthetic.main.activity_question_detail

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrero.solrero.R

/**
 * Each accessor looks up the view again on every read, and the read throws when the current layout
 * has no view with this id. SendAnswerClickListener resets this view to the add icon with no tint
 * after an answer has been sent.
 */
val Activity.imageView_question_detail_attach: ImageView
    get() = findViewById<ImageView>(R.id.imageView_question_detail_attach)

val Activity.imageView_question_detail_back: ImageView
    get() = findViewById<ImageView>(R.id.imageView_question_detail_back)

val Activity.imageView_question_detail_profile_photo: ImageView
    get() = findViewById<ImageView>(R.id.imageView_question_detail_profile_photo)

val Activity.imageView_question_detail_question_photo: ImageView
    get() = findViewById<ImageView>(R.id.imageView_question_detail_question_photo)

/**
 * SendAnswerClickListener turns off isClickable on this view while an answer is being saved and
 * turns it back on after success or failure. That blocks a second send while a save is running.
 */
val Activity.imageView_question_detail_send: ImageView
    get() = findViewById<ImageView>(R.id.imageView_question_detail_send)

val Activity.linearLayout_question_detail_profile: LinearLayout
    get() = findViewById<LinearLayout>(R.id.linearLayout_question_detail_profile)

/**
 * This extends any Activity, so using it from a screen with another layout compiles but fails when
 * it runs.
 */
val Activity.recyclerView_question_detail_answers: RecyclerView
    get() = findViewById<RecyclerView>(R.id.recyclerView_question_detail_answers)

val Activity.textView_question_detail_answer_count: TextView
    get() = findViewById<TextView>(R.id.textView_question_detail_answer_count)

val Activity.textView_question_detail_answers: TextView
    get() = findViewById<TextView>(R.id.textView_question_detail_answers)

val Activity.textView_question_detail_complain: TextView
    get() = findViewById<TextView>(R.id.textView_question_detail_complain)

val Activity.textView_question_detail_description: TextView
    get() = findViewById<TextView>(R.id.textView_question_detail_description)

/**
 * Nothing is cached: code that sets this text more than once repeats the lookup each time.
 */
val Activity.textView_question_detail_follower_count: TextView
    get() = findViewById<TextView>(R.id.textView_question_detail_follower_count)

val Activity.textView_question_detail_hashtags: TextView
    get() = findViewById<TextView>(R.id.textView_question_detail_hashtags)

val Activity.textView_question_detail_name: TextView
    get() = findViewById<TextView>(R.id.textView_question_detail_name)

val Activity.textView_question_detail_right_answer: TextView
    get() = findViewById<TextView>(R.id.textView_question_detail_right_answer)

/**
 * Returns the view with this id in whichever layout the activity has set at the time of the call.
 */
val Activity.textView_question_detail_status: TextView
    get() = findViewById<TextView>(R.id.textView_question_detail_status)

val Activity.textView_question_detail_time: TextView
    get() = findViewById<TextView>(R.id.textView_question_detail_time)
