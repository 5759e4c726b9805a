/*
 * Shows a search box that lists users whose name contains the typed text. Each text change reads
 * the whole "user" node once, keeps users whose lowercased name contains the lowercased query, and
 * rebuilds one shared Groupie adapter with FollowRow items. Tapping a row opens ProfileActivity
 * with that user's id.
 */
package com.solrero.solrero.NavigationFragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.solrero.solrero.FollowRow
import com.solrero.solrero.Models.User
import com.solrero.solrero.ProfileActivity
import com.solrero.solrero.R
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import java.util.Locale

class SearchFragment : Fragment() {

    companion object{

        fun newInstance(): SearchFragment {
            return SearchFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_search, container, false)
        val searchView = view.findViewById<SearchView>(R.id.searchView_fragment_search)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView_fragment_search)

        searchView.callOnClick()
        // One adapter lives for the whole view and is cleared and refilled on every query.
        val adapter = GroupAdapter<ViewHolder>()

        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
            // Returning false leaves submit handling to the SearchView; results already follow
            // each keystroke.
            override fun onQueryTextSubmit(p0: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(query: String?): Boolean {
                // Throws on a null query; an empty query skips the read and clears the list.
                if(query!!.length>0){
                    // Both the query and each name are lowercased with the default locale, so
                    // typing "AL" matches a name containing "al" in any case.
                    val search=query.lowercase(Locale.getDefault())

                    FirebaseDatabase.getInstance().getReference("user").addListenerForSingleValueEvent(object: ValueEventListener{
                        override fun onDataChange(snapshot: DataSnapshot) {
                            // the field's text changed while this read was on its way
                            if (searchView.query.toString() != query) return
                            // Clearing here rather than before the read keeps the old results on
                            // screen until the new ones arrive.
                            adapter.clear()
                            for(data_snapshot in snapshot.children){
                                // Both !! operators throw if a child does not map to User or has
                                // no name.
                                val user = data_snapshot.getValue(User::class.java)!!

                                if(user.name!!.lowercase(Locale.getDefault()).contains(search)){
                                    adapter.add(FollowRow(user.user_id))
                                }
                            }

                            recyclerView.adapter=adapter
                            adapter.notifyDataSetChanged()
                        }

                        override fun onCancelled(error: DatabaseError) {

                        }

                    })
                }else{
                    adapter.clear()
                }

                // True marks the text change as handled.
                return true
            }


        })
        // Only FollowRow items are ever added, so the cast holds for every click.
        adapter?.setOnItemClickListener { item, _ ->

            val userItem = item as FollowRow

            val mContext = view.context
            val intentProfile = Intent(mContext, ProfileActivity::class.java)
            // Uses the same HomeFragment.USER_PROFILE_KEY extra that QuestionRow sends, so
            // ProfileActivity receives the user id in the same way from both screens.
            intentProfile.putExtra(HomeFragment.USER_PROFILE_KEY, userItem.user_id)
            startActivity(intentProfile)
        }




        return view
    }


}
