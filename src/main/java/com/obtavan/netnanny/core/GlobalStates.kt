/*
 * Holds app-wide Rx subjects that screens subscribe to. The events set changes only through
 * addEvent and removeEvent, and connectedState passes on the API's connection flag without
 * repeats.
 */
package com.obtavan.netnanny.core

import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.events.Event
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The app-wide state: the events waiting to be shown, and the connection, sign-in and licence states.
 */
object GlobalStates {

    val events: BehaviorSubject<Set<Event>> = BehaviorSubject.createDefault(emptySet())

    val connectedState: Observable<Boolean> = NetNannyApi.getConnectedState().distinctUntilChanged()

    val authState: BehaviorSubject<Boolean> = BehaviorSubject.create()

    val premiumState: BehaviorSubject<Boolean> = BehaviorSubject.create()

    val expireState: BehaviorSubject<Boolean> = BehaviorSubject.create()

    /**
     * Synchronized so that two concurrent callers cannot both read the same old set and lose one
     * update; adding an event already present republishes an equal set.
     */
    @Synchronized
    fun addEvent(event: Event) = events.onNext(events.value!! + event)

    @Synchronized
    fun removeEvent(event: Event) = events.onNext(events.value!! - event)
}
