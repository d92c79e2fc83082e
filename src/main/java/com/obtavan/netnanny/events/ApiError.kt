/*
 * Maps a server error payload to a typed error event whose message is a localized text. parse
 * turns the JSON into text and checks known phrases in order, so the first phrase that matches
 * wins. Anything unmatched becomes OtherApiError, which carries the raw JSON text as its message.
 * Each subclass resolves its text when it is constructed.
 */
package com.obtavan.netnanny.events

import com.google.gson.JsonElement
import ru.escapetech.zift.parent.R

sealed class ApiError(override val message: String) : ErrorEvent(message) {
    class UserExistsError() : ApiError(getString(R.string.user_exists))
    class PasswordTooShortError(): ApiError(getString(R.string.password_too_short))
    class InvalidEmailFormatError(): ApiError(getString(R.string.invalid_email_format))
    class InvalidLoginPasswordError(): ApiError(getString(R.string.invalid_login_password))
    class PasswordNotMatchError(): ApiError(getString(R.string.invalid_current_password))
    class AuthError(): ApiError(getString(R.string.auth_error))
    class SubscriptionIsExpiredError(): ApiError(getString(R.string.subscription_is_expired))
    class UserNotFoundError(): ApiError(getString(R.string.user_not_found))
    class OtherApiError(override val message: String): ApiError(message)

    companion object {
        /**
         * Matching is a case-sensitive substring search over the serialized JSON, keys and quotes
         * included. Example: a body containing "Email is not unique" fails the first five checks
         * and yields UserExistsError. A body containing both "Auth error" and "User not found"
         * yields AuthError.
         */
        fun parse(json: JsonElement): ApiError {
            return when {
                json.toString().contains("Auth error") -> AuthError()
                json.toString().contains("User not found") -> UserNotFoundError()
                json.toString().contains("Incorrect email and/or password") -> InvalidLoginPasswordError()
                json.toString().contains("must be a valid email") -> InvalidEmailFormatError()
                json.toString().contains("length must be at least") -> PasswordTooShortError()
                json.toString().contains("Email is not unique") -> UserExistsError()
                json.toString().contains("Current password does not match")  -> PasswordNotMatchError()
                json.toString().contains("Subscription is expired") -> SubscriptionIsExpiredError()
                json.toString().contains("Incorrent email and/or password!") -> InvalidLoginPasswordError()
                else -> OtherApiError(json.toString())
            }
        }
    }
}
