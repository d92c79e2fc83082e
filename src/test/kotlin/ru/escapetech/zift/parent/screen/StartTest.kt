/*
 * Robolectric test that drives a signed-out phone session by labels and view names, from the intro
 * web view through sign-in with the seeded account, to a screen showing "Manage requests".
 */
package ru.escapetech.zift.parent.screen

import android.webkit.WebView
import device.SEEDED_EMAIL
import device.SEEDED_PASSWORD
import device.phone
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun newUserGoesFromTheIntroAndSlidesToSignInAndTheFeed() = phone(signedIn = false) { device, _ ->
        assertTrue(device.find("webView") is WebView)
        device.tap("OK")
        device.settle(7000)
        device.tap("Get started")
        device.tap("signInTab")
        device.type("signInEmail", SEEDED_EMAIL)
        device.type("signInPassword", SEEDED_PASSWORD)
        device.tap("signIn")
        device.settle(3000)
        assertTrue(device.screen().contains("Manage requests"))
    }
}
