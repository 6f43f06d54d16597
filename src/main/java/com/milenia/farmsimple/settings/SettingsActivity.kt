/*
 * Shows the settings menu screen with an Up button. Each image opens one area of settings: general
 * settings as a new activity, and units, grain and timesheet settings as dialogs over this screen.
 */
package com.milenia.farmsimple.settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.BaseActivity

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_list)

        setupActionBar()
        setActivityTitle("Settings")

        findViewById<ImageView>(R.id.general_settings_image_view).setOnClickListener {
            val intent = Intent(this, GeneralSettingsActivity::class.java)
            startActivity(intent)

            // Finishing here removes this menu from the back stack, so Back from general settings
            // does not return to it.
            finish()
        }

        findViewById<ImageView>(R.id.units_settings_image_view).setOnClickListener {
            // All three dialogs use the same tag, "dialog", in the activity's fragment manager.
            UnitsSettingsFragment().show(supportFragmentManager, "dialog")
        }

        findViewById<ImageView>(R.id.grain_settings_image_view).setOnClickListener {
            GrainSettingsFragment().show(supportFragmentManager, "dialog")
        }

        findViewById<ImageView>(R.id.timesheet_settings_image_view).setOnClickListener {
            TimesheetSettingsFragment().show(supportFragmentManager, "dialog")
        }
    }

    /**
     * Set up the title bar of the page
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // Up closes this screen rather than navigating to a parent; the super call still runs
            // for every item.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
