/*
 * Pairs each of the three license types with its lowercase text form.
 */
package com.obtavan.netnanny.core.model

enum class LicenseType(val string: String) {
    FREE("free"),
    PREMIUM("premium"),
    TRIAL("trial");
}
