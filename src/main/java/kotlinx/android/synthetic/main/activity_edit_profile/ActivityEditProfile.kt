// View accessors for layout activity_edit_profile, written as the retired kotlinx.android.synthetic plugin would generate them.
package kotlinx.android.synthetic.main.activity_edit_profile

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import com.solrero.solrero.R

/**
 * No view is cached: every read calls findViewById again. The result is declared non-null, so the
 * read throws when the activity's current layout has no view with this id.
 */
val Activity.editText_edit_profile_age: EditText
    get() = findViewById<EditText>(R.id.editText_edit_profile_age)

val Activity.editText_edit_profile_name: EditText
    get() = findViewById<EditText>(R.id.editText_edit_profile_name)

/**
 * This extends any Activity. A call from an activity that shows another layout compiles but fails
 * when it runs.
 */
val Activity.imageView_edit_profile_add: ImageView
    get() = findViewById<ImageView>(R.id.imageView_edit_profile_add)

val Activity.imageView_edit_profile_back: ImageView
    get() = findViewById<ImageView>(R.id.imageView_edit_profile_back)

val Activity.imageView_edit_profile_done: ImageView
    get() = findViewById<ImageView>(R.id.imageView_edit_profile_done)

val Activity.imageView_edit_profile_image: ImageView
    get() = findViewById<ImageView>(R.id.imageView_edit_profile_image)

/**
 * Like the other accessors, this returns whichever progress bar has this id in the layout that is
 * set at the time of the call.
 */
val Activity.progressBar_edit_profile: ProgressBar
    get() = findViewById<ProgressBar>(R.id.progressBar_edit_profile)
