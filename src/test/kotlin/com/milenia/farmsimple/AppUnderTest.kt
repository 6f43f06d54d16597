package com.milenia.farmsimple

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseError
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.general.SplashActivity
import com.milenia.farmsimple.login.LoginActivity
import com.milenia.farmsimple.models.General
import com.milenia.farmsimple.models.Subscription
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.settings.GrainSettings
import com.milenia.farmsimple.models.settings.TimesheetSettings
import com.milenia.farmsimple.utils.FarmSimpleProducts
import com.milenia.farmsimple.utils.GeneralHelper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Drives the app the way a user does, from its launcher, with the stand-ins in stubs/ reset to the seed.
 */
object AppUnderTest {
    const val EMAIL = "farmer@example.com"
    const val PASSWORD = "farmer123"
    const val SUBSCRIBER = "-NseedSubscriber0001"

    /** Seed data, signed-out auth, empty storage, and the app's process-wide state as at a fresh start. */
    fun reset() {
        FirebaseDatabase.load(javaClass.getResourceAsStream("/firebase-seed.json"))
        FirebaseAuth.reset(null)
        FirebaseStorage.reset()
        FirebaseFunctions.reset()
        GeneralHelper.user = FsUser()
        GeneralHelper.general = General()
        GeneralHelper.subscription = Subscription()
        GeneralHelper.grainSettings = GrainSettings()
        GeneralHelper.timesheetSettings = TimesheetSettings()
        GeneralHelper.setItemToOpenId("")
        GeneralHelper.cultivars.clear()
        GeneralHelper.equipment.clear()
        // FileProvider keeps the first test's data folder as its roots; each test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The once-per-process subscription warning and sign-up flags start over too
        for (flag in listOf("subscriptionChecked", "subscriptionErrorShown", "subscriptionCreated"))
            GeneralHelper::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(null, false)
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE).edit().clear().commit()
    }

    /** Runs what is due on the main thread, then lets other threads (timers, the stand-ins) catch up, until [done]. */
    fun waitFor(what: String, timeoutMs: Long = 8000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** The intent of the next activity [from] starts. */
    fun nextStarted(from: Activity): Intent {
        var next: Intent? = null
        waitFor("${from.javaClass.simpleName} to start a screen") { next = shadowOf(from).nextStartedActivity; next != null }
        return next!!
    }

    private val screens = HashMap<Activity, ActivityController<out Activity>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> launch(intent: Intent): T {
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
        screens[controller.get()] = controller
        return controller.get()
    }

    /** Takes [screen] off the screen as Android does when the next one opens: stopped, and destroyed if it finished. */
    fun leave(screen: Activity) {
        val controller = screens.remove(screen) ?: return
        controller.pause().stop()
        if (screen.isFinishing) controller.destroy()
    }

    /** SplashActivity, as the launcher starts it; returns the login screen it opens. */
    fun startApp(): LoginActivity {
        screens.clear()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        return launch(nextStarted(splash))
    }

    fun typeAndSignIn(login: LoginActivity, email: String, password: String) {
        login.findViewById<EditText>(R.id.email).setText(email)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<View>(R.id.log_in_button).performClick()
    }

    /** Launcher to the home screen with the seeded account; [onScreen] sees each screen on the way. */
    fun signIn(email: String = EMAIL, password: String = PASSWORD, onScreen: (Activity) -> Unit = {}): MainActivity {
        val login = startApp()
        onScreen(login)
        typeAndSignIn(login, email, password)
        var screen: Activity = launch(nextStarted(login))
        leave(login)
        while (screen !is MainActivity) {
            onScreen(screen)
            screen.findViewById<View>(R.id.ok_button).performClick()
            val left = screen
            screen = launch(nextStarted(screen))
            leave(left)
        }
        shadowOf(Looper.getMainLooper()).idle()
        onScreen(screen)
        return screen
    }

    /** The text a user sees on [activity]'s screen, top to bottom. */
    fun screenText(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    /** Title and message of the dialog on top, as the user reads it. */
    fun dialogText(): String {
        val dialog = ShadowDialog.getLatestDialog() ?: return ""
        val texts = ArrayList<String>()
        fun walk(view: View) {
            if (view is TextView && view.text.isNotBlank() && view.visibility == View.VISIBLE) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        dialog.window?.decorView?.let { walk(it) }
        return texts.joinToString(" | ")
    }

    /** Reads one value from the database stand-in, as the app stores it. */
    fun read(path: String): Any? {
        var value: Any? = null
        var read = false
        val ref = FirebaseDatabase.getInstance().getReference(path)
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value; read = true }
            override fun onCancelled(error: DatabaseError) { read = true }
        }
        ref.addValueEventListener(listener)
        waitFor("a read of $path") { read }
        ref.removeEventListener(listener)
        return value
    }

    /** Test-only: writes a valid subscription for the seeded subscriber, to try features behind the check. */
    fun writeValidSubscription() {
        FirebaseDatabase.getInstance().getReference("subscribers/$SUBSCRIBER/subscription").updateChildren(
            mapOf("productId" to FarmSimpleProducts.enterpriseAndHrProductIdentifier, "expiry" to System.currentTimeMillis() / 1000 + 86400L * 365))
    }
}
