/*
 * Request for "/server/time/get"; it declares no fields of its own, only the path passed to
 * BaseRequest.
 */
package com.obtavan.netnanny.api.model

class GetServerTimeRequest : BaseRequest("/server/time/get")
