/*
 * Shows one barcode string in an alert dialog. newInstance stores the string in the fragment
 * arguments, and onCreate reads it back into barcode. onCreateDialog then inflates the layout and
 * fills its image and text through showBarcode before building the dialog. onStart then widens the
 * dialog to the full screen width.
 */
package com.milenia.farmsimple.general

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.utils.GeneralHelper

class BarcodeDialogFragment : BaseDialogFragment()
{
    companion object
    {
        const val ARG_BARCODE_STR = "barcode_str"

        fun newInstance(barcode: String): BarcodeDialogFragment
        {
            val fragment = BarcodeDialogFragment()

            val data = Bundle()
            data.putString(ARG_BARCODE_STR, barcode)
            fragment.arguments = data

            return fragment
        }
    }

    private var dialogView: View? = null

    private var barcode: String  = ""

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        if (arguments != null)
        {
            // A missing value falls back to an empty string, so showBarcode receives an empty
            // string rather than null.
            barcode = requireArguments().getString(ARG_BARCODE_STR) ?: ""
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_barcode, null)

        val builder = AlertDialog.Builder(activity as Context)
        builder.setTitle("Barcode")
               .setView(dialogView)
        // This must come after the inflate above, because showBarcode looks up its views inside
        // dialogView.
        showBarcode(dialogView!!)
        builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }

        return builder.create()
    }

    override fun onStart()
    {
        super.onStart()

        // set width to match parent
        dialog!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }


    private fun showBarcode(view: View)
    {
        val imageView = view.findViewById<ImageView>(R.id.barcode_image_view)
        // The bitmap is built from the barcode field that onCreate set.
        val barcodeBitmap = GeneralHelper.Factory.generateBarcode(barcode)
        imageView.setImageBitmap(barcodeBitmap)

        val textView = view.findViewById<TextView>(R.id.barcode_text_view)
        textView.text = barcode
    }
}
