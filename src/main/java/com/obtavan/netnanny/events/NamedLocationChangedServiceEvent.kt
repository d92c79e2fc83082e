/*
 * Marker event with no text; its type is the whole signal.
 */
package com.obtavan.netnanny.events

class NamedLocationChangedServiceEvent : BaseEvent()
