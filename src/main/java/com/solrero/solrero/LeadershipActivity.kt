/*
 * Shows three leaderboard tabs, weekly, monthly and general, each backed by its own fragment
 * placed in fragment_container_leadership. A fresh fragment is created and swapped in whenever a
 * tab is selected, while reselecting the current tab does nothing.
 */
package com.solrero.solrero

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.solrero.solrero.LeadershipFragments.LeadershipFragment
import com.solrero.solrero.LeadershipFragments.MonthlyLeaderFragment
import com.solrero.solrero.LeadershipFragments.WeeklyLeaderFragment

class LeadershipActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leadership)

        findViewById<ImageView>(R.id.imageView_leadership_back).setOnClickListener{
            onBackPressed()
        }

        //init
        val fragmentWeekly = WeeklyLeaderFragment()
        // The listener below is attached only after the tabs are added, so selecting the first tab
        // on creation opens nothing; this call fills the container for that tab.
        openFragment(fragmentWeekly)

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout_leadership)
        tabLayout.addTab(tabLayout.newTab().setText("Haftalık"))
        tabLayout.addTab(tabLayout.newTab().setText("Aylık"))
        tabLayout.addTab(tabLayout.newTab().setText("Genel"))

        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {

                // Positions follow the order in which the tabs were added above; any other
                // position leaves the current fragment in place.
                if (tabLayout.selectedTabPosition == 0) {
                    val fragmentWeekly = WeeklyLeaderFragment()
                    openFragment(fragmentWeekly)
                } else if (tabLayout.selectedTabPosition == 1) {
                    val fragmentMonthly = MonthlyLeaderFragment()
                    openFragment(fragmentMonthly)
                } else if (tabLayout.selectedTabPosition == 2) {
                    val fragmentLeader = LeadershipFragment()
                    openFragment(fragmentLeader)
                }
            }

        })
    }
    private fun openFragment(fragment: Fragment){
        val transaction = supportFragmentManager.beginTransaction()
        // replace removes whatever fragment the container held, and because there is no back-stack
        // entry, back leaves the activity instead of returning to an earlier tab.
        transaction.replace(R.id.fragment_container_leadership,fragment)
        transaction.commit()
    }
}
