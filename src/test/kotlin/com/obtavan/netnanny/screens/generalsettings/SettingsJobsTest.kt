/*
 * Exercises the general settings, subscription and about screens reached from the toolbar menu,
 * checking both what the screen shows and what the backend stores. Each test opens its screen with
 * the `menu` helper, which dismisses the first dialog, opens the menu and taps an item. Password
 * changes, logout and the refused licence upgrade are checked against the backend's accounts
 * table, the controllers and the app's global state.
 */
package com.obtavan.netnanny.screens.generalsettings

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.BillingController
import com.obtavan.netnanny.core.controllers.ParentController
import device.Device
import device.phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.FakeBackend

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * Taps OK first to clear the first dialog. The `settle` after the item lets the new screen
     * finish building.
     */
    private fun Device.menu(item: String) { tap("OK"); tap("menuButton"); tap(item); settle() }
    /**
     * Pops the data URI of the next started activity, or returns null when nothing was started.
     */
    private fun Device.opened() = shadowOf(activity).nextStartedActivity?.dataString
    /**
     * Counts the windows beyond the activity's own, so 1 means one dialog is open.
     */
    private fun Device.dialogs() = windows().size - 1
    /**
     * Reads the password stored on the first account row.
     */
    private fun FakeBackend.password() = stored("accounts")[0]["password"].asString

    @Test fun generalSettings() = phone { d, _ ->
        d.menu("General settings")
        // `find` fails when the text is missing, so these calls assert that all three entries
        // exist.
        d.find("Subscription"); d.find("Change password"); d.find("Log out")
    }

    @Test fun changePasswordChecksThenChanges() = phone { d, backend ->
        d.menu("General settings"); d.tap("changePassword")
        // Fills all three fields, submits, and waits 1500 ms for the server round trip.
        fun passwords(current: String, new: String, repeat: String) {
            d.type("currentPassword", current); d.type("newPassword", new); d.type("repeatPassword", repeat)
            d.tap("Done"); d.settle(1500)
        }
        // A mismatch, an unchanged password and a wrong current password are rejected in turn, and
        // the stored password stays the original.
        passwords("Parent123", "Secret1", "Secret2")
        assertEquals("The passwords do not match", d.text("error"))
        passwords("Parent123", "Parent123", "Parent123")
        assertEquals("The new password must differ from the current one", d.text("error"))
        passwords("Wrong12", "Secret1", "Secret1")
        assertEquals("The current password is wrong", d.text("error"))
        assertEquals("Parent123", backend.password())
        passwords("Parent123", "Secret1", "Secret1")
        // Finding the logout row shows the screen is back on settings after the successful change.
        d.find("logout")
        assertEquals("Secret1", backend.password())
    }

    @Test fun logOutLeadsToSignIn() = phone { d, _ ->
        d.menu("General settings"); d.tap("logout"); d.settle(1500)
        d.find("signInTab")
        assertFalse(ParentController.isAuthenticated())
    }

    @Test fun subscribingFindsNoStoreAndTheServerRefusesUpgrades() = phone { d, backend ->
        d.menu("General settings"); d.tap("subscription")
        d.tap("Get subscription"); d.settle(2000)
        // With no store available, the billing error dialog appears.
        d.find("Billing API version is not supported for the type requested")
        assertEquals(1, d.dialogs())
        d.tap("OK")
        // What a purchase would upload: the licence server refuses it and the licence stays free.
        BillingController.applySubscription("{\"productId\":\"${BillingController.subSku}\"}", "signature"); d.settle(1500)
        // Once OK has closed the billing dialog, only the refusal dialog is open.
        assertEquals(1, d.dialogs())
        assertTrue(d.text("message").contains("License upgrade refused"))
        assertEquals("free", backend.stored("accounts")[0]["license"].asJsonObject["license_type"].asString)
        // The premium state stays false, matching the stored free licence.
        assertEquals(false, GlobalStates.premiumState.value)
    }

    @Test fun subscriptionLinks() = phone { d, _ ->
        d.menu("Buy subscription")
        d.tap("termsOfUse")
        assertEquals("https://vendor.example/legal/terms-conditions/", d.opened())
        d.tap("privacyPolicy")
        assertEquals("https://vendor.example/legal/privacy-policy/", d.opened())
        // Cancel is offered only to a paid subscription: the free account sees none.
        assertFalse(d.find("featuresRoot").rootView.findViewById<android.view.View>(ru.escapetech.zift.parent.R.id.cancelSubscription).isShown)
    }

    @Test fun about() = phone { d, _ ->
        d.menu("About")
        assertEquals("Version 10.6.6 (10660)", d.text("version"))
        d.tap("portal")
        assertEquals("https://vendor.example/parent-portal/", d.opened())
    }
}
