/*
 * Bottom sheet offering personnel actions. Tapping the timesheets image reports
 * ActionType.Timesheets to the optional listener and then dismisses the sheet, while cancel only
 * dismisses it. The view binding is created in onCreateView and cleared in onDestroyView, so
 * binding may only be read between those two calls. onViewCreated then opens the sheet fully
 * expanded and makes dismissal animate.
 */
package com.milenia.farmsimple.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.milenia.farmsimple.databinding.FragmentPersonnelActionsListBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PersonnelListDialogFragment(private val mListener: OnActionSelectedListener? = null): BottomSheetDialogFragment() {
    interface OnActionSelectedListener { fun onActionSelected(action: ActionType) }

    private var _binding: FragmentPersonnelActionsListBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // This guard reuses a binding that is still held. Since onDestroyView nulls it, each new
        // view normally inflates afresh.
        if (_binding == null)
            _binding = FragmentPersonnelActionsListBinding.inflate(inflater, container, false)

        binding.apply {

            personnelTimesheetsImageView.setOnClickListener {
                mListener?.onActionSelected(ActionType.Timesheets)
                dialog!!.dismiss()
            }

            //region Cancel click handler
            cancelButton.setOnClickListener {
                dialog!!.dismiss()
            }
            //endregion

        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (dialog as? BottomSheetDialog)!!.behavior.apply {
            // With isFitToContents true, the sheet sizes itself to its content, and the
            // expandedOffset of 50 only takes effect when that flag is false. STATE_EXPANDED opens
            // the sheet fully.
            this.isFitToContents = true
            this.expandedOffset = 50
            this.state = BottomSheetBehavior.STATE_EXPANDED
        }

        (dialog as? BottomSheetDialog)!!.dismissWithAnimation = true
    }

}
