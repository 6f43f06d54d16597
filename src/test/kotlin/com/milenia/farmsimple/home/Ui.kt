package com.milenia.farmsimple.home

import com.google.android.material.navigation.NavigationView
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity

/** Test-side steps a user takes on the start screens: drawer items and list dialogs. */
internal object Ui {
    const val UID = "seedUser0001"

    fun drawer(main: MainActivity, item: Int) {
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        AppUnderTest.idle()
    }

    /** Picks the row reading [label] in the list dialog on top; returns the rows it offered. */
    fun choose(label: String): List<String> {
        val lv = AppUnderTest.listView(AppUnderTest.latestDialog())
        val offered = (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() }
        val position = offered.indexOf(label)
        AppUnderTest.tapItem(lv, position)
        return offered
    }
}
