/*
 * Pairs each of the two license states with its lowercase text form.
 */
package com.obtavan.netnanny.core.model

enum class LicenseStatus(val string: String) {
    EXPIRED("expired"),
    ACTIVE("active");
}
