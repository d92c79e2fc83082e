/*
 * Checks the named-locations screen: listing the family's places, choosing members, saving,
 * removing, and creating a location from a child's reported position. The `ourLocations` helper
 * opens the screen from the menu. After each save the test reads the backend's named_locations and
 * alert_settings tables to confirm what was stored. The `toast` helper collects the visible texts
 * of the latest toast so error messages can be compared as a list.
 */
package com.obtavan.netnanny.screens.namedlocations

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonObject
import device.Device
import device.phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ru.escapetech.zift.parent.screen.MainActivity
import server.FakeBackend

@RunWith(RobolectricTestRunner::class)
class NamedLocationsJobsTest {
    private fun Device.ourLocations() {
        tap("OK"); tap("menuButton"); tap("Manage our locations"); settle(1500)
    }
    private fun toast(): List<String> {
        // Walks the view tree depth first and collects the non-empty TextView texts in child
        // order; other leaf views add nothing.
        fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else listOfNotNull((v as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() })
        // When no toast was shown, or the toast has no view, the result is an empty list.
        return ShadowToast.getLatestToast()?.view?.let(::texts).orEmpty()
    }
    /**
     * Returns names in stored order, and tests compare them against the whole list.
     */
    private fun FakeBackend.names() = stored("named_locations").map { it["name"].asString }

    @Test fun familysNamedLocations() = phone { d, _ ->
        d.ourLocations()
        d.find("Home"); d.find("1 Example Street, London"); d.find("10 School Lane, London")
        d.tap("School"); d.settle()
        assertEquals("School", d.text("name"))
        // School's members show as Liam alone.
        assertEquals("Liam", d.text("familyTextView"))
        // With only the first member chosen, the whole-family box chooses everyone.
        d.tap("familyRoot"); d.tap("Emma"); d.tap("Liam"); d.tap("My whole family"); d.tap("Save"); d.settle()
        assertEquals("My whole family", d.text("familyTextView"))
    }

    @Test fun addEditAndRemoveNamedLocations() = phone { d, backend ->
        d.ourLocations()
        d.tap("Home"); d.settle()
        // Renames the place, turns on the leave alert, then removes Liam from the members, leaving
        // Emma.
        d.type("name", "Our home"); d.tap("alertMeOnLeaved")
        d.tap("familyRoot"); d.tap("Liam"); d.tap("Save"); d.settle()
        assertEquals("Emma", d.text("familyTextView"))
        d.tap("saveLocation"); d.settle(2000)
        d.find("Our home")
        assertEquals(listOf("Our home", "School"), backend.names())
        // The alert rows for the location with id 401 give, per user, the entry and exit flags:
        // Emma true and false, Liam false and false.
        assertEquals(listOf("u-emma true false", "u-liam false false"), backend.stored("alert_settings").filter { it["named_location_id"].asInt == 401 }
            .map { "${it["user_id"].asString} ${it["alert_entry"]} ${it["alert_exit"]}" })

        d.tap("School"); d.settle(); d.tap("removeLocation"); d.tap("Remove"); d.settle(2000)
        assertEquals(listOf("Our home"), backend.names())
        // `find` throws when the text is missing, so a failed call means School is gone.
        assertFalse(runCatching { d.find("School") }.isSuccess)

        // A child visits a new place; its marker opens a new named location from it.
        backend.report("location_history", JsonObject().apply {
            addProperty("user_id", "u-emma"); addProperty("latitude", 51.51); addProperty("longitude", -0.13)
            addProperty("address", "Park Road, London"); addProperty("track_date", java.time.Instant.now().toString())
        })
        d.settle(1500)
        (d.activity as MainActivity).mainPresenter.doEditNamedLocation("u-emma", false); d.settle()
        assertEquals("Park Road, London", d.text("addressTextView"))
        assertEquals("My whole family", d.text("familyTextView"))
        d.type("name", "Park"); d.tap("saveLocation"); d.settle(2000)
        assertEquals(listOf("Our home", "Park"), backend.names())
        val park = backend.stored("named_locations").last()
        assertEquals("Park Road, London", park["address"].asString)
        // Exactly two alert rows for the new location have the exit alert on.
        assertEquals(2, backend.stored("alert_settings").count { it["named_location_id"] == park["id"] && it["alert_exit"].asBoolean })
    }

    @Test fun nameMustBeUniqueAndNotBlank() = phone { d, backend ->
        d.ourLocations()
        d.tap("School"); d.settle()
        d.type("name", " ")
        // A blank name disables saving.
        assertFalse(d.find("saveLocation").isEnabled)
        d.type("name", "home"); d.tap("saveLocation"); d.settle(2000)
        // A name that differs from an existing one only in case is refused with two toast lines.
        // The editor keeps the typed name, and the stored names are unchanged.
        assertEquals(listOf("Your changes were not saved", "A location with this name already exists"), toast())
        assertEquals("home", d.text("name"))
        assertEquals(listOf("Home", "School"), backend.names())
    }
}
