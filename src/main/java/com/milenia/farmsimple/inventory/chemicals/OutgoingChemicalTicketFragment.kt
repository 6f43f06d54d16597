/*
 * Shows and edits one outgoing chemical inventory ticket, either as an alert dialog when a new
 * ticket is added or as a plain fragment for viewing history. onCreate takes the ticket and the
 * read-only flag from the arguments. onStart attaches realtime database listeners for chemicals,
 * users, depots, the linked activity and the ticket itself, and each listener clears its own
 * initial-load flag. Once all five flags are cleared, checkInitialLoadComplete hands the data to
 * the chemicals list adapter and redraws the form, and every later callback redraws the same way.
 * Edits reach the ticket through update calls or picker dialogs; the dialog's OK button validates
 * the ticket and commits it under a newly pushed key, while createPdf renders the ticket to a PDF
 * and opens it in a viewer.
 */
package com.milenia.farmsimple.inventory.chemicals

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.milenia.farmsimple.R
import com.milenia.farmsimple.databinding.FragmentChemicalOutgoingBinding
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.ChemicalDepotDialogFragment
import com.milenia.farmsimple.general.DateAndTimeFragment
import com.milenia.farmsimple.models.ChemicalDepotUsage
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.TankUnits
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.ChemicalDepot
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.ChemicalTicketLinkType
import com.milenia.farmsimple.models.inventory.ChemicalTicketSubType
import com.milenia.farmsimple.models.inventory.TicketStatus
import com.milenia.farmsimple.models.inventory.TicketType
import com.milenia.farmsimple.paddockActivities.irrigation.IrrigationDetailActivity
import com.milenia.farmsimple.paddockActivities.planting.PlantingDetailActivity
import com.milenia.farmsimple.paddockActivities.spraylog.SprayLogDetailActivity
import com.milenia.farmsimple.personnel.timesheets.UserDialogFragment
import com.milenia.farmsimple.utils.GeneralHelper.Factory
import com.milenia.farmsimple.utils.PdfHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Holds one ticket plus the lookup lists it is drawn against; every screen refresh reads from
 * these fields rather than querying the database directly.
 */
class OutgoingChemicalTicketFragment : BaseDialogFragment() {
	
	// MARK: - Variables
	
	private var ticket: ChemicalTicket? = null
	/**
	 * Starts read-only; onCreate switches it off for a freshly built ticket, and an explicit
	 * ARG_READ_ONLY argument overrides either value.
	 */
	private var readOnly: Boolean = true
	/**
	 * Filled by the chemicals observer with no repeated ids; the adapter, the chemical picker and
	 * the PDF export all look chemicals up by id here.
	 */
	var chemicals = ArrayList<Chemical>()
	var chemicalDepots = ArrayList<ChemicalDepot>()
	var users = ArrayList<FsUser>()
	
	/**
	 * Each of these five flags is cleared by the first callback of its own observer, or directly
	 * when that observer is skipped; checkInitialLoadComplete waits until all of them are false.
	 */
	var chemicalInitialLoad = true
	var usersInitialLoad = true
	var linkedActivityInitialLoad = true
	var ticketsInitialLoad = true
	var chemicalDepotsInitialLoad = true
	
	/**
	 * Goes false once, at the first full draw; after that every observer callback redraws
	 * immediately.
	 */
	var initialLoad = true
	/**
	 * Holds a SprayLog, Irrigation or Planting model that matches ticket.linkType, or null;
	 * activityClicked casts it to the type that matches.
	 */
	private var linkedActivity: Any? = null
	/**
	 * True only when enterprise features are available and depot usage is not disabled; it decides
	 * whether the depot row, the depot observer, the mandatory-depot check and the PDF depot row
	 * take part.
	 */
	private var depotsVisible = false
	/**
	 * Set by onCreateDialog so that onStart knows there is a dialog window to size.
	 */
	private var isDialog = false
	private var shortAnimationDuration: Int = 0
	
	// MARK: - Interfaces
	
	interface OnEditTextStringValueChange {
		/**
		 * Receives the field's text from setupEditTextListeners each time it differs from the
		 * value last reported.
		 */
		fun onValueChangeListener(value: String)
	}
	
	// MARK: - Object lifecycle
	
	private var _binding: FragmentChemicalOutgoingBinding? = null
	
	// This property is only valid between onCreateView and onDestroyView.
	private val binding get() = _binding!!
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		arguments?.let {
			if (it.containsKey(ARG_ITEM_ID)) {
				// Uses the typed getParcelable overload on API 33 and above and the deprecated
				// untyped one below it.
				val ticketArg =
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
						it.getParcelable(ARG_ITEM_ID, ChemicalTicket::class.java)
					else
						@Suppress("DEPRECATION") it.getParcelable<ChemicalTicket>(ARG_ITEM_ID)
				if (ticketArg != null) {
					this.ticket = ticketArg
				} else {
					readOnly = false
					linkedActivity = null
					
					// Seconds since the epoch as a Double; for example, 1700000000123 ms becomes
					// 1700000000.123.
					val now = Date().time.toDouble() / 1000
					this.ticket = ChemicalTicket()
					this.ticket!!.type = TicketType.Outgoing
					this.ticket!!.date = now
					this.ticket!!.status = TicketStatus.Active
					this.ticket!!.linkType = ChemicalTicketLinkType.SprayLog
					this.ticket!!.subType = ChemicalTicketSubType.Returned
					this.ticket!!.operatorId = Factory.user.id
					this.ticket!!.operatorName = Factory.user.name()
				}
			}
			// Read after the ticket branch, so an explicit flag wins over the false set for a new
			// ticket.
			if (it.containsKey(ARG_READ_ONLY)) {
				readOnly = it.getBoolean(ARG_READ_ONLY)
			}
		}
		
		// Computed once per fragment, so a change to the depot usage setting takes effect only on
		// the next onCreate.
		depotsVisible = Factory.enterpriseAvailable() && Factory.general.chemicalDepotUsage() != ChemicalDepotUsage.Disabled
	}
	
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// Inflated here so the dialog owns the view; onCreateView then reuses this binding instead
		// of inflating a second copy.
		_binding = FragmentChemicalOutgoingBinding.inflate(layoutInflater)
		val builder = AlertDialog.Builder(activity).setView(binding.root)
		builder.setTitle("Add Outgoing Ticket")
		
		builder.setNegativeButton("CANCEL") { dialog, _ -> dialog.dismiss() }
		// The listener is left null here and the real one is attached in the show listener,
		// because the built-in button handler dismisses on any click; this route lets a failed
		// doneClicked keep the dialog open.
		builder.setPositiveButton("OK", null)
		
		val dialog: AlertDialog = builder.create()
		dialog.setOnShowListener {
			val button: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
			button.setOnClickListener {
				binding.supplierEditText.clearFocus()
				binding.docketNoEditText.clearFocus()
				binding.editTextNotes.clearFocus() // Clear focus to update text in editText before doneClicked
				// Returns false after showing an error alert, and the dialog then stays up with
				// the user's input intact.
				if (doneClicked()) {
					dialog.dismiss()
				}
			}
		}
		isDialog = true
		return dialog
	}
	
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View? {
		// Already non-null when onCreateDialog inflated the binding for the dialog.
		if (_binding == null) {
			_binding = FragmentChemicalOutgoingBinding.inflate(inflater, container, false)
		}
		
		// Chemicals Recycler View Setup
		val recyclerView: RecyclerView = binding.ticketChemicalsList
		chemicalsRecyclerView = recyclerView
		recyclerView.layoutManager = LinearLayoutManager(activity)
		recyclerView.adapter = chemicalsAdapter
		// The adapter lists are emptied so that a recreated view shows nothing stale until
		// resetDisplay refills them after the initial load.
		chemicalsAdapter.clearTicketChemicals()
		chemicalsAdapter.clearChemicals()
		initChemicalSwipe()
		
		// This first pass draws from the ticket alone; the observers call it again once their data
		// arrives.
		setupTicketDetails(binding.root)
		
		// Text View Listeners
		binding.activityNameTextView.setOnClickListener {
			activityClicked()
		}
		binding.chemicalDepotTextView.setOnClickListener {
			chemicalDepotClicked()
		}
		binding.textViewDate.setOnClickListener {
			dateClicked()
		}
		binding.textViewOperator.setOnClickListener {
			operatorClicked()
		}
		// Each field starts its change tracking from the ticket value at view creation and writes
		// only its own key through ticket.update.
		setupEditTextListeners(binding.supplierEditText, ticket!!.supplier, false, object : OnEditTextStringValueChange {
			override fun onValueChangeListener(value: String) {
				ticket!!.update(hashMapOf("supplier" to value))
			}
		})
		setupEditTextListeners(binding.docketNoEditText, ticket!!.docketNo, false, object : OnEditTextStringValueChange {
			override fun onValueChangeListener(value: String) {
				ticket!!.update(hashMapOf("docketNo" to value))
			}
		})
		// Notes passes true, so an empty value falls back to the grey placeholder message instead
		// of a blank field.
		setupEditTextListeners(binding.editTextNotes, ticket!!.notes, true, object : OnEditTextStringValueChange {
			override fun onValueChangeListener(value: String) {
				ticket!!.update(hashMapOf("notes" to value))
			}
		})
		
		shortAnimationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)
		
		// Sets the host activity's title, not the dialog's.
		if (readOnly) {
			requireActivity().setTitle("Outgoing Ticket History")
		}
		
		return binding.root
	}
	
	override fun onDestroyView() {
		super.onDestroyView()
		// Cleared so that late database callbacks, which check view before drawing, do not reach
		// released views.
		_binding = null
	}
	
	override fun onStart() {
		super.onStart()
		
		// Stretches the dialog window to the full screen width while its height stays fitted to
		// the content.
		if (isDialog) {
			val dialog = dialog!!
			val width = ViewGroup.LayoutParams.MATCH_PARENT
			val height = ViewGroup.LayoutParams.WRAP_CONTENT
			dialog.window!!.setLayout(width, height)
		}
		
		// Observers
		setupChemicalsObservers()
		// Registered on every onStart; the list observers skip ids already present, so a restart
		// does not add duplicates.
		setupLinkedActivityObserver()
		setupUserObservers()
		
		if (depotsVisible) {
			setupChemicalDepotsObservers()
		} else {
			// Marked as loaded at once, because no depot observer exists to clear it.
			chemicalDepotsInitialLoad = false
		}
		
		// Ticket Observer
		val ref = db.child("subscribers/${Factory.subscription.id}/chemicalTickets/${ticket!!.id}")
		val childListener: ChildEventListener = object : ChildEventListener {
			override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
				// The child events that replay existing keys come before the first value callback
				// on the same node, so they are ignored while ticketsInitialLoad is still true.
				if (!ticketsInitialLoad) {
					ticket!!.updateFromSnapshot(dataSnapshot)
					if (view != null) {
						// Only additions redraw here; changes still end in a full redraw, because
						// the value listener below fires for them too and calls
						// checkInitialLoadComplete.
						setupTicketDetails(requireView())
					}
				}
			}
			
			override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
				if (!ticketsInitialLoad) {
					ticket!!.updateFromSnapshot(dataSnapshot)
				}
			}
			
			override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
			override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
			override fun onCancelled(databaseError: DatabaseError) {}
		}
		ref.addChildEventListener(childListener)
		appendChildFirebaseObserver(ref, childListener)
		val valueListener: ValueEventListener = object : ValueEventListener {
			// Fires first with the initial data and again on every later change to the node; after
			// the initial load, each call becomes a full redraw through resetDisplay.
			override fun onDataChange(snapshot: DataSnapshot) {
				ticketsInitialLoad = false
				checkInitialLoadComplete()
			}
			
			override fun onCancelled(databaseError: DatabaseError) {}
		}
		ref.addValueEventListener(valueListener)
		appendValueFirebaseObserver(ref, valueListener)
	}
	
	/**
	 * Keeps the chemical catalogue used to name and convert the ticket's chemicals; only the value
	 * listener takes part in the initial-load gate.
	 */
	private fun setupChemicalsObservers() {
		// Chemicals Observer
		val ref = db.child("subscribers/${Factory.subscription.id}/chemicals")
		val childListener: ChildEventListener = object : ChildEventListener {
			override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
				// A linear scan by id; a match leaves the existing entry untouched, and only
				// unseen ids are appended.
				var index = -1
				var counter = 0
				for (chem in chemicals) {
					if (chem.id == dataSnapshot.key) {
						index = counter
						break
					}
					counter++
				}
				if (index == -1) {
					chemicals.add(Chemical(dataSnapshot.key!!, dataSnapshot))
				}
			}
			
			override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
			override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
			override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
			override fun onCancelled(databaseError: DatabaseError) {}
		}
		ref.addChildEventListener(childListener)
		appendChildFirebaseObserver(ref, childListener)
		val valueListener: ValueEventListener = object : ValueEventListener {
			// Only marks the chemicals as loaded; the list itself is built by the child listener
			// above.
			override fun onDataChange(snapshot: DataSnapshot) {
				chemicalInitialLoad = false
				checkInitialLoadComplete()
			}
			
			override fun onCancelled(databaseError: DatabaseError) {}
		}
		ref.addValueEventListener(valueListener)
		appendValueFirebaseObserver(ref, valueListener)
	}
	
	/**
	 * Same pattern as the chemicals observer, but onStart attaches it only when depotsVisible is
	 * true.
	 */
	private fun setupChemicalDepotsObservers() {
		// Chemical Depots Observer
		val ref = db.child("subscribers/${Factory.subscription.id}/chemicalDepots")
		val childListener: ChildEventListener = object : ChildEventListener {
			override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
				var index = -1
				var counter = 0
				for (depot in chemicalDepots) {
					if (depot.id == dataSnapshot.key) {
						index = counter
						break
					}
					counter++
				}
				if (index == -1) {
					chemicalDepots.add(ChemicalDepot(dataSnapshot.key!!, dataSnapshot))
				}
			}
			
			override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
			override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
			override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
			override fun onCancelled(databaseError: DatabaseError) {}
		}
		ref.addChildEventListener(childListener)
		appendChildFirebaseObserver(ref, childListener)
		val valueListener: ValueEventListener = object : ValueEventListener {
			override fun onDataChange(snapshot: DataSnapshot) {
				chemicalDepotsInitialLoad = false
				checkInitialLoadComplete()
			}
			
			override fun onCancelled(databaseError: DatabaseError) {}
		}
		ref.addValueEventListener(valueListener)
		appendValueFirebaseObserver(ref, valueListener)
	}
	
	private fun setupUserObservers() {
		// Users Observer
		users.clear()
		
		// Users are cleared before listening, unlike chemicals and depots, so each onStart
		// rebuilds this list from the replayed child events.
		val ref = db.child("subscribers/${Factory.subscription.id}/users")
		val childListener: ChildEventListener = object : ChildEventListener {
			override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
				var index = -1
				var counter = 0
				for (user in users) {
					if (user.id == dataSnapshot.key) {
						index = counter
						break
					}
					counter++
				}
				if (index == -1) {
					users.add(FsUser(dataSnapshot.key!!, dataSnapshot))
				}
			}
			
			override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}
			override fun onChildRemoved(dataSnapshot: DataSnapshot) {}
			override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}
			override fun onCancelled(databaseError: DatabaseError) {}
		}
		ref.addChildEventListener(childListener)
		appendChildFirebaseObserver(ref, childListener)
		val valueListener: ValueEventListener = object : ValueEventListener {
			override fun onDataChange(snapshot: DataSnapshot) {
				usersInitialLoad = false
				checkInitialLoadComplete()
			}
			
			override fun onCancelled(databaseError: DatabaseError) {}
		}
		ref.addValueEventListener(valueListener)
		appendValueFirebaseObserver(ref, valueListener)
	}
	
	/**
	 * Loads the record the ticket is linked to, so that activityClicked has a model to hand to the
	 * detail screen.
	 */
	private fun setupLinkedActivityObserver() {
		// Linked Activity
		if (ticket != null && ticket!!.sprayLogId.isNotEmpty()) {
			// sprayLogId holds the linked record id for every link type, and
			// linkType.databaseString() picks the collection that record lives in.
			val ref = db.child("subscribers/${Factory.subscription.id}/${ticket!!.linkType.databaseString()}/${ticket!!.sprayLogId}")
			val valueListener: ValueEventListener = object : ValueEventListener {
				override fun onDataChange(dataSnapshot: DataSnapshot) {
					// Other link types store null, and activityClicked does nothing for them.
					when (ticket!!.linkType) {
						ChemicalTicketLinkType.SprayLog -> {
							linkedActivity = SprayLog(dataSnapshot.key!!, dataSnapshot)
						}
						ChemicalTicketLinkType.Irrigation -> {
							linkedActivity = Irrigation(dataSnapshot.key!!, dataSnapshot)
						}
						ChemicalTicketLinkType.Planting -> {
							linkedActivity = Planting(dataSnapshot.key!!, dataSnapshot)
						}
						else -> {
							linkedActivity = null
						}
					}
					linkedActivityInitialLoad = false
					checkInitialLoadComplete()
				}
				
				override fun onCancelled(databaseError: DatabaseError) {}
			}
			ref.addValueEventListener(valueListener)
			appendValueFirebaseObserver(ref, valueListener)
		} else {
			// With no linked id there is nothing to wait for, so the flag is cleared and
			// completion is checked straight away.
			linkedActivityInitialLoad = false
			checkInitialLoadComplete()
		}
	}
	
	/**
	 * Gate for the first draw. For example, if chemicals, users, depots and the ticket have
	 * reported but the linked activity has not, each call returns early; the linked activity's
	 * callback then clears the last flag, sets initialLoad to false and draws, and from then on
	 * every callback redraws.
	 */
	private fun checkInitialLoadComplete() {
		if (initialLoad) {
			if (linkedActivityInitialLoad || chemicalInitialLoad || usersInitialLoad || ticketsInitialLoad || chemicalDepotsInitialLoad) {
				return
			}
			initialLoad = false
			this.resetDisplay()
		} else {
			this.resetDisplay()
		}
	}
	
	/**
	 * Pushes the ticket's chemicals, the loaded catalogue and the ticket into the adapter, sorts
	 * them, sets editability and then redraws the form. The view check skips callbacks that arrive
	 * before the view exists or after it is destroyed.
	 */
	private fun resetDisplay() {
		if (view != null) {
			chemicalsAdapter.setTicketChemicals(ticket!!.chemicals)
			chemicalsAdapter.setChemicals(chemicals)
			chemicalsAdapter.setTicket(ticket!!)
			chemicalsAdapter.sortTickets()
			chemicalsAdapter.setCanEdit(Factory.user.chemicalInventoryEnabled() && !readOnly)
			chemicalsAdapter.notifyDataSetChanged()
			
			setupTicketDetails(requireView())
		}
	}
	
	/**
	 * A lighter refresh after a chemical is added or removed: only the ticket's chemical rows are
	 * replaced, and the form and catalogue stay as they are.
	 */
	private fun resetTicketChemicals() {
		if (view != null) {
			chemicalsAdapter.setTicketChemicals(ticket!!.chemicals)
			chemicalsAdapter.notifyDataSetChanged()
		}
	}
	
	/**
	 * Redraws every form field from the ticket. Editability is recomputed on each call from the
	 * user's inventory permission and readOnly, so the same method serves both the editable dialog
	 * and the history view.
	 */
	private fun setupTicketDetails(view: View) {
		if (ticket != null) {
			val canEdit = Factory.user.chemicalInventoryEnabled() && !readOnly
			
			// Chemical Depot
			if (depotsVisible) {
				// An empty depot name shows the "none" string.
				val chemicalDepotTextView: TextView = view.findViewById(R.id.chemical_depot_text_view)
				if (ticket!!.depotName.isNotEmpty()) {
					chemicalDepotTextView.text = ticket!!.depotName
				} else {
					chemicalDepotTextView.text = getString(R.string.none)
				}
				if (canEdit) {
					chemicalDepotTextView.isEnabled = true
				} else {
					chemicalDepotTextView.setTextColor(Color.DKGRAY)
					chemicalDepotTextView.isEnabled = false
				}
			} else {
				val chemicalDepotView: LinearLayout = view.findViewById(R.id.chemical_depot_view)
				chemicalDepotView.visibility = View.GONE
			}
			// Returned tickets show the supplier and docket fields and hide the linked activity;
			// every other sub type does the reverse.
			if (ticket!!.subType == ChemicalTicketSubType.Returned) {
				val subTypeLayout: LinearLayout = view.findViewById(R.id.sub_type_layout)
				subTypeLayout.visibility = View.VISIBLE
				
				val activityDetailLayout: LinearLayout = view.findViewById(R.id.activity_details)
				activityDetailLayout.visibility = View.GONE
				
				val returnedDetailsLayout: LinearLayout = view.findViewById(R.id.returned_details_layout)
				returnedDetailsLayout.visibility = View.VISIBLE
				
				val supplierEditText: EditText = view.findViewById(R.id.supplier_edit_text)
				// setText replaces whatever is in the field, including text the user is typing
				// when a redraw arrives.
				supplierEditText.setText(ticket!!.supplier)
				if (canEdit) {
					supplierEditText.setTextColor(Color.BLACK)
					supplierEditText.isEnabled = true
				} else {
					supplierEditText.setTextColor(Color.DKGRAY)
					supplierEditText.isEnabled = false
				}
				
				val docketNoEditText: EditText = view.findViewById(R.id.docket_no_edit_text)
				docketNoEditText.setText(ticket!!.docketNo)
				if (canEdit) {
					docketNoEditText.setTextColor(Color.BLACK)
					docketNoEditText.isEnabled = true
				} else {
					docketNoEditText.setTextColor(Color.DKGRAY)
					docketNoEditText.isEnabled = false
				}
			} else {
				val subTypeLayout: LinearLayout = view.findViewById(R.id.sub_type_layout)
				subTypeLayout.visibility = View.GONE
				
				val activityDetailLayout: LinearLayout = view.findViewById(R.id.activity_details)
				activityDetailLayout.visibility = View.VISIBLE
				
				val returnedDetailsLayout: LinearLayout = view.findViewById(R.id.returned_details_layout)
				returnedDetailsLayout.visibility = View.GONE
				
				// Activity Name
				val activityNameTextView: TextView = view.findViewById(R.id.activity_name_text_view)
				// A linked id shows the link type's title and the description, with the "unknown"
				// string when the description is empty.
				if (ticket!!.sprayLogId.isNotEmpty()) {
					val activityTypeTextView: TextView = view.findViewById(R.id.activity_type_text_view)
					activityTypeTextView.text = ticket!!.linkType.title()
					val activityDetailLayout: LinearLayout = view.findViewById(R.id.activity_details)
					activityDetailLayout.visibility = View.VISIBLE
					if (ticket!!.sprayLogDescription.isNotEmpty()) {
						activityNameTextView.text = ticket!!.sprayLogDescription
					} else {
						activityNameTextView.text = getString(R.string.unknown)
					}
				} else {
					// Without a link, editors see a "none" row, while read-only viewers get no
					// activity row at all.
					if (canEdit) {
						val activityTypeTextView: TextView = view.findViewById(R.id.activity_type_text_view)
						activityTypeTextView.text = getString(R.string.title_activity)
						val activityDetailLayout: LinearLayout = view.findViewById(R.id.activity_details)
						activityDetailLayout.visibility = View.VISIBLE
						activityNameTextView.text = getString(R.string.none)
					} else {
						val activityDetailLayout: LinearLayout = view.findViewById(R.id.activity_details)
						activityDetailLayout.visibility = View.GONE
					}
				}
			}
			// Date
			val dateTextView: TextView = view.findViewById(R.id.textViewDate)
			dateTextView.text = ticket!!.dateTimeString()
			if (canEdit) {
				dateTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
				dateTextView.isEnabled = true
			} else {
				dateTextView.setTextColor(Color.DKGRAY)
				dateTextView.isEnabled = false
			}
			
			// Operator
			val operatorTextView: TextView = view.findViewById(R.id.textViewOperator)
			operatorTextView.text = ticket!!.operatorName
			if (canEdit) {
				operatorTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
				operatorTextView.isEnabled = true
			} else {
				operatorTextView.setTextColor(Color.DKGRAY)
				operatorTextView.isEnabled = false
			}
			
			// Chemical Add Text View
			val addTextView: TextView = view.findViewById(R.id.addChemical)
			// Chemicals can be added only on editable returned tickets; for any other sub type the
			// add link is hidden.
			if (canEdit && ticket!!.subType == ChemicalTicketSubType.Returned) {
				addTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_link))
				addTextView.text = getString(R.string.add)
				addTextView.isEnabled = true
				addTextView.visibility = View.VISIBLE
				addTextView.setOnClickListener {
					// An empty id is passed here, where a row tap passes that row's chemical id;
					// the callback passes the result to appendChemical and refreshes only the
					// chemical rows.
					TicketChemicalFragment.newInstance(this.ticket!!, "", this.chemicals) { ticketChemical, _ ->
						ticket!!.appendChemical(ticketChemical)
						resetTicketChemicals()
					}.show(requireActivity().supportFragmentManager, "dialog")
				}
			} else {
				addTextView.setTextColor(Color.DKGRAY)
				addTextView.text = ""
				addTextView.isEnabled = false
				addTextView.visibility = View.GONE
			}
			
			// Notes
			val notesEditText: EditText = view.findViewById(R.id.editTextNotes)
			// An empty note shows the placeholder only while the field is unfocused, so a redraw
			// during typing into an empty note does not insert placeholder text.
			if (ticket!!.notes.isEmpty()) {
				if (canEdit) {
					if (!notesEditText.hasFocus()) {
						notesEditText.setText(getString(R.string.notes_empty_message))
						notesEditText.setTextColor(Color.argb(255, 128, 128, 128))
					}
				} else {
					// Read-only viewers see the "none" string instead of the placeholder message.
					notesEditText.setText(getString(R.string.none))
					notesEditText.setTextColor(Color.DKGRAY)
					notesEditText.isEnabled = false
				}
			} else {
				notesEditText.setText(ticket!!.notes)
				if (canEdit) {
					notesEditText.isEnabled = true
				} else {
					notesEditText.setTextColor(Color.DKGRAY)
					notesEditText.isEnabled = false
				}
			}
		}
	}
	
	/**
	 * Adds swipe-left-to-delete to the chemical list; dragging is off, with no drag directions and
	 * onMove returning false.
	 */
	private fun initChemicalSwipe() {
		val simpleSwipeCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
			
			override fun onMove(
				recyclerView: RecyclerView,
				viewHolder: RecyclerView.ViewHolder,
				target: RecyclerView.ViewHolder,
			): Boolean {
				return false
			}
			
			override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
				// Rebinding all rows first puts the swiped row back in place, so it is still shown
				// if the user cancels the confirmation.
				chemicalsAdapter.notifyDataSetChanged()
				// The cast relies on the rows coming from the attached
				// TicketChemicalRecyclerViewAdapter.
				val tickVH = viewHolder as TicketChemicalRecyclerViewAdapter.ViewHolder
				val ticketChemical = tickVH.mItem
				if (ticketChemical != null) {
					if (direction == ItemTouchHelper.LEFT) {  // Delete
						val builder = AlertDialog.Builder(context, R.style.SwipeDialogTheme)
						builder.setTitle("Remove Chemical from Ticket")
						builder.setMessage("Are you sure you wish to remove this chemical from the ticket?\n\nThis action cannot be undone")
						builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
						// Delete removes the chemical from the in-memory ticket first. A non-empty
						// url marks a ticket already saved by doneClicked, so the database nodes
						// for the chemical and its batch numbers are removed as well.
						builder.setPositiveButton("Delete") { dialog, _ ->
							val chemID = ticketChemical.id
							ticket!!.removeChemical(ticketChemical)
							if (ticket!!.url.isNotEmpty()) {
								db.child("subscribers/${Factory.subscription.id}/chemicalTickets/${ticket!!.id}/chemicals/${ticketChemical.id}").removeValue()
								
								// Ensure no other batch numbers in database for chemical
								val batchNos = ticket!!.batchNos.filter { it.chemId == chemID }
								if (batchNos.isNotEmpty()) {
									for (batchNo in batchNos) {
										if (batchNo.id.isNotEmpty()) {
											ticket!!.removeChemicalBatchNo(batchNo.id)
											db.child("subscribers/${Factory.subscription.id}/chemicalTickets/${ticket!!.id}/batchNos/${batchNo.id}").removeValue()
										}
									}
								}
								
							} else {
								// An unsaved ticket holds its batch numbers only in memory, so
								// they are dropped locally by chemical id.
								ticket!!.removeAllBatchNoForChem(chemID)
							}
							resetTicketChemicals()
							dialog.dismiss()
						}
						builder.create().show()
					}
				}
			}
			
			// Paints the swipe_delete colour behind the part of the row uncovered by a left swipe,
			// with the delete icon in a square one third of the row height. For example, a 150 px
			// row gives a 50 px icon placed 50 px in from the right edge and 50 px below the top,
			// which centres it vertically.
			override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
				
				if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
					
					val itemView: View = viewHolder.itemView
					val height = itemView.bottom.toFloat() - itemView.top.toFloat()
					val width = height / 3
					val p = Paint()
					
					if (dX < 0) {
						p.color = ResourcesCompat.getColor(resources, R.color.swipe_delete, null)
						// dX is negative, so the background runs from right + dX to the right edge
						// and grows with the swipe distance.
						val background = RectF(itemView.right.toFloat() + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
						c.drawRect(background, p)
						val icon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_delete)
						val icon_dest = RectF(itemView.right.toFloat() - 2 * width, itemView.top.toFloat() + width, itemView.right.toFloat() - width, itemView.bottom.toFloat() - width)
						c.drawBitmap(icon, null, icon_dest, p)
						// The default drawing, which moves the row by dX, is called only inside
						// this branch.
						super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
					}
				}
			}
		}
		val itemTouchHelper = ItemTouchHelper(simpleSwipeCallback)
		// chemicalsRecyclerView is set in onCreateView just before this call, so the helper
		// attaches to the current list.
		itemTouchHelper.attachToRecyclerView(chemicalsRecyclerView)
	}
	
	/**
	 * currentValue is captured once at setup. Every later comparison is against the value last
	 * reported, starting from that one.
	 */
	private fun setupEditTextListeners(editText: EditText, currentValue: String, isNotes: Boolean, listener: OnEditTextStringValueChange?) {
		var savedValue = currentValue
		// On the Done key, text is reported only when it is non-empty and differs from the saved
		// value; empty text is left unhandled, so the keyboard's default action runs and the focus
		// listener deals with the value.
		editText.setOnEditorActionListener { view, actionId, _ ->
			var handled = false
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				val editText = view as EditText
				if (editText.text.isNotEmpty()) {
					val newValue = editText.text.toString()
					if (newValue != savedValue) {
						savedValue = newValue
						listener?.onValueChangeListener(newValue)
					}
					handled = true
				}
			}
			handled
		}
		// When focus is lost with unchanged empty text, the grey placeholder is restored for notes
		// and a blank is restored for the other fields. Any other difference from savedValue is
		// reported, including clearing to "".
		editText.setOnFocusChangeListener { view, hasFocus ->
			val editText = view as EditText
			if (!hasFocus) {
				val newValue = editText.text.toString()
				// Example: with savedValue "A12", the user changes the field to "A13" and leaves
				// it; "A13" is reported and becomes savedValue, so leaving again without edits
				// reports nothing.
				if (newValue != savedValue) {
					savedValue = newValue
					listener?.onValueChangeListener(newValue)
				} else {
					if (editText.text.isEmpty()) {
						if (isNotes) {
							editText.setText(getString(R.string.notes_empty_message))
						} else {
							editText.setText("")
						}
						// This grey is undone by the focus-gain branch below, because reaching
						// this point means savedValue is empty.
						editText.setTextColor(Color.argb(255, 128, 128, 128))
					}
				}
			} else {
				// When focus is gained on a field whose saved value is empty, the placeholder text
				// is removed before typing starts, so it is never saved as a value.
				if (savedValue.isEmpty()) {
					editText.setText("")
					editText.setTextColor(Color.BLACK)
				}
			}
		}
	}
	
	// MARK: - IBActions
	
	private fun activityClicked() {
		// Opens the linked record's detail screen, passing the record under that screen's own
		// extra key along with the viewing_from_ticket flag. linkedActivity must already hold the
		// model loaded for the same link type.
		when (ticket!!.linkType) {
			ChemicalTicketLinkType.SprayLog -> {
				val intent = Intent(context, SprayLogDetailActivity::class.java)
				intent.putExtra("sprayLog", linkedActivity as SprayLog)
				intent.putExtra("viewing_from_ticket", true)
				startActivity(intent)
			}
			ChemicalTicketLinkType.Planting -> {
				val intent = Intent(context, PlantingDetailActivity::class.java)
				intent.putExtra("planting_record", linkedActivity as Planting)
				intent.putExtra("viewing_from_ticket", true)
				startActivity(intent)
			}
			ChemicalTicketLinkType.Irrigation -> {
				val intent = Intent(context, IrrigationDetailActivity::class.java)
				intent.putExtra("fragment_record", linkedActivity as Irrigation)
				intent.putExtra("viewing_from_ticket", true)
				startActivity(intent)
			}
			else -> {
			
			}
		}
	}
	
	/**
	 * Opens the depot picker with the ticket's depot preselected. Choosing a depot sets the id and
	 * name on the ticket, writes them through update and refreshes the label. Choosing none clears
	 * them, except when depots are mandatory and one is already set, in which case an error alert
	 * is shown and the ticket is left unchanged.
	 */
	private fun chemicalDepotClicked() {
		val dialogListFragment = ChemicalDepotDialogFragment(object: ChemicalDepotDialogFragment.OnFragmentInteractionListener {
			override fun onChemicalDepotSelected(chemicalDepot: ChemicalDepot?) {
				if (chemicalDepot != null) {
					ticket!!.depotId = chemicalDepot.id
					ticket!!.depotName = chemicalDepot.name
					ticket!!.update(hashMapOf("depotId" to chemicalDepot.id, "depotName" to chemicalDepot.name))
					binding.chemicalDepotTextView.text = ticket!!.depotName
				} else {
					if (depotsVisible && Factory.general.chemicalDepotUsage() == ChemicalDepotUsage.Mandatory && ticket!!.depotId.isNotEmpty()) {
						Factory.displayErrorAlert(context, "Chemical Depot must be specified")
						return
					}
					ticket!!.depotId = ""
					ticket!!.depotName = ""
					ticket!!.update(hashMapOf("depotId" to "", "depotName" to ""))
					binding.chemicalDepotTextView.text = getString(R.string.none)
				}
			}
		})
		dialogListFragment.chemicalDepotId = ticket!!.depotId
		dialogListFragment.show(requireActivity().supportFragmentManager, "dialog")
	}
	
	/**
	 * The picker starts at the ticket's date, and only a different value leads to an update call.
	 */
	private fun dateClicked() {
		val listener = object : DateAndTimeFragment.OnDateAndTimeChangeListener {
			override fun onDateAndTimeChange(date: Double) {
				if (date != ticket!!.date) {
					ticket!!.update(hashMapOf("date" to date))
				}
			}
		}
		DateAndTimeFragment(ticket!!.date, listener).show(requireActivity().supportFragmentManager, "dialog")
	}
	
	/**
	 * The picker preselects the current operator; a selection sets the id and name on the ticket,
	 * writes them through update and refreshes the label straight away.
	 */
	private fun operatorClicked() {
		val dialogListFragment = UserDialogFragment(object: UserDialogFragment.OnFragmentInteractionListener {
			override fun onUserSelected(user: FsUser) {
				ticket!!.operatorId = user.id
				ticket!!.operatorName = user.name()
				ticket!!.update(hashMapOf("operatorId" to user.id, "operatorName" to user.name()))
				binding.textViewOperator.text = ticket!!.operatorName
			}
		})
		dialogListFragment.dialogTitle = "Operator"
		dialogListFragment.userId = ticket!!.operatorId
		dialogListFragment.show(requireActivity().supportFragmentManager, "dialog")
	}
	
	/**
	 * Validates the ticket, then saves it. Returns false after an error alert when the ticket has
	 * no chemicals, or when depots are mandatory and none is set; the OK handler then keeps the
	 * dialog open.
	 */
	private fun doneClicked(): Boolean {
		if (ticket!!.chemicals.isEmpty()) {
			Factory.displayErrorAlert(context, "No chemicals were specified")
			return false
		} else if (depotsVisible && Factory.general.chemicalDepotUsage() == ChemicalDepotUsage.Mandatory && ticket!!.depotId.isEmpty()) {
			Factory.displayErrorAlert(context, "Chemical Depot must be specified")
			return false
		} else {
			
			// push() creates a new unique child key, and its full reference string becomes
			// ticket.url before commit; the swipe delete later treats a non-empty url as a saved
			// ticket.
			val newTickRef = db.child("subscribers/${Factory.subscription.id}/chemicalTickets").push()
			ticket!!.url = newTickRef.toString()
			ticket!!.commit()
		}
		return true
	}
	
	/**
	 * Builds a PDF with an "Exported by" table and a ticket details table, then for each chemical
	 * a name-and-actives table followed by a batch and amount table, then the notes. The file is
	 * written to the cache directory and opened in a PDF viewer.
	 */
	fun createPdf() {
		if (ticket != null) {
			val pdf = PdfHelper()
			// The export time, separate from ticket.date, which appears in the details table.
			val now = Date()
			
			pdf.subscriberName = Factory.general.name
			// Tickets with number 0 or below get the generic header instead of the built
			// identifier.
			if (ticket!!.number > 0) {
				pdf.pageHeader = "Outgoing Ticket ${ticket!!.buildIdentifier()}"
			} else {
				pdf.pageHeader = "Outgoing Chemical Ticket"
			}
			pdf.startNewPage()
			
			pdf.addLineSpacing(5)
			pdf.setFontSize(14)
			// A single rows list is reused for every table and cleared before each one.
			val contentTexts = ArrayList<ArrayList<String>>()
			
			// Digital Records Details
			contentTexts.add(arrayListOf("Subscriber", Factory.general.name))
			contentTexts.add(arrayListOf("User", Factory.user.name()))
			val formattedDate = DateFormat.getDateInstance(DateFormat.LONG).format(now)
			val formattedTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(now)
			contentTexts.add(arrayListOf("Date", "$formattedDate at $formattedTime"))
			pdf.drawTable(
				"Exported by", contentTexts.size, 2, 20f,
				arrayListOf(100f, 430f),
				1f, arrayListOf(1, 0),
				arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
				arrayListOf(Color.BLACK, Color.BLACK),
				false, contentTexts
			)
			pdf.addLineSpacing(20)
			
			// Ticket Details
			contentTexts.clear()
			contentTexts.add(arrayListOf("ID", ticket!!.buildIdentifier()))
			// Returned tickets list the supplier and docket; other sub types list the link type's
			// name with the linked description.
			if (ticket!!.subType == ChemicalTicketSubType.Returned) {
				contentTexts.add(arrayListOf("Type", "Returned to Supplier"))
				contentTexts.add(arrayListOf("Supplier", ticket!!.supplier))
				contentTexts.add(arrayListOf("Docket No.", ticket!!.docketNo))
			} else {
				contentTexts.add(arrayListOf(ticket!!.linkType.string(), ticket!!.sprayLogDescription))
			}
			
			// The depot row appears when depots are in use or when the ticket still names a depot,
			// and shows "None" when the name is empty.
			if (depotsVisible || ticket!!.depotName.isNotEmpty()) {
				if (ticket!!.depotName.isNotEmpty()) {
					contentTexts.add(arrayListOf("Chemical Depot", ticket!!.depotName))
				} else {
					contentTexts.add(arrayListOf("Chemical Depot", "None"))
				}
			}
			
			contentTexts.add(arrayListOf("Date", ticket!!.dateTimeString()))
			contentTexts.add(arrayListOf("Operator", ticket!!.operatorName))
			
			pdf.drawTable(
				"Outgoing Ticket Details", contentTexts.size, 2, 20f,
				arrayListOf(190f, 340f),
				1f, arrayListOf(1, 0),
				arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
				arrayListOf(Color.BLACK, Color.BLACK),
				false, contentTexts
			)
			pdf.addLineSpacing(20)
			
			// Chemical Details
			if (ticket!!.chemicals.isNotEmpty()) {
				// These defaults are reset for each chemical, so a chemical missing from the
				// catalogue prints as "Unknown" with "Not specified" actives, no resistance group
				// and its raw amount in litres.
				var units = TankUnits.Litres
				var chemicalName: String
				var chemicalResistanceGroup = ""
				var chemicalActives: String
				var amount: Double
				
				for (ticketChemical in ticket!!.chemicals) {
					contentTexts.clear()
					chemicalName = "Unknown"
					chemicalActives = "Not specified"
					chemicalResistanceGroup = ""
					amount = ticketChemical.amount
					units = TankUnits.Litres
					
					if (ticketChemical.id.isNotEmpty()) {
						val chemical = chemicals.firstOrNull { it.id == ticketChemical.id }
						if (chemical != null) {
							chemicalName = chemical.name
							chemicalActives = chemical.actives
							chemicalResistanceGroup = chemical.resistanceGroup
							// The amount is treated as being in the chemical's inventory units;
							// when the current inventory units differ it is converted for
							// printing, otherwise it prints as stored.
							val ticketUnits = chemical.inventoryUnits()
							units = chemical.currentInventoryUnits()
							if (ticketUnits != units) {
								amount = ticketUnits.convertAmount(amount, units)
							} else {
								units = ticketUnits
							}
						}
					}
					
					contentTexts.add(arrayListOf("Actives", chemicalActives))
					pdf.drawTable(
						chemicalName, contentTexts.size, 2, 20f,
						arrayListOf(100f, 430f),
						1f, arrayListOf(1, 0),
						arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT),
						arrayListOf(Color.BLACK, Color.BLACK),
						false, contentTexts
					)
					
					contentTexts.clear()
					
					// Batch Nos
					val chemBatchNos = ticketChemical.batchNumbers(ticket!!.batchNos)
					// Each batch number returned for this chemical adds a four-column row, placed
					// before the final resistance group and amount row.
					if (chemBatchNos.isNotEmpty()) {
						for (batchNo in chemBatchNos) {
							contentTexts.add(arrayListOf("Batch No.", batchNo.batchNo, "DOM", batchNo.dom))
						}
					}
					
					contentTexts.add(arrayListOf("Resistance Group", chemicalResistanceGroup, "Amount", "${Factory.doubleToString(amount)} ${units.short()}"))
					
					pdf.drawTable(
						"", contentTexts.size, 4, 20f,
						arrayListOf(100f, 165f, 100f, 165f),
						1f, arrayListOf(1, 0, 1, 0),
						arrayListOf(Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT, Paint.Align.LEFT),
						arrayListOf(Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK),
						false, contentTexts
					)
					pdf.addLineSpacing(20)
				}
			} else {
				pdf.setFontSize(14)
				pdf.addStandardTextWithHeader("Chemicals/Additives", "None", 20)
			}
			
			pdf.setFontSize(14)
			if (ticket!!.notes.isEmpty()) {
				pdf.addStandardTextWithHeader("Notes", "None", 20)
			} else {
				pdf.addStandardTextWithHeader("Notes", ticket!!.notes, 20)
			}
			pdf.setFontSize(20)
			
			// Create and display PDF in intent
			val file = File(requireActivity().cacheDir, "Outgoing_Chemical_Ticket.pdf")
			// The file name is fixed, so each export replaces the previous file in the cache
			// directory.
			pdf.finishPage()
			pdf.writeToFile(file)
			
			// The authority must match a FileProvider declared for packageName + ".fileprovider"
			// in the manifest, or getUriForFile throws.
			val uri: Uri = FileProvider.getUriForFile(
				requireContext(),
				requireActivity().applicationContext.packageName + ".fileprovider",
				file
			)
			val shareIntent = Intent(Intent.ACTION_VIEW).apply {
				setDataAndType(uri, "application/pdf")
				// The read grant lets the viewer open the content URI, and NO_HISTORY keeps the
				// viewer out of the back stack once the user leaves it.
				addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
			}
			startActivity(shareIntent)
		}
	}
	
	// MARK: - RECYCLER ADAPTER
	
	interface OnChemicalListInteractionListener {
		/**
		 * Row tap callback from the adapter, carrying the tapped ticket chemical's id.
		 */
		fun onListInteractionListener(chemId: String)
	}
	
	/**
	 * Set in onCreateView and used by initChemicalSwipe to attach the swipe helper.
	 */
	private var chemicalsRecyclerView: RecyclerView? = null
	
	/**
	 * Built together with the fragment, so it outlives view recreation, and onCreateView clears
	 * its lists each time. A tap opens the chemical editor only when the user has inventory access
	 * and readOnly is false, and both are read at tap time.
	 */
	private val chemicalsAdapter: TicketChemicalRecyclerViewAdapter =
		TicketChemicalRecyclerViewAdapter(
			object : OnChemicalListInteractionListener { // Click Listener
				override fun onListInteractionListener(chemId: String) {
					if (Factory.user.chemicalInventoryEnabled() && !readOnly) {
						// The qualified this@ refers to the fragment rather than the anonymous
						// listener; the callback passes the result to appendChemical and refreshes
						// only the chemical rows.
						TicketChemicalFragment.newInstance(this@OutgoingChemicalTicketFragment.ticket!!, chemId, this@OutgoingChemicalTicketFragment.chemicals) { ticketChemical, _ ->
							ticket!!.appendChemical(ticketChemical)
							resetTicketChemicals()
						}.show(requireActivity().supportFragmentManager, "dialog")
					}
				}
			}
		)
	
	// MARK: - OBJECT HELPER
	companion object {
		const val ARG_ITEM_ID = "item_id"
		const val ARG_READ_ONLY = "read_only"
		
		// Supplies both arguments, so onCreate loads this ticket and takes readOnly from the
		// caller.
		fun newInstance(ticket: ChemicalTicket, readOnly: Boolean): OutgoingChemicalTicketFragment {
			val fragment = OutgoingChemicalTicketFragment()
			val args = Bundle()
			args.putParcelable(ARG_ITEM_ID, ticket)
			args.putBoolean(ARG_READ_ONLY, readOnly)
			fragment.arguments = args
			return fragment
		}
	}
			
}
