/*
 * Presents a bottom sheet of eight field activity tiles and a cancel button, and reports the
 * tapped ActionType to the listener passed to the constructor. Each tile calls the listener first
 * and then dismisses the dialog, while cancel only dismisses. The view binding lives from
 * onCreateView to onDestroyView, and onViewCreated opens the sheet fully expanded with animated
 * dismissal.
 */
package com.milenia.farmsimple.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.milenia.farmsimple.databinding.FragmentActivitiesActionsListBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * mListener defaults to null; a fragment recreated by the framework goes through the no-argument
 * constructor, so on that instance taps only dismiss the sheet.
 */
class ActivitiesListDialogFragment(private val mListener: OnActionSelectedListener? = null) :
    BottomSheetDialogFragment() {

    private var _binding: FragmentActivitiesActionsListBinding? = null

    /**
     * Throws if read before onCreateView or after onDestroyView, when _binding is null.
     */
    private val binding: FragmentActivitiesActionsListBinding get() = _binding!!

    interface OnActionSelectedListener {
        fun onActionSelected(action: ActionType)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates once per view lifetime; onDestroyView resets it so that a later view creation
        // inflates afresh.
        if (_binding == null) {
            _binding = FragmentActivitiesActionsListBinding.inflate(inflater, container, false)
        }

        binding.sprayingImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.Spraying)
            dialog!!.dismiss()
        }

        binding.plantingImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.Planting)
            dialog!!.dismiss()
        }

        binding.spreadingImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.Spreading)
            dialog!!.dismiss()
        }

        binding.harvestImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.Harvest)
            dialog!!.dismiss()
        }

        binding.paddockMaintenanceImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.Maintenance)
            dialog!!.dismiss()
        }

        binding.irrigationImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.Irrigation)
            dialog!!.dismiss()
        }

        binding.grazingImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.Grazing)
            dialog!!.dismiss()
        }

        binding.vetImageView.setOnClickListener {
            mListener?.onActionSelected(ActionType.Vet)
            dialog!!.dismiss()
        }

        binding.cancelButton.setOnClickListener { dialog!!.dismiss() }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws unless the dialog is a BottomSheetDialog, which
        // BottomSheetDialogFragment supplies by default; STATE_EXPANDED shows all tiles without a
        // drag.
        val bottomSheet = (dialog as? BottomSheetDialog)!!
        val behaviour = bottomSheet.behavior
        behaviour.isFitToContents = true
        behaviour.expandedOffset = 50
        behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        (dialog as? BottomSheetDialog)!!.dismissWithAnimation = true
    }
}
