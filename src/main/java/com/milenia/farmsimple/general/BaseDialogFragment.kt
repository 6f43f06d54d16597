package com.milenia.farmsimple.general

import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Dialog base that tracks Firebase listeners and detaches all of them when the dialog stops, and
 * pauses and destroys the map view it shows.
 */
open class BaseDialogFragment: DialogFragment() {

    var db = FirebaseDatabase.getInstance().reference

    private val firebaseValueRefs = ArrayList<DatabaseReference>()
    private val firebaseValueHandles = ArrayList<ValueEventListener>()
    private val firebaseChildRefs = ArrayList<DatabaseReference>()
    private val firebaseChildHandles = ArrayList<ChildEventListener>()

    /**
     * The map view the dialog shows, if any. When shown it is paused at stop, as the dialog
     * resumes it when its next start loads the map again, and it is destroyed with the dialog.
     */
    protected var dialogMapView: FsMapView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        firebaseValueRefs.clear()
        firebaseValueHandles.clear()
        firebaseChildRefs.clear()
        firebaseChildHandles.clear()
    }

    /**
     * Listeners added while shown stop firing once the dialog stops. They are not re-added
     * automatically on a later start.
     */
    override fun onStop() {
        super.onStop()

        removeAllFirebaseObservers()
        dialogMapView?.let { if (it.visibility == View.VISIBLE) it.onPause() }
    }

    override fun onDestroy() {
        dialogMapView?.onDestroy()
        super.onDestroy()
    }

    /**
     * Parallel lists paired by index. Always append a ref and its listener together.
     */
    fun appendValueFirebaseObserver(ref: DatabaseReference, handle: ValueEventListener) {
        firebaseValueRefs.add(ref)
        firebaseValueHandles.add(handle)
    }

    fun appendChildFirebaseObserver(ref: DatabaseReference, handle: ChildEventListener) {
        firebaseChildRefs.add(ref)
        firebaseChildHandles.add(handle)
    }

    fun removeAllFirebaseObservers() {
        for (i in firebaseValueHandles.indices)
            firebaseValueRefs[i].removeEventListener(firebaseValueHandles[i])

        for (i in firebaseChildHandles.indices)
            firebaseChildRefs[i].removeEventListener(firebaseChildHandles[i])

        firebaseValueRefs.clear()
        firebaseValueHandles.clear()
        firebaseChildRefs.clear()
        firebaseChildHandles.clear()
    }

}
