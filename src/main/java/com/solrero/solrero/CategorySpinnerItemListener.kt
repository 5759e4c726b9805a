/*
 * Refills the topic list behind the third spinner whenever the second spinner changes, choosing by
 * category1's position captured at construction and category2's selected index. It edits the outer
 * listener's shared list in place and notifies the adapter so the spinner redraws.
 */
package com.solrero.solrero

import android.view.View
import android.widget.AdapterView

internal class CategorySpinnerItemListener(
    private val outer: SpinnerCategoryListener,
    private val position: Int
) :
    AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {}
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        selected: Int,
        id: Long
    ) {
        // Positions 0 or 1 with selections 0 or 1 pick one of four arrays; for example position 1
        // with selected 0 loads aytMatematik.
        if (position == 0 && selected == 0) {
            outer.myList.clear()
            outer.myList.addAll(outer.tytMatematik)
            outer.adapter.notifyDataSetChanged()
        } else if (position == 0 && selected == 1) {
            outer.myList.clear()
            outer.myList.addAll(outer.tytGeometri)
            outer.adapter.notifyDataSetChanged()
        } else if (position == 1 && selected == 0) {
            outer.myList.clear()
            outer.myList.addAll(outer.aytMatematik)
            outer.adapter.notifyDataSetChanged()
        } else if (position == 1 && selected == 1) {
            outer.myList.clear()
            outer.myList.addAll(outer.aytGeometri)
            outer.adapter.notifyDataSetChanged()
        } else if (selected == 2 || selected == 3 || selected == 4 || selected == 5 || selected == 6 || selected == 7) {
            outer.myList.clear()
            outer.myList.add("Tüm Konular")
            outer.adapter.notifyDataSetChanged()
        }
    }

}
