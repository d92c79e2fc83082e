/*
 * Response implementing BaseResponse through action and error; the account it returns holds a
 * nullable list of DeprecatedUser entries.
 */
package com.obtavan.netnanny.api.model

import com.google.gson.annotations.SerializedName

class CreateAccountResponse(

    @SerializedName("action") override val action: String?,
    @SerializedName("account") val account: Account,
    @SerializedName("error") override val error: String?

) : BaseResponse {

    class Account(

        @SerializedName("users") val users: List<DeprecatedUser>?

    )

}
