/*
 * Fetches three sets of sizzle screens in parallel, converts each with fromApi and stores it on
 * the main thread. Finished requests are counted, and completed turns true once all three have
 * reported. The listener is notified after each one.
 */
package com.obtavan.netnanny.core.controllers

import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.core.model.SizzleScreens
import com.obtavan.netnanny.core.model.fromApi
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

internal object SizzlesController {

    private var completedCount = 0
    var gettingStarted: SizzleScreens? = null
        private set
    var overview: SizzleScreens? = null
        private set
    var onboarding: SizzleScreens? = null
        private set
    var completed = false
    /**
     * Held weakly, so a lambda kept by nothing else may be collected and never called.
     */
    private var listener: WeakReference<() -> Unit>? = null

    fun setListener(listener: (() -> Unit)?) {
        if (listener != null) {
            this.listener = WeakReference(listener)
        } else {
            this.listener = null
        }
    }

    fun loadSizzles() {
        // Starts are staggered by 50, 100 and 150 ms, and each request is retried up to five
        // times, 1.5 s apart.
        Single.just(Unit).delay(50, TimeUnit.MILLISECONDS)
            .flatMap { NetNannyApi.SizzleApi.getSizzleScreensGettingStarted() }
            .subscribeOn(Schedulers.io())
            .retryWhen { it.take(5L).delay(1500, TimeUnit.MILLISECONDS) }
            .map { it.fromApi() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(BiConsumer { t1, t2 ->
                gettingStarted = t1
                // On failure t1 is null, so the field is cleared but the request still counts
                // toward completion.
                sizzlesCompleted()
            })
        Single.just(Unit).delay(100, TimeUnit.MILLISECONDS)
            .flatMap { NetNannyApi.SizzleApi.getSizzleScreensOverview() }
            .subscribeOn(Schedulers.io())
            .retryWhen { it.take(5L).delay(1500, TimeUnit.MILLISECONDS) }
            .map { it.fromApi() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(BiConsumer { t1, t2 ->
                overview = t1
                sizzlesCompleted()
            })
        Single.just(Unit).delay(150, TimeUnit.MILLISECONDS)
            .flatMap { NetNannyApi.SizzleApi.getSizzleScreensOnboarding() }
            .subscribeOn(Schedulers.io())
            .retryWhen { it.take(5L).delay(1500, TimeUnit.MILLISECONDS) }
            .map { it.fromApi() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(BiConsumer { t1, t2 ->
                onboarding = t1
                sizzlesCompleted()
            })
    }

    internal fun sizzlesCompleted() {
        // Never reset, so a second loadSizzles run counts past 3, and completed, once true, stays
        // true.
        completedCount++
        if (completedCount == 3) {
            completed = true
        }
        // Called after every finished request, not only the third; completed tells whether all
        // three are in.
        listener?.get()?.invoke()
    }
}
