/*
 * Drives sign-in through Robolectric. One test follows good credentials to the home screen and
 * prints each screen's text on the way. The other checks that a wrong password leaves the app on
 * the login screen with its error dialog.
 */
package com.milenia.farmsimple

import android.widget.TextView
import com.milenia.farmsimple.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: the launcher, sign-in and the home screen, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() = AppUnderTest.reset()

    @Test
    fun signingInReachesHome() {
        // The system properties start.email and start.password, when set, replace the built-in
        // account, so the same run can try other credentials.
        val email = System.getProperty("start.email") ?: AppUnderTest.EMAIL
        val password = System.getProperty("start.password") ?: AppUnderTest.PASSWORD
        // The lambda runs for each screen reached and prints the screen's class name, then its
        // lines of text, indented.
        val main = AppUnderTest.signIn(email, password) { screen ->
            println("== ${screen.javaClass.simpleName}")
            AppUnderTest.screenText(screen).forEach { println("   $it") }
        }
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeFragment)
        assertEquals("Example Farming Co", main.findViewById<TextView>(R.id.nav_header_current_sub_name).text.toString())
    }

    @Test
    fun aWrongPasswordShowsTheAppsError() {
        val login = AppUnderTest.startApp()
        AppUnderTest.typeAndSignIn(login, AppUnderTest.EMAIL, "not-the-password")
        AppUnderTest.waitFor("the sign-in error") { AppUnderTest.dialogText().startsWith("Log In") }
        println("== ${login.javaClass.simpleName} dialog: ${AppUnderTest.dialogText()}")
        // No started activity means the login screen never handed over to the next screen.
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
