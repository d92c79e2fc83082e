/*
 * Shared contract exposing the nullable action and error fields that responses carry.
 */
package com.obtavan.netnanny.api.model

interface BaseResponse {
    val action: String?
    val error: String?
}
