/*
 * Shows a bottom sheet with two filter choices and a close button. The host activity is taken as
 * the listener in onAttach, so it must implement onFilterListener or the cast fails. A filter
 * click reports the choice to that listener first and then dismisses the sheet.
 */
package com.solrero.solrero.DialogFragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solrero.solrero.R

class SelectFilterTypeFragment : BottomSheetDialogFragment() {
    lateinit var buttonSolving: Button
    lateinit var buttonSolved: Button
    lateinit var buttonClose: Button
    /**
     * Assigned in onAttach, which runs before onCreateView, so it is set by the time a click
     * handler can fire.
     */
    lateinit var mFilterListener: onFilterListener
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_select_filter_type, container, false)
        buttonSolving = view.findViewById(R.id.button_select_filter_type_solving)
        buttonSolved = view.findViewById(R.id.button_select_filter_type_solved)
        buttonClose = view.findViewById(R.id.button_select_filter_type_close)

        buttonSolving.setOnClickListener {
            mFilterListener.buttonSolving()
            dialog!!.dismiss()
        }
        buttonSolved.setOnClickListener {
            mFilterListener.buttonSolved()
            dialog!!.dismiss()

        }
        // Closing dismisses without calling the listener, so no filter choice is reported.
        buttonClose.setOnClickListener {
            dialog!!.dismiss()
        }

        return view
    }

    override fun onAttach(context: Context) {
        mFilterListener = activity as onFilterListener
        super.onAttach(context)
    }

    interface onFilterListener {
        fun buttonSolving()
        fun buttonSolved()

    }
}
