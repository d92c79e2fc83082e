/*
 * Gson wrapper whose data key holds the list of Data entries.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class SizzleScreens(@SerializedName("data") val data: List<Data>)
