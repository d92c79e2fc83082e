/*
 * Robolectric tests that open paid-tier screens on a simulated phone for the child "u-emma" and
 * change filters, websites, apps and social media settings. Each test taps "OK", navigates through
 * a MainActivity method, and then works on list rows that it finds by their visible title. It
 * checks two things: the selected state of the row's buttons, and the records the FakeBackend
 * stored in lists such as category_settings, url_settings, app_settings and social_media.
 */
package com.obtavan.netnanny.screens

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import device.Device
import device.phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ru.escapetech.zift.parent.R
import ru.escapetech.zift.parent.screen.MainActivity
import server.FakeBackend

/** Premium screens, opened as the app's navigation opens them (the seeded licence is free). */
@RunWith(RobolectricTestRunner::class)
class FiltersAndAppsJobsTest {
    /**
     * Walks up the parents from the view showing the title until it reaches the view that is a
     * direct child of a RecyclerView, which is the row. If no ancestor sits in a RecyclerView, the
     * sequence ends at a non-View parent and first throws NoSuchElementException.
     */
    private fun Device.row(title: String): View =
        generateSequence(find(title)) { it.parent as? View }.first { it.parent is RecyclerView }
    /**
     * The settle(1000) after the click lets the assertions that follow see the state after the
     * change.
     */
    private fun Device.press(title: String, button: Int) { row(title).findViewById<View>(button).performClick(); settle(1000) }
    private fun Device.selected(title: String, button: Int) = row(title).findViewById<View>(button).isSelected
    /**
     * The first navigation can take a while to show its content, so the helper settles up to 40
     * times, 250 each, until shown appears on screen. It does not fail by itself if the text never
     * appears; the test's later assertions fail instead.
     */
    private fun Device.open(go: MainActivity.(String) -> Unit, shown: String) {
        tap("OK")
        (activity as MainActivity).go("u-emma")
        for (i in 1..40) if (!screen().contains(shown)) settle(250)
    }
    private fun Device.add(button: String, text: String) { tap(button); type("edit", text); tap("OK"); settle(1000) }
    /**
     * Values are compared as strings, so an Int such as 301 matches a stored 301 or "301". A
     * record that lacks key makes get return null and fails the call.
     */
    private fun FakeBackend.of(list: String, key: String, value: Any) = stored(list).filter { it[key].asString == value.toString() }
    private fun JsonObject.s(key: String) = get(key).asString

    @Test
    fun contentFilterCategoriesAreSetToAllowAlertOrBlock() = phone { device, backend ->
        device.open(MainActivity::navigateToContentFilters, "Dating")
        // Dating starts on alert before anything is pressed.
        assertTrue(device.selected("Dating", R.id.alert))
        device.press("Dating", R.id.block)
        device.press("Alcohol", R.id.alert)
        assertTrue(device.selected("Dating", R.id.block) && device.selected("Alcohol", R.id.alert))
        // The UI's alert choice is stored as the action "warn", and category ids are strings in
        // these records.
        val emma = backend.of("category_settings", "mode_id", "m-emma-std")
        assertEquals("block", emma.single { it.s("category_id") == "4" }.s("action"))
        assertEquals("warn", emma.single { it.s("category_id") == "6" }.s("action"))
    }

    @Test
    fun customFilterActionsAreSetAndMadeInactive() = phone { device, backend ->
        device.open(MainActivity::navigateToCustomContentFilters, "Video games")
        // A custom filter starts inactive, with no setting stored for it.
        assertTrue(device.selected("Video games", R.id.inactive))
        device.press("Video games", R.id.block)
        assertTrue(device.selected("Video games", R.id.block))
        assertEquals("block", backend.of("category_settings", "category_id", 301).single().s("action"))
        device.press("Video games", R.id.inactive)
        assertTrue(device.selected("Video games", R.id.inactive))
        // Making a filter inactive again deletes its record; no "inactive" action is stored.
        assertTrue(backend.of("category_settings", "category_id", 301).isEmpty())
    }

    @Test
    fun customFilterIsCreatedEditedAndDeleted() = phone { device, backend ->
        device.open(MainActivity::navigateToCustomContentFilters, "Video games")
        device.tap("addNewFilters")
        device.type("filterName", "  ")
        // A name made only of spaces leaves both Done and add disabled.
        assertFalse(device.find("Done").isEnabled || device.find("add").isEnabled)
        device.type("filterName", "Chat apps")
        for (word in listOf("Discord", "discord", "group chat")) device.add("add", word)
        device.tap("Done")
        assertEquals("""["Discord",["group","chat"]]""", backend.of("custom_categories", "description", "Chat apps").single()["keywords"].toString())
        // A phrase from the server reads back as typed; removing a word asks to save on the way back
        device.row("Video games").findViewById<View>(R.id.titleTextView).performClick()
        device.settle()
        // A second tap before the list is laid out again is ignored
        val battleRoyale = device.row("battle royale").findViewById<View>(R.id.deleteButton)
        // The battle royale button is looked up before the first delete, so the second click
        // reaches a view from the old layout.
        device.row("fortnite").findViewById<View>(R.id.deleteButton).performClick()
        battleRoyale.performClick()
        device.settle(1000)
        device.back()
        device.tap("Apply changes")
        device.settle(1000)
        // Only fortnite is removed, so the second click did nothing.
        assertEquals("""[["battle","royale"]]""", backend.of("custom_categories", "id", 301).single()["keywords"].toString())
        device.row("Video games").findViewById<View>(R.id.titleTextView).performClick()
        device.settle()
        assertEquals("battle royale", (device.row("battle royale").findViewById<View>(R.id.textView) as TextView).text.toString())
        device.tap("removeButton")
        device.settle(1000)
        // Removing the filter returns to the list, which no longer shows it.
        assertTrue(device.screen().contains("Add new filter") && !device.screen().contains("Video games"))
        assertTrue(backend.of("custom_categories", "id", 301).isEmpty())
    }

    @Test
    fun websitesAreAddedMovedAfterTheQuestionAndDeleted() = phone { device, backend ->
        device.open(MainActivity::navigateToWebsites, "wikipedia.org")
        device.add("addBlockButton", " Casino.Example.com ")
        device.add("addBlockButton", "wikipedia.org")
        // Adding a site that is already allowed shows a question instead of saving.
        assertTrue(device.screen().contains("wikipedia.org This website is already in the allowed list"))
        device.tap("Move to block list")
        device.add("addBlockButton", "khanacademy.org")
        device.tap("Keep in allowed list")
        val emma = { backend.of("url_settings", "mode_id", "m-emma-std").associate { it.s("top_level_domain") to it.s("action") } }
        // reddit.com comes from the seeded data with "warn". wikipedia.org moved to "block" and
        // khanacademy.org stayed "allow".
        assertEquals(mapOf("wikipedia.org" to "block", "khanacademy.org" to "allow", "reddit.com" to "warn", "casino.example.com" to "block"), emma())
        val blocked = device.find("blockList") as RecyclerView
        // childCount counts the laid-out rows: wikipedia.org and casino.example.com.
        assertEquals(2, blocked.childCount)
        device.press("casino.example.com", R.id.deleteButton)
        assertEquals(1, blocked.childCount)
        assertFalse("casino.example.com" in emma())
    }

    @Test
    fun aWebsiteTheServerRefusesShowsItsMessageAndStaysAsItWas() = phone { device, backend ->
        device.open(MainActivity::navigateToWebsites, "wikipedia.org")
        device.row("wikipedia.org").performClick()
        device.settle()
        device.type("edit", "wiki pedia")
        device.tap("OK")
        device.settle(1000)
        // The server's refusal reaches the user as a toast, read here from its text view.
        val toast = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text.toString()
        assertTrue(toast, toast.contains("must be a valid hostname"))
        // Both allowed rows remain, and record 209 keeps its old domain.
        assertEquals(2, (device.find("allowList") as RecyclerView).childCount)
        assertEquals("wikipedia.org", backend.of("url_settings", "id", 209).single().s("top_level_domain"))
    }

    @Test
    fun appsAreAllowedOrBlockedPerPlatformWithSearch() = phone { device, backend ->
        device.open(MainActivity::navigateToApplications, "YouTube")
        assertTrue(device.selected("YouTube", R.id.allow))
        device.press("YouTube", R.id.block)
        assertTrue(device.selected("YouTube", R.id.block))
        // YouTube is application 503 in the seeded app_settings.
        assertEquals("block", backend.of("app_settings", "application_id", 503).single().s("action"))
        device.tap("tabIos")
        assertTrue(device.find("Minecraft").isShown)
        device.tap("search_button")
        device.type("search_src_text", "mine")
        device.settle(1000)
        // After searching "mine", Minecraft is expected as the first laid-out row.
        val first = (device.find("list") as RecyclerView).getChildAt(0)
        assertEquals("Minecraft", first.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun socialMediaIsSetPerAppAndBlockedAll() = phone { device, backend ->
        device.open(MainActivity::navigateToSocialMediaProtection, "WhatsApp")
        assertFalse(device.screen().contains("\"Facebook\""))
        device.press("Facebook & Instagram", R.id.block)
        val emma = { backend.of("social_media", "user_id", "u-emma").associate { it.s("app_name") to it.s("app_action") } }
        assertEquals("block", emma()["Facebook"])
        // blockUnprotected blocks WhatsApp and Discord, leaves Snapchat allowed, and then disables
        // itself.
        device.tap("blockUnprotected")
        assertEquals(listOf("block", "block"), listOf(emma()["WhatsApp"], emma()["Discord"]))
        assertFalse(device.find("blockUnprotected").isEnabled)
        assertEquals("allow", emma()["Snapchat"])
        device.tap("blockSocialMediaApps")
        // blockSocialMediaApps sets every stored app to block, updates the Snapchat row, and then
        // disables itself.
        assertTrue(emma().values.all { it == "block" } && device.selected("Snapchat", R.id.block))
        assertFalse(device.find("blockSocialMediaApps").isEnabled)
    }
}
