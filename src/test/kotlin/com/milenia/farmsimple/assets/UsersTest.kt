package com.milenia.farmsimple.assets

import android.widget.CheckBox
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.R
import com.milenia.farmsimple.assets.Screens.SUB
import com.milenia.farmsimple.assets.Screens.child
import com.milenia.farmsimple.assets.Screens.node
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

    @Before
    fun setUp() = AppUnderTest.reset()

    private fun db(path: String) = FirebaseDatabase.getInstance().getReference("$SUB/$path")

    /** Test-only, like AppUnderTest.writeValidSubscription: room for more users than the seed's one. */
    private fun allowUsers(n: Int) = db("subscription/maxUsers").setValue(n)

    private fun addUser(list: UsersActivity, first: String, last: String, email: String): UserDetailActivity {
        Screens.click(list, R.id.fab)
        val add = Screens.next<UserDetailActivity>(list)
        Screens.type(add, R.id.user_first_name_edit_text, first)
        Screens.type(add, R.id.user_last_name_edit_text, last)
        Screens.type(add, R.id.user_email_edit_text, email)
        return add
    }

    @Test
    fun theSubscriptionLimitsHowManyUsersCanBeAdded() {
        val list = Screens.open<UsersActivity>(AssetType.Users)
        Screens.click(list, R.id.fab)
        assertTrue(AppUnderTest.screenText(list).contains("You have already specified the maximum number of users for your subscription."))
    }

    @Test
    fun addANewUser() {
        allowUsers(5)
        val list = Screens.open<UsersActivity>(AssetType.Users)
        val add = addUser(list, "Alex", "", "alex@example.com")
        Screens.done(add)
        assertTrue(AppUnderTest.dialogText().contains("A user last name was not specified"))
        Screens.press()
        Screens.type(add, R.id.user_last_name_edit_text, "Hand")
        Screens.click(add, R.id.user_type_icon_button)
        Screens.choose(FsUserPermissions.Admin.string())
        Screens.press()
        Screens.done(add)
        AppUnderTest.waitFor("the user to be added") { AppUnderTest.dialogText().startsWith("User Added") }
        Screens.press()
        assertTrue(add.isFinishing)

        val (_, saved) = child("users", "email", "alex@example.com")!!
        assertEquals("Hand", saved["lastName"])
        assertEquals(FsUserPermissions.Admin.raw, (saved["permissions"] as Number).toInt())
        assertEquals(listOf("alex@example.com"), FirebaseAuth.sentPasswordResetEmails())
        assertTrue(Screens.rows(list, R.id.usersList).any { it.contains("Alex Hand") && it.contains("Administrator") })
    }

    @Test
    fun addAnExistingAccountThroughTheCallable() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("casey@example.com", "casey123")
        Screens.settle()
        FirebaseAuth.getInstance().signOut()
        allowUsers(5)
        val list = Screens.open<UsersActivity>(AssetType.Users)
        Screens.done(addUser(list, "Casey", "Jones", "casey@example.com"))
        AppUnderTest.waitFor("the question") { AppUnderTest.dialogText().startsWith("User Exists") }
        Screens.press()
        val uid = FirebaseAuth.uidForEmail("casey@example.com")
        AppUnderTest.waitFor("the user in the subscription") { node("users/$uid") != null }
        assertEquals("Jones", node("users/$uid")!!["lastName"])
        assertEquals("Example Farming Co", (AppUnderTest.read("users_subs/$uid") as Map<*, *>)[AppUnderTest.SUBSCRIBER])
    }

    @Test
    fun setAUsersPermissionsAndDeleteThem() {
        db("users/seedUser0002").setValue(mapOf("firstName" to "Pat", "lastName" to "Worker", "email" to "pat@example.com", "permissions" to FsUserPermissions.User.raw, "viewPermissionsMap" to 127))
        db("farms/-NseedFarm0000000002").setValue(mapOf("name" to "Back Block"))
        val list = Screens.open<UsersActivity>(AssetType.Users)
        Screens.tapRow(list, R.id.usersList, "Pat Worker")
        val detail = Screens.next<UserDetailActivity>(list)

        Screens.click(detail, R.id.edit_permissions_button)
        val edit = Screens.dialog(detail) as android.app.AlertDialog
        AppUnderTest.waitFor("the permissions") { edit.listView.adapter.count == PermissionsMap.count() }
        val row = PermissionsMap.GrainInventory.ordinal
        edit.listView.adapter.getView(row, null, edit.listView).findViewById<CheckBox>(R.id.permission_map_checkbox).performClick()
        Screens.press(dialog = edit)
        assertEquals(1L shl row, node("users/seedUser0002")!!["permissionsMap"])

        Screens.click(detail, R.id.view_permissions_button)
        val view = Screens.dialog(detail) as android.app.AlertDialog
        AppUnderTest.waitFor("the view permissions") { view.listView.adapter.count > 0 }
        view.listView.adapter.getView(ViewPermissionsMap.GrainInventory.ordinal, null, view.listView).findViewById<CheckBox>(R.id.permission_map_checkbox).performClick()
        Screens.press(dialog = view)
        assertEquals(126L, node("users/seedUser0002")!!["viewPermissionsMap"])

        Screens.click(detail, R.id.farm_permissions_button)
        val farms = Screens.dialog(detail) as android.app.AlertDialog
        AppUnderTest.waitFor("the farms") { farms.listView.adapter.count == 2 }
        val back = (0 until 2).first { Screens.texts(farms.listView.adapter.getView(it, null, farms.listView)).contains("Back Block") }
        farms.listView.adapter.getView(back, null, farms.listView).findViewById<CheckBox>(R.id.item_check_box).performClick()
        Screens.press(dialog = farms)
        assertEquals(mapOf("-NseedFarm0000000001" to true), node("users/seedUser0002")!!["assignedFarms"])

        // A left swipe archives; a second one deletes
        Screens.swipe(list, R.id.usersList, "Pat Worker")
        Screens.press()
        AppUnderTest.waitFor("the user to be archived") { node("users/seedUser0002")!!["archived"] == true }
        Screens.swipe(list, R.id.usersList, "Pat Worker (archived)")
        Screens.press()
        AppUnderTest.waitFor("the user to go") { node("users/seedUser0002") == null }
        assertTrue(Screens.rows(list, R.id.usersList).none { it.contains("Pat Worker") })

        // The owner stays
        Screens.swipe(list, R.id.usersList, "Sam Farmer")
        assertTrue(AppUnderTest.dialogText().contains("The FarmSimple owner cannot be deleted"))
    }

    @Test
    fun changeYourOwnPassword() {
        val list = Screens.open<UsersActivity>(AssetType.Users)
        Screens.tapRow(list, R.id.usersList, "Sam Farmer")
        val detail = Screens.next<UserDetailActivity>(list)
        Screens.click(detail, R.id.change_password_button)
        val dialog = Screens.dialog(detail)
        Screens.type(dialog, R.id.current_password_edit_text, AppUnderTest.PASSWORD)
        Screens.type(dialog, R.id.new_password_edit_text, "harvest2024")
        Screens.type(dialog, R.id.confirm_password_edit_text, "harvest2025")
        Screens.press(dialog = dialog)
        assertEquals("The new and confirm new password do not match", ShadowToast.getTextOfLatestToast())
        Screens.type(dialog, R.id.confirm_password_edit_text, "harvest2024")
        Screens.press(dialog = dialog)
        AppUnderTest.waitFor("the change") { AppUnderTest.dialogText().contains("Password changed") }

        FirebaseAuth.getInstance().signOut()
        var signedIn = false
        FirebaseAuth.getInstance().signInWithEmailAndPassword(AppUnderTest.EMAIL, "harvest2024").addOnCompleteListener { signedIn = it.isSuccessful }
        AppUnderTest.waitFor("a sign-in with the new password") { signedIn }
    }

    @Test
    fun changeAndDeleteAContractor() {
        db("contractors/-NseedContractor01").setValue(mapOf("firstName" to "Jo", "lastName" to "Spray", "company" to "Spray Co", "email" to "jo@spray.example"))
        val list = Screens.open<UsersActivity>(AssetType.Users)
        Screens.tapRow(list, R.id.contractorsList, "Jo Spray")
        val detail = Screens.next<ContractorDetailActivity>(list)
        Screens.type(detail, R.id.contractor_phone_edit_text, "0400 000 000")
        assertEquals("0400 000 000", node("contractors/-NseedContractor01")!!["phoneNumber"])

        Screens.swipe(list, R.id.contractorsList, "Jo Spray")
        Screens.press()
        assertNull(node("contractors/-NseedContractor01"))
    }
}
