/*
 * Shows a dialog with two ways to add an asset: one button opens the livestock detail screen, the
 * other opens the vet product detail screen and hands it the vetProducts list the caller set
 * beforehand. onCreateDialog builds the AlertDialog with the inflated layout and a Cancel button.
 * The two add buttons are wired in onResume instead, once the dialog is showing and its inflated
 * views can be found. A host activity that implements OnFragmentInteractionListener is held from
 * onAttach to onDetach, and only the Cancel path reports to it.
 */
package com.milenia.farmsimple.assets.livestock

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.VetProduct

class AddToLivestockAssetsFragment : DialogFragment() {

    private var mListener: OnFragmentInteractionListener? = null
    /**
     * Must be assigned by the caller before the user taps the vet product button, because it is
     * sent as the all_vet_products_list extra at that moment.
     */
    var vetProducts: ArrayList<VetProduct>? = null

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val li = requireActivity().layoutInflater
        // A null root is passed because the AlertDialog supplies the parent once setView is
        // called; the SuppressLint annotation silences the lint warning about this.
        val view = li.inflate(R.layout.fragment_add_to_livestock_assets, null)

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Add to Livestock Assets")
        builder.setView(view)
        // Cancel is the only path that calls the listener, reporting false; the two add buttons
        // close the dialog without notifying it.
        builder.setNegativeButton("Cancel") { dialog, _ ->
            //Cancelled..
            mListener?.onFragmentInteraction(false)
            dialog.dismiss()
        }
        return builder.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement the interface, mListener stays null and Cancel just
        // dismisses.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped here so the fragment keeps no reference to the activity after detaching.
        mListener = null
    }

    override fun onResume() {
        super.onResume()
        val alertDialog = dialog as AlertDialog

        /****** Live Stock ************************************/
        val addButton = alertDialog.findViewById<Button>(R.id.add_livestock_button)

        // Each button starts its screen and then dismisses, so the chooser does not remain open
        // behind the new activity.
        addButton!!.setOnClickListener {
            val intent = Intent(alertDialog.context, LivestockDetailActivity::class.java)
            startActivity(intent)
            dismiss()
        }

        /****** Vet Products ************************************/
        val vetProductsButton = alertDialog.findViewById<Button>(R.id.add_vet_product_button)

        vetProductsButton!!.setOnClickListener {
            val intent = Intent(alertDialog.context, VetProductDetailActivity::class.java)
            intent.putExtra("all_vet_products_list", vetProducts)
            startActivity(intent)
            dismiss()
        }
    }

    interface OnFragmentInteractionListener {

        fun onFragmentInteraction(authenticated: Boolean)
    }

    companion object {

        /**
         * Arguments are set to an empty Bundle; nothing is read from them.
         */
        fun newInstance(): AddToLivestockAssetsFragment {
            val fragment = AddToLivestockAssetsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
