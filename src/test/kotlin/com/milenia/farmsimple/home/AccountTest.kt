/*
 * Covers the account flows around signing in: sign-up, terms and privacy agreement, password
 * reset, sign-out, switching subscriber, and a PDF shared into the app. Each test resets the app,
 * starts it or signs in through AppUnderTest, then follows each screen to the next with launchNext
 * and checks stored values through AppUnderTest.read. Dialogs are answered with
 * AppUnderTest.press, mostly on the default button. Checks on the subscriber's name go through
 * subName, which reads the drawer header of the main screen.
 */
package com.milenia.farmsimple.home

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.milenia.farmsimple.AppUnderTest
import com.milenia.farmsimple.AppUnderTest.SUBSCRIBER_PATH
import com.milenia.farmsimple.R
import com.milenia.farmsimple.general.MainActivity
import com.milenia.farmsimple.general.SplashActivity
import com.milenia.farmsimple.general.SwitchClientActivity
import com.milenia.farmsimple.home.Ui.UID
import com.milenia.farmsimple.login.AcceptPrivacyPolicyFragment
import com.milenia.farmsimple.login.AcceptTermsOfUseFragment
import com.milenia.farmsimple.login.LoginActivity
import com.milenia.farmsimple.login.PrivacyPolicyFragment
import com.milenia.farmsimple.login.SignUpActivity
import com.milenia.farmsimple.login.SignedUpActivity
import com.milenia.farmsimple.login.TermsOfUseFragment
import com.milenia.farmsimple.models.assets.FsUserPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun setUp() = AppUnderTest.reset()

    /**
     * The subscriber name shown in the navigation drawer header.
     */
    private fun subName(main: MainActivity) = main.findViewById<TextView>(R.id.nav_header_current_sub_name).text.toString()

    @Test
    fun signingUpCreatesTheSubscriberAndSignsTheOwnerIn() {
        val login = AppUnderTest.startApp()
        AppUnderTest.click(login, R.id.login_sign_up_text_view)
        val signUp = AppUnderTest.launchNext<SignUpActivity>(login)
        AppUnderTest.click(signUp, R.id.sign_up_button)
        // Sign-up checks the subscriber name first and the owner email next; each error dialog is
        // dismissed before the next attempt.
        assertTrue(AppUnderTest.dialogText().contains("The subscriber name was not specified"))
        AppUnderTest.press()
        AppUnderTest.find<EditText>(signUp, R.id.subscriber_name_edit_text).setText("Riverbend Pastoral")
        AppUnderTest.click(signUp, R.id.sign_up_button)
        assertTrue(AppUnderTest.dialogText().contains("The owner email address was not specified"))
        AppUnderTest.press()
        // The spaces around the email are trimmed: the reset email and the login screen both use
        // the address without them.
        AppUnderTest.find<EditText>(signUp, R.id.owner_email_edit_text).setText(" owner@riverbend.example ")
        AppUnderTest.click(signUp, R.id.sign_up_button)
        assertTrue(AppUnderTest.dialogText().contains("You are signing up with the email"))
        AppUnderTest.press()

        // After its timer the screen hands over to the login screen, which signs the new owner in
        val relogin = AppUnderTest.launchNext<LoginActivity>(signUp)
        assertEquals(listOf("owner@riverbend.example"), FirebaseAuth.sentPasswordResetEmails())
        assertEquals("owner@riverbend.example", AppUnderTest.text(relogin, R.id.email))
        val uid = FirebaseAuth.uidForEmail("owner@riverbend.example")!!
        val sub = AppUnderTest.read("users_pub/$uid") as String
        assertEquals("Riverbend Pastoral", AppUnderTest.read("subscribers/$sub/general/name"))
        // The owner's permissions come back from the store as a Long, hence the conversion of the
        // raw value.
        assertEquals(FsUserPermissions.Owner.raw.toLong(), AppUnderTest.read("subscribers/$sub/users/$uid/permissions"))

        // The login screen opens the signed-up screen next, and its OK button leads on to the main
        // screen.
        val signedUp = AppUnderTest.launchNext<SignedUpActivity>(relogin)
        AppUnderTest.click(signedUp, R.id.ok_button)
        val main = AppUnderTest.launchNext<MainActivity>(signedUp)
        assertEquals("Riverbend Pastoral", subName(main))
        // A new subscriber has not agreed to the terms yet
        assertTrue(main.supportFragmentManager.findFragmentByTag("dialog") is AcceptTermsOfUseFragment)
    }

    @Test
    fun aNewSubscriberSignsInAgainAfterAFreshStartStillUnpaid() {
        val login = AppUnderTest.startApp()
        AppUnderTest.click(login, R.id.login_sign_up_text_view)
        val signUp = AppUnderTest.launchNext<SignUpActivity>(login)
        AppUnderTest.find<EditText>(signUp, R.id.subscriber_name_edit_text).setText("Hilltop Orchards")
        AppUnderTest.find<EditText>(signUp, R.id.owner_email_edit_text).setText("owner@hilltop.example")
        AppUnderTest.click(signUp, R.id.sign_up_button)
        AppUnderTest.press()
        AppUnderTest.launchNext<LoginActivity>(signUp)
        // The owner sets a password from the reset email; a job is raised on another device
        FirebaseAuth.getInstance().currentUser!!.updatePassword("orchard1")
        val sub = AppUnderTest.read("users_pub/${FirebaseAuth.uidForEmail("owner@hilltop.example")}") as String
        AppUnderTest.write("subscribers/$sub/jobs/-Njob1", mapOf("description" to "Net the apples", "status" to 0))

        FirebaseAuth.getInstance().signOut()
        AppUnderTest.freshStart()
        val main = AppUnderTest.signIn("owner@hilltop.example", "orchard1")
        assertEquals("Hilltop Orchards", subName(main))
        // The job written with status 0 counts as one open job on home.
        assertEquals("1", AppUnderTest.text(main, R.id.jobs_open_text))
        // A new subscriber's subscription holds only maxUsers, at 10.
        assertEquals(mapOf("maxUsers" to 10L), AppUnderTest.read("subscribers/$sub/subscription"))
    }

    @Test
    fun theLoginScreenShowsTheTermsAndThePrivacyPolicy() {
        val login = AppUnderTest.startApp()
        // Each link opens its fragment under the "dialog" tag, with text starting with the title;
        // pressing closes it and removes the fragment.
        for ((link, fragment, title) in listOf(
            Triple(R.id.login_terms_text_view, TermsOfUseFragment::class.java, "Terms of Use"),
            Triple(R.id.login_privacy_text_view, PrivacyPolicyFragment::class.java, "Privacy Policy"))) {
            AppUnderTest.click(login, link)
            assertTrue(fragment.isInstance(login.supportFragmentManager.findFragmentByTag("dialog")))
            assertTrue(AppUnderTest.dialogText().startsWith(title))
            AppUnderTest.press()
            assertNull(login.supportFragmentManager.findFragmentByTag("dialog"))
        }
    }

    @Test
    fun forgottenPasswordSendsTheResetEmail() {
        val login = AppUnderTest.startApp()
        AppUnderTest.click(login, R.id.forgot_password_text_view)
        // With no email typed, the link marks the email field with the required-field error and
        // opens no dialog.
        assertEquals(login.getString(R.string.error_field_required), AppUnderTest.find<EditText>(login, R.id.email).error.toString())

        AppUnderTest.find<EditText>(login, R.id.email).setText("nobody@example.com")
        AppUnderTest.click(login, R.id.forgot_password_text_view)
        // The first press answers the confirmation; the reply for an unknown address says there is
        // no account.
        AppUnderTest.press()
        AppUnderTest.waitFor("the reset answer") { AppUnderTest.dialogText().contains("no account") }
        AppUnderTest.press()

        AppUnderTest.find<EditText>(login, R.id.email).setText(AppUnderTest.EMAIL)
        AppUnderTest.click(login, R.id.forgot_password_text_view)
        assertTrue(AppUnderTest.dialogText().contains("Are you sure you wish to reset your password?"))
        AppUnderTest.press()
        AppUnderTest.waitFor("the reset answer") { AppUnderTest.dialogText().contains("Password reset request successful") }
        // Only the known address appears, so the unknown one was sent no reset email.
        assertEquals(listOf(AppUnderTest.EMAIL), FirebaseAuth.sentPasswordResetEmails())
    }

    @Test
    fun theOwnerAgreesToNewTermsThenTheNewPrivacyPolicy() {
        // Current ids newer than the seed's agreed ones make the signed-in screen ask for
        // agreement, terms first and then the privacy policy.
        AppUnderTest.write("common/currentTermsId", "terms-2")
        AppUnderTest.write("common/currentPrivacyId", "privacy-2")
        val main = AppUnderTest.signIn()
        assertTrue(main.supportFragmentManager.findFragmentByTag("dialog") is AcceptTermsOfUseFragment)
        AppUnderTest.press()
        assertEquals("terms-2", AppUnderTest.read("$SUBSCRIBER_PATH/general/termsAgreedId"))
        AppUnderTest.waitFor("the privacy policy") { main.supportFragmentManager.findFragmentByTag("dialog") is AcceptPrivacyPolicyFragment }
        AppUnderTest.press()
        assertEquals("privacy-2", AppUnderTest.read("$SUBSCRIBER_PATH/general/privacyAgreedId"))
        assertFalse(main.isFinishing)
    }

    @Test
    fun decliningTheTermsSignsOut() {
        AppUnderTest.write("common/currentTermsId", "terms-2")
        val main = AppUnderTest.signIn()
        // Declining needs a second confirmation, then signs out, finishes the main screen and
        // opens login, leaving the seed's "terms-1" agreement unchanged.
        AppUnderTest.press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(AppUnderTest.dialogText().contains("Are you sure you wish to decline the terms?"))
        AppUnderTest.press()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(main.isFinishing)
        AppUnderTest.launchNext<LoginActivity>(main)
        assertEquals("terms-1", AppUnderTest.read("$SUBSCRIBER_PATH/general/termsAgreedId"))
    }

    @Test
    fun signingOutReturnsToTheLoginScreen() {
        val main = AppUnderTest.signIn()
        Ui.drawer(main, R.id.nav_sign_out)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(main.isFinishing)
        val login = AppUnderTest.launchNext<LoginActivity>(main)
        // The login screen comes back prefilled with the email that signed out.
        assertEquals(AppUnderTest.EMAIL, AppUnderTest.text(login, R.id.email))
    }

    @Test
    fun switchingClientSignsInToTheOtherSubscriber() {
        val other = "-NseedSubscriber0002"
        // Seeds a second subscriber with the same uid as a user, and lists it in users_subs so the
        // switch screen offers it.
        AppUnderTest.write("subscribers/$other", mapOf(
            "general" to mapOf("name" to "Hillside Grains", "termsAgreedId" to "terms-1", "privacyAgreedId" to "privacy-1"),
            "users" to mapOf(UID to mapOf("firstName" to "Sam", "lastName" to "Farmer", "email" to AppUnderTest.EMAIL, "permissions" to 170))))
        AppUnderTest.write("users_subs/$UID/$other", "Hillside Grains")
        val main = AppUnderTest.signIn()
        Ui.drawer(main, R.id.nav_switch_client)
        val switch = AppUnderTest.launchNext<SwitchClientActivity>(main)
        assertEquals(listOf("Example Farming Co", "Hillside Grains"), AppUnderTest.rowTexts(switch, R.id.clients_list))
        AppUnderTest.tapRow(switch, R.id.clients_list, "Hillside Grains")
        assertTrue(AppUnderTest.dialogText().contains("Are you sure you wish to switch clients?"))
        AppUnderTest.press()
        AppUnderTest.waitFor("the switch") { switch.isFinishing }
        // Switching rewrites users_pub for the uid to the other subscriber, so the next sign-in
        // from login lands there.
        assertEquals(other, AppUnderTest.read("users_pub/$UID"))
        val login = AppUnderTest.launchNext<LoginActivity>(switch)
        assertEquals("Hillside Grains", subName(AppUnderTest.launchNext(login)))
    }

    @Test
    fun aPdfSharedWithoutATitleKeepsItsOwnName() {
        val app = RuntimeEnvironment.getApplication()
        val pdf = Uri.parse("content://com.example.files/docs/spray-plan.pdf")
        shadowOf(app.contentResolver).registerInputStream(pdf, ByteArrayInputStream("%PDF-1.4".toByteArray()))
        // A PDF share with no stream gives an empty login message; with a stream the message is
        // the file's own name, taken from the end of the content URI.
        for ((share, name) in listOf(
            Intent(Intent.ACTION_SEND).setType("application/pdf") to "",
            Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf) to "spray-plan.pdf")) {
            val splash = Robolectric.buildActivity(SplashActivity::class.java, share).setup().get()
            val login = AppUnderTest.nextStarted(splash)
            assertEquals(LoginActivity::class.java.name, login.component!!.className)
            assertEquals(name, login.getStringExtra(LoginActivity.ARG_LOGIN_MESSAGE))
        }
        // The shared bytes are copied into the app's external files folder under that name.
        assertEquals("%PDF-1.4", File(app.getExternalFilesDir(null), "spray-plan.pdf").readText())
    }
}
