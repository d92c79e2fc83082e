/*
 * Fetches a child's alert, search and YouTube events from the API, maps them to local models and
 * saves them to Realm, posting GetDataFinished when each request ends. On first use the object
 * also watches Realm for YouTube events with no title. Each batch of their video ids starts
 * parallel title lookups, and each found title is written back to Realm and sent to the server.
 */
package com.obtavan.netnanny.core.controllers

import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.inRealmAsync
import com.obtavan.netnanny.core.model.AlertEvent
import com.obtavan.netnanny.core.model.EventType
import com.obtavan.netnanny.core.model.SearchEvent
import com.obtavan.netnanny.core.model.YoutubeEvent
import com.obtavan.netnanny.core.model.fromApi
import com.obtavan.netnanny.core.model.fromApiToAlertEvent
import com.obtavan.netnanny.core.model.fromApiToSearchEvent
import com.obtavan.netnanny.core.saveListAsyncInRealm
import com.obtavan.netnanny.core.toServerDateString
import com.obtavan.netnanny.events.GetDataFinished
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

object EventsController {

    /**
     * Runs once, when the object is first accessed. The changeset observable emits again on every
     * change to the matching rows, so an event that is still untitled can be looked up more than
     * once.
     */
    init {
        // Watch stored YouTube events that still have no title and fetch their titles
        val realm = Realm.getDefaultInstance()
        realm.where(YoutubeEvent::class.java).equalTo("title", null as String?)
            .findAllAsync().asChangesetObservable()
            .map { it.collection }
            .map {
                // Keeps the event id so a found title can be reported for that event. Pairs with a
                // null videoId are dropped, which lets requestYoutubeTitles use `!!` on them.
                it.toList().map { event -> event.id to event.videoId }.filter { pair -> pair.second != null }
            }
            .doOnNext {
                requestYoutubeTitles(it)
            }
            .subscribe()
    }

    /**
     * Only BLOCK and WARN events are kept. Results are saved only on success, and doFinally posts
     * GetDataFinished on success, error or disposal.
     */
    fun getAlertEvents(childId: String, date: Long, forward: Boolean): Single<List<AlertEvent>> = NetNannyApi.EventsApi.getAlertEvents(childId,
        date.toServerDateString(), forward)
        .subscribeOn(Schedulers.io())
        .map { it.deviceEvents?.filter { event -> event!!.eventName == EventType.BLOCK.string
                || event.eventName == EventType.WARN.string} }
        .map {
            it.map { event ->
                event!!.fromApiToAlertEvent()
            }
        }
        .doOnSuccess { it.saveListAsyncInRealm() }
        .doFinally { GlobalStates.addEvent(GetDataFinished()) }

    /**
     * Same flow as getAlertEvents, but it keeps only SEARCH events.
     */
    fun getSearchEvents(childId: String, date: Long, forward: Boolean): Single<List<SearchEvent>> = NetNannyApi.EventsApi.getSearchEvents(
        childId, date.toServerDateString(), forward)
        .subscribeOn(Schedulers.io())
        .map { it.deviceEvents?.filter { event -> event!!.eventName == EventType.SEARCH.string } }
        .map {
            it.map { event ->
                event!!.fromApiToSearchEvent()
            }
        }
        .doOnSuccess { it.saveListAsyncInRealm() }
        .doFinally { GlobalStates.addEvent(GetDataFinished()) }

    fun getYoutubeEvents(childId: String, date: Long, forward: Boolean): Single<List<YoutubeEvent>> = NetNannyApi.EventsApi.getYoutubeEvents(
        childId, date.toServerDateString(), forward)
        .subscribeOn(Schedulers.io())
        .map {
            // A missing youtubeEvents list becomes an empty list, so success still saves and
            // emits.
            it.youtubeEvents?.map { youtubeSeen ->
                youtubeSeen.fromApi()
            } ?: listOf()
        }
        .doOnSuccess { it?.let { list -> list.saveListAsyncInRealm() } }
        .doFinally { GlobalStates.addEvent(GetDataFinished()) }

    private fun requestYoutubeTitles(videoIds: List<Pair<String, String?>>) {

        // Zipping each lookup with its pair keeps each title tied to its event. Turning errors
        // into completion lets one failed lookup drop out without ending the merged stream.
        Observable.merge(videoIds.map {
            Single.zip(
                NetNannyApi.EventsApi.getYoutubeTitle(it.second!!).subscribeOn(Schedulers.io())
                    .map { r -> r.title ?: "" },
                Single.just(it),
                BiFunction { title: String, original: Pair<String, String?> ->
                    title to original }) }
                .map { it.toMaybe().onErrorComplete().toObservable() })
            .doOnNext { (title, pair) ->
                if (title.isNotBlank()) {
                    // Sets the title on every stored event with this videoId, not only the one
                    // that asked. Blank titles, including the "" used for a null title, are
                    // skipped.
                    inRealmAsync { realm ->
                        realm.where(YoutubeEvent::class.java).equalTo("videoId", pair.second).findAll()
                            ?.forEach { event ->
                                event.title = title
                            }
                    }
                    updateYoutubeTitle(pair.first, title)
                }

            }
            .subscribe()
    }
    private fun updateYoutubeTitle(id: String, title: String) {
        // Each title is sent as its own one-entry map, keyed by event id.
        mapOf(id to title).run {
            NetNannyApi.EventsApi.updateYoutubeTitles(this).subscribeOn(Schedulers.io())
                .subscribe()
        }
    }
}
