/*
 * Marker event without any text, identified only by its class.
 */
package com.obtavan.netnanny.events

class UserDeleteServiceEvent : BaseEvent()
