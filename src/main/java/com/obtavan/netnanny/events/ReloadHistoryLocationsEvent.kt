/*
 * Marker event without a title or message; its type alone triggers handling.
 */
package com.obtavan.netnanny.events

class ReloadHistoryLocationsEvent : BaseEvent()
