/*
 * Robolectric tests for the child's page, reached from the feed toolbar's avatar. They cover its
 * search, screen time, block alert, location and YouTube tabs on a free licence. openEmma picks a
 * tab by its view tag and settles 2000 before a test reads the screen or the FakeBackend. Several
 * checks read private fields by reflection: the avatar's statusDisposable, and the graph
 * drawable's data and label. YoutubeJobTest is kept in its own class so that it gets its own
 * process.
 */
package com.obtavan.netnanny.screens.childcontent

import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.obtavan.netnanny.core.controllers.ContentController
import com.obtavan.netnanny.screens.childcontent.locationhistory.LocationHistoryFragment
import com.obtavan.netnanny.screens.widgets.AvatarView
import device.Device
import device.phone
import io.reactivex.disposables.Disposable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
    settle(2000)
}

/**
 * Counts the adapter's items, including rows not laid out, unlike childCount.
 */
private fun Device.rows() = (find("list") as RecyclerView).adapter!!.itemCount

@RunWith(RobolectricTestRunner::class)
class ChildContentJobsTest {
    /**
     * Returns the actions stored for domain in mode m-emma-std. The list is empty when nothing is
     * stored, and it would hold several entries if duplicates existed.
     */
    private fun FakeBackend.action(domain: String) =
        stored("url_settings").filter { it["top_level_domain"].asString == domain && it["mode_id"].asString == "m-emma-std" }
            .map { it["action"].asString }

    @Test
    fun childPageOpensFromTheToolbarBlurredWithoutPremium() = phone { device, _ ->
        device.openEmma()
        val screen = device.screen()
        assertTrue(screen, screen.contains("title MaterialTextView \"Emma\""))
        assertTrue(screen.contains("Profile settings") && screen.contains("screenTimeUsed MaterialTextView \"00h 45m\""))
        // On a free licence the content shows under a blur, and the expand tongue is absent.
        assertTrue(screen.contains("ruleTitle") && device.find("blur").isShown)
        assertFalse(screen.contains("tongueBottom"))
        // Once the page is closed, its avatar stops refreshing the child's status
        val avatar = device.find("userAvatar")
        // Reads the private disposable; the avatar counts as refreshing while the disposable has
        // not been disposed.
        fun refreshing() = AvatarView::class.java.getDeclaredField("statusDisposable").apply { isAccessible = true }.get(avatar).let { !(it as Disposable).isDisposed }
        assertTrue(refreshing())
        device.back()
        assertFalse(refreshing())
    }

    @Test
    fun webSearchesLeaveOutYoutubeSearches() = phone { device, _ ->
        device.openEmma()
        // Two web searches are listed, and the seeded "minecraft" search is not among them.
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
        // In the week view, the sixth day's label ends in "2h 10m" and the last day's value is 45.
        assertTrue(week[5].second, week[5].second.endsWith("2h 10m") && week[6].first == 45)
        device.tap("tabMonth")
        val month = shown()
        // Every week except the last has 7 days, so only the current week can be partial.
        assertTrue(device.find("tabMonth").isSelected && month.dropLast(1).all { it.size == 7 })
        assertTrue(month[0][0].second.contains("Sun") && month.last().last().second.endsWith("45m"))
        // A label held up on the month's graph goes when the week is shown again
        fun label() = graph.javaClass.getDeclaredField("label").apply { isAccessible = true }.get(graph)
        // The view tree is drawn first so the graph has its size before touches arrive.
        device.draw(device.find("graph").rootView)
        // (the page is blurred on a free licence, so the finger is put on the graph itself: held,
        // then moved left from the right end until it is on a day with time)
        val scroll = device.find("graphScroll")
        val down = SystemClock.uptimeMillis()
        // Every event shares the down time of the first touch and is sent at y 10.
        fun touch(action: Int, x: Int) = scroll.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x.toFloat(), 10f, 0))
        touch(MotionEvent.ACTION_DOWN, scroll.width - 1)
        device.settle()
        // Moves left 8 pixels at a time from the right edge and stops moving once a label is held.
        for (x in scroll.width - 1 downTo 0 step 8) if (label() == null) touch(MotionEvent.ACTION_MOVE, x)
        touch(MotionEvent.ACTION_UP, 0)
        assertNotNull(label())
        device.tap("tabWeek")
        assertNull(label())
    }

    @Test
    fun alertedSiteIsAlwaysBlockedThenAllowedWithTheStoredSettingPreselected() = phone { device, backend ->
        ContentController.logout() // categories are fetched once a process; this test class's sessions share one
        device.openEmma("block")
        // The block tab lists 3 items.
        assertEquals(3, device.rows())
        assertTrue(device.screen(), device.screen().contains("\"Blocked: Gambling\""))
        device.tap("settingsButton")
        assertTrue(device.screen().contains("\"Gambling suspected on casino.example.com\""))
        // No action is stored for the site yet, and "always allow" is preselected.
        assertTrue((device.find("alwaysAllow") as Checkable).isChecked)
        device.tap("alwaysBlock")
        device.tap("Apply")
        assertTrue(device.screen().contains("This will set casino.example.com as always blocked."))
        device.tap("Cancel")
        // Cancelling the confirmation stores nothing.
        assertEquals(listOf<String>(), backend.action("casino.example.com"))
        device.tap("settingsButton")
        device.tap("alwaysBlock")
        device.tap("Apply")
        device.tap("OK, block casino.example.com")
        device.settle(1000)
        assertEquals(listOf("block"), backend.action("casino.example.com"))
        device.tap("settingsButton")
        // Reopening the settings preselects the stored block.
        assertTrue((device.find("alwaysBlock") as Checkable).isChecked)
        device.tap("alwaysAllow")
        device.tap("Apply")
        device.tap("OK, allow casino.example.com")
        device.settle(1000)
        // A single "allow" remains, so the earlier record was replaced and not added to.
        assertEquals(listOf("allow"), backend.action("casino.example.com"))
    }

    @Test
    fun locationHistoryCentresOnTheLatestPlaceAndListsTheHistoryWhenExpanded() = phone { device, _ ->
        device.openEmma("location")
        assertTrue(device.find("mapStub").isShown && device.screen().contains("Our locations"))
        // LocationHistoryFragment may be nested, so the fragment tree is flattened recursively.
        fun all(f: List<Fragment>): List<Fragment> = f.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
        val history = all((device.activity as FragmentActivity).supportFragmentManager.fragments)
            .filterIsInstance<LocationHistoryFragment>().single()
        // Exactly one marker is placed, at the latest place's coordinates.
        val marker = history.googleMap!!.markers.single().position
        assertEquals(51.5007, marker.latitude, 1e-4)
        assertEquals(-0.1246, marker.longitude, 1e-4)
        // The expand tongue is premium's: expand as the tongue would.
        history.setCollapsed(false)
        device.settle(2000)
        // Expanding shows the full history of 6 places.
        assertEquals(6, (device.find("locationsList") as RecyclerView).adapter!!.itemCount)
    }
}

/** A class (so a process) of its own: EventsController fills missing titles in the Realm of the session that first used it. */
@RunWith(RobolectricTestRunner::class)
class YoutubeJobTest {
    @Test
    fun youtubeSearchesAndSeenVideosWithAMissingTitleFetchedOverHttp() = phone { device, _ ->
        device.openEmma("youtube")
        // Searches and seen videos are separate tabs; the search tab has one row.
        assertEquals(1, device.rows())
        assertTrue(device.screen().contains("\"minecraft, castle\""))
        device.tap("tabSeen")
        device.settle(2000)
        assertEquals(3, device.rows())
        (device.find("list") as RecyclerView).scrollToPosition(2)
        // After the scroll, settling gives position 2 a bound view holder.
        device.settle(1000)
        val screen = device.screen()
        // The seen video's missing title has been filled in before display.
        assertTrue(screen, screen.contains("\"Big Buck Bunny 60fps 4K\""))
        val link = (device.find("list") as RecyclerView).findViewHolderForAdapterPosition(2)!!.itemView.findViewById<TextView>(R.id.link)
        (link.text as Spanned).getSpans(0, link.length(), ClickableSpan::class.java).single().onClick(link)
        // Clicking the link's span starts an activity whose data is the video's watch URL.
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", shadowOf(device.activity).nextStartedActivity.dataString)
    }
}
