/*
 * Error event carrying a caller-supplied billing message and no title.
 */
package com.obtavan.netnanny.events

class BillingError(message: String) : ErrorEvent(message)
