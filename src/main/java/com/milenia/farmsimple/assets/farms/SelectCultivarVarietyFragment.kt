/*
 * Shows the varieties of one cultivar, minus an exclusion list, inside an alert dialog and hands
 * the chosen variety's id and name to a listener on OK. onCreate reads the arguments set by
 * newInstance, and onCreateDialog inflates the binding, attaches the adapter and fills it through
 * setupViewDetails. The adapter reports taps through a callback that overwrites the selected id
 * and name. OK therefore returns the last tapped variety, or the starting one if nothing was
 * tapped.
 */
package com.milenia.farmsimple.assets.farms

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentSelectCultivarVarietyBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.assets.CultivarVariety

/**
 * Only this constructor listener receives OK results; when it is null, OK just closes the dialog.
 */
class SelectCultivarVarietyFragment(private var mListener: OnCultivarVarietyChangedListener? = null) : BaseDialogFragment() {
    private var selectedVarietyId: String = ""
    private var selectedVarietyName: String = ""
    private var cultivar: Cultivar? = null
    private var exclude: ArrayList<String>? = null

    private var cultivarVarietiesRecyclerView: RecyclerView? = null
    /**
     * Created once per fragment, so it outlives each dialog it is shown in; onCreateDialog clears
     * it before it is refilled.
     */
    private var cultivarVarietiesAdapter: CultivarVarietiesRecyclerViewAdapter = CultivarVarietiesRecyclerViewAdapter(
            object : OnCultivarVarietyListInteractionListener {
                override fun onListInteractionListener(id: String, name: String) {
                    selectedVarietyId = id
                    selectedVarietyName = name
                }
            }
    )

    private var _binding: FragmentSelectCultivarVarietyBinding? = null
    /**
     * Valid only between onCreateDialog and onDismiss; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            selectedVarietyId = requireArguments().getString(ARG_SELECTED_VARIETY_ID) ?: ""
            selectedVarietyName = requireArguments().getString(ARG_SELECTED_VARIETY_NAME) ?: ""
            cultivar = requireArguments().getParcelable(ARG_CULTIVAR_OBJ)
            // A missing exclusion list becomes empty, so every variety is offered.
            exclude = requireArguments().getStringArrayList(ARG_EXCLUDE_LIST) ?: ArrayList<String>()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentSelectCultivarVarietyBinding.inflate(layoutInflater)

        //Variety list
        cultivarVarietiesRecyclerView = binding.cultivarVarietyList
        cultivarVarietiesRecyclerView!!.layoutManager = LinearLayoutManager(activity)

        cultivarVarietiesRecyclerView!!.adapter = cultivarVarietiesAdapter
        cultivarVarietiesAdapter.clearVarieties()

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Variety")

        builder.setView(binding.root)

        setupViewDetails(binding.root)

        // OK reports the current selection even when it matches the one passed in, and the dialog
        // then closes by the builder's default behaviour.
        builder.setPositiveButton("OK") { _, _ ->
            mListener?.onVarietySelected(selectedVarietyId, selectedVarietyName)
        }.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }

        return builder.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Releases the view binding so the fragment no longer holds the dismissed dialog's views.
        _binding = null
    }

    private fun setupViewDetails(view: View) {
        val cultivarName = view.findViewById<TextView>(R.id.cultivar_header_text_view)
        if (cultivar != null) {
            cultivarName.text = cultivar!!.name

            // Keeps varieties whose id is not in exclude, in their original order; e.g. ids a, b,
            // c with exclude [b] leave a and c.
            val activeVarieties: ArrayList<CultivarVariety> = ArrayList()
            for (variety in cultivar!!.varieties) {
                if (!exclude!!.contains(variety.id)) {
                    activeVarieties.add(variety)
                }
            }
            cultivarVarietiesAdapter.setVarieties(activeVarieties)
        } else {
            cultivarName.text = getString(R.string.unknown)
        }

        // The starting id is passed to the adapter even when cultivar is null, and the list is
        // sorted before the redraw.
        cultivarVarietiesAdapter.setSelectedId(selectedVarietyId)
        cultivarVarietiesAdapter.sortVarieties()
        cultivarVarietiesAdapter.notifyDataSetChanged()
    }

    interface OnCultivarVarietyListInteractionListener {
        fun onListInteractionListener(id: String, name: String)
    }

    companion object {
        private const val ARG_SELECTED_VARIETY_ID = "selected_variety_id"
        private const val ARG_SELECTED_VARIETY_NAME = "selected_variety_name"
        private const val ARG_CULTIVAR_OBJ = "cultivar_obj"
        private const val ARG_EXCLUDE_LIST = "exclude_list"

        /**
         * A null cultivar shows the unknown header with an empty list, and a null excludeList is
         * read back as an empty one.
         */
        fun newInstance(selectedId: String, selectedName: String, cultivar: Cultivar?, excludeList: ArrayList<String>? = null, listener: OnCultivarVarietyChangedListener?): SelectCultivarVarietyFragment {
            val fragment = SelectCultivarVarietyFragment(listener)
            val args = Bundle()
            args.putString(ARG_SELECTED_VARIETY_ID, selectedId)
            args.putString(ARG_SELECTED_VARIETY_NAME, selectedName)
            args.putParcelable(ARG_CULTIVAR_OBJ, cultivar)
            args.putStringArrayList(ARG_EXCLUDE_LIST, excludeList)
            fragment.arguments = args
            return fragment
        }
    }

    interface OnCultivarVarietyChangedListener {
        fun onVarietySelected(varietyId: String, varietyName: String)
    }
}
