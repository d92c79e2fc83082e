/*
 * Pages time-ordered Realm records of one model class through two caller-supplied Single
 * factories, one for items older than a timestamp and one for newer items. start picks the first
 * request from the newest stored time or from now, and onEndScrolled asks for items older than the
 * last visible one. In-flight requests are keyed by direction and timestamp so one page is never
 * requested twice at once. dispose cancels them and blocks new requests until start runs again.
 */
package com.obtavan.netnanny.core.controllers

import com.obtavan.netnanny.core.model.HasTime
import com.obtavan.netnanny.utils.logging.Logger
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

internal class Paginator<T>(
    private val userId: String?,
    private val modelClass: Class<T>,
    private val backwardSingle: (Long) -> Single<List<@JvmSuppressWildcards T>>,
    private val forwardSingle: (Long) -> Single<List<@JvmSuppressWildcards T>>
) where T : RealmObject, T : HasTime {

    /**
     * Lowest timestamp whose backward page came back empty; later backward requests at or below it
     * are skipped.
     */
    private var bottomEdge: Long? = null
    private val disposables = ConcurrentHashMap<String, Disposable?>()
    private var disposed = false

    var forceUseCurrentDate = false

    /**
     * Invoked inside apply in start with its result ignored, so it must add its conditions to the
     * query it is given.
     */
    var additionalSelector: ((RealmQuery<T>) -> RealmQuery<T>)? = null

    var onNewEventsListener: (() -> Unit)? = null

    fun start() {
        Logger.log(this, "$modelClass started")
        disposed = false
        if (forceUseCurrentDate) {
            Logger.log(this, "$modelClass uses force current time")
            backward(Date().time)
        } else {
            Logger.log(this, "$modelClass uses max time from db")
            // Newest stored time for this user and selector; with no matching rows it is null, and
            // loading goes backward from now.
            val maxTime = Realm.getDefaultInstance()?.use {
                it.where(modelClass).apply {
                    if (userId != null) {
                        equalTo("userId", userId)
                    }
                    additionalSelector?.invoke(this)
                }.max("time")?.let { it as Long }
            }
            Logger.log(this, "$modelClass max time in db is ${Date(maxTime ?: 0)}")
            if (maxTime == null) {
                backward(Date().time)
            } else {
                forward(maxTime)
            }
        }
    }

    fun onEndScrolled(item: T) {
        backward(item.timeValue)
    }

    fun dispose() {
        // Set before cancelling so no new request can start; start clears it again.
        disposed = true
        disposables.forEach { it.value?.dispose() }
        disposables.clear()
    }

    private fun backward(time: Long) {
        // The key "b" plus time blocks a duplicate request for the same page, and with no edge yet
        // any positive time passes.
        if (disposables["b$time"] == null && time > (bottomEdge ?: 0) && !disposed) {
            Logger.log(this, "$modelClass get backward from ${Date(time)} starting")
            disposables["b$time"] = backwardSingle
                .invoke(time)
                .doOnSuccess { list ->
                    Logger.log(this, "$modelClass get backward from ${Date(time)} success (${list.size} items)")
                    if (list.isEmpty()) {
                        bottomEdge = time
                    }
                }
                .doOnError {
                    Logger.log(this, "$modelClass get backward from ${Date(time)} failed with {${it.message}")
                }.doFinally {
                    // Removing the key after success or error lets the same page be requested
                    // again later.
                    disposables.remove("b$time")
                }
                .subscribe({ }, { })
        } else {
            Logger.log(this, "$modelClass get backward from ${Date(time)} already was started")
        }
    }

    private fun forward(time: Long) {
        if (disposables["f$time"] == null && !disposed) {
            Logger.log(this, "$modelClass get forward from ${Date(time)} starting")
            disposables["f$time"] = forwardSingle
                .invoke(time)
                .doOnSuccess {
                    // The listener fires only when new items arrived. The next doOnSuccess then
                    // pages on from the newest item's time until a page is empty. If that time
                    // equals this request's time, the "f" key is still registered, because
                    // doFinally has not run yet, so the chain stops there.
                    if (it.isNotEmpty()) onNewEventsListener?.invoke()
                    Logger.log(this, "$modelClass get forward from ${Date(time)} success (${it.size} items)")
                }
                // continue paging forward from the newest received item
                .doOnSuccess { res -> res.maxByOrNull { it.timeValue }?.run { forward(timeValue) } }
                .doOnError {
                    Logger.log(this, "$modelClass get forward from ${Date(time)} failed with {${it.message}")
                }
                .doFinally {
                    disposables.remove("f$time")
                }
                .subscribe({ }, { })
        } else {
            Logger.log(this, "$modelClass get forward from ${Date(time)} already was started")
        }
    }
}
