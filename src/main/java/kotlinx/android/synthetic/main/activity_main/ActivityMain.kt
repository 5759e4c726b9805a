// View accessors for layout activity_main, written as the retired kotlinx.android.synthetic plugin would generate them.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.solrero.solrero.R

val Activity.drawerLayout: DrawerLayout
    get() = findViewById<DrawerLayout>(R.id.drawerLayout)

val Activity.nav_view: NavigationView
    get() = findViewById<NavigationView>(R.id.nav_view)
