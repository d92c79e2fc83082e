/*
 * Contract shared by every event here: a nullable title and a nullable message.
 */
package com.obtavan.netnanny.events

interface Event {
    val title: String?
    val message: String?
}
