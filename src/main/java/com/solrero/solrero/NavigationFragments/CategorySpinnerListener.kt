/*
 * Reacts to a choice in the subject spinner by rebuilding two lists in step: the topic entries in
 * myList, whose changes are announced to spinnerAdapter, and the question rows held by
 * HomeFragment. Each branch reads the exam-type value currently shown by spinnerCategory1 and
 * refills myList with a leading "Tüm Konular" entry. For Matematik and Geometri it also appends
 * the injected topic array for that exam type. It then empties home.adapterList and home.adapter,
 * scans every child of the DataSnapshot captured at construction, keeps matching Question values
 * wrapped as QuestionRow, reverses them and hands them to home.adapter.
 */
package com.solrero.solrero.NavigationFragments

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.google.firebase.database.DataSnapshot
import com.solrero.solrero.Models.Question

/**
 * Handles the subject spinner: refills the topic list for the selected subject
 * and shows only the questions of the chosen exam type (TYT/AYT) and subject, newest first.
 */
class CategorySpinnerListener(
    private val home: HomeFragment,
    private val myList: ArrayList<String>,
    private val spinnerCategory1: Spinner,
    private val spinnerAdapter: ArrayAdapter<*>,
    private val tytMatematik: Array<String>,
    private val aytMatematik: Array<String>,
    private val tytGeometri: Array<String>,
    private val aytGeometri: Array<String>,
    private val dataSnapshot: DataSnapshot) : AdapterView.OnItemSelectedListener {
    /**
     * Does nothing, so both the topic list and the shown questions keep whatever the last
     * onItemSelected call left in them.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {    }

    /**
     * Picks the subject by position alone: 0 means every subject, then 1 Matematik, 2 Geometri, 3
     * Fizik, 4 Kimya, 5 Biyoloji, 6 Türkçe, 7 Coğrafya, 8 Tarih. A position above 8 matches no
     * branch, so nothing changes. The question data always comes from the constructor's
     * dataSnapshot, so questions that arrived after this listener was built are not seen until a
     * new listener is made.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 filters on category_1 only, so every subject of the chosen exam type is
        // listed.
        if (position == 0) {
            // myList is cleared before the exam type is checked. If spinnerCategory1 shows neither
            // "TYT" nor "AYT", the list stays empty, spinnerAdapter is not notified and the
            // question rows keep their previous contents.
            myList.clear()
            // The exam type is matched by exact, case-sensitive string comparison against the
            // spinner item's toString().
            if (spinnerCategory1.selectedItem.toString() == "TYT") {
                myList.add("Tüm Konular")
                // myList is changed in place, so this notify call is the step that tells
                // spinnerAdapter its data changed; without it the topic spinner would keep showing
                // the old entries.
                spinnerAdapter.notifyDataSetChanged()
                // adapterList is used as a staging list and is rebuilt from scratch on every
                // selection.
                home.adapterList.clear()
                // Clearing the adapter before the later addAll keeps rows from the previous
                // selection from piling up under the new ones.
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    // Every child is decoded to Question before the filter runs, so each selection
                    // costs one full pass over the snapshot, whatever subject is chosen.
                    val question = snapshot.getValue(Question::class.java)!!
                    if (question.category_1 == "TYT") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                // Reverses the order in which children were iterated: matches q1, q2, q3 are shown
                // as q3, q2, q1.
                home.adapterList.reverse()
                // The adapter is filled only after the reverse, so it receives the rows already in
                // their final order.
                home.adapter.addAll(home.adapterList)
                // Redraws the question list once, after all rows are in place, rather than once
                // per added row.
                home.adapter.notifyDataSetChanged()

            } else if (spinnerCategory1.selectedItem.toString() == "AYT") {
                // Same path as the TYT branch above, with the filter switched to "AYT".
                myList.add("Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Only the exam type is compared here; category_2 can hold any value.
                    if (question.category_1 == "AYT") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            }

        } else if (position == 1) {
            // From here on, each position repeats the same steps with a category_2 filter added.
            myList.clear()
            if (spinnerCategory1.selectedItem.toString() == "TYT") {
                // The topics are added first and "Tüm Konular" is then inserted at index 0. With a
                // three-item tytMatematik, myList ends as four entries with "Tüm Konular" first
                // and the topics in array order after it.
                myList.addAll(tytMatematik)
                myList.add(0, "Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Both fields must match exactly; a question whose category_2 differs in case
                    // or spelling from "Matematik" is left out.
                    if (question.category_1 == "TYT" && question.category_2 == "Matematik") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            } else if (spinnerCategory1.selectedItem.toString() == "AYT") {
                // For AYT the topics come from aytMatematik instead, so the topic spinner depends
                // on both spinners' current values.
                myList.addAll(aytMatematik)
                myList.add(0, "Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Same filter as the TYT Matematik branch, keyed on "AYT".
                    if (question.category_1 == "AYT" && question.category_2 == "Matematik") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            }

        } else if (position == 2) {
            // Geometri is the other subject with topic arrays, tytGeometri and aytGeometri.
            myList.clear()
            if (spinnerCategory1.selectedItem.toString() == "TYT") {
                myList.addAll(tytGeometri)
                // Inserting at index 0 after addAll keeps "Tüm Konular" as the first entry however
                // many Geometri topics there are.
                myList.add(0, "Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Keeps only questions tagged both "TYT" and "Geometri".
                    if (question.category_1 == "TYT" && question.category_2 == "Geometri") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            } else if (spinnerCategory1.selectedItem.toString() == "AYT") {
                // Topics for AYT Geometri come from aytGeometri.
                myList.addAll(aytGeometri)
                myList.add(0, "Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Keeps only questions tagged both "AYT" and "Geometri".
                    if (question.category_1 == "AYT" && question.category_2 == "Geometri") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            }

        } else if (position == 3) {
            // Fizik has no topic array, so myList ends with the single entry "Tüm Konular" for
            // either exam type.
            myList.clear()
            if (spinnerCategory1.selectedItem.toString() == "TYT") {
                myList.add("Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Keeps only questions tagged both "TYT" and "Fizik".
                    if (question.category_1 == "TYT" && question.category_2 == "Fizik") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            } else if (spinnerCategory1.selectedItem.toString() == "AYT") {
                myList.add("Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Keeps only questions tagged both "AYT" and "Fizik".
                    if (question.category_1 == "AYT" && question.category_2 == "Fizik") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            }

        } else if (position == 4) {
            // Kimya, like the subjects after it, sets the topic list to just "Tüm Konular".
            myList.clear()
            if (spinnerCategory1.selectedItem.toString() == "TYT") {
                myList.add("Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Keeps only questions tagged both "TYT" and "Kimya".
                    if (question.category_1 == "TYT" && question.category_2 == "Kimya") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            } else if (spinnerCategory1.selectedItem.toString() == "AYT") {
                myList.add("Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Keeps only questions tagged both "AYT" and "Kimya".
                    if (question.category_1 == "AYT" && question.category_2 == "Kimya") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            }

        } else if (position == 5) {
            // Biyoloji branch; the list and adapter steps are the same as for Fizik.
            myList.clear()
            if (spinnerCategory1.selectedItem.toString() == "TYT") {
                myList.add("Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Keeps only questions tagged both "TYT" and "Biyoloji".
                    if (question.category_1 == "TYT" && question.category_2 == "Biyoloji") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            } else if (spinnerCategory1.selectedItem.toString() == "AYT") {
                myList.add("Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Keeps only questions tagged both "AYT" and "Biyoloji".
                    if (question.category_1 == "AYT" && question.category_2 == "Biyoloji") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            }

        } else if (position == 6) {
            // Türkçe branch. The comparison string includes the non-ASCII "ü", so stored
            // category_2 values must use the same characters.
            myList.clear()
            if (spinnerCategory1.selectedItem.toString() == "TYT") {
                myList.add("Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Keeps only questions tagged both "TYT" and "Türkçe".
                    if (question.category_1 == "TYT" && question.category_2 == "Türkçe") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            } else if (spinnerCategory1.selectedItem.toString() == "AYT") {
                myList.add("Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Keeps only questions tagged both "AYT" and "Türkçe".
                    if (question.category_1 == "AYT" && question.category_2 == "Türkçe") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            }

        } else if (position == 7) {
            // Coğrafya branch; it also depends on an exact match of the non-ASCII "ğ".
            myList.clear()
            if (spinnerCategory1.selectedItem.toString() == "TYT") {
                myList.add("Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Keeps only questions tagged both "TYT" and "Coğrafya".
                    if (question.category_1 == "TYT" && question.category_2 == "Coğrafya") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            } else if (spinnerCategory1.selectedItem.toString() == "AYT") {
                myList.add("Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Keeps only questions tagged both "AYT" and "Coğrafya".
                    if (question.category_1 == "AYT" && question.category_2 == "Coğrafya") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            }

        } else if (position == 8) {
            // Tarih, position 8, is the last handled position; any higher position falls through
            // with both lists unchanged.
            myList.clear()
            if (spinnerCategory1.selectedItem.toString() == "TYT") {
                myList.add("Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Keeps only questions tagged both "TYT" and "Tarih".
                    if (question.category_1 == "TYT" && question.category_2 == "Tarih") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            } else if (spinnerCategory1.selectedItem.toString() == "AYT") {
                myList.add("Tüm Konular")
                spinnerAdapter.notifyDataSetChanged()
                home.adapterList.clear()
                home.adapter.clear()
                for (snapshot: DataSnapshot in dataSnapshot.children) {
                    val question = snapshot.getValue(Question::class.java)!!
                    // Keeps only questions tagged both "AYT" and "Tarih".
                    if (question.category_1 == "AYT" && question.category_2 == "Tarih") {
                        home.adapterList.add(QuestionRow(question))
                    }
                }
                // Reversed like every other branch, so Tarih questions come out in the opposite
                // order to their snapshot order.
                home.adapterList.reverse()
                home.adapter.addAll(home.adapterList)
                home.adapter.notifyDataSetChanged()
            }

        }
    }

}
