package com.milenia.farmsimple.general

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

open class BaseFragment : Fragment() {

    /**
     * Refs and listeners live in parallel lists where index i of a refs list pairs with index i of
     * its handles list, so each append adds to both lists together.
     */
    private val firebaseValueRefs = ArrayList<DatabaseReference>()
    private val firebaseValueHandles = ArrayList<ValueEventListener>()
    private val firebaseChildRefs = ArrayList<DatabaseReference>()
    private val firebaseChildHandles = ArrayList<ChildEventListener>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        firebaseValueRefs.clear()
        firebaseValueHandles.clear()
        firebaseChildRefs.clear()
        firebaseChildHandles.clear()
    }

    override fun onDestroy() {
        super.onDestroy()

        removeAllFirebaseObservers()
    }

    fun appendValueFirebaseObserver(ref: DatabaseReference, handle: ValueEventListener) {
        firebaseValueRefs.add(ref)
        firebaseValueHandles.add(handle)
    }

    fun appendChildFirebaseObserver(ref: DatabaseReference, handle: ChildEventListener) {
        firebaseChildRefs.add(ref)
        firebaseChildHandles.add(handle)
    }

    /**
     * A charged-out query reports its whole result each time. The keys of its previous result
     * (held in sourceIds) leave chargedOutIds and the new ones take their place, so a record no
     * longer charged out stops counting while the other queries' keys stay.
     */
    fun replaceChargedOutIds(chargedOutIds: MutableList<String>, sourceIds: MutableList<String>, dataSnapshot: DataSnapshot) {
        chargedOutIds.removeAll(sourceIds)
        sourceIds.clear()
        for (child in dataSnapshot.children) sourceIds.add(child.key!!)
        chargedOutIds.addAll(sourceIds)
    }

    /**
     * Detaches each listener from the ref it was registered with, then empties all four lists, so
     * a second call removes nothing.
     */
    fun removeAllFirebaseObservers() {
        for (i in firebaseValueHandles.indices) {
            firebaseValueRefs[i].removeEventListener(firebaseValueHandles[i])
        }
        for (i in firebaseChildHandles.indices) {
            firebaseChildRefs[i].removeEventListener(firebaseChildHandles[i])
        }
        firebaseValueRefs.clear()
        firebaseValueHandles.clear()
        firebaseChildRefs.clear()
        firebaseChildHandles.clear()
    }

    /**
     * Selects the tab of a restored sort. A tab that is already selected only gets its label,
     * since selecting it again would be reported as a reselect, which flips the direction.
     */
    fun selectSortTab(tab: TabLayout.Tab?, label: String, ascending: Boolean) {
        if (tab?.isSelected == true) {
            tab.text = label + if (ascending) "\u25B2" else "\u25BC"
        } else {
            tab?.select()
        }
    }
}
