/*
 * Rebuilds the home question list whenever the first category spinner changes, using one Firebase
 * DataSnapshot given when the listener is built. onItemSelected reads the exam tier from the
 * position and the lesson from outer.spinnerCategory2. It refills outer.myList with the topic
 * choices and notifies outer.spinnerAdapter. It then clears outer.homeFragment.adapterList and
 * outer.homeFragment.adapter, walks every child of the snapshot, keeps the matching Question
 * objects as QuestionRow entries, reverses them and hands them to the adapter. All state it
 * touches lives on the outer CategoryChangeListener and its homeFragment; this class
 * only mutates that state and keeps no list of its own.
 */
package com.solrero.solrero.NavigationFragments

import android.view.View
import android.widget.AdapterView
import com.google.firebase.database.DataSnapshot
import com.solrero.solrero.Models.Question

/**
 * The snapshot is held as a val, so every later selection filters the same data; this listener
 * never sees children added to the database after that snapshot was taken.
 */
class CategoryItemSelectedListener(private val outer: CategoryChangeListener, private val dataSnapshot: DataSnapshot) : AdapterView.OnItemSelectedListener {
    /**
     * Leaves the topic choices and the question list as they were when the spinner reports no
     * selection.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    // position 0 lists TYT questions, position 1 lists AYT questions, filtered by the selected lesson
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Only positions 0 and 1 are handled; any other position changes neither myList nor the
        // question list.
        if (position == 0) {
            // myList is emptied before the lesson is checked, so a lesson string that matches none
            // of the branches below leaves myList empty without notifying spinnerAdapter, and the
            // previous questions stay on screen.
            outer.myList.clear()
            // selectedItem is compared by equals with these exact display strings, so the second
            // spinner's entries must match the literals character for character, including the
            // Turkish letters.
            if (outer.spinnerCategory2.selectedItem == "Tüm Dersler") {
                // With every lesson chosen there is no topic list to offer, so the all-topics
                // entry is the only choice.
                outer.myList.add("Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                // Both the staging list and the adapter are cleared so rows from the previous
                // selection do not remain; dropping either clear would make the new rows pile onto
                // the old ones.
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                // Every child of the snapshot is visited on each selection, so the work grows with
                // the whole question set, not just with the matching part.
                for (data in dataSnapshot.children) {
                    // The !! requires every child to map to a Question; a child whose getValue
                    // yields null throws a NullPointerException here, after both lists have
                    // already been cleared.
                    val question: Question = data.getValue(Question::class.java)!!
                    // Only the tier is tested here, so TYT questions of every lesson are kept
                    // together.
                    if (question.category_1 == "TYT") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                // Reversing after the loop puts the snapshot's last matching child first; if
                // children c1, c2 and c3 all match, the list shows c3, c2, c1.
                outer.homeFragment.adapterList.reverse()//ters çevirme
                // The adapter takes the rows in their reversed order, so the reverse must run
                // before this call.
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            } else if (outer.spinnerCategory2.selectedItem == "Matematik") {
                // For Matematik the topic choices come from outer.tytMatematik; after the insert
                // at index 0 the all-topics entry heads them, so a topic list [a, b] makes myList
                // [Tüm Konular, a, b].
                outer.myList.addAll(outer.tytMatematik)
                outer.myList.add(0, "Tüm Konular")
                // spinnerAdapter is notified only after myList holds its final contents, so the
                // insert above is included in the refresh.
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    // Both fields must match; a question with category_1 TYT and category_2
                    // Geometri is skipped here but kept by the Geometri branch.
                    if (question.category_1 == "TYT" && question.category_2 == "Matematik") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                outer.homeFragment.adapterList.reverse()
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            } else if (outer.spinnerCategory2.selectedItem == "Geometri") {
                // Geometri takes its topics from outer.tytGeometri in the same way Matematik uses
                // outer.tytMatematik, again with the all-topics entry inserted first.
                outer.myList.addAll(outer.tytGeometri)
                outer.myList.add(0, "Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    if (question.category_1 == "TYT" && question.category_2 == "Geometri") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                outer.homeFragment.adapterList.reverse()
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            } else if (outer.spinnerCategory2.selectedItem == "Fizik") {
                // Fizik and every lesson after it get no topic list, only the all-topics entry,
                // while their questions are still filtered by both tier and lesson.
                outer.myList.add("Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    if (question.category_1 == "TYT" && question.category_2 == "Fizik") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                outer.homeFragment.adapterList.reverse()//ters çevirme
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            } else if (outer.spinnerCategory2.selectedItem == "Kimya") {
                outer.myList.add("Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    if (question.category_1 == "TYT" && question.category_2 == "Kimya") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                outer.homeFragment.adapterList.reverse()//ters çevirme
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            } else if (outer.spinnerCategory2.selectedItem == "Biyoloji") {
                outer.myList.add("Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    if (question.category_1 == "TYT" && question.category_2 == "Biyoloji") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                outer.homeFragment.adapterList.reverse()//ters çevirme
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            } else if (outer.spinnerCategory2.selectedItem == "Türkçe") {
                outer.myList.add("Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    // The match is on the exact string Türkçe, so a question whose category_2 is
                    // spelled any other way never appears under this lesson.
                    if (question.category_1 == "TYT" && question.category_2 == "Türkçe") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                outer.homeFragment.adapterList.reverse()//ters çevirme
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            } else if (outer.spinnerCategory2.selectedItem == "Coğrafya") {
                outer.myList.add("Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    if (question.category_1 == "TYT" && question.category_2 == "Coğrafya") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                outer.homeFragment.adapterList.reverse()//ters çevirme
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            } else if (outer.spinnerCategory2.selectedItem == "Tarih") {
                outer.myList.add("Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    if (question.category_1 == "TYT" && question.category_2 == "Tarih") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                outer.homeFragment.adapterList.reverse()//ters çevirme
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            }
        } else if (position == 1) {
            // The AYT branches mirror the TYT ones and differ only in the tier string tested and
            // in taking topic choices from outer.aytMatematik and outer.aytGeometri.
            outer.myList.clear()
            if (outer.spinnerCategory2.selectedItem == "Tüm Dersler") {
                outer.myList.add("Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    // As in the TYT case, only the tier decides here, so all AYT lessons are
                    // listed together.
                    if (question.category_1 == "AYT") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                outer.homeFragment.adapterList.reverse()//ters çevirme
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            } else if (outer.spinnerCategory2.selectedItem == "Matematik") {
                // AYT Matematik draws its topics from outer.aytMatematik, so switching the tier
                // while Matematik stays selected replaces the topic choices as well as the
                // questions.
                outer.myList.addAll(outer.aytMatematik)
                outer.myList.add(0, "Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    // A question with category_1 AYT and category_2 Matematik appears here; the
                    // same question is skipped when position is 0, because its tier differs.
                    if (question.category_1 == "AYT" && question.category_2 == "Matematik") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                outer.homeFragment.adapterList.reverse()
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            } else if (outer.spinnerCategory2.selectedItem == "Geometri") {
                // Same pattern as Matematik: the topics come from outer.aytGeometri with the
                // all-topics entry placed at index 0.
                outer.myList.addAll(outer.aytGeometri)
                outer.myList.add(0, "Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    if (question.category_1 == "AYT" && question.category_2 == "Geometri") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                outer.homeFragment.adapterList.reverse()
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            } else if (outer.spinnerCategory2.selectedItem == "Fizik") {
                outer.myList.add("Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    // Fizik lists questions only; myList holds the single all-topics entry set
                    // just above.
                    if (question.category_1 == "AYT" && question.category_2 == "Fizik") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                outer.homeFragment.adapterList.reverse()//ters çevirme
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            } else if (outer.spinnerCategory2.selectedItem == "Kimya") {
                outer.myList.add("Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    if (question.category_1 == "AYT" && question.category_2 == "Kimya") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                outer.homeFragment.adapterList.reverse()//ters çevirme
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            } else if (outer.spinnerCategory2.selectedItem == "Biyoloji") {
                outer.myList.add("Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    if (question.category_1 == "AYT" && question.category_2 == "Biyoloji") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                outer.homeFragment.adapterList.reverse()//ters çevirme
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            } else if (outer.spinnerCategory2.selectedItem == "Türkçe") {
                outer.myList.add("Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    if (question.category_1 == "AYT" && question.category_2 == "Türkçe") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                outer.homeFragment.adapterList.reverse()//ters çevirme
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            } else if (outer.spinnerCategory2.selectedItem == "Coğrafya") {
                outer.myList.add("Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    if (question.category_1 == "AYT" && question.category_2 == "Coğrafya") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                outer.homeFragment.adapterList.reverse()//ters çevirme
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                outer.homeFragment.adapter.notifyDataSetChanged()
            } else if (outer.spinnerCategory2.selectedItem == "Tarih") {
                outer.myList.add("Tüm Konular")
                outer.spinnerAdapter.notifyDataSetChanged()
                outer.homeFragment.adapterList.clear()
                outer.homeFragment.adapter.clear()
                for (data in dataSnapshot.children) {
                    val question: Question = data.getValue(Question::class.java)!!
                    // This is the last branch; a question whose category_2 matches none of the
                    // listed lessons shows up only when Tüm Dersler is selected.
                    if (question.category_1 == "AYT" && question.category_2 == "Tarih") {
                        outer.homeFragment.adapterList.add(QuestionRow(question))
                    }
                }
                // The same ordering step as every branch: the snapshot's last matching child ends
                // up at the top.
                outer.homeFragment.adapterList.reverse()//ters çevirme
                outer.homeFragment.adapter.addAll(outer.homeFragment.adapterList)
                // Every branch ends with this call, so the question list refreshes once per
                // selection, after all rows are in place.
                outer.homeFragment.adapter.notifyDataSetChanged()
            }
        }
    }

}
