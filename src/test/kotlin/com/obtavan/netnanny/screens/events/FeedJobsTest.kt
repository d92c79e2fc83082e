/*
 * Drives the event feed screen under Robolectric and checks what the feed shows, how it pages, and
 * how it reacts to rows the backend reports while the screen is open. Each test runs inside
 * `phone`, which gives it a device to tap, type into and wait on, and a backend whose stored
 * tables it can read and push new rows into. The private helpers open the feed after dismissing
 * the first dialog, and scroll until a text appears. From the feed, tests reach other screens
 * through its links, the toolbar menu or the main presenter.
 */
package com.obtavan.netnanny.screens.events

import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obtavan.netnanny.core.controllers.ApplicationController
import com.obtavan.netnanny.core.model.ContentAction
import device.Device
import device.phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.escapetech.zift.parent.screen.MainActivity

@RunWith(RobolectricTestRunner::class)
class FeedJobsTest {
    /**
     * Parses a JSON literal into a Gson object for `backend.report`; it throws if the text is not
     * a JSON object.
     */
    private fun json(s: String): JsonObject = JsonParser.parseString(s).asJsonObject
    /**
     * Finds the list, taps OK and then waits 1500 ms so the first page can load. `also` returns
     * the list itself, so callers can scroll it.
     */
    private fun feed(device: Device) = (device.find("list") as RecyclerView).also { device.tap("OK"); device.settle(1500) }
    private fun scrollTo(device: Device, list: RecyclerView, text: String) {
        // Scrolls down in 300-pixel steps, at most 25 times (7500 pixels), and stops once the text
        // is on screen. Each step waits 200 ms so newly bound rows appear in the screen dump.
        for (i in 1..25) if (!device.screen().contains(text)) { list.scrollBy(0, 300); device.settle(200) }
        // The dump is passed as the failure message, so a miss shows what was visible.
        assertTrue(device.screen(), device.screen().contains(text))
    }

    @Test
    fun feedShowsNewestFirstPagesBackAndAnnouncesAPublishedItem() = phone { device, backend ->
        val list = feed(device)
        assertTrue(device.screen().contains("Emma Requests access to minecraft.net"))
        // The first page holds 20 items; more arrive only after scrolling near the end.
        assertEquals(20, list.adapter!!.itemCount)
        scrollTo(device, list, "Installed TikTok")
        scrollTo(device, list, "Child app installed: completed")
        // Four 3000-pixel scrolls reach the bottom and load the next page, which adds one older
        // item and brings the count to 21.
        for (i in 1..4) { list.scrollBy(0, 3000); device.settle(500) }
        assertEquals(21, list.adapter!!.itemCount)
        assertTrue(device.screen().contains("Searched: moon phases"))
        // A search item reported while the feed is open is not shown straight away. The feed
        // offers a New events prompt, and tapping it shows the item.
        backend.report("feed_items", json("""{"user_id":"u-emma","device_id":"d-emma-phone","item_type":"search",
            "expire_epoch_in_seconds":4102444800,"details":{"engine":"1","search_terms":["snake pets"],"type":"web"}}"""))
        device.settle(1500)
        device.tap("New events")
        assertTrue(device.screen().contains("Searched: snake pets"))
    }

    @Test
    fun appUsageCardIsLockedOnAFreeLicenceAndShowsAChangeMadeBehindTheCheck() = phone { device, backend ->
        scrollTo(device, feed(device), "Emma used apps")
        // On the free licence, the app-usage card shows its Block control disabled.
        assertTrue(device.screen().contains("block TextView \"Block\" disabled"))
        // Changes the setting through the controller instead of the disabled control. After
        // settling, the backend holds the new action and the card shows Block selected.
        ApplicationController.updateApplicationSetting("u-emma", "m-emma-std", "503", "213", ContentAction.BLOCK, true)
        device.settle(1500)
        assertEquals("block", backend.stored("app_settings").first { it["id"].asInt == 213 }["action"].asString)
        assertTrue(device.find("block").isSelected && !device.find("allow").isSelected)
    }

    @Test
    fun feedLinksToAppSettingsAndRequestsGoNowhereOnAFreeLicence() = phone { device, _ ->
        val list = feed(device)
        // On a free licence this tap leaves the feed in place, so the same list can then be
        // scrolled to the app-settings link.
        device.tap("goToManageRequests")
        scrollTo(device, list, "App settings")
        device.tap("goToAppSettings")
        assertTrue(device.screen().contains("Emma used apps"))
    }

    @Test
    fun overviewShowsAChildCardAndMovesAMarkerWithAReportedLocation() = phone { device, backend ->
        feed(device)
        // Dragging the bottom tongue down 1500 pixels opens the overview with the child card.
        device.drag("tongueBottom", 0f, 1500f)
        assertTrue(device.screen().contains("nameTextView MaterialTextView \"Emma\""))
        assertTrue(device.screen().contains("Status Last online"))
        backend.report("location_history", json("""{"user_id":"u-liam","device_id":"d-liam-tablet","latitude":51.52,
            "longitude":-0.1,"accuracy":20.0,"speed":0,"track_date":"${java.time.Instant.now()}"}"""))
        device.settle(1500)
        // The map is only reachable asynchronously, so the markers are captured in the callback
        // and checked after the looper settles.
        var markers = emptyList<LatLng>()
        (device.find("mapView") as MapView).getMapAsync { map -> markers = map.markers.map { it.position } }
        device.settle()
        assertEquals(2, markers.size)
        // Two markers are expected: one at the reported latitude 51.52 and the other at 51.5007,
        // each matched within 1e-4 degrees.
        assertTrue(markers.any { Math.abs(it.latitude - 51.52) < 1e-4 } && markers.any { Math.abs(it.latitude - 51.5007) < 1e-4 })
    }

    @Test
    fun parentGrantsIgnoresAndIgnoresAllAccessRequests() = phone { device, backend ->
        feed(device)
        (device.activity as MainActivity).mainPresenter.doAccessRequests()
        device.settle(1500)
        device.tap("grant")
        assertTrue(device.screen().contains("This will add minecraft.net to the allowed list of Emma."))
        device.tap("OK")
        device.settle(1500)
        // Granting removes the granted request, leaving r-2 and r-3, and stores an allow rule for
        // the domain.
        assertEquals(listOf("r-2", "r-3"), backend.stored("request_access").map { it["id"].asString })
        assertTrue(backend.stored("url_settings").any { it["top_level_domain"]?.asString == "minecraft.net" && it["action"].asString == "allow" })
        device.tap("ignore")
        // Cancelling the ignore dialog keeps both remaining requests.
        device.tap("Cancel")
        assertEquals(2, backend.stored("request_access").size)
        // Once confirmed, Ignore all empties the table, and the screen shows its empty-state text.
        device.tap("ignoreAll")
        device.tap("OK")
        device.settle(1500)
        assertTrue(backend.stored("request_access").isEmpty())
        assertTrue(device.screen().contains("No requests yet"))
    }

    @Test
    fun toolbarOpensAppAdvisorHelpAndTroubleshootingInTheBrowser() = phone { device, _ ->
        feed(device)
        // Reads the URI of the next started activity. Each call consumes that intent from the
        // shadow's queue, so every tap is checked against its own intent.
        val opened = { shadowOf(device.activity).nextStartedActivity.data.toString() }
        device.tap("App Advisor")
        assertEquals("https://vendor.example/parent-portal/app-advisor/", opened())
        device.tap("menuButton"); device.tap("Help")
        assertEquals("https://vendor.example/support/", opened())
        device.tap("menuButton"); device.tap("Troubleshooting")
        // Only the address prefix is checked for the troubleshooting link.
        assertTrue(opened().startsWith("https://shop.vendor.example/") )
    }

    @Test
    fun addChildMenuItemOpensNothing() = phone { device, _ ->
        feed(device)
        device.tap("menuButton"); device.tap("Add child profile")
        // No activity is started, the dump contains no dashed text, and the feed stays on screen.
        assertNull(shadowOf(device.activity).nextStartedActivity)
        assertFalse(device.screen().contains("----"))
        assertTrue(device.screen().contains("Emma Requests access to minecraft.net"))
    }
}
