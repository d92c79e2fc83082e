/*
 * Error event carrying a required non-null message and no title.
 */
package com.obtavan.netnanny.events

class SignProcessError(override val message: String) : ErrorEvent(message)
