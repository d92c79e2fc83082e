/*
 * Signs in against FakeBackend through the real API and socket, then checks that a safe search
 * change reaches the server. The local copy is reset to true, so only a fresh fetch for the child
 * can bring the written false back.
 */
package com.obtavan.netnanny.core

import android.os.Looper
import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.core.controllers.ChildSettingsController
import com.obtavan.netnanny.core.controllers.ChildrenController
import com.obtavan.netnanny.core.controllers.ParentController
import com.obtavan.netnanny.core.model.UserSettings
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.FakeBackend

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private fun safeSearch() = Realm.getDefaultInstance().where(UserSettings::class.java).equalTo("id", "u-emma").findFirst()?.isForceSafeSearchEnabled

    /**
     * Polls under Robolectric: each pass drains the main looper so that posted callbacks run, then
     * sleeps 20 ms. It fails after 15 s with a message naming what never arrived.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun signInThenWriteReadsBack() = FakeBackend().use { backend ->
        NetNannyApi.backend = backend.url
        NetNannyApi.startSocket()
        ParentController.signInAccount("parent@example.com", "Parent123")
        waitFor("sign-in") { GlobalStates.authState.value == true }
        waitFor("children") { safeSearch() == true }

        ChildSettingsController.updateForceSafeSearch("u-emma", false)
        // Gives the update time to reach the backend before the local value is reset.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // Puts the old value back locally, so the final wait passes only if the reload reads false
        // from the server.
        inRealm { where(UserSettings::class.java).equalTo("id", "u-emma").findFirst()!!.isForceSafeSearchEnabled = true }
        ChildrenController.getForChildren(listOf("u-emma"), null)
        waitFor("the write read back") { safeSearch() == false }
    }
}
