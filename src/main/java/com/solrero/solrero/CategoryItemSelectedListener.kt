/*
 * Refills a topic list when a selection changes. The entries depend on the selection's position
 * and on what the second category spinner currently shows. Position 0 pairs with the TYT arrays
 * and position 1 with the AYT arrays. Only Matematik and Geometri have their own topic arrays;
 * every other matched subject becomes the single entry Tüm Konular. After each selection it
 * installs a CategoryPositionListener on the second category spinner, passing itself and the
 * chosen position, so that spinner's later selections have this object and the position at hand.
 */
package com.solrero.solrero

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

/**
 * myList is cleared and refilled in place and the adapter is then notified, so the spinner only
 * shows the new topics if the adapter was built over this same list.
 */
class CategoryItemSelectedListener(
        val activity: AddQuestionActivity,
        private val myList: ArrayList<String>,
        private val tytMatematik: Array<String>,
        private val adapter: ArrayAdapter<String>,
        private val tytGeometri: Array<String>,
        private val aytMatematik: Array<String>,
        private val aytGeometri: Array<String>) :
        AdapterView.OnItemSelectedListener {

    /**
     * Subjects are matched by equals against the second spinner's selected item. If that item is
     * null or matches no branch, myList keeps its previous contents and the adapter is not
     * notified. Any position other than 0 or 1 also leaves the list unchanged.
     */
    override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
        // Position 0 fills the topic list with TYT topics, position 1 with AYT topics
        if (position == 0) {
            if (activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem == "Matematik") {
                myList.clear()
                myList.addAll(tytMatematik)
                adapter.notifyDataSetChanged()
            } else if (activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem == "Geometri") {
                myList.clear()
                myList.addAll(tytGeometri)
                adapter.notifyDataSetChanged()
            } else if (activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem == "Fizik") {
                myList.clear()
                myList.add("Tüm Konular")
                adapter.notifyDataSetChanged()
            } else if (activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem == "Kimya") {
                myList.clear()
                myList.add("Tüm Konular")
                adapter.notifyDataSetChanged()
            } else if (activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem == "Biyoloji") {
                myList.clear()
                myList.add("Tüm Konular")
                adapter.notifyDataSetChanged()
            } else if (activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem == "Türkçe") {
                myList.clear()
                myList.add("Tüm Konular")
                adapter.notifyDataSetChanged()
            } else if (activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem == "Coğrafya") {
                myList.clear()
                myList.add("Tüm Konular")
                adapter.notifyDataSetChanged()
            } else if (activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem == "Tarih") {
                myList.clear()
                myList.add("Tüm Konular")
                adapter.notifyDataSetChanged()
            }
        } else if (position == 1) {
            if (activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem == "Matematik") {
                myList.clear()
                myList.addAll(aytMatematik)
                adapter.notifyDataSetChanged()
            } else if (activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem == "Geometri") {
                myList.clear()
                myList.addAll(aytGeometri)
                adapter.notifyDataSetChanged()
            } else if (activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem == "Fizik") {
                myList.clear()
                myList.add("Tüm Konular")
                adapter.notifyDataSetChanged()
            } else if (activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem == "Kimya") {
                myList.clear()
                myList.add("Tüm Konular")
                adapter.notifyDataSetChanged()
            } else if (activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem == "Biyoloji") {
                myList.clear()
                myList.add("Tüm Konular")
                adapter.notifyDataSetChanged()
            } else if (activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem == "Türkçe") {
                myList.clear()
                myList.add("Tüm Konular")
                adapter.notifyDataSetChanged()
            } else if (activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem == "Coğrafya") {
                myList.clear()
                myList.add("Tüm Konular")
                adapter.notifyDataSetChanged()
            } else if (activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).selectedItem == "Tarih") {
                myList.clear()
                myList.add("Tüm Konular")
                adapter.notifyDataSetChanged()
            }
        }
        // Runs for every position, including ones that changed nothing, and replaces any listener
        // previously set on the second spinner.
        activity.findViewById<Spinner>(R.id.spinner_add_question_category_2).onItemSelectedListener = CategoryPositionListener(this@CategoryItemSelectedListener, position)
    }

    /**
     * Clearing the selection leaves myList and the second spinner's listener untouched.
     */
    override fun onNothingSelected(p0: AdapterView<*>?) {

    }
}
