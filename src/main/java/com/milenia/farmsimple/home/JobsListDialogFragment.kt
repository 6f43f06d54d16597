/*
 * Shows a bottom sheet of job actions: jobs, equipment inspection, pump reading and purchase
 * orders. It follows the same binding lifecycle as the inventory sheet. Only purchase orders is
 * gated by a view permission. When the user lacks that permission, its icon is disabled and tinted
 * grey. Each tap reports an ActionType to the optional listener and then dismisses the sheet.
 */
package com.milenia.farmsimple.home

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentJobsActionsListBinding
import com.milenia.farmsimple.models.assets.ViewPermissionsMap
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class JobsListDialogFragment(private val mListener: OnActionSelectedListener? = null) : BottomSheetDialogFragment() {

    private var _binding: FragmentJobsActionsListBinding? = null
    /**
     * This throws when _binding is null, which is outside the onCreateView–onDestroyView window.
     */
    private val binding get() = _binding!!
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        if(_binding == null) {
            _binding = FragmentJobsActionsListBinding.inflate(inflater, container, false)
        }

        // A disabled view ignores taps even with a click listener attached, so purchase orders
        // cannot be chosen.
        if (!GeneralHelper.user.hasViewPermission(ViewPermissionsMap.PurchaseOrders)) {
            binding.purchaseOrdersImageView.isEnabled = false
            ImageViewCompat.setImageTintList(
                binding.purchaseOrdersImageView,
                ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.grey))
            )
        }

        // The first three actions are never gated and always stay clickable.
        binding.jobsImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.Jobs)
            dialog!!.dismiss()
        }

        binding.equipmentInspectionImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.EquipmentInspection)
            dialog!!.dismiss()
        }

        binding.pumpReadingImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.PumpReading)
            dialog!!.dismiss()
        }

        binding.purchaseOrdersImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.PurchaseOrders)
            dialog!!.dismiss()
        }

        // Dismisses without notifying the listener.
        binding.cancelButton.setOnClickListener {
            dialog!!.dismiss()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the binding so the destroyed view is not retained.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This throws if the dialog is not a BottomSheetDialog.
        val bottomSheet = (dialog as? BottomSheetDialog)!!.behavior
        bottomSheet.isFitToContents = true
        // The following is what makes the popup show to its fullest height when opened.
        bottomSheet.expandedOffset = 50
        bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
        (dialog as? BottomSheetDialog)!!.dismissWithAnimation = true
    }

    interface OnActionSelectedListener {
        fun onActionSelected(action: ActionType)
    }

}
