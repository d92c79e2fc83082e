/*
 * A Throwable that is also an Event; only message goes to Throwable, while title stays separate.
 */
package com.obtavan.netnanny.events

open class ErrorEvent(override val message: String? = null,
                      override val title: String? = null) : Throwable(message), Event
