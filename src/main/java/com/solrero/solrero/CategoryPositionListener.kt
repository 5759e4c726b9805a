/*
 * Listener on the second category spinner, installed by CategoryItemSelectedListener with the
 * first spinner's position: each new subject runs that listener again with the same position, so
 * the topic list follows the subject.
 */
package com.solrero.solrero

import android.view.View
import android.widget.AdapterView

class CategoryPositionListener(
        private val outer: CategoryItemSelectedListener,
        private val position: Int) :
        AdapterView.OnItemSelectedListener {

    override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
        outer.onItemSelected(p0, p1, position, p3)
    }

    override fun onNothingSelected(p0: AdapterView<*>?) {

    }
}
