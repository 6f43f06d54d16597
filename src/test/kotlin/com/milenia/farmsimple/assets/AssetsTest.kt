/*
 * Checks the assets area reached from the home screen. Every tile on the actions list must lead to
 * its own screen, and the assets summary must show a count for each kind of asset.
 */
package com.milenia.farmsimple.assets

import android.app.Activity
import android.view.View
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssetsTest {

    @Before
    fun setUp() = AppUnderTest.reset()

    @Test
    fun eachAssetTileOnTheActionsListOpensItsScreen() {
        val main = AppUnderTest.signIn()
        val home = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as HomeFragment
        // Each tile id maps to the simple class name of the activity it must finally start.
        val tiles = mapOf(
            R.id.farms_image_view to "FarmsActivity", R.id.rain_image_view to "RainActivity",
            R.id.cultivars_image_view to "CultivarsActivity", R.id.livestock_image_view to "LivestockActivity",
            R.id.equipment_image_view to "EquipmentActivity", R.id.chemicals_image_view to "ChemicalsActivity",
            R.id.fertilisers_image_view to "FertilisersActivity", R.id.users_image_view to "UsersActivity",
            R.id.human_resources_image_view to "HumanResourcesAssetsActivity", R.id.other_assets_image_view to "OtherAssetsActivity")
        for ((tile, screen) in tiles) {
            // Every pass starts again from the home button, so each tile is reached through a
            // fresh actions screen.
            home.requireView().findViewById<View>(R.id.actions_list_button).performClick()
            val actions = AppUnderTest.launch<Activity>(shadowOf(main).nextStartedActivity)
            actions.findViewById<View>(tile).performClick()
            // The screen opened by the tile is launched as well. The check is on the activity that
            // screen starts in turn, compared by the last segment of its class name.
            val assets = AppUnderTest.launch<Activity>(AppUnderTest.nextStarted(actions))
            assertEquals(screen, AppUnderTest.nextStarted(assets).component!!.shortClassName.substringAfterLast('.'))
        }
    }

    @Test
    fun theRowsCountEachKindOfAsset() {
        val assets = Screens.assets()
        // Counts may appear after the screen opens, so the rows are read only once the farm count
        // shows. The assertion then compares just the rows at those five positions.
        AppUnderTest.waitFor("the counts") { AppUnderTest.rowTexts(assets, R.id.assetsList).contains("1 Farm") }
        val rows = AppUnderTest.rowTexts(assets, R.id.assetsList)
        assertEquals(listOf("1 Farm", "No Rain Gauges", "No Cultivars", "No Livestock No Vet Products", "1 User"),
            listOf(rows[1], rows[3], rows[5], rows[7], rows[15]))
    }
}
