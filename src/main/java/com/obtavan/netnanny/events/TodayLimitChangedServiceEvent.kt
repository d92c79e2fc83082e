/*
 * Marker event with a null title and message; its type is the signal.
 */
package com.obtavan.netnanny.events

class TodayLimitChangedServiceEvent : BaseEvent()
