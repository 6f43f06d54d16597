package com.milenia.farmsimple

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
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
    /** Where the seeded subscriber's records lie in the database. */
    const val SUBSCRIBER_PATH = "subscribers/$SUBSCRIBER"
    /** The seeded subscriber's farm, Home Farm. */
    const val FARM = "-NseedFarm0000000001"

    /** Seed data, signed-out auth, empty storage, and the app's process-wide state as at a fresh start. */
    fun reset() {
        FirebaseDatabase.load(javaClass.getResourceAsStream("/firebase-seed.json"))
        FirebaseAuth.reset(null)
        FirebaseStorage.reset()
        FirebaseFunctions.reset()
        freshStart()
        // FileProvider keeps the first test's data folder as its roots; each test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.milenia.farmsimple", Context.MODE_PRIVATE).edit().clear().commit()
    }

    /** The app's process-wide state as at a fresh start of the app; the stand-ins keep what they hold. */
    fun freshStart() {
        GeneralHelper.user = FsUser()
        GeneralHelper.general = General()
        GeneralHelper.subscription = Subscription()
        GeneralHelper.grainSettings = GrainSettings()
        GeneralHelper.timesheetSettings = TimesheetSettings()
        GeneralHelper.setItemToOpenId("")
        GeneralHelper.cultivars.clear()
        GeneralHelper.equipment.clear()
        // The once-per-process subscription warning and sign-up flags start over too
        for (flag in listOf("subscriptionChecked", "subscriptionErrorShown", "subscriptionCreated"))
            GeneralHelper::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(null, false)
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

    /** Runs what is due on the main thread. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The intent of the next activity [from] starts. */
    fun nextStarted(from: Activity): Intent {
        var next: Intent? = null
        waitFor("${from.javaClass.simpleName} to start a screen") { next = shadowOf(from).nextStartedActivity; next != null }
        return next!!
    }

    /** The screen [from] starts next, launched. */
    fun <T : Activity> launchNext(from: Activity): T = launch(nextStarted(from))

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

    /** The screen [screen] starts next, launched over it as Android does: [screen] stops while [work] runs there, and starts again once it closes. */
    fun <T : Activity> whileCovered(screen: Activity, work: (T) -> Unit) {
        val controller = screens.getValue(screen)
        val over = launchNext<T>(screen)
        controller.pause().stop()
        work(over)
        over.finish()
        leave(over)
        controller.restart().resume()
        idle()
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
    fun screenText(activity: Activity): List<String> = texts(activity.window.decorView)

    /** The texts shown in [view] and the views inside it, top to bottom. */
    fun texts(view: View): List<String> {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(view)
        return texts
    }

    /** [root] and every view inside it. */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** The list of an alert [dialog], framework or AppCompat. */
    fun listView(dialog: Dialog): ListView = when (dialog) {
        is android.app.AlertDialog -> dialog.listView
        is androidx.appcompat.app.AlertDialog -> dialog.listView
        else -> error("not an alert dialog: $dialog")
    }

    /** Taps item [position] of [list] and runs what the tap posts. */
    fun tapItem(list: ListView, position: Int) {
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        idle()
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

    /** The view [id] in [root] (an activity, a dialog or a view). */
    @Suppress("UNCHECKED_CAST")
    fun <V : View> find(root: Any, id: Int): V = when (root) {
        is Activity -> root.findViewById<View>(id)
        is Dialog -> root.findViewById<View>(id)
        else -> (root as View).findViewById<View>(id)
    } as V

    /** The text view [id] in [root] shows. */
    fun text(root: Any, id: Int): String = find<TextView>(root, id).text.toString()

    /** Taps view [id] in [root] and runs what the tap posts. */
    fun click(root: Any, id: Int) {
        find<View>(root, id).performClick()
        idle()
    }

    /** Types [text] into [field] and leaves it, as the user does (the screens save on Done or focus loss). */
    fun type(field: EditText, text: String) {
        field.requestFocus()
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        field.clearFocus()
        idle()
    }

    fun type(root: Any, id: Int, text: String) = type(find<EditText>(root, id), text)

    /** The dialog shown last. */
    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** The dialog of the dialog fragment [activity] shows with the tag "dialog", as the app's screens show them. */
    fun fragmentDialog(activity: FragmentActivity): Dialog =
        (activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).requireDialog()

    /** Presses a button ([which] = DialogInterface.BUTTON_POSITIVE...) of an alert [dialog], the one on top unless given. */
    fun press(which: Int = DialogInterface.BUTTON_POSITIVE, dialog: Dialog = latestDialog()) {
        when (dialog) {
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which).performClick()
            else -> error("not an alert dialog: $dialog")
        }
        idle()
    }

    /** Lays [list] out on a tall screen, so that it binds a view to each of its rows. */
    fun layOut(list: RecyclerView): RecyclerView {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 20000)
        return list
    }

    /** The list [id] in [root], laid out. */
    fun list(root: Any, id: Int): RecyclerView = layOut(find(root, id))

    /** The rows [list] shows once what is due has run, laid out. */
    fun rows(list: RecyclerView): List<RecyclerView.ViewHolder> {
        idle()
        layOut(list)
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
    }

    /** The texts of each row [list] shows, joined with spaces. */
    fun rowTexts(list: RecyclerView): List<String> = rows(list).map { texts(it.itemView).joinToString(" ") }

    fun rowTexts(root: Any, id: Int): List<String> = rowTexts(find<RecyclerView>(root, id))

    /** The first row of [list] that shows [text]. */
    fun row(list: RecyclerView, text: String): RecyclerView.ViewHolder =
        rows(list).firstOrNull { shows(it, text) } ?: error("no row shows '$text' in ${rowTexts(list)}")

    /** Taps the first row of [list] that shows [text] and takes taps (section headers do not), once it is listed. */
    fun tapRow(list: RecyclerView, text: String) {
        var row: RecyclerView.ViewHolder? = null
        waitFor("a row '$text'") {
            row = rows(list).firstOrNull { it.itemView.hasOnClickListeners() && shows(it, text) }
            row != null
        }
        row!!.itemView.performClick()
        idle()
    }

    fun tapRow(root: Any, id: Int, text: String) = tapRow(find<RecyclerView>(root, id), text)

    private fun shows(row: RecyclerView.ViewHolder, text: String) = texts(row.itemView).joinToString(" ").contains(text)

    /** The callbacks of the ItemTouchHelpers attached to [list] (swipe, and drag where a list reorders). */
    fun touchCallbacks(list: RecyclerView): List<ItemTouchHelper.Callback> =
        (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().map {
            ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(it) as ItemTouchHelper.Callback
        }

    /** Swipes [row] of [list] the way its ItemTouchHelper hands a swipe on. */
    fun swipe(list: RecyclerView, row: RecyclerView.ViewHolder, direction: Int) {
        for (callback in touchCallbacks(list)) callback.onSwiped(row, direction)
        idle()
    }

    fun swipe(list: RecyclerView, text: String, direction: Int = ItemTouchHelper.LEFT) = swipe(list, row(list, text), direction)

    /** Writes [value] at [path] of the database stand-in, as another device would, and lets the app hear of it. */
    fun write(path: String, value: Any?) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value)
        idle()
    }

    /** [write] under the seeded subscriber: [path] as the app names it there ("farms/..."). */
    fun writeSubscriberData(path: String, value: Any?) = write("$SUBSCRIBER_PATH/$path", value)

    /** The record at [path] under the seeded subscriber, as the app stores it; null if there is none. */
    @Suppress("UNCHECKED_CAST")
    fun record(path: String): Map<String, Any?>? = read("$SUBSCRIBER_PATH/$path") as Map<String, Any?>?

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
        FirebaseDatabase.getInstance().getReference("$SUBSCRIBER_PATH/subscription").updateChildren(
            mapOf("productId" to FarmSimpleProducts.enterpriseAndHrProductIdentifier, "expiry" to System.currentTimeMillis() / 1000 + 86400L * 365))
    }
}
