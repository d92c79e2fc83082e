package com.obtavan.netnanny.core.model

/**
 * Gives implementers one string identifier under a common name, whatever their own key property is
 * called.
 */
interface HasId {

    //region Interface Variables

    val objectId: String

    //endregion
}
