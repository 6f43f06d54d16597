/*
 * Shows the grain settings dialog, where crop years and grower registrations are listed, opened,
 * added and swiped away, and where a ticket disclaimer is edited. Both lists are filled from the
 * shared GeneralHelper.grainSettings object. Each save writes to a Firebase node under the
 * subscriber's grainSettings path, then updates that same object, then reloads and re-sorts the
 * matching adapter. The view binding is created in onCreateDialog, reused by onCreateView, and
 * cleared on dismiss or view destruction, so binding can only be used in between. For users who
 * are not Owner, the add buttons, swipe delete and disclaimer saving are never set up, and the
 * edit dialogs are opened with readOnly.
 */
package com.milenia.farmsimple.settings

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentGrainSettingsBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.settings.CropYear
import com.milenia.farmsimple.models.settings.GrowerRegistration
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.FirebaseDatabase

class GrainSettingsFragment : BaseDialogFragment() {

    /**
     * Backing field for binding. It is null before onCreateDialog inflates it, and null again
     * after onDismiss or onDestroyView.
     */
    private var _binding: FragmentGrainSettingsBinding? = null
    /**
     * Throws if read while _binding is null, so it may only be used between inflation and
     * dismissal or view destruction.
     */
    private val binding get() = _binding!!

    /**
     * Kept so initCropYearsSwipe can attach its ItemTouchHelper to it. onCreateView assigns it
     * before that call.
     */
    private var cropYearsRecyclerView: RecyclerView? = null

    /**
     * Target list for the ItemTouchHelper built in initRegistrationsSwipe. It is assigned in
     * onCreateView before that call.
     */
    private var registrationsRecyclerView: RecyclerView? = null

    /**
     * Dialog built in onCreateDialog. Its show listener replaces the OK button's click handling.
     */
    private var alertDialog: AlertDialog? = null

    private var shortAnimationDuration: Int = 0

    /**
     * Computed once when the fragment instance is created. Any permission other than Owner makes
     * the whole screen read-only, and a later permission change is not picked up by this instance.
     */
    private var readOnly = GeneralHelper.user.permissions() != FsUserPermissions.Owner

    /**
     * Row taps arrive here with the crop year's id, which is looked up in grainSettings.cropYears;
     * if it is not found, no dialog opens. The edit dialog gets readOnly, the tapped crop year and
     * the current default id, and reports back through onCropYearSelected.
     */
    private var cropYearsAdapter = CropYearsRecyclerViewAdapter(object: OnCropYearListInteractionListener {
        override fun onListInteractionListener(id: String) {
            GeneralHelper.grainSettings.cropYears.firstOrNull { it.id == id } ?.let { cropYear ->
                CropYearDialogFragment.newInstance(object: CropYearDialogFragment.OnFragmentInteractionListener {
                    override fun onCropYearSelected(cropYear: CropYear, isDefault: Boolean) {
                        // Only display and code are written to Firebase; other fields of the crop
                        // year are not in this map.
                        val updateObject = hashMapOf(
                            "display" to cropYear.display,
                            "code" to cropYear.code
                        )
                        // A non-empty id writes over that crop year's own node. An empty id gets a
                        // new child key from push(), so a new entry is created instead of writing
                        // over the list node itself.
                        if(cropYear.id.isNotEmpty()) {
                            val ref = FirebaseDatabase.getInstance().getReference("subscribers/${GeneralHelper.subscription.id}/grainSettings/cropYears/${cropYear.id}")
                            cropYear.update(updateObject, ref)
                        } else {
                            val ref = FirebaseDatabase.getInstance().getReference("subscribers/${GeneralHelper.subscription.id}/grainSettings/cropYears/").push()
                            cropYear.update(updateObject, ref)
                        }
                        // Keeps the single default id consistent. Ticking default stores this id.
                        // Unticking clears it to an empty string only when this crop year was the
                        // default. Example: if A is default, saving B unticked leaves A as
                        // default, while saving A unticked sets the default to empty.
                        if(isDefault) {
                            GeneralHelper.grainSettings.update(hashMapOf("defaultCropYear" to cropYear.id))
                        } else if(GeneralHelper.grainSettings.defaultCropYear == cropYear.id) {
                            GeneralHelper.grainSettings.update(hashMapOf("defaultCropYear" to ""))
                        }
                        // Update grain settings and refresh view
                        GeneralHelper.grainSettings.addCropYear(cropYear)
                        refreshCropYears()
                    }
                }, readOnly, cropYear, GeneralHelper.grainSettings.defaultCropYear).show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    })

    /**
     * Same flow as the crop year adapter, for grower registrations: look up by id, open the edit
     * dialog, write regoName and regoNumber, keep defaultRegistration in step, then reload the
     * list.
     */
    private var registrationsAdapter = GrowerRegistrationsRecyclerViewAdapter(object: OnRegistrationListInteractionListener {
        override fun onListInteractionListener(id: String) {
            GeneralHelper.grainSettings.growerRegistrations.firstOrNull { it.id == id } ?.let { registration ->
                GrowerRegistrationDialogFragment.newInstance(object: GrowerRegistrationDialogFragment.OnFragmentInteractionListener {
                    override fun onGrowerRegistrationSelected(
                        registration: GrowerRegistration,
                        isDefault: Boolean
                    ) {
                        val updateObject = hashMapOf(
                            "regoName" to registration.regoName,
                            "regoNumber" to registration.regoNumber
                        )
                        // An existing registration is written at its own id; an empty id gets a
                        // fresh push() key.
                        if(registration.id.isNotEmpty()) {
                            val ref = FirebaseDatabase.getInstance().getReference("subscribers/${GeneralHelper.subscription.id}/grainSettings/growerRegistrations/${registration.id}")
                            registration.update(updateObject, ref)
                        } else {
                            val ref = FirebaseDatabase.getInstance().getReference("subscribers/${GeneralHelper.subscription.id}/grainSettings/growerRegistrations/").push()
                            registration.update(updateObject, ref)
                        }
                        // Stores or clears defaultRegistration like the crop year default: it is
                        // cleared only when this registration was the default and is now saved
                        // unticked.
                        if(isDefault) {
                            GeneralHelper.grainSettings.update(hashMapOf("defaultRegistration" to registration.id))
                        } else if(GeneralHelper.grainSettings.defaultRegistration == registration.id) {
                            GeneralHelper.grainSettings.update(hashMapOf("defaultRegistration" to ""))
                        }
                        // Update grain settings and refresh view
                        GeneralHelper.grainSettings.addGrowerRegistration(registration)
                        refreshGrowerRegistrations()
                    }
                }, readOnly, registration, GeneralHelper.grainSettings.defaultRegistration).show(requireActivity().supportFragmentManager, "dialog")
            }
        }
    })

    /**
     * Builds the dialog around a freshly inflated binding. Because _binding is then already set,
     * onCreateView reuses these same views instead of inflating a second copy.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _binding = FragmentGrainSettingsBinding.inflate(layoutInflater)
        val builder = AlertDialog.Builder(activity)
        builder.setView(binding.root)
            .setTitle("Grain Settings")
            // Add action buttons
            .setPositiveButton("OK", null)

        alertDialog = builder.create()
        // The positive button exists only once the dialog is shown, so its click handler is
        // replaced here. This overrides the null listener given to the builder, and the button
        // then closes the dialog only through the explicit dismiss below.
        alertDialog!!.setOnShowListener {
            alertDialog!!.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener { _ ->
                    // Firstly see if we need to save any of the inputs
                    dialog!!.currentFocus?.clearFocus()
                    // Dismissing after clearFocus lets the disclaimer's focus listener run first.
                    // It compares the text with the last saved value and saves any change.
                    alertDialog!!.dismiss()
                }
        }

        // The returned dialog already holds binding.root as its content view.
        return alertDialog!!
    }

    /**
     * Drops the binding when the dialog closes; binding must not be read after this.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _binding = null
    }

    /**
     * Wires both lists, the add buttons and the disclaimer to the binding. Editing paths are set
     * up only when readOnly is false.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Normally already set by onCreateDialog; inflating here covers the case where it is not.
        if(_binding == null) {
            _binding = FragmentGrainSettingsBinding.inflate(inflater, container, false)
        }

        cropYearsRecyclerView = binding.settingsCropYearsList.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = cropYearsAdapter
        }
        // Empties the adapter so that setupDetails, called below, fills it fresh from
        // grainSettings.
        cropYearsAdapter.clearCropYears()
        // Swipe-to-delete is attached only for users who can edit.
        if(!readOnly) {
            initCropYearsSwipe()
        }

        registrationsRecyclerView = binding.settingsGrowerRegistrationsList.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = registrationsAdapter
        }
        registrationsAdapter.clearRegistrations()
        if(!readOnly) {
            initRegistrationsSwipe()
        }

        val view = binding.root
        setupDetails(view)

        val addCropYearButton: TextView = binding.addCropYearButton
        val addGrowerRegistrationButton: TextView = binding.addGrowerRegistrationButton
        // Only editors get enabled buttons coloured as links, click handlers and disclaimer
        // listeners. Read-only users get disabled grey buttons and no listeners at all.
        if(!readOnly) {
            addCropYearButton.isEnabled = true
            addCropYearButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            // Opens the crop year dialog with no crop year, so the callback normally sees an empty
            // id and takes the push() branch. Unlike the row-edit path, this callback only sets
            // the default when ticked and never clears it.
            addCropYearButton.setOnClickListener { _ ->
                CropYearDialogFragment.newInstance(object: CropYearDialogFragment.OnFragmentInteractionListener {
                    override fun onCropYearSelected(cropYear: CropYear, isDefault: Boolean) {
                        val updateObject = hashMapOf(
                            "display" to cropYear.display,
                            "code" to cropYear.code
                        )
                        if(cropYear.id.isNotEmpty()) {
                            val ref = FirebaseDatabase.getInstance().getReference("subscribers/${GeneralHelper.subscription.id}/grainSettings/cropYears/${cropYear.id}")
                            cropYear.update(updateObject, ref)
                        } else {
                            val ref = FirebaseDatabase.getInstance().getReference("subscribers/${GeneralHelper.subscription.id}/grainSettings/cropYears/").push()
                            cropYear.update(updateObject, ref)
                        }
                        if(isDefault) {
                            GeneralHelper.grainSettings.update(hashMapOf("defaultCropYear" to cropYear.id))
                        }
                        // Update grain settings and refresh view
                        GeneralHelper.grainSettings.addCropYear(cropYear)
                        refreshCropYears()
                    }
                }, readOnly, null, GeneralHelper.grainSettings.defaultCropYear).show(requireActivity().supportFragmentManager, "dialog")
            }

            addGrowerRegistrationButton.isEnabled = true
            addGrowerRegistrationButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
            // Same new-item flow for grower registrations: a null registration, push() for an
            // empty id, and the default only set when ticked.
            addGrowerRegistrationButton.setOnClickListener { _ ->
                GrowerRegistrationDialogFragment.newInstance(object: GrowerRegistrationDialogFragment.OnFragmentInteractionListener {
                    override fun onGrowerRegistrationSelected(
                        registration: GrowerRegistration,
                        isDefault: Boolean
                    ) {
                        val updateObject = hashMapOf(
                            "regoName" to registration.regoName,
                            "regoNumber" to registration.regoNumber
                        )
                        if(registration.id.isNotEmpty()) {
                            val ref = FirebaseDatabase.getInstance().getReference("subscribers/${GeneralHelper.subscription.id}/grainSettings/growerRegistrations/${registration.id}")
                            registration.update(updateObject, ref)
                        } else {
                            val ref = FirebaseDatabase.getInstance().getReference("subscribers/${GeneralHelper.subscription.id}/grainSettings/growerRegistrations/").push()
                            registration.update(updateObject, ref)
                        }
                        if(isDefault) {
                            GeneralHelper.grainSettings.update(hashMapOf("defaultRegistration" to registration.id))
                        }
                        // Update grain settings and refresh view
                        GeneralHelper.grainSettings.addGrowerRegistration(registration)
                        refreshGrowerRegistrations()
                    }
                }, readOnly, null, GeneralHelper.grainSettings.defaultRegistration).show(requireActivity().supportFragmentManager, "dialog")
            }

            // disclaimerFocusListener holds the disclaimer EditText itself. The listeners start
            // from ticketDisclaimer as read now, and each committed change goes to
            // grainSettings.update.
            val disclaimerFocusListener = binding.ticketDisclaimerEditText
            setupEditTextListeners(disclaimerFocusListener, GeneralHelper.grainSettings.ticketDisclaimer, true, object: OnEditTextStringValueChange {
                override fun onValueChangeListener(value: String) {
                    GeneralHelper.grainSettings.update(hashMapOf("ticketDisclaimer" to value))
                }
            })
        } else {
            addCropYearButton.isEnabled = false
            addCropYearButton.setTextColor(Color.DKGRAY)
            addGrowerRegistrationButton.isEnabled = false
            addGrowerRegistrationButton.setTextColor(Color.DKGRAY)
        }

        // Retrieve and cache the system's default "short" animation time.
        shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Sets up the info icon, fills both adapters from grainSettings, and prepares the disclaimer
     * field. For each adapter the order is list, default, sort, edit flag, then
     * notifyDataSetChanged, so the redraw sees the sorted list with its default marked.
     */
    private fun setupDetails(view: View) {

        // Grain Settings Info on click listener
        val infoImageView: ImageView = view.findViewById(R.id.grain_settings_info_image)
        infoImageView.setOnClickListener { _ ->
            GeneralHelper.displayAlert(
                requireContext(),
                "Grain Settings",
                "Can enter Crop Years, Grower Registrations (for example NGR) as well as a disclaimer to show at the bottom of every ingoing/outgoing grain ticket"
            )
        }

        cropYearsAdapter.setCropYears(GeneralHelper.grainSettings.cropYears)
        cropYearsAdapter.setDefaultCropYear(GeneralHelper.grainSettings.defaultCropYear)
        cropYearsAdapter.sortCropYears()
        cropYearsAdapter.setCanEdit(!readOnly)
        cropYearsAdapter.notifyDataSetChanged()

        registrationsAdapter.setRegistrations(GeneralHelper.grainSettings.growerRegistrations)
        registrationsAdapter.setDefaultRegistration(GeneralHelper.grainSettings.defaultRegistration)
        registrationsAdapter.sortRegistrations()
        registrationsAdapter.setCanEdit(!readOnly)
        registrationsAdapter.notifyDataSetChanged()

        // Ticket disclaimer
        val ticketDisclaimerEditText = view.findViewById<EditText>(R.id.ticket_disclaimer_edit_text)
        // An empty disclaimer is shown as real field text. Editors get the grey
        // disclaimer_empty_message, which is skipped while the field has focus so typing is not
        // overwritten. Read-only users get a disabled, grey none. For editors, the focus listener
        // clears the placeholder when they tap in.
        if(GeneralHelper.grainSettings.ticketDisclaimer.isEmpty()) {
            if(!readOnly) {
                if (!ticketDisclaimerEditText.hasFocus()) {
                    ticketDisclaimerEditText.setText(getString(R.string.disclaimer_empty_message))
                    ticketDisclaimerEditText.setTextColor(Color.argb(255, 128, 128, 128))
                }
            } else {
                ticketDisclaimerEditText.setText(getString(R.string.none))
                ticketDisclaimerEditText.setTextColor(Color.DKGRAY)
                ticketDisclaimerEditText.isEnabled = false
            }
        } else {
            // A saved disclaimer is shown as it is; only read-only users get grey, disabled text.
            ticketDisclaimerEditText.setText(GeneralHelper.grainSettings.ticketDisclaimer)
            if(!readOnly) {
                ticketDisclaimerEditText.isEnabled = true
            } else {
                ticketDisclaimerEditText.setTextColor(Color.DKGRAY)
                ticketDisclaimerEditText.isEnabled = false
            }
        }
    }

    /**
     * Reloads crop years after a save from the dialog callbacks. Unlike setupDetails, it leaves
     * the adapter's edit flag as it was.
     */
    internal fun refreshCropYears() {
        cropYearsAdapter.setCropYears(GeneralHelper.grainSettings.cropYears)
        cropYearsAdapter.setDefaultCropYear(GeneralHelper.grainSettings.defaultCropYear)
        cropYearsAdapter.sortCropYears()
        cropYearsAdapter.notifyDataSetChanged()
    }

    /**
     * Registration counterpart of refreshCropYears, called after a registration dialog saves.
     */
    internal fun refreshGrowerRegistrations() {
        registrationsAdapter.setRegistrations(GeneralHelper.grainSettings.growerRegistrations)
        registrationsAdapter.setDefaultRegistration(GeneralHelper.grainSettings.defaultRegistration)
        registrationsAdapter.sortRegistrations()
        registrationsAdapter.notifyDataSetChanged()
    }

    /**
     * Enables left swipes on crop year rows, with dragging off: there are no drag directions and
     * onMove returns false. A swipe does not delete at once; it asks for confirmation first.
     */
    private fun initCropYearsSwipe() {
        val simpleItemTouchCallback = object: ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // This helper is attached only to the crop years list, whose holders are
                // CropYearsRecyclerViewAdapter.ViewHolder. A holder with no mItem does nothing.
                val holder = viewHolder as CropYearsRecyclerViewAdapter.ViewHolder
                val cropYear = holder.mItem
                if (cropYear != null) {
                    if (direction == ItemTouchHelper.LEFT) {
                        // Ask for confirmation before deleting the crop year
                        val alertBuilder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                        alertBuilder.setTitle("Delete Crop Year")
                        // Tapping outside or back puts the swiped row back, as Cancel does.
                        alertBuilder.setOnCancelListener { cropYearsAdapter.notifyDataSetChanged() }
                        alertBuilder.setMessage("Are you sure you wish to delete this crop year?")
                        alertBuilder.setNegativeButton(
                            "Cancel"
                        ) { di: DialogInterface, _: Int ->
                            cropYearsAdapter.notifyDataSetChanged()
                            di.dismiss()
                        }
                        alertBuilder.setPositiveButton(
                            "Delete"
                        ) { di: DialogInterface, _: Int ->
                            GeneralHelper.grainSettings.removeCropYear(cropYear.id)
                            db.child("subscribers/${GeneralHelper.subscription.id}/grainSettings/cropYears/${cropYear.id}").removeValue()
                            cropYearsAdapter.setCropYears(GeneralHelper.grainSettings.cropYears)
                            cropYearsAdapter.setDefaultCropYear(GeneralHelper.grainSettings.defaultCropYear)
                            cropYearsAdapter.sortCropYears()
                            cropYearsAdapter.notifyDataSetChanged()
                            di.dismiss()
                        }
                        val alert = alertBuilder.create()
                        alert.show()
                    }
                }
            }

            // Paints a delete strip behind the row as it slides left. Example: a 90-pixel row
            // gives height 30. With dX = -120, the strip covers the rightmost 120 pixels, and the
            // icon fills the box from right-60 to right-30 and from top+30 to bottom-30.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView: View = viewHolder.itemView
                    // Dividing by a Float keeps the fraction: a 100-pixel row gives about 33.33,
                    // not 33.
                    val height = (itemView.bottom - itemView.top) / 3.toFloat()
                    val p = Paint()

                    // Draw Rect with varying right side, equal to displacement dX
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(
                            itemView.right.toFloat() + dX, itemView.top.toFloat(),
                            itemView.right.toFloat(), itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(
                            resources,
                            R.drawable.ic_delete
                        )
                        val iconDest = RectF(
                            itemView.right
                                .toFloat() - 2 * height, itemView.top.toFloat() + height,
                            itemView.right
                                .toFloat() - height, itemView.bottom.toFloat() - height
                        )
                        c.drawBitmap(icon, null, iconDest, p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        // Attaches to cropYearsRecyclerView, which onCreateView has already set.
        itemTouchHelper.attachToRecyclerView(cropYearsRecyclerView)
    }

    /**
     * Mirrors initCropYearsSwipe for the grower registrations list: left swipe only, a
     * confirmation dialog, and the same strip and icon drawing.
     */
    private fun initRegistrationsSwipe() {
        val simpleItemTouchCallback = object: ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val holder = viewHolder as GrowerRegistrationsRecyclerViewAdapter.ViewHolder
                val registration = holder.mItem
                if (registration != null) {
                    if (direction == ItemTouchHelper.LEFT) {
                        // Ask for confirmation before deleting the registration
                        val alertBuilder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
                        alertBuilder.setTitle("Delete Grower Registration")
                        alertBuilder.setOnCancelListener { registrationsAdapter.notifyDataSetChanged() }
                        alertBuilder.setMessage("Are you sure you wish to delete this grower registration?")
                        alertBuilder.setNegativeButton(
                            "Cancel"
                        ) { di: DialogInterface, _: Int ->
                            registrationsAdapter.notifyDataSetChanged()
                            di.dismiss()
                        }
                        alertBuilder.setPositiveButton(
                            "Delete"
                        ) { di: DialogInterface, _: Int ->
                            GeneralHelper.grainSettings.removeGrowerRegistration(registration.id)
                            // The registration is removed locally first. Then its Firebase node is
                            // removed through db, and the list is rebuilt from grainSettings with
                            // the default re-read.
                            db.child("subscribers/${GeneralHelper.subscription.id}/grainSettings/growerRegistrations/${registration.id}").removeValue()
                            registrationsAdapter.setRegistrations(GeneralHelper.grainSettings.growerRegistrations)
                            registrationsAdapter.setDefaultRegistration(GeneralHelper.grainSettings.defaultRegistration)
                            registrationsAdapter.sortRegistrations()
                            registrationsAdapter.notifyDataSetChanged()
                            di.dismiss()
                        }
                        val alert = alertBuilder.create()
                        alert.show()
                    }
                }
            }

            // Same strip and icon drawing as the crop year list, with the icon box sized from a
            // third of the row height.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val itemView: View = viewHolder.itemView
                    val height = (itemView.bottom - itemView.top) / 3.toFloat()
                    val p = Paint()

                    // Draw Rect with varying right side, equal to displacement dX
                    if (dX < 0) {
                        p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
                        val background = RectF(
                            itemView.right.toFloat() + dX, itemView.top.toFloat(),
                            itemView.right.toFloat(), itemView.bottom.toFloat()
                        )
                        c.drawRect(background, p)
                        val icon = BitmapFactory.decodeResource(
                            resources,
                            R.drawable.ic_delete
                        )
                        val iconDest = RectF(
                            itemView.right
                                .toFloat() - 2 * height, itemView.top.toFloat() + height,
                            itemView.right
                                .toFloat() - height, itemView.bottom.toFloat() - height
                        )
                        c.drawBitmap(icon, null, iconDest, p)
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(registrationsRecyclerView)
    }

    /**
     * Receives a committed text change. The value may be empty when the field is cleared and focus
     * then leaves it.
     */
    interface OnEditTextStringValueChange {
        fun onValueChangeListener(value: String)
    }

    /**
     * currentValue is captured once here; these listeners compare against the value last saved,
     * starting from it. isNotes selects the disclaimer placeholder over blank text when an empty
     * field loses focus.
     */
    private fun setupEditTextListeners(editText: EditText, currentValue: String, isNotes: Boolean, listener: OnEditTextStringValueChange?) {
        // Mutable copy shared by both listeners. A value already saved by the Done key is
        // therefore not saved again when focus leaves.
        var savedValue = currentValue
        // Done saves only non-empty text and then consumes the action. Empty text, or any other
        // action, returns false so default handling continues. Clearing the field is saved only
        // when focus leaves it.
        editText.setOnEditorActionListener { v: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val remarksView = v as EditText
                if (remarksView.text.isNotEmpty()) {
                    val newValue = remarksView.text.toString()
                    if (newValue != savedValue) {
                        savedValue = newValue
                        listener?.onValueChangeListener(newValue)
                    }
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        // Losing focus saves any difference, an empty string included; gaining focus removes the
        // placeholder when nothing is saved.
        editText.onFocusChangeListener = OnFocusChangeListener { v: View, hasFocus: Boolean ->
            val editTextView = v as EditText
            if (!hasFocus) {
                val newValue = editTextView.text.toString()
                // Example: the saved value is empty, the user taps in and the field is cleared,
                // types nothing and leaves. Empty equals empty, so nothing is saved and the
                // placeholder branch below runs.
                if (newValue != savedValue) {
                    savedValue = newValue
                    listener?.onValueChangeListener(newValue)
                } else if (editTextView.text.isEmpty()) {
                    // Unchanged empty text gets grey placeholder content again: the disclaimer
                    // message when isNotes is true, otherwise blank text.
                    if (isNotes) {
                        editTextView.setText(getString(R.string.disclaimer_empty_message))
                    } else {
                        editTextView.setText("")
                    }
                    editTextView.setTextColor(Color.argb(255, 128, 128, 128))
                }
            } else {
                // Only when nothing is saved can the text be the placeholder, so only then is it
                // cleared and turned black for typing; a saved disclaimer stays in place for
                // editing.
                if (savedValue.isEmpty()) {
                    editTextView.setText("")
                    editTextView.setTextColor(Color.BLACK)
                }
            }
        }
    }

    /**
     * Row-tap callback for the crop year adapter; the id is matched against
     * grainSettings.cropYears.
     */
    interface OnCropYearListInteractionListener {
        fun onListInteractionListener(id: String)
    }

    /**
     * Row-tap callback for the registrations adapter; the id is matched against
     * grainSettings.growerRegistrations.
     */
    interface OnRegistrationListInteractionListener {
        fun onListInteractionListener(id: String)
    }
}
