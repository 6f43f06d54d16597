/*
 * Shows a bottom sheet of inventory categories: grain, chemicals, fertiliser, fuel and water. In
 * onCreateView, each icon the current user has no view permission for is disabled and tinted grey.
 * Every icon then gets a click handler that reports its ActionType to the listener and dismisses
 * the sheet. onViewCreated then opens the sheet fully expanded. The binding lives from
 * onCreateView to onDestroyView.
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
import com.milenia.farmsimple.databinding.FragmentInventoryActionsListBinding
import com.milenia.farmsimple.models.assets.ViewPermissionsMap
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * mListener defaults to null. With no listener, a tap only dismisses the sheet.
 */
class InventoryListDialogFragment(private val mListener: OnActionSelectedListener? = null) : BottomSheetDialogFragment() {

    private var _binding: FragmentInventoryActionsListBinding? = null
    /**
     * This throws if it is read before onCreateView or after onDestroyView, when _binding is null.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The existing binding is reused if onDestroyView has not yet cleared it.
        if(_binding == null) {
            _binding = FragmentInventoryActionsListBinding.inflate(inflater, container, false)
        }

        // The click listener is still attached below, but a disabled view does not perform clicks
        // from touch. setOnClickListener changes clickability, not the enabled state.
        if(!GeneralHelper.user.hasViewPermission(ViewPermissionsMap.GrainInventory)) {
            binding.grainImageView.isEnabled = false
            ImageViewCompat.setImageTintList(
                binding.grainImageView,
                ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.grey))
            )
        }

        if(!GeneralHelper.user.hasViewPermission(ViewPermissionsMap.ChemicalInventory)) {
            binding.inventoryChemicalsImageView.isEnabled = false
            ImageViewCompat.setImageTintList(
                binding.inventoryChemicalsImageView,
                ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.grey))
            )
        }

        if(!GeneralHelper.user.hasViewPermission(ViewPermissionsMap.FertiliserInventory)) {
            binding.inventoryFertiliserImageView.isEnabled = false
            ImageViewCompat.setImageTintList(
                binding.inventoryFertiliserImageView,
                ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.grey))
            )
        }

        if(!GeneralHelper.user.hasViewPermission(ViewPermissionsMap.FuelInventory)) {
            binding.inventoryFuelImageView.isEnabled = false
            ImageViewCompat.setImageTintList(
                binding.inventoryFuelImageView,
                ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.grey))
            )
        }

        if(!GeneralHelper.user.hasViewPermission(ViewPermissionsMap.WaterInventory)) {
            binding.inventoryWaterImageView.isEnabled = false
            ImageViewCompat.setImageTintList(
                binding.inventoryWaterImageView,
                ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.grey))
            )
        }

        // The listener is notified before dismissal, so it runs while the dialog still exists.
        binding.grainImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.Grain)
            // The dialog is non-null here because the fragment is shown as a dialog.
            dialog!!.dismiss()
        }

        binding.inventoryChemicalsImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.Chemicals)
            dialog!!.dismiss()
        }

        binding.inventoryFertiliserImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.Fertilisers)
            dialog!!.dismiss()
        }

        binding.inventoryFuelImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.Fuel)
            dialog!!.dismiss()
        }

        binding.inventoryWaterImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.Water)
            dialog!!.dismiss()
        }

        // Cancel closes the sheet without calling the listener.
        binding.cancelButton.setOnClickListener {
            dialog!!.dismiss()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view tree so the fragment holds no views after they are destroyed.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This assumes the dialog is a BottomSheetDialog, the type BottomSheetDialogFragment
        // normally creates. Any other type throws.
        val bottomSheet = (dialog as? BottomSheetDialog)!!.behavior
        bottomSheet.isFitToContents = true
        // The following is what makes the popup show to its fullest height when opened.
        bottomSheet.expandedOffset = 50
        // Opens straight to the expanded state instead of collapsed.
        bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
        (dialog as? BottomSheetDialog)!!.dismissWithAnimation = true
    }

    /**
     * Implemented by the host to receive the chosen ActionType.
     */
    interface OnActionSelectedListener {
        fun onActionSelected(action: ActionType)
    }

}
