/*
 * Base for requests whose serialized action field holds a path string.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

abstract class BaseRequest(
    @SerializedName("action") open val action: String
) {
}
