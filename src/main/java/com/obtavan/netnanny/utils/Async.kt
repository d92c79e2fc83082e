/*
 * Runs work off the main thread with RxJava and delivers results on the Android main thread. Each
 * helper builds a Single, subscribes it on the computation scheduler and observes it on the shared
 * main-thread scheduler. Each returns the Disposable, so a caller can cancel before the callback
 * runs.
 */
package com.obtavan.netnanny.utils

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

private val observeScheduler = AndroidSchedulers.mainThread()

@JvmName("delayBy") fun Long.delay(action: () -> Unit) = delay(this, action)

fun delay(millisecond: Long, action: () -> Unit): Disposable {
    return Single.just(Unit)
            .delay(millisecond, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(observeScheduler)
            .subscribe { _, _ -> action() }
}

/**
 * The subscriber ignores the error argument. If action throws, callback still runs, receiving
 * null; runAsync likewise calls callback on failure.
 */
fun <O> getAsync(action: () -> O?, callback: (O?) -> Unit): Disposable {
    return Single.fromCallable(action)
            .subscribeOn(Schedulers.computation())
            .observeOn(observeScheduler)
            .subscribe { res, _ -> callback(res) }
}

fun runAsync(action: () -> Unit, callback: () -> Unit): Disposable {
    return Single.fromCallable(action)
            .subscribeOn(Schedulers.computation())
            .observeOn(observeScheduler)
            .subscribe { _, _ -> callback() }
}
