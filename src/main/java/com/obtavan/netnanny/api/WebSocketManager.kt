/*
 * Keeps one OkHttp WebSocket open to a JSON envelope protocol and drives it through a state
 * machine held in stateSubject. All inputs, including state changes, outgoing sends, replies,
 * timeouts, subscribes and unsubscribes, pass through subjects whose handlers are wired in init,
 * so each handler runs on the thread that emits. Outgoing messages are either written at once or
 * queued until the state is CONNECTED or AUTHENTICATED and then flushed; replies find their
 * pending Callback by the echoed id. Opening the socket sends a handshake, whose success leads to
 * CONNECTED and then to authCallback, which leads to AUTHENTICATED. A failure or close fails
 * pending work and restarts after RESTART_TIMEOUT unless the state is STOPPED.
 */
package com.obtavan.netnanny.api

import com.obtavan.netnanny.api.WebSocketManager.EventClass.*
import com.obtavan.netnanny.api.WebSocketManager.State.*
import com.obtavan.netnanny.api.model.BaseRequest
import com.obtavan.netnanny.api.model.BaseResponse
import com.obtavan.netnanny.events.ApiError
import com.obtavan.netnanny.events.TimeoutError
import com.obtavan.netnanny.events.WebSocketClosedError
import com.obtavan.netnanny.utils.delay
import com.obtavan.netnanny.utils.logging.Logger
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class WebSocketManager {

    /**
     * INSTANTLY writes to the socket at once, AFTER_CONNECT waits for CONNECTED or AUTHENTICATED,
     * and AFTER_AUTH waits for AUTHENTICATED.
     */
    enum class EventClass {INSTANTLY, AFTER_CONNECT, AFTER_AUTH}

    /**
     * The usual path is STARTED, then CONNECTED after the handshake reply, then AUTHENTICATED;
     * after a failure or close it goes back to STARTED unless the state is STOPPED.
     */
    internal enum class State {STARTED, CONNECTED, AUTHENTICATED, STOPPED}

    /**
     * Holds the running auth request so that the next CONNECTED or a reset can dispose it.
     */
    internal var authDisposable: Disposable? = null

    /**
     * cid is the client's id for this request; the server echoes it back as rid.
     */
    internal data class NNRequest(
        @SerializedName("event") val event: String,
        @SerializedName("cid") val cid: Int?,
        @SerializedName("data") val data: JsonElement
    )

    /**
     * A non-null rid marks a reply to a request; otherwise event names a push such as "#publish".
     */
    private data class NNResponse(
        @SerializedName("rid") val rid: Int?,
        @SerializedName("event") val event: String?,
        @SerializedName("data") val data: JsonElement?,
        @SerializedName("error") val error: JsonElement?
    )

    private data class NNPublish(
        @SerializedName("channel") val channel: String,
        @SerializedName("data") val data: JsonElement
    )

    private data class NNChannel(@SerializedName("channel") val channel: String)

    /**
     * cid keys the value in its wait queue and is the id that the send timeout later reports.
     */
    internal data class Send(val eventClass: EventClass, val cid: Int, val value: String)
    /**
     * uuid identifies one listener, so several listeners can share one channel.
     */
    internal data class Subscription(
        val uuid: String,
        val channel: String,
        val callback: (JsonElement) -> Unit
    )
    /**
     * Pending reply handlers keyed by cid in callbacks; each handler passed by send and the
     * handshake removes its own entry.
     */
    internal data class Callback(
        val success: (JsonElement) -> Unit,
        val error: (Throwable) -> Unit
    )

    companion object {
        const val URL = "wss://ws.backend.example/socketcluster/"
        const val WEB_SOCKET_TIMEOUT = 10000L
        const val SEND_TIMEOUT = 10000L
        const val MY_PEER_CLOSE_CODE = 3003
        const val RESTART_TIMEOUT = 2500L
    }

    internal val gson = Gson()

    /**
     * One value serves as connect, read and write timeout and also as the ping interval, so OkHttp
     * pings every 10000 ms.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(WEB_SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
        .readTimeout(WEB_SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
        .writeTimeout(WEB_SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
        .pingInterval(WEB_SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
        .build()

    /**
     * As a getter, this builds a new Request on every connect, so the address is read from
     * NetNannyApi.address at that moment.
     */
    private val request get() = Request.Builder()
        .url(NetNannyApi.address(URL))
        .build()

    private var webSocket: WebSocket? = null

    /**
     * One counter for all request ids; the first id handed out is 1, and the pong send uses -1
     * instead.
     */
    internal val cid = AtomicInteger(0)
    internal val callbacks = ConcurrentHashMap<Int, Callback>()

    /**
     * As a BehaviorSubject it keeps the latest state, which flush, start and stop read through
     * value; value is null before the first start.
     */
    internal val stateSubject = BehaviorSubject.create<State>()
    internal val sendSubject = PublishSubject.create<Send>()
    internal val responseSubject = PublishSubject.create<String>()
    internal val timeoutSubject = PublishSubject.create<Int>()
    internal val subscribeSubject = PublishSubject.create<Subscription>()
    internal val unsubscribeSubject = PublishSubject.create<String>()

    /**
     * Wait queues keyed by cid; LinkedHashMap keeps insertion order, so queued requests go out in
     * the order they were sent.
     */
    private val afterConnectEvents = LinkedHashMap<Int, String>()
    private val afterAuthEvents = LinkedHashMap<Int, String>()
    private val subscriptions = LinkedHashMap<String, Subscription>()

    /**
     * By default CONNECTED moves straight to AUTHENTICATED; setOnAuthRequest replaces this.
     */
    private var authCallback: () -> Unit = ::confirmAuth

    init {
        // Each subject gets a single subscriber that runs its handler synchronously on the
        // emitting thread; the Disposables are not kept.
        fun <T> observe(subject: Subject<T>, handler: (T) -> Unit) {
            subject.subscribe { handler(it) }
        }

        observe(stateSubject, ::handleStateChange)
        observe(sendSubject, ::handleSend)
        observe(timeoutSubject, ::handleTimeout)
        observe(responseSubject, ::handleResponse)
        observe(subscribeSubject, ::handleSubscribe)
        observe(unsubscribeSubject, ::handleUnsubscribe)
    }

    /**
     * Runs the side effect of the new state, then flushes the queues that state allows; exceptions
     * are logged instead of leaving the subscriber.
     */
    private fun handleStateChange(state: State) {
        try {
            when (state) {
                State.STARTED -> { startWebSocket() }
                State.CONNECTED -> { authCallback.invoke() }
                State.STOPPED -> { webSocket?.close(MY_PEER_CLOSE_CODE, null) }
                else -> {}
            }
            flush()
        } catch (e: Exception) { Logger.logError(this, e.message ?: "") }
    }

    private fun startWebSocket() {
        // Fails every callback left from the previous connection before a new socket replaces the
        // old one.
        reset()
        webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                handshakeWebSocket()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                responseSubject.onNext(text)
            }

            // Example: a failure at time t fails all pending callbacks, and at t+2500 ms STARTED
            // is emitted unless stop() has made the state STOPPED by then.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                reset(t)
                delay(RESTART_TIMEOUT) {
                    if (stateSubject.value != STOPPED) stateSubject.onNext(STARTED)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with 1000, the standard code for normal closure.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Ignores close events from a socket that is no longer current, such as an old
                // socket that closes after a restart assigned a new one.
                if (webSocket !== this@WebSocketManager.webSocket) return
                reset()
                delay(RESTART_TIMEOUT) {
                    if (stateSubject.value != STOPPED) stateSubject.onNext(STARTED)
                }
            }
        })
    }

    internal fun handshakeWebSocket() {
        val cid = cid.incrementAndGet()

        val data = JsonObject()
        val request = gson.toJson(NNRequest("#handshake", cid, data))

        // Sent INSTANTLY because no queue is flushed before CONNECTED, and the handshake is what
        // leads to CONNECTED.
        sendSubject.onNext(Send(INSTANTLY, cid, request))

        callbacks[cid] = Callback(
            success = {
                stateSubject.onNext(CONNECTED)
                callbacks.remove(cid)
            },
            error = {
                callbacks.remove(cid)
            }
        )
    }

    /**
     * Shares the instance lock with flushList, so queueing and flushing never interleave. The
     * flush at the end sends a new queued item at once when the current state already allows it.
     * INSTANTLY sends get no timeout, so they end only through a reply or a reset.
     */
    @Synchronized private fun handleSend(send: Send) {
        Logger.log(this, "REQUEST ${send.value}")
        when (send.eventClass) {
            INSTANTLY -> try {
                webSocket?.send(send.value)
            } catch (error: Throwable) {}
            AFTER_CONNECT -> afterConnectEvents[send.cid] = send.value
            AFTER_AUTH -> afterAuthEvents[send.cid] = send.value
        }
        flush()
    }

    private fun handleTimeout(cid: Int) {
        // Only signals the failure; the callback's own error branch removes its entry.
        callbacks[cid]?.error?.invoke(TimeoutError())
    }

    private fun handleResponse(response: String) {
        Logger.log(this, "RESPONSE $response")
        when (response) {
            // server ping, answered with a pong
            "#1" -> sendSubject.onNext(Send(INSTANTLY, -1, "#2"))
            else -> {
                try {
                    val nnResponse = gson.fromJson(response, NNResponse::class.java)

                    // The error is parsed with ApiError.parse before the error branch runs; a
                    // reply carrying neither error nor data leaves its callback pending until a
                    // timeout or reset.
                    if(nnResponse.rid != null) {

                        callbacks[nnResponse.rid]?.apply {
                            nnResponse.error?.let { error.invoke(ApiError.parse(it)) }
                            nnResponse.data?.let { success.invoke(it) }
                        }

                    } else {

                        if(nnResponse.event == "#publish") {
                            val nnPublish = gson.fromJson(nnResponse.data, NNPublish::class.java)
                            // Matches are copied under the lock and invoked outside it, so a
                            // callback that subscribes or unsubscribes does not change the map
                            // while it is read.
                            val matching = synchronized(subscriptions) {
                                subscriptions.values.filter { it.channel == nnPublish.channel }
                            }
                            matching.forEach {
                                it.callback.invoke(nnPublish.data)
                            }
                        }

                    }

                } catch (error: Throwable) { Logger.logError(this, error.message ?: "") }
            }
        }
    }

    private fun handleSubscribe(subscription: Subscription) {
        // Removing first and adding again after queueing lets a repeated uuid replace its entry;
        // no callback is registered for this request, so its reply is dropped by handleResponse.
        synchronized(subscriptions) { subscriptions.remove(subscription.uuid) }
        val cid = cid.incrementAndGet()
        val data = gson.toJsonTree(NNChannel(subscription.channel))
        val request = gson.toJson(NNRequest("#subscribe", cid, data))
        sendSubject.onNext(Send(AFTER_AUTH, cid, request))
        synchronized(subscriptions) { subscriptions[subscription.uuid] = subscription }
    }

    /**
     * Example: with two listeners on "group", removing the first leaves a count of 1 and sends
     * nothing; removing the second leaves 0 and queues #unsubscribe with the channel name as a
     * plain JSON string.
     */
    private fun handleUnsubscribe(uuid: String) = synchronized(subscriptions) {
        subscriptions.remove(uuid)?.let { subscription ->
            // only leave the channel once nobody else listens to it
            if(subscriptions.values.count { it.channel == subscription.channel } == 0) {
                val cid = cid.incrementAndGet()
                val data = gson.toJsonTree(subscription.channel)
                val request = gson.toJson(NNRequest("#unsubscribe", cid, data))
                sendSubject.onNext(Send(AFTER_AUTH, cid, request))
                subscriptions.remove(uuid)
            }
        }
    }

    internal fun reset(error: Throwable? = null) {
        // The error wraps the cause, which is null on a normal close; requests still queued fail
        // here too, because send registers their callback before queueing.
        callbacks.forEach { it.value.error.invoke(WebSocketClosedError(error)) }
        callbacks.clear()

        afterConnectEvents.clear()
        afterAuthEvents.clear()
        // Subscriptions are dropped on every restart; ParentController subscribes its group
        // channel again after each auth.
        synchronized(subscriptions) { subscriptions.clear() }

        authDisposable?.dispose()
        authDisposable = null
    }

    @Synchronized private fun flushList(events: LinkedHashMap<Int, String>) {
        events.forEach { (cid, request) ->
            try {
                webSocket?.send(request)
                // Example: cid 7 sent at time t fires timeoutSubject with 7 at t+10000 ms; if 7 is
                // still pending, its error branch gets a TimeoutError, and if it was already
                // answered nothing happens.
                delay(SEND_TIMEOUT) {
                    timeoutSubject.onNext(cid)
                    callbacks.remove(cid)
                }
            } catch (error: Exception) { Logger.logError(this, error.message ?: "") }
        }
        events.clear()
    }

    private fun flush() {
        stateSubject.value?.let {
            when (it) {
                // Under AUTHENTICATED the connect queue goes out before the auth queue.
                State.CONNECTED -> { flushList(afterConnectEvents) }
                State.AUTHENTICATED -> {
                    flushList(afterConnectEvents)
                    flushList(afterAuthEvents)
                }
                else -> {}
            }
        }
    }

    internal fun confirmAuth() {
        stateSubject.onNext(AUTHENTICATED)
    }

    /**
     * On every CONNECTED the previous auth request is disposed and requestAuth is subscribed
     * again; success leads to AUTHENTICATED, while an error is only logged, so the state stays
     * CONNECTED until the next reconnect.
     */
    fun <R> setOnAuthRequest(requestAuth: () -> Single<R>) {
        authCallback = {
            authDisposable?.dispose()
            authDisposable = requestAuth().subscribe(
                { confirmAuth() },
                { Logger.logError(this, it.message ?: "") }
            )
        }
    }

    inline fun <T : BaseRequest, reified R : BaseResponse>
            /**
             * The reified R lets callers leave out the response class.
             */
            sendInstantly(request: T): Single<R> = send(INSTANTLY, request, R::class.java)

    inline fun <T : BaseRequest, reified R : BaseResponse>
            sendAfterConnect(request: T): Single<R> = send(AFTER_CONNECT, request, R::class.java)

    inline fun <T : BaseRequest, reified R : BaseResponse>
            sendAfterAuth(request: T): Single<R> = send(AFTER_AUTH, request, R::class.java)

    fun <T : BaseRequest, R : BaseResponse> send(
        eventClass: EventClass,
        request: T,
        clazz: Class<R>
    ): Single<R> = Single.defer {
        // defer and create mean nothing is sent until subscription, and each subscription gets its
        // own cid and its own send; tryOnError does not throw when the subscriber is already gone.
        Single.create<R> { emitter ->
            val cid = cid.incrementAndGet()
            // The "data" field carries the whole request object serialized as a tree, while the
            // envelope's "event" is the request's action; the server answers with the same cid as
            // "rid", which is how the callback is found.
            val value = gson.toJson(NNRequest(request.action, cid, gson.toJsonTree(request)))
            // Registered before the send, so the reply always finds its callback.
            callbacks[cid] = Callback(
                success = {
                    callbacks.remove(cid)
                    emitter.onSuccess(gson.fromJson(it, clazz))
                },
                error = {
                    callbacks.remove(cid)
                    emitter.tryOnError(it)
                }
            )
            sendSubject.onNext(Send(eventClass, cid, value))
        }
    }

    inline fun <reified R : Any> subscribe(channel: String)
            = subscribe(channel, R::class.java)

    /**
     * Each subscriber gets a new uuid, every push is turned into resultClass, and disposing queues
     * the uuid for handleUnsubscribe.
     */
    fun <R> subscribe(channel: String, resultClass: Class<R>): Observable<R> =
        Observable.defer {
            Observable.create<R> { emitter ->
                val uuid = UUID.randomUUID().toString()
                subscribeSubject.onNext(Subscription(uuid, channel) {
                    emitter.onNext(gson.fromJson(it, resultClass))
                })
                emitter.setCancellable { unsubscribeSubject.onNext(uuid) }
            }
        }

    fun start() {
        // Acts only with no state yet or after STOPPED; repeated calls while running do nothing.
        if (stateSubject.value == null || stateSubject.value == State.STOPPED) stateSubject.onNext(
            STARTED
        )
    }

    fun stop() {
        // STOPPED closes the socket with MY_PEER_CLOSE_CODE; onClosed still runs reset, but the
        // restart check then sees STOPPED.
        if (stateSubject.value != State.STOPPED) stateSubject.onNext(STOPPED)
    }

    fun forceSetAuthenticatedState() {
        // Skips authCallback and emits AUTHENTICATED whatever the current state, which flushes
        // both queues.
        stateSubject.onNext(AUTHENTICATED)
    }

    /**
     * A new subscriber gets the latest state replayed at once; repeated equal values are not
     * filtered out.
     */
    fun getConnectedState(): Observable<Boolean> =
        stateSubject.map { it == CONNECTED || it == AUTHENTICATED }
}
