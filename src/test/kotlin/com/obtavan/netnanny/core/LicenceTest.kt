/*
 * Checks the licence rules on Parent for several type and status pairs: premium access, expiry,
 * and whether a subscription is offered. The last three cases also assert isSubscriptionDisabled,
 * which check returns.
 */
package com.obtavan.netnanny.core

import com.obtavan.netnanny.core.model.Parent
import com.obtavan.netnanny.core.model.hasPremiumAccess
import com.obtavan.netnanny.core.model.isExpired
import com.obtavan.netnanny.core.model.isSubscriptionAvailable
import com.obtavan.netnanny.core.model.isSubscriptionDisabled
import org.junit.Assert.assertEquals
import org.junit.Test

class LicenceTest {
    /**
     * provider defaults to empty and owner to true, so only the last three calls vary them. The
     * type/status prefix in each message names the failing case.
     */
    private fun check(type: String, status: String, premium: Boolean, expired: Boolean, available: Boolean, provider: String = "", owner: Boolean = true) =
        Parent(licenseType = type, licenseStatus = status, providerId = provider, subscriptionOwner = owner).run {
            assertEquals("$type/$status premium", premium, hasPremiumAccess())
            assertEquals("$type/$status expired", expired, isExpired)
            assertEquals("$type/$status may subscribe", available, isSubscriptionAvailable)
            // Returned so that callers can assert it; the first five calls discard it.
            isSubscriptionDisabled
        }

    @Test
    fun rules() {
        check("free", "active", premium = false, expired = false, available = true)
        // A free licence whose status is expired is still not reported as expired, and a
        // subscription stays available.
        check("free", "expired", premium = false, expired = false, available = true)
        check("trial", "active", premium = true, expired = false, available = true)
        check("trial", "expired", premium = false, expired = true, available = true)
        check("premium_annual", "expired", premium = false, expired = true, available = true)
        assertEquals(false, check("premium_annual", "active", premium = true, expired = false, available = false, provider = "google_store"))
        assertEquals(true, check("premium_annual", "active", premium = true, expired = false, available = false, provider = "apple"))
        assertEquals(true, check("premium_annual", "active", premium = true, expired = false, available = false, owner = false))
    }
}
