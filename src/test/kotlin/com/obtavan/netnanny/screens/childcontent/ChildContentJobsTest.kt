package com.obtavan.netnanny.screens.childcontent

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.obtavan.netnanny.core.controllers.ContentController
import com.obtavan.netnanny.screens.childcontent.locationhistory.LocationHistoryFragment
import device.Device
import device.phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.escapetech.zift.parent.R
import server.FakeBackend

/** Emma's page from the feed's toolbar (her avatar comes first), on the tab of [tag]. */
private fun Device.openEmma(tag: String = "search") {
    tap("OK")
    tap("userAvatar")
    find("tabLayout").findViewWithTag<View>(tag).performClick()
    // Gives the chosen tab time to load its content.
    settle(2000)
}

/**
 * Counts adapter items, so rows not laid out on screen count too.
 */
private fun Device.rows() = (find("list") as RecyclerView).adapter!!.itemCount

@RunWith(RobolectricTestRunner::class)
class ChildContentJobsTest {
    private fun FakeBackend.action(domain: String) =
        stored("url_settings").filter { it["top_level_domain"].asString == domain && it["mode_id"].asString == "m-emma-std" }
            .map { it["action"].asString }

    @Test
    fun childPageOpensFromTheToolbarBlurredWithoutPremium() = phone { device, _ ->
        device.openEmma()
        val screen = device.screen()
        assertTrue(screen, screen.contains("title MaterialTextView \"Emma\""))
        assertTrue(screen.contains("Profile settings") && screen.contains("screenTimeUsed MaterialTextView \"00h 45m\""))
        // On a free licence the rule is blurred and no expand tongue is shown.
        assertTrue(screen.contains("ruleTitle") && device.find("blur").isShown)
        assertFalse(screen.contains("tongueBottom"))
    }

    @Test
    fun webSearchesLeaveOutYoutubeSearches() = phone { device, _ ->
        device.openEmma()
        // Two web searches are listed; the "minecraft" search belongs to the YouTube tab.
        assertEquals(2, device.rows())
        assertTrue(device.screen().contains("\"how to draw a dragon\""))
        assertFalse(device.screen().contains("minecraft"))
    }

    @Test
    fun screenTimeShowsTheLastWeekAndTheMonthByWeeksFromASunday() = phone { device, _ ->
        device.openEmma("screenTime")
        val graph = (device.find("graph") as ImageView).drawable
        @Suppress("UNCHECKED_CAST")
        fun shown() = graph.javaClass.getDeclaredField("data").apply { isAccessible = true }.get(graph) as List<Array<Pair<Int, String>>>
        val week = shown().single()
        assertEquals(7, week.size)
        // The last of the seven days holds 45 minutes, the same 45m shown as used today.
        assertTrue(week[5].second, week[5].second.endsWith("2h 10m") && week[6].first == 45)
        device.tap("tabMonth")
        val month = shown()
        // In the month view every week but the last has all seven days, and the first begins on a
        // Sunday.
        assertTrue(device.find("tabMonth").isSelected && month.dropLast(1).all { it.size == 7 })
        assertTrue(month[0][0].second.contains("Sun") && month.last().last().second.endsWith("45m"))
    }

    @Test
    fun alertedSiteIsAlwaysBlockedThenAllowedWithTheStoredSettingPreselected() = phone { device, backend ->
        ContentController.logout() // categories are fetched once a process; this test class's sessions share one
        device.openEmma("block")
        assertEquals(3, device.rows())
        assertTrue(device.screen(), device.screen().contains("\"Blocked: Gambling\""))
        device.tap("settingsButton")
        assertTrue(device.screen().contains("\"Gambling suspected on casino.example.com\""))
        // The stored setting for the alerted site comes preselected.
        assertTrue((device.find("alwaysAllow") as Checkable).isChecked)
        device.tap("alwaysBlock")
        device.tap("Apply")
        assertTrue(device.screen().contains("This will set casino.example.com as always blocked."))
        device.tap("Cancel")
        // Cancelling the confirmation stores no setting for the domain.
        assertEquals(listOf<String>(), backend.action("casino.example.com"))
        device.tap("settingsButton")
        device.tap("alwaysBlock")
        device.tap("Apply")
        device.tap("OK, block casino.example.com")
        device.settle(1000)
        assertEquals(listOf("block"), backend.action("casino.example.com"))
        device.tap("settingsButton")
        assertTrue((device.find("alwaysBlock") as Checkable).isChecked)
        device.tap("alwaysAllow")
        device.tap("Apply")
        device.tap("OK, allow casino.example.com")
        device.settle(1000)
        // Allowing updates the same setting rather than adding a second one.
        assertEquals(listOf("allow"), backend.action("casino.example.com"))
    }

    @Test
    fun locationHistoryCentresOnTheLatestPlaceAndListsTheHistoryWhenExpanded() = phone { device, _ ->
        device.openEmma("location")
        assertTrue(device.find("mapStub").isShown && device.screen().contains("Our locations"))
        // Flattens nested fragments, since the history fragment may be a child of another
        // fragment.
        fun all(f: List<Fragment>): List<Fragment> = f.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
        val history = all((device.activity as FragmentActivity).supportFragmentManager.fragments)
            .filterIsInstance<LocationHistoryFragment>().single()
        val marker = history.googleMap!!.markers.single().position
        // The map centres on the latest reported place, checked to within 1e-4 degrees.
        assertEquals(51.5007, marker.latitude, 1e-4)
        assertEquals(-0.1246, marker.longitude, 1e-4)
        // The expand tongue is premium's: expand as the tongue would.
        history.setCollapsed(false)
        device.settle(2000)
        assertEquals(6, (device.find("locationsList") as RecyclerView).adapter!!.itemCount)
    }
}

/** A class (so a process) of its own: EventsController fills missing titles in the Realm of the session that first used it. */
@RunWith(RobolectricTestRunner::class)
class YoutubeJobTest {
    @Test
    fun youtubeSearchesAndSeenVideosWithAMissingTitleFetchedOverHttp() = phone { device, _ ->
        device.openEmma("youtube")
        assertEquals(1, device.rows())
        assertTrue(device.screen().contains("\"minecraft, castle\""))
        device.tap("tabSeen")
        device.settle(2000)
        assertEquals(3, device.rows())
        (device.find("list") as RecyclerView).scrollToPosition(2)
        device.settle(1000)
        val screen = device.screen()
        assertTrue(screen, screen.contains("\"Big Buck Bunny 60fps 4K\""))
        val link = (device.find("list") as RecyclerView).findViewHolderForAdapterPosition(2)!!.itemView.findViewById<TextView>(R.id.link)
        (link.text as Spanned).getSpans(0, link.length(), ClickableSpan::class.java).single().onClick(link)
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", shadowOf(device.activity).nextStartedActivity.dataString)
    }
}
