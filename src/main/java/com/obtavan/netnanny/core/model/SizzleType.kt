/*
 * Defines a closed set of three constants with no fields or behavior.
 */
package com.obtavan.netnanny.core.model

enum class SizzleType {
    GETTING_STARTED,
    OVERVIEW,
    ONBOARDING
}
