package com.obtavan.netnanny.core.model

/**
 * A single Long for ordering or comparing records by time, whatever type each class uses to store
 * it.
 */
interface HasTime {

    //region Interface Variables

    val timeValue: Long

    //endregion
}
