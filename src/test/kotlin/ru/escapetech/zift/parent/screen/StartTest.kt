package ru.escapetech.zift.parent.screen

import android.webkit.WebView
import device.phone
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun newUserStartsOnTheIntroThenTheSlides() = phone(signedIn = false) { device, _ ->
        assertTrue(device.find("webView") is WebView)
        device.tap("OK")
        device.settle(6000)
        assertTrue(device.screen().contains("Get started"))
    }
}
