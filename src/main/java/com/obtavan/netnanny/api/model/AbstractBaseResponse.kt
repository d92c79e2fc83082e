/*
 * Concrete BaseResponse holding only the action and error fields, with no payload.
 */
package com.obtavan.netnanny.api.model

class AbstractBaseResponse(
    override val action: String?,
    override val error: String?
) : BaseResponse
