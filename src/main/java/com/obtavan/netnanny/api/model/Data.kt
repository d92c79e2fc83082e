/*
 * Wraps the list of screens decoded from a screens key.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class Data(

    @SerializedName("screens") val screens: List<Screen>

)
