/*
 * Drives the user and contractor screens end to end: each test resets the app, may seed records
 * under the subscriber, opens the Users screen from home through Screens, then acts through
 * clicks, typing, swipes and dialogs. Results are checked in the stored records read back through
 * AppUnderTest and in FirebaseAuth's recorded state, such as sent reset emails and the signed-in
 * user. Saving and deleting finish later than the tap that starts them, so steps that wait on them
 * go through AppUnderTest.waitFor before asserting. The addUser helper only fills the form, and
 * each caller decides when to press Done.
 */
package com.milenia.farmsimple.assets

import android.widget.CheckBox
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.record
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.Screens.child
import com.milenia.farmsimple.assets.users.ContractorDetailActivity
import com.milenia.farmsimple.assets.users.UserDetailActivity
import com.milenia.farmsimple.assets.users.UsersActivity
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.assets.PermissionsMap
import com.milenia.farmsimple.models.assets.ViewPermissionsMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UsersTest {

    /**
     * Every test starts from the same reset app and seed, so tests can't see each other's records.
     */
    @Before
    fun setUp() = AppUnderTest.reset()

    /** Test-only, like AppUnderTest.writeValidSubscription: room for more users than the seed's one. */
    private fun allowUsers(n: Int) = AppUnderTest.writeSubscriberData("subscription/maxUsers", n)

    /**
     * Opens the add screen from the list's + button and fills the three name and email fields
     * without saving, so a caller can leave a field empty to provoke a check, or change fields
     * before calling Screens.done.
     */
    private fun addUser(list: UsersActivity, first: String, last: String, email: String): UserDetailActivity {
        AppUnderTest.click(list, R.id.fab)
        val add = AppUnderTest.launchNext<UserDetailActivity>(list)
        AppUnderTest.type(add, R.id.user_first_name_edit_text, first)
        AppUnderTest.type(add, R.id.user_last_name_edit_text, last)
        AppUnderTest.type(add, R.id.user_email_edit_text, email)
        return add
    }

    @Test
    fun theSubscriptionLimitsHowManyUsersCanBeAdded() {
        // No allowUsers call here, so the seed's limit holds and the + button shows the limit
        // message in place of the add screen.
        val list = Screens.open<UsersActivity>(AssetType.Users)
        AppUnderTest.click(list, R.id.fab)
        assertTrue(AppUnderTest.screenText(list).contains("You have already specified the maximum number of users for your subscription."))
    }

    @Test
    fun addANewUser() {
        allowUsers(5)
        val list = Screens.open<UsersActivity>(AssetType.Users)
        // The empty last name is deliberate: the first Done must stop on the "last name" check
        // before anything is saved.
        val add = addUser(list, "Alex", "", "alex@example.com")
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("A user last name was not specified"))
        // Dismisses the error dialog; the add screen stays open with the typed values, so only the
        // last name needs typing.
        AppUnderTest.press()
        AppUnderTest.type(add, R.id.user_last_name_edit_text, "Hand")
        // The user type button opens a list dialog; Screens.choose taps the entry whose text ends
        // with the Admin label, and the next press closes that dialog.
        AppUnderTest.click(add, R.id.user_type_icon_button)
        Screens.choose(FsUserPermissions.Admin.string())
        AppUnderTest.press()
        Screens.done(add)
        // The add runs asynchronously, so the test polls for the "User Added" dialog before
        // dismissing it, which lets the add screen finish.
        AppUnderTest.waitFor("the user to be added") { AppUnderTest.dialogText().startsWith("User Added") }
        AppUnderTest.press()
        assertTrue(add.isFinishing)

        // The record's push id is not known to the test, so the user is found among the children
        // of "users" by email.
        val (_, saved) = child("users", "email", "alex@example.com")!!
        assertEquals("Hand", saved["lastName"])
        // The stored permissions value may come back as any Number type, so it is converted before
        // comparing with the raw Admin value.
        assertEquals(FsUserPermissions.Admin.raw, (saved["permissions"] as Number).toInt())
        // Adding a user sends exactly one password reset email, to the new address.
        assertEquals(listOf("alex@example.com"), FirebaseAuth.sentPasswordResetEmails())
        // The list row shows the full name together with the role's display text.
        assertTrue(AppUnderTest.rowTexts(list, R.id.usersList).any { it.contains("Alex Hand") && it.contains("Administrator") })
    }

    /**
     * Adding an account must not replace the signed-in owner: the current user's email is still
     * AppUnderTest.EMAIL afterwards.
     */
    @Test
    fun addingANewUserLeavesTheAdminSignedIn() {
        allowUsers(5)
        val list = Screens.open<UsersActivity>(AssetType.Users)
        Screens.done(addUser(list, "Robin", "Hand", "robin@example.com"))
        AppUnderTest.waitFor("the user to be added") { AppUnderTest.dialogText().startsWith("User Added") }
        assertEquals(AppUnderTest.EMAIL, FirebaseAuth.getInstance().currentUser?.email)
        // The new account's uid comes from FirebaseAuth by email; both the user record and
        // users_pub are keyed by it, and users_pub holds the subscriber id.
        val uid = FirebaseAuth.uidForEmail("robin@example.com")
        assertEquals("Hand", record("users/$uid")!!["lastName"])
        assertEquals(AppUnderTest.SUBSCRIBER, AppUnderTest.read("users_pub/$uid"))
    }

    @Test
    fun addAnExistingAccountThroughTheCallable() {
        // Creating the account signs it in, so it is signed out again before the owner signs in
        // through Screens.open; the email then belongs to an account outside the subscription.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("casey@example.com", "casey123")
        AppUnderTest.idle()
        FirebaseAuth.getInstance().signOut()
        allowUsers(5)
        val list = Screens.open<UsersActivity>(AssetType.Users)
        Screens.done(addUser(list, "Casey", "Jones", "casey@example.com"))
        // An email that already has an account produces a "User Exists" question in place of "User
        // Added"; pressing its default button accepts it.
        AppUnderTest.waitFor("the question") { AppUnderTest.dialogText().startsWith("User Exists") }
        AppUnderTest.press()
        val uid = FirebaseAuth.uidForEmail("casey@example.com")
        AppUnderTest.waitFor("the user in the subscription") { record("users/$uid") != null }
        assertEquals("Jones", record("users/$uid")!!["lastName"])
        // users_subs maps the account's uid to each subscriber it belongs to, with the
        // subscriber's name as the value.
        assertEquals("Example Farming Co", (AppUnderTest.read("users_subs/$uid") as Map<*, *>)[AppUnderTest.SUBSCRIBER])
    }

    @Test
    fun setAUsersPermissionsAndDeleteThem() {
        // Seeds a second user and a second farm beside the seed's first; the user has no
        // permissionsMap and a viewPermissionsMap of 127, so each toggle below shows up as a known
        // number.
        AppUnderTest.writeSubscriberData("users/seedUser0002", mapOf("firstName" to "Pat", "lastName" to "Worker", "email" to "pat@example.com", "permissions" to FsUserPermissions.User.raw, "viewPermissionsMap" to 127))
        AppUnderTest.writeSubscriberData("farms/-NseedFarm0000000002", mapOf("name" to "Back Block"))
        val list = Screens.open<UsersActivity>(AssetType.Users)
        AppUnderTest.tapRow(list, R.id.usersList, "Pat Worker")
        val detail = AppUnderTest.launchNext<UserDetailActivity>(list)

        AppUnderTest.click(detail, R.id.edit_permissions_button)
        val edit = AppUnderTest.fragmentDialog(detail) as android.app.AlertDialog
        // The permissions dialog fills asynchronously; the wait ends once there is one row per
        // PermissionsMap entry.
        AppUnderTest.waitFor("the permissions") { edit.listView.adapter.count == PermissionsMap.count() }
        val row = PermissionsMap.GrainInventory.ordinal
        // Each checkbox is reached by building the adapter's view for that row, since the row may
        // not be laid out on screen.
        edit.listView.adapter.getView(row, null, edit.listView).findViewById<CheckBox>(R.id.permission_map_checkbox).performClick()
        AppUnderTest.press(dialog = edit)
        // Starting from no permissionsMap, ticking one row stores only that row's bit: for example
        // a row at ordinal 3 gives 1 shl 3 = 8.
        assertEquals(1L shl row, record("users/seedUser0002")!!["permissionsMap"])

        AppUnderTest.click(detail, R.id.view_permissions_button)
        val view = AppUnderTest.fragmentDialog(detail) as android.app.AlertDialog
        AppUnderTest.waitFor("the view permissions") { view.listView.adapter.count > 0 }
        view.listView.adapter.getView(ViewPermissionsMap.GrainInventory.ordinal, null, view.listView).findViewById<CheckBox>(R.id.permission_map_checkbox).performClick()
        AppUnderTest.press(dialog = view)
        // Unticking the GrainInventory view permission is expected to clear one bit worth 1 from
        // the seeded 127, leaving 126.
        assertEquals(126L, record("users/seedUser0002")!!["viewPermissionsMap"])

        AppUnderTest.click(detail, R.id.farm_permissions_button)
        val farms = AppUnderTest.fragmentDialog(detail) as android.app.AlertDialog
        AppUnderTest.waitFor("the farms") { farms.listView.adapter.count == 2 }
        // Farm rows have no fixed order, so the Back Block row is found by its text.
        val back = (0 until 2).first { AppUnderTest.texts(farms.listView.adapter.getView(it, null, farms.listView)).contains("Back Block") }
        farms.listView.adapter.getView(back, null, farms.listView).findViewById<CheckBox>(R.id.item_check_box).performClick()
        AppUnderTest.press(dialog = farms)
        // After one click on Back Block only the seed's first farm is stored, which means both
        // farms start ticked for a user with no assignedFarms.
        assertEquals(mapOf("-NseedFarm0000000001" to true), record("users/seedUser0002")!!["assignedFarms"])

        // A left swipe archives; a second one deletes
        Screens.swipe(list, R.id.usersList, "Pat Worker")
        // Confirms the archive; the record stays and gains archived = true.
        AppUnderTest.press()
        AppUnderTest.waitFor("the user to be archived") { record("users/seedUser0002")!!["archived"] == true }
        // An archived user's row text gains " (archived)", and swiping that row a second time
        // deletes the record outright.
        Screens.swipe(list, R.id.usersList, "Pat Worker (archived)")
        AppUnderTest.press()
        AppUnderTest.waitFor("the user to go") { record("users/seedUser0002") == null }
        assertTrue(AppUnderTest.rowTexts(list, R.id.usersList).none { it.contains("Pat Worker") })

        // The owner stays
        Screens.swipe(list, R.id.usersList, "Sam Farmer")
        // The owner's row can't be deleted: the swipe shows a refusal dialog.
        assertTrue(AppUnderTest.dialogText().contains("The FarmSimple owner cannot be deleted"))
    }

    @Test
    fun changeYourOwnPassword() {
        val list = Screens.open<UsersActivity>(AssetType.Users)
        AppUnderTest.tapRow(list, R.id.usersList, "Sam Farmer")
        val detail = AppUnderTest.launchNext<UserDetailActivity>(list)
        AppUnderTest.click(detail, R.id.change_password_button)
        val dialog = AppUnderTest.fragmentDialog(detail)
        AppUnderTest.type(dialog, R.id.current_password_edit_text, AppUnderTest.PASSWORD)
        AppUnderTest.type(dialog, R.id.new_password_edit_text, "harvest2024")
        AppUnderTest.type(dialog, R.id.confirm_password_edit_text, "harvest2025")
        AppUnderTest.press(dialog = dialog)
        // A mismatch is reported as a toast, not a dialog, and the password dialog stays open so
        // only the confirm field needs retyping.
        assertEquals("The new and confirm new password do not match", ShadowToast.getTextOfLatestToast())
        AppUnderTest.type(dialog, R.id.confirm_password_edit_text, "harvest2024")
        AppUnderTest.press(dialog = dialog)
        AppUnderTest.waitFor("the change") { AppUnderTest.dialogText().contains("Password changed") }

        // Signs out and back in with the new password; the listener sets the flag only on success,
        // so the wait times out if the change did not take.
        FirebaseAuth.getInstance().signOut()
        var signedIn = false
        FirebaseAuth.getInstance().signInWithEmailAndPassword(AppUnderTest.EMAIL, "harvest2024").addOnCompleteListener { signedIn = it.isSuccessful }
        AppUnderTest.waitFor("a sign-in with the new password") { signedIn }
    }

    @Test
    fun changeAndDeleteAContractor() {
        AppUnderTest.writeSubscriberData("contractors/-NseedContractor01", mapOf("firstName" to "Jo", "lastName" to "Spray", "company" to "Spray Co", "email" to "jo@spray.example"))
        val list = Screens.open<UsersActivity>(AssetType.Users)
        AppUnderTest.tapRow(list, R.id.contractorsList, "Jo Spray")
        val detail = AppUnderTest.launchNext<ContractorDetailActivity>(list)
        AppUnderTest.type(detail, R.id.contractor_phone_edit_text, "0400 000 000")
        // The phone number is saved as it is typed, with no Done step before the record is read.
        assertEquals("0400 000 000", record("contractors/-NseedContractor01")!!["phoneNumber"])

        // A contractor swipe deletes the record after one confirmation, with no archived step as
        // users have.
        Screens.swipe(list, R.id.contractorsList, "Jo Spray")
        AppUnderTest.press()
        assertNull(record("contractors/-NseedContractor01"))
    }

    @Test
    fun aFarmRenamedElsewhereLeavesTheFarmPermissionsAsChosen() {
        AppUnderTest.writeSubscriberData("users/seedUser0002", mapOf("firstName" to "Pat", "lastName" to "Worker", "email" to "pat@example.com", "permissions" to FsUserPermissions.User.raw))
        AppUnderTest.writeSubscriberData("farms/-NseedFarm0000000002", mapOf("name" to "Back Block"))
        val list = Screens.open<UsersActivity>(AssetType.Users)
        AppUnderTest.tapRow(list, R.id.usersList, "Pat Worker")
        val detail = AppUnderTest.launchNext<UserDetailActivity>(list)
        AppUnderTest.click(detail, R.id.farm_permissions_button)
        val farms = AppUnderTest.fragmentDialog(detail) as android.app.AlertDialog
        AppUnderTest.waitFor("the farms") { farms.listView.adapter.count == 2 }
        AppUnderTest.writeSubscriberData("farms/-NseedFarm0000000002/name", "Back Paddocks")
        assertEquals(2, farms.listView.adapter.count)
        val back = (0 until 2).first { AppUnderTest.texts(farms.listView.adapter.getView(it, null, farms.listView)).contains("Back Block") }
        farms.listView.adapter.getView(back, null, farms.listView).findViewById<CheckBox>(R.id.item_check_box).performClick()
        AppUnderTest.press(dialog = farms)
        // Unticking the renamed farm's row leaves only AppUnderTest.FARM assigned, so the choice
        // still lands on the right farm after the rename.
        assertEquals(mapOf(AppUnderTest.FARM to true), record("users/seedUser0002")!!["assignedFarms"])
    }

    @Test
    fun passingThroughAContractorsEmptyNotesSavesNoNotes() {
        AppUnderTest.writeSubscriberData("contractors/-NseedContractor01", mapOf("firstName" to "Jo", "lastName" to "Spray", "email" to "jo@spray.example"))
        val list = Screens.open<UsersActivity>(AssetType.Users)
        AppUnderTest.tapRow(list, R.id.contractorsList, "Jo Spray")
        val detail = AppUnderTest.launchNext<ContractorDetailActivity>(list)
        val notes = AppUnderTest.find<EditText>(detail, R.id.contractor_notes_edit_text)
        notes.requestFocus()
        notes.clearFocus()
        AppUnderTest.idle()
        assertNull(record("contractors/-NseedContractor01")!!["notes"])
    }
}
