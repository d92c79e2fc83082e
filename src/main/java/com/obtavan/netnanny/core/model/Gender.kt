package com.obtavan.netnanny.core.model

enum class Gender(val string: String) {
    //region Values
    MALE("M"),
    /**
     * Only the one-letter string is the stored value; compare against it, not the enum name.
     */
    FEMALE("F")
    //endregion
}
