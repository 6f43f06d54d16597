/*
 * Shows a single-choice list of cultivars and applies the chosen one to a paddock or a silo, or
 * only reports it to a listener. onCreate takes the starting choice from paddock, then silo, then
 * the cultivar id argument, and stores it in selectedCultivarId, which the row checkboxes then
 * change. onStart reloads the list each time the dialog starts. onResume installs the OK handler,
 * which checks the choice, writes it to the paddock or silo and calls the listener only when the
 * id differs from the starting one.
 */
package com.milenia.farmsimple.assets.farms

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.utils.GeneralHelper

/**
 * A listener passed here takes precedence, and onAttach falls back to the host context only when
 * this is null.
 */
class SelectCultivarDialogFragment(private var listener: OnCultivarChangedListener? = null) : BaseDialogFragment() {
    private var adapter: ArrayAdapter<Cultivar>? = null

    /**
     * paddock and silo must be set by the caller before onCreate, since both the starting choice
     * and the target of the update come from them; when both are set, paddock wins.
     */
    var paddock: Paddock? = null
    var silo: Silo? = null
    /**
     * When true, onStart ignores paddock and silo and passes overrideWithEmpty and
     * overrideWithFallow as the first and second flags to Cultivar.getCultivars.
     */
    var overrideCultivarOptions = false
    var overrideWithEmpty = false

    var position: Int = -1
    /**
     * The starting id used when neither paddock nor silo is set; OK calls the listener only if the
     * selection differs from it, and an empty selection blocks OK.
     */
    var cultivarId: String = ""
    var selectedCultivarId: String = ""

    var overrideWithFallow = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (paddock != null) {
            selectedCultivarId = paddock!!.cultivarId
        } else if (silo != null) {
            selectedCultivarId = silo!!.cultivarId
        } else if (arguments != null) {
            cultivarId = requireArguments().getString(ARG_CULTIVAR_ID) ?: ""
            selectedCultivarId = cultivarId
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        builder.setTitle("Select Cultivar")

        adapter = object : ArrayAdapter<Cultivar>(requireContext(), android.R.layout.simple_list_item_1) {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var view = convertView

                // Recycled rows keep their old checkbox state and icon, so every view below is set
                // again for each position.
                if (view == null) view = layoutInflater.inflate(R.layout.item_cultivar, parent, false)

                val cultivar = getItem(position)!!
                val cultivarNameTextView = view!!.findViewById<TextView>(R.id.cultivar_description_text_view)
                cultivarNameTextView.text = cultivar.name

                val itemCheckBox = view.findViewById<View>(R.id.cultivar_check_box) as CheckBox
                itemCheckBox.isChecked = cultivar.id == selectedCultivarId
                // Ticking selects this cultivar and unticking clears the choice; the refresh then
                // redraws the other rows so at most one stays ticked, e.g. with A selected,
                // ticking B sets the id to B and A's row redraws unchecked.
                itemCheckBox.setOnClickListener { view ->
                    selectedCultivarId = if ((view as CheckBox).isChecked) {
                        cultivar.id
                    } else {
                        ""
                    }
                    adapter!!.notifyDataSetChanged()
                }

                val imageView = view.findViewById<ImageView>(R.id.cultivar_image_view)
                when (cultivar.id) {
                    Cultivar.getFallowId() -> {
                        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(imageView.context, R.color.paddock_colour)))
                        imageView.setImageResource(R.drawable.ic_spreading)
                    }
                    Cultivar.getEmptyId() -> {
                        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(imageView.context, R.color.silo_colour)))
                        imageView.setImageResource(R.drawable.ic_silos)
                    }
                    else -> {
                        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(imageView.context, R.color.cultivar_colour)))
                        imageView.setImageResource(R.drawable.ic_cultivars)
                    }
                }

                return view
            }
        }

        // OK gets no handler here because onResume replaces the button's click listener, so a
        // failed check keeps the dialog open instead of letting it close on click.
        builder.setAdapter(adapter) { _, _ ->

        }
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }

        //Create the AlertDialog object and return it
        return builder.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // With no listener given and a host that does not implement the interface, attaching fails
        // with an exception.
        if (listener == null) {
            if (context is OnCultivarChangedListener) {
                listener = context
            } else {
                throw RuntimeException(
                        "$context must implement OnCultivarChangedListener")
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Clearing first stops the list from doubling each time the dialog restarts; paddocks and
        // the fallback case use the same flags, while silos use the opposite pair.
        adapter!!.clear()

        if (overrideCultivarOptions) {
            adapter!!.addAll(Cultivar.getCultivars(overrideWithEmpty, overrideWithFallow))
        } else if (paddock != null) {
            adapter!!.addAll(Cultivar.getCultivars(false, true))
        } else if (silo != null) {
            adapter!!.addAll(Cultivar.getCultivars(true, false))
        } else {
            adapter!!.addAll(Cultivar.getCultivars(false, true))
        }
        adapter!!.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()

        // The button exists only once the dialog has been created and shown, so the handler is
        // attached here; each resume replaces it with the same logic.
        val positive = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        positive.setOnClickListener {
            // An empty selection shows an error and leaves the dialog open; otherwise the dialog
            // is dismissed whether or not anything changed, and unchanged choices write nothing.
            if (selectedCultivarId.isEmpty()) GeneralHelper.displayErrorAlert(context, "At least one cultivar must be selected") else {
                if (paddock != null) {
                    if (selectedCultivarId != paddock!!.cultivarId) {
                        paddock!!.update(hashMapOf("cultivarId" to selectedCultivarId))
                        listener?.onCultivarChanged(selectedCultivarId)
                    }
                } else if (silo != null) {
                    if (selectedCultivarId != silo!!.cultivarId) {
                        silo!!.update(hashMapOf("cultivarId" to selectedCultivarId))
                        listener?.onCultivarChanged(selectedCultivarId)
                    }
                } else {
                    if (selectedCultivarId != cultivarId) {
                        listener?.onCultivarChanged(selectedCultivarId)
                    }
                }
                dismiss()
            }
        }
    }

    companion object {
        private const val ARG_CULTIVAR_ID = "cultivar_id"

        fun newInstance(cultivarId: String, listener: OnCultivarChangedListener?): SelectCultivarDialogFragment {
            val fragment = SelectCultivarDialogFragment(listener)
            val args = Bundle()
            args.putString(ARG_CULTIVAR_ID, cultivarId)
            fragment.arguments = args
            return fragment
        }
    }

    interface OnCultivarChangedListener {
        fun onCultivarChanged(cultivarId: String)
    }
}
