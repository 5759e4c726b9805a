/*
 * Launches the app's launcher activity under Robolectric and prints every visible, non-blank text
 * in its window. First it touches the database so the seed data is loaded, then it starts the
 * local FCM server. A lifecycle callback hands the server's base URL to each ProfileActivity,
 * QuestionDetailActivity and ChatActivity as it is created. Then it sets up the Picasso provider,
 * builds the activity, drains the main looper and walks the view tree. The FCM server is stopped
 * in a finally block, so it shuts down even when the launch throws.
 */
package com.solrero.solrero

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.squareup.picasso.PicassoProvider
import fcm.standin.FcmServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The app's start: the launcher activity under Robolectric, as a device would start it, with the
// database stand-in seeded and the FCM stand-in listening; prints the texts the screen shows.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        FirebaseDatabase.getInstance().getReference("version") // loads the seed data
        val fcm = FcmServer()
        // The base URL returned here is what the lifecycle callback below writes into each screen
        // that sends notifications.
        val base = fcm.start()
        // The callback is registered before any activity is built, so screens opened later from
        // the launcher get the base URL too; other activity types are left untouched.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) {
                when (a) {
                    is ProfileActivity -> a.BASE_URL = base
                    is QuestionDetailActivity -> a.BASE_URL = base
                    is ChatActivity -> a.BASE_URL = base
                }
            }
            // The interface requires every callback, so the unused ones are empty.
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        Robolectric.setupContentProvider(PicassoProvider::class.java) // the device starts providers
        try {
            // If the package has no launcher intent, the !! throws and the finally block still
            // stops the server.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // asSubclass throws ClassCastException if the launcher component is not an Activity.
            val cls = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(cls, launch).setup().get()
            // Draining the main looper lets posted database and image callbacks run before the
            // texts are read.
            shadowOf(Looper.getMainLooper()).idle()
            println("== ${activity.javaClass.simpleName}")
            printTexts(activity.window.decorView)
        } finally {
            fcm.stop()
        }
    }

    /**
     * A depth-first walk in layout order; Button and EditText are TextView subclasses, so their
     * texts print as well.
     */
    private fun printTexts(v: View) {
        // isShown is false when this view or any ancestor is not visible, so the whole hidden
        // subtree is skipped.
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
