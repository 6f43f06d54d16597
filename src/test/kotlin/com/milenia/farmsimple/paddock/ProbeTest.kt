package com.milenia.farmsimple.paddock

import android.view.View
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    @Before
    fun setUp() {
        AppUnderTest.reset()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val info = org.robolectric.Shadows.shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.applicationInfo!!.metaData = (info.applicationInfo!!.metaData ?: android.os.Bundle()).apply { putInt("com.google.android.gms.version", app.resources.getInteger(R.integer.google_play_services_version)) }
    }

    private fun probe(open: (MainActivity) -> Unit) {
        val main = AppUnderTest.signIn()
        open(main)
        val fab = main.findViewById<View>(R.id.fab)
        try { AppUnderTest.waitFor("fab") { fab.visibility == View.VISIBLE } } catch (e: Throwable) { println("FAB not visible"); return }
        fab.performClick()
        val detail = AppUnderTest.launch<android.app.Activity>(AppUnderTest.nextStarted(main))
        repeat(30) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        println("== ${detail.javaClass.simpleName}")
        AppUnderTest.screenText(detail).forEach { println("   $it") }
    }

    @Test fun spray() = probe { it.navigateToSprayLogs() }
    @Test fun planting() = probe { it.navigateToPlantings() }
    @Test fun spreading() = probe { it.navigateToSpreadingRecords() }
    @Test fun harvest() = probe { it.navigateToHarvests() }
    @Test fun maintenance() = probe { it.navigateToMaintenanceRecords() }
    @Test fun irrigation() = probe { it.navigateToIrrigationRecords() }
    @Test fun soil() = probe { it.navigateToSoilTestRecords() }
}
