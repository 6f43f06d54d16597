/*
 * Shows a purchase order's supplier name, address and phone in a dialog, with a hybrid map that
 * marks the supplier's stored coordinates. onCreateDialog inflates the view and creates the
 * location and Places clients. onStart then fetches the user's position when permitted and fills
 * the fields, and onStop stops location updates. Edits are written back one field at a time
 * through record.update, either on the keyboard's done action or when a field loses focus. A
 * Places autocomplete search, biased to an area around the user, replaces every supplier field at
 * once and moves the marker. record must be set before the dialog starts, because every use
 * dereferences it with !!.
 */
package com.milenia.farmsimple.jobs.purchaseOrders

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseDialogFragment
import com.milenia.farmsimple.general.FsMapView
import com.milenia.farmsimple.models.jobs.PurchaseOrder
import com.milenia.farmsimple.utils.MapsHelper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

class SupplierDialogFragment : BaseDialogFragment(), OnMapReadyCallback {

    /**
     * When false, setupSupplierDetails disables and greys the three fields and hides the search
     * icon, so it must be set before onStart.
     */
    var editingEnabled = true

    private var dialogView: View? = null

    /**
     * Set by each field's focus listener; onStop clears its focus so that the focus-loss listener
     * saves text still being typed.
     */
    private var activeField: EditText? = null

    /**
     * Gates getUserLocation in onStart; nothing in this class changes it.
     */
    private var locationEnabled = true

    /**
     * Stays null until onMapReady, and showMap relies on that to call getMapAsync only once.
     */
    private var map: GoogleMap? = null

    /**
     * Holds the single supplier marker so that a new autocomplete result can remove it before
     * placing another.
     */
    private var marker: Marker? = null

    var record: PurchaseOrder? = null

    private lateinit var placesClient: PlacesClient

    lateinit var fusedLocationClient: FusedLocationProviderClient

    var locationCallback: LocationCallback? = null

    /**
     * Filled from the last known fix or from the first location update, and used only to bias
     * autocomplete; null means no bias.
     */
    var userLocation: Location? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialogView = requireActivity().layoutInflater.inflate(R.layout.fragment_supplier_view, null)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        placesClient = Places.createClient(requireContext())

        // The map view must receive onCreate with the saved state before it can load, and it stays
        // hidden until showMap confirms the record has coordinates.
        dialogMapView = dialogView!!.findViewById<FsMapView>(R.id.supplier_map_view).apply {
            onCreate(savedInstanceState)
            visibility = View.GONE
        }

        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)

        // DONE only dismisses, because each field's listeners have already written its changes to
        // the record.
        builder.setPositiveButton("DONE") { dialog, _ ->
            dialog.dismiss()
        }

        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        if (locationEnabled) {
            getUserLocation()
        }

        // Sizing is done here because the dialog window exists only after onCreateDialog has built
        // the dialog.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // The no-map text is shown first, and showMap hides it again when the record has
        // coordinates.
        dialogView!!.findViewById<TextView>(R.id.no_supplier_map_text_view).visibility = View.VISIBLE
        setupSupplierDetails(dialogView!!)
    }

    override fun onStop() {
        super.onStop()
        // Stops a location request that is still pending, such as one whose first update has not
        // arrived yet.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        activeField?.clearFocus()
    }

    private fun setupSupplierDetails(view: View) {
        showMap()

        view.findViewById<EditText>(R.id.supplier_name_edit_text).apply {
            setText(record!!.supplierName)

            val autocompleteSearchImageView = view.findViewById<ImageView>(R.id.autocomplete_search_image)
            view.findViewById<EditText>(R.id.supplier_address_edit_text).setText(record!!.supplierAddress)
            view.findViewById<EditText>(R.id.supplier_phone_edit_text).setText(record!!.supplierPhone)

            if (editingEnabled) {
                autocompleteSearchImageView.visibility = View.VISIBLE
                autocompleteSearchImageView.setOnClickListener {
                    showPlaceAutocomplete()
                }

                // Each listener starts from the value already on the record, so a field left
                // unchanged triggers no update.
                setupEditTextListeners(this, "supplierName", record!!.supplierName)
                setupEditTextListeners(view.findViewById(R.id.supplier_address_edit_text), "supplierAddress", record!!.supplierAddress)
                setupEditTextListeners(view.findViewById(R.id.supplier_phone_edit_text), "supplierPhone", record!!.supplierPhone)

            }else{
                // Inside apply, isEnabled and setTextColor act on the name field.
                isEnabled = false
                setTextColor(Color.DKGRAY)
                autocompleteSearchImageView.visibility = View.GONE
                view.findViewById<EditText>(R.id.supplier_address_edit_text).apply {
                    isEnabled = false
                    setTextColor(Color.DKGRAY)
                }
                view.findViewById<EditText>(R.id.supplier_phone_edit_text).apply {
                    isEnabled = false
                    setTextColor(Color.DKGRAY)
                }
            }
        }
    }

    /**
     * Without the fine location permission, this only requests it with code 51, and userLocation
     * keeps its previous value.
     */
    private fun getUserLocation() {
        // 51 is the fine location permission request code
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 51)
        else {
            fusedLocationClient.lastLocation.addOnSuccessListener {location ->
                if(location == null){
                    // lastLocation can succeed with null when no recent fix exists. In that case
                    // one high-accuracy update is requested at a 1000 ms interval.
                    val builder = LocationRequest().apply {
                        interval = 1000L
                        fastestInterval = 1000L
                        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    }

                    // The callback is created once and reused, so onStop can remove the same
                    // object that was registered.
                    if(locationCallback == null) {
                        locationCallback = object : LocationCallback() {
                            override fun onLocationResult(p0: LocationResult) {
                                super.onLocationResult(p0)
                                val location = p0.locations
                                // The callback unregisters itself on its first result, so it makes
                                // one reading and then stops, keeping only the first location of
                                // that batch.
                                fusedLocationClient.removeLocationUpdates(locationCallback!!)
                                userLocation = location[0]
                            }
                        }
                    }

                    fusedLocationClient.requestLocationUpdates(builder, locationCallback!!, Looper.getMainLooper())
                } else
                    userLocation = location
            }
        }
    }

    private fun showPlaceAutocomplete() {
        val fields = listOf(
            Place.Field.NAME,
            Place.Field.ID,
            Place.Field.ADDRESS,
            Place.Field.PHONE_NUMBER,
            Place.Field.LAT_LNG
        )

        val centerPoint: RectangularBounds?

        if(userLocation != null) {
            // The second element of the returned pair is passed as the southwest corner and the
            // first as the northeast corner.
            val bounds = MapsHelper.getSquareFromLocation(userLocation!!, 100.0)
            centerPoint = RectangularBounds.newInstance(bounds.second, bounds.first)
        } else
            centerPoint = null


        // The search opens full screen, requests these five place fields, and is limited to
        // establishments. A null bias leaves results unbiased.
        val intent = Autocomplete.IntentBuilder(
            AutocompleteActivityMode.FULLSCREEN,
            fields
        ).setTypesFilter(listOf("establishment")).setLocationBias(centerPoint).build(requireContext())

        // The fragment's own startActivityForResult routes the result back to onActivityResult
        // here, where it is matched by AUTOCOMPLETE_REQUEST_CODE.
        startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            when (resultCode) {
                RESULT_OK -> {
                    data?.let {
                        val place = Autocomplete.getPlaceFromIntent(data)
                        Toast.makeText(context, place.name, Toast.LENGTH_SHORT).show()

                        // Missing values become "" or 0.0. For example, a place with no phone
                        // number stores supplierPhone as "", and one with no coordinates stores
                        // 0.0 for both supplierLat and supplierLng.
                        val updateMap = hashMapOf<String, Any>(
                            "supplierAddress" to (place.address ?: ""),
                            "supplierName" to (place.name ?: ""),
                            "supplierPhone" to (place.phoneNumber ?: ""),
                            "supplierPlaceId" to (place.id ?: ""),
                            "supplierLat" to (place.latLng?.latitude ?: 0.0),
                            "supplierLng" to (place.latLng?.longitude ?: 0.0)
                        )

                        record!!.update(updateMap)

                        // The old marker is removed first, so at most one supplier marker shows.
                        marker?.remove()

                        if(map != null) {
                            val builder = LatLngBounds.Builder()
                            MarkerOptions().position(place.latLng!!).also {
                                builder.include(it.position)
                                marker = map!!.addMarker(it)
                            }

                            // Zoom 18 matches the zoom that onMapReady uses for stored
                            // coordinates.
                            map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(place.latLng!!, 18F))
                        } else
                            showMap()

                        // Refills the fields with the new values and replaces their listeners, so
                        // each saved value restarts from the updated record.
                        setupSupplierDetails(dialogView!!)
                    }

                }
                // An error result only shows its status message. Any other result code, such as a
                // cancel, does nothing.
                AutocompleteActivity.RESULT_ERROR -> {

                    data?.let {
                        val status = Autocomplete.getStatusFromIntent(data)
                        Toast.makeText(context, status.statusMessage, Toast.LENGTH_SHORT).show()
                    }

                }
            }
            return
        } else
            return super.onActivityResult(requestCode, resultCode, data)
    }

    private fun showMap() {
        //Check if the selected record has location data
        if (record!!.hasLocation()) {

            //Hide the text view
            dialogView!!.findViewById<TextView>(R.id.no_supplier_map_text_view).visibility = View.GONE

            dialogView!!.findViewById<FsMapView>(R.id.supplier_map_view).apply {
                visibility = View.VISIBLE

                //Call the onResume otherwise the map wont load
                onResume()

                // getMapAsync is requested only while no map exists, so repeated showMap calls
                // don't register onMapReady again.
                if (map == null)
                    getMapAsync(this@SupplierDialogFragment)
            }
        } else
        //Show the text view to inform the user that no location data is available
            dialogView!!.findViewById<TextView>(R.id.no_supplier_map_text_view).visibility = View.VISIBLE
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Any exception during map setup is caught and ignored, which leaves the dialog usable
        // without a marker.
        try {
            map = googleMap
            map!!.mapType = GoogleMap.MAP_TYPE_HYBRID
            // The marker is redrawn only after the map has loaded. clear removes anything drawn
            // earlier before the marker is placed at the record's coordinates.
            map!!.setOnMapLoadedCallback {
                map!!.clear()

                val builder = LatLngBounds.Builder()
                var latLng = LatLng(record!!.supplierLat!!, record!!.supplierLng!!)

                MarkerOptions().position(latLng).also {
                    builder.include(it.position)
                    marker = map!!.addMarker(it)
                }

                val cu = CameraUpdateFactory.newLatLngZoom(latLng, 18f)
                map!!.moveCamera(cu)
            }
        } catch (ex: Throwable){

        }
    }

    /**
     * savedValue is shared by the two listeners created in one call, so a write made by either one
     * stops the other from repeating it. For example, with "Acme" on record, clearing the field
     * and pressing done writes "", and the later focus loss then sees empty text and an empty
     * savedValue and writes nothing.
     */
    private fun setupEditTextListeners(
        editText: EditText,
        key: String,
        currentValue: String
    ) {
        var savedValue = currentValue
        editText.setOnEditorActionListener { view, actionId, _ ->
            var finished = false

            // finished becomes true only for non-empty text. Returning false for empty text lets
            // the default done handling run.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                //If the text inside the edit text is blank, we remove the field
                if ((view as EditText).text.isEmpty()) {
                    if (savedValue.isNotEmpty())
                        record!!.update(hashMapOf(Pair(key, "")))
                    savedValue = ""
                } else if (view.text.isNotEmpty()) {
                    if (view.text.toString() != savedValue)
                        record!!.update(hashMapOf(Pair(key, view.text.toString())))
                    savedValue = view.text.toString()
                    finished = true
                }

            }
            finished
        }

        // The focus listener repeats the done-action rules when focus leaves a field, and tracks
        // activeField while a field has focus.
        editText.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                activeField = null
                if ((view as EditText).text.isEmpty()) {
                    if (savedValue.isNotEmpty())
                        record!!.update(hashMapOf(Pair(key, "")))
                    savedValue = ""
                } else if (view.text.toString() != savedValue) {
                    record!!.update(hashMapOf(Pair(key, view.text.toString())))
                    savedValue = view.text.toString()
                }
            } else
                activeField = view as EditText
        }
    }

    companion object {
        /**
         * Lets onActivityResult tell the autocomplete result apart from other results, which it
         * passes to the superclass.
         */
        private const val AUTOCOMPLETE_REQUEST_CODE = 303
    }

}
