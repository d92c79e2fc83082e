/*
 * Request for all categories; it declares no fields of its own, only the action path.
 */
package com.obtavan.netnanny.api.model

internal class GetCategoriesRequest : BaseRequest(action = "/category/get/all")
