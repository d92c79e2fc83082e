/*
 * Covers the signed-out flows: intro slides, sign-in, sign-up with terms and country, legal and
 * help links, the first-run slides and subscription offer, and signing in again after the backend
 * closes a socket. Most tests start signed out and use `signInScreen`, which ends the splash
 * through the presenter. `signUp` fills the sign-up form and waits for the server. Outcomes are
 * read from the screen, `ParentController`, `GlobalStates` and the backend's accounts table.
 */
package com.obtavan.netnanny.screens.signin

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.EditText
import android.widget.TextView
import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.ParentController
import device.Device
import device.SEEDED_EMAIL
import device.SEEDED_PASSWORD
import device.phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.escapetech.zift.parent.screen.MainActivity
import server.FakeBackend

@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    private fun signInScreen(device: Device) {
        device.tap("OK")
        (device.activity as MainActivity).mainPresenter.doSplashTimeout()
        device.settle()
    }


    private fun signUp(device: Device, email: String, password: String = "Secret123") {
        device.type("signUpEmail", email)
        device.type("signUpPassword", password)
        device.tap("signUp")
        device.settle(2000)
    }

    /**
     * `single` fails if the email matches no account or more than one.
     */
    private fun FakeBackend.account(email: String) = stored("accounts").single { it["email"].asString == email }

    @Test
    fun gettingStartedSlidesSwipeAndEachLeadsToSignIn() = phone(signedIn = false) { device, _ ->
        device.tap("OK")
        // Waits 7000 ms, then swipes the pager left by 600 px to a slide whose button reads Next.
        device.settle(7000)
        device.drag("pager", -600f, 0f)
        assertEquals("Next", device.text("button"))
        device.tap("button")
        device.find("signUpEmail")
    }

    @Test
    fun signInShowsTheErrorForAWrongPassword() = phone(signedIn = false) { device, _ ->
        signInScreen(device)
        device.tap("signInTab")
        device.type("signInEmail", SEEDED_EMAIL)
        // With only the email filled in, sign-in stays disabled.
        assertFalse(device.find("signIn").isEnabled)
        device.type("signInPassword", "wrong")
        device.tap("signInPasswordVisibility")
        // The visibility toggle clears the transformation method, so the password shows as plain
        // text.
        assertEquals(null, (device.find("signInPassword") as EditText).transformationMethod)
        device.tap("signIn")
        device.settle(2000)
        assertEquals("Wrong email or password", device.text("error"))
        assertFalse(ParentController.isAuthenticated())
    }

    @Test
    fun signInWithoutTheServerShowsNoConnection() = phone(signedIn = false) { device, backend ->
        signInScreen(device)
        device.tap("signInTab")
        // Closing the backend before submitting makes the sign-in request fail.
        backend.close()
        device.type("signInEmail", SEEDED_EMAIL)
        device.type("signInPassword", SEEDED_PASSWORD)
        device.tap("signIn")
        // While the request is running, both the email field and the button are disabled.
        assertFalse(device.find("signInEmail").isEnabled || device.find("signIn").isEnabled)
        // Polls up to 50 times, 300 ms apart, until the error view appears.
        for (i in 1..50) if (!device.screen().contains("errorRoot")) device.settle(300)
        assertEquals("No connection", device.text("error"))
        // The button is enabled again after the failure.
        assertTrue(device.find("signIn").isEnabled)
    }

    @Test
    fun createAccountNeedsTheTermsAndAFreshEmail() = phone(signedIn = false) { device, backend ->
        signInScreen(device)
        device.type("signUpEmail", SEEDED_EMAIL)
        device.type("signUpPassword", "Secret123")
        // Until the terms are accepted, sign-up stays disabled.
        assertFalse(device.find("signUp").isEnabled)
        device.tap("acceptTermsOfUse")
        device.tap("signUp")
        device.settle(2000)
        // The seeded email is already taken. A new email then succeeds, reaches the filtering
        // intro and gets a free licence.
        assertEquals("An account with this email already exists", device.text("error"))
        signUp(device, "new@example.com")
        assertEquals("How filtering works", device.text("header"))
        assertEquals("free", backend.account("new@example.com").getAsJsonObject("license")["license_type"].asString)
    }

    @Test
    fun chosenCountryGoesWithTheNewAccount() = phone(signedIn = false) { device, backend ->
        signInScreen(device)
        device.tap("signUpCountryRoot")
        device.tap("search_button")
        device.type("search_src_text", "cana")
        // After typing cana, Afghanistan is no longer listed.
        assertFalse(device.screen().contains("Afghanistan"))
        device.tap("Canada")
        device.back()
        assertEquals("Canada", device.text("signUpCountry"))
        device.tap("acceptTermsOfUse")
        signUp(device, "new@example.com")
        // The stored group's country is the two-letter code CA.
        assertEquals("CA", backend.account("new@example.com").getAsJsonObject("group")["country"].asString)
    }

    @Test
    fun aSocketTheServerClosesCleanlySignsInAgain() = phone { device, backend ->
        val states = mutableListOf<Boolean>()
        // Records every auth state that is emitted.
        GlobalStates.authState.subscribe { states += it }
        backend.closeSockets()
        // Waits up to 32 × 250 ms (8 s), until a false has been seen and the latest state is true
        // again.
        for (i in 1..32) if (false !in states || !states.last()) device.settle(250)
        assertTrue(false in states && states.last())
    }

    @Test
    fun helpTermsAndPrivacyOpenTheirLinks() = phone(signedIn = false) { device, _ ->
        signInScreen(device)
        val opened = { shadowOf(device.activity).nextStartedActivity?.dataString }
        val terms = device.find("acceptTermsOfUseText") as TextView
        (terms.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(terms) }
        assertEquals("https://corp.vendor.example/legal/terms-conditions/", opened())
        device.tap("privacyPolicy")
        assertEquals("https://corp.vendor.example/legal/privacy-policy/", opened())
        device.tap("signInTab")
        device.tap("forgotPassword")
        assertEquals("https://shop.vendor.example/password-help/", opened())
    }

    @Test
    fun firstSignInLeadsThroughTheSlidesAndTheSubscriptionOffer() = phone(signedIn = false) { device, _ ->
        signInScreen(device)
        device.tap("acceptTermsOfUse")
        signUp(device, "new@example.com")
        device.tap("Got it")
        assertEquals("Next", device.text("button"))
        device.tap("button")
        device.tap("button")
        // Going through both slides sets the intro flag.
        assertTrue(ParentController.hasSizzleIntro)
        device.tap("getSubscriptionButton")
        assertEquals("Subscription", device.text("title"))
        device.back()
        // Choosing the free trial skips the subscription and reaches a screen containing
        // shutterLayout.
        device.tap("tryFree")
        device.find("shutterLayout")
    }
}
