/*
 * Pairs each rule reason with a fixed lowercase code held in string.
 */
package com.obtavan.netnanny.core.model

enum class RuleReason(val string: String){
    OVERRIDE("parental_override"),
    SCHEDULE("schedule"),
    SCREEN_TIME_EXHAUSTED("screentime_exhausted"),
    UNRESTRICTED("unrestricted")
}
