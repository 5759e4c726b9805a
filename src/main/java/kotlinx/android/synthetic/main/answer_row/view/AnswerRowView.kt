// View accessors for layout answer_row, written as the retired kotlinx.android.synthetic plugin would generate them.
package kotlinx.android.synthetic.main.answer_row.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import de.hdodenhof.circleimageview.CircleImageView
import com.solrero.solrero.R

/**
 * Each getter runs findViewById on its receiver at every read and keeps no cache, so the receiver
 * has to be a view inflated from answer_row, such as a bound row of the answers list, for the
 * lookup to find anything.
 */
val View.imageView_answer_row_answer: ImageView
    get() = findViewById<ImageView>(R.id.imageView_answer_row_answer)

/**
 * This accessor is typed as CircleImageView rather than ImageView, so the view under this id has
 * to be of that class for a read to succeed.
 */
val View.imageView_answer_row_profile_image: CircleImageView
    get() = findViewById<CircleImageView>(R.id.imageView_answer_row_profile_image)

val View.textView_answer_row_correct: TextView
    get() = findViewById<TextView>(R.id.textView_answer_row_correct)

val View.textView_answer_row_like_count: TextView
    get() = findViewById<TextView>(R.id.textView_answer_row_like_count)

val View.textView_answer_row_right_answer: TextView
    get() = findViewById<TextView>(R.id.textView_answer_row_right_answer)

val View.textView_answer_row_text: TextView
    get() = findViewById<TextView>(R.id.textView_answer_row_text)

val View.textView_answer_row_time: TextView
    get() = findViewById<TextView>(R.id.textView_answer_row_time)

val View.textView_answer_row_user_name: TextView
    get() = findViewById<TextView>(R.id.textView_answer_row_user_name)

/**
 * Typed as ToggleButton so callers can read isChecked and toggle it with a click.
 */
val View.toggleButton_answer_row_like: ToggleButton
    get() = findViewById<ToggleButton>(R.id.toggleButton_answer_row_like)
