/*
 * Gives the app one entry point for its backend calls, each returned as an RxJava Single or
 * Observable. Most calls build a request model and pass it, with an event class and the expected
 * response class, to one shared WebSocketManager that sends it and decodes the reply. A few calls
 * read JSON over HTTP through httpJsonGet, which routes fixed hosts through address, and
 * uploadAvatar PUTs raw bytes. The nested objects only group calls by area; all of them share the
 * outer object's socket manager, lazy Gson, OkHttp client and backend setting. startSocket and
 * waitAndStopSocket share one pending-stop handle, so a start cancels a scheduled stop that has
 * not run yet.
 */
package com.obtavan.netnanny.api

import com.obtavan.netnanny.api.model.AbstractBaseResponse
import com.obtavan.netnanny.api.model.AccessRequestsResponse
import com.obtavan.netnanny.api.model.AccountAttributesResponse
import com.obtavan.netnanny.api.model.AddCustomCategoryRequest
import com.obtavan.netnanny.api.model.AddNamedLocationRequest
import com.obtavan.netnanny.api.model.AddParentalModeRequest
import com.obtavan.netnanny.api.model.AddWebsiteSettingRequest
import com.obtavan.netnanny.api.model.AlertSettings
import com.obtavan.netnanny.api.model.AllowAllSocialMediaRequest
import com.obtavan.netnanny.api.model.AllowUnsupportedSocialMediaRequest
import com.obtavan.netnanny.api.model.Attribute
import com.obtavan.netnanny.api.model.AuthenticateParentRequest
import com.obtavan.netnanny.api.model.AuthenticateParentResponse
import com.obtavan.netnanny.api.model.BlockAllSocialMediaRequest
import com.obtavan.netnanny.api.model.BlockUnsupportedSocialMediaRequest
import com.obtavan.netnanny.api.model.ChangePasswordRequest
import com.obtavan.netnanny.api.model.ClearRequest
import com.obtavan.netnanny.api.model.CreateAccountRequest
import com.obtavan.netnanny.api.model.CreateAccountResponse
import com.obtavan.netnanny.api.model.DeleteCategorySettingRequest
import com.obtavan.netnanny.api.model.DeleteCustomCategoryRequest
import com.obtavan.netnanny.api.model.DeleteNamedLocationRequest
import com.obtavan.netnanny.api.model.DeleteParentalModeRequest
import com.obtavan.netnanny.api.model.DeleteUserDeviceRequest
import com.obtavan.netnanny.api.model.DeleteUserRequest
import com.obtavan.netnanny.api.model.DeleteWebsiteSetting
import com.obtavan.netnanny.api.model.GetAccessRequestsInGroupRequest
import com.obtavan.netnanny.api.model.GetAccountAttributesRequest
import com.obtavan.netnanny.api.model.GetAccumulatedScreenTimeRequest
import com.obtavan.netnanny.api.model.GetAccumulatedScreenTimeResponse
import com.obtavan.netnanny.api.model.GetApplicationSettingsRequest
import com.obtavan.netnanny.api.model.GetApplicationSettingsResponse
import com.obtavan.netnanny.api.model.GetAvatarDownloadUrlRequest
import com.obtavan.netnanny.api.model.GetAvatarDownloadUrlResponse
import com.obtavan.netnanny.api.model.GetAvatarUploadURLRequest
import com.obtavan.netnanny.api.model.GetAvatarUploadUrlResponse
import com.obtavan.netnanny.api.model.GetBlockableApplicationsRequest
import com.obtavan.netnanny.api.model.GetBlockableApplicationsResponse
import com.obtavan.netnanny.api.model.GetCategoriesRequest
import com.obtavan.netnanny.api.model.GetCategoriesResponse
import com.obtavan.netnanny.api.model.GetCategorySettingsRequest
import com.obtavan.netnanny.api.model.GetCategorySettingsResponse
import com.obtavan.netnanny.api.model.GetChildrenInGroupRequest
import com.obtavan.netnanny.api.model.GetChildrenInGroupResponse
import com.obtavan.netnanny.api.model.GetCustomCategoriesRequest
import com.obtavan.netnanny.api.model.GetCustomCategoriesResponse
import com.obtavan.netnanny.api.model.GetDeviceApplicationsRequest
import com.obtavan.netnanny.api.model.GetDeviceApplicationsResponse
import com.obtavan.netnanny.api.model.GetEventsRequest
import com.obtavan.netnanny.api.model.GetEventsResponse
import com.obtavan.netnanny.api.model.GetFeedItemsRequest
import com.obtavan.netnanny.api.model.GetFeedItemsResponse
import com.obtavan.netnanny.api.model.GetForUserRequest
import com.obtavan.netnanny.api.model.GetForUserResponse
import com.obtavan.netnanny.api.model.GetHistoryLocationsRequest
import com.obtavan.netnanny.api.model.GetHistoryLocationsResponse
import com.obtavan.netnanny.api.model.GetNamedLocationsRequest
import com.obtavan.netnanny.api.model.GetNamedLocationsResponse
import com.obtavan.netnanny.api.model.GetServerTimeRequest
import com.obtavan.netnanny.api.model.GetServerTimeResponse
import com.obtavan.netnanny.api.model.GetSocialMediaSettingsRequest
import com.obtavan.netnanny.api.model.GetSocialMediaSettingsResponse
import com.obtavan.netnanny.api.model.GetStatusInGroupRequest
import com.obtavan.netnanny.api.model.GetStatusInGroupResponse
import com.obtavan.netnanny.api.model.GetWebsiteSettingsRequest
import com.obtavan.netnanny.api.model.GetWebsiteSettingsResponse
import com.obtavan.netnanny.api.model.GetYoutubeSeensRequest
import com.obtavan.netnanny.api.model.GetYoutubeSeensResponse
import com.obtavan.netnanny.api.model.GetYoutubeTitleResponse
import com.obtavan.netnanny.api.model.GrantRequest
import com.obtavan.netnanny.api.model.IgnoreRequest
import com.obtavan.netnanny.api.model.LicenseResponse
import com.obtavan.netnanny.api.model.PackageInfo
import com.obtavan.netnanny.api.model.PublishEvent
import com.obtavan.netnanny.api.model.SetAccountAttributesRequest
import com.obtavan.netnanny.api.model.SetAlertSettingsRequest
import com.obtavan.netnanny.api.model.SizzleScreens
import com.obtavan.netnanny.api.model.UpdateApplicationSettingRequest
import com.obtavan.netnanny.api.model.UpdateCategorySettingRequest
import com.obtavan.netnanny.api.model.UpdateCustomCategoryRequest
import com.obtavan.netnanny.api.model.UpdateNamedLocationRequest
import com.obtavan.netnanny.api.model.UpdateSocialMediaSettingRequest
import com.obtavan.netnanny.api.model.UpdateUserPrimaryDeviceRequest
import com.obtavan.netnanny.api.model.UpdateUserRequest
import com.obtavan.netnanny.api.model.UpdateUserSettingRequest
import com.obtavan.netnanny.api.model.UpdateUserTimeBlocksRequest
import com.obtavan.netnanny.api.model.UpdateUserTimeBlocksResponse
import com.obtavan.netnanny.api.model.UpdateWebsiteSettingRequest
import com.obtavan.netnanny.api.model.UpdateYoutubeTitlesRequest
import com.obtavan.netnanny.api.model.UpgradeAccountRequest
import com.obtavan.netnanny.api.model.UserTimeBlock
import com.obtavan.netnanny.api.model.WebsiteSetting
import com.obtavan.netnanny.core.toServerDateString
import com.obtavan.netnanny.utils.delay
import com.obtavan.netnanny.utils.logging.Logger
import com.google.gson.Gson
import com.google.gson.JsonParser

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

object NetNannyApi {

    /**
     * Used as both the connect and the read timeout of httpClient, in milliseconds, so a stalled
     * HTTP call fails after about 20 s in either phase.
     */
    private const val HTTP_TIMEOUT = 20_000L
    /**
     * How long waitAndStopSocket waits before stopping the socket. It is handed to the delay
     * helper unchanged.
     */
    private const val WEB_SOCKET_ALIVE_TIME = 30_000L
    /**
     * Sent as the brand field of every createAccount body and not used anywhere else in this
     * object.
     */
    private const val BRAND_ID = 1

    /**
     * Handle of the stop scheduled by waitAndStopSocket, null until the first one is scheduled.
     * startSocket disposes it so that a pending stop cannot close a socket that was just
     * restarted.
     */
    private var stopWebSocketDisposable: Disposable? = null

    /**
     * The backend: null keeps the service's own hosts; a base such as "http://127.0.0.1:8080" (the
     * system property "backend", or set before the socket starts) replaces every fixed host.
     */
    var backend: String? = System.getProperty("backend")

    internal fun address(url: String) = backend?.let { url.replaceFirst(Regex("^\\w+://[^/]+"), it) } ?: url

    /**
     * One Gson instance, built on first use and shared by httpJsonGet and uploadAvatar. It is
     * internal, so other classes in the module can decode with the same instance.
     */
    internal val gson: Gson by lazy {
        Gson()
    }

    /**
     * Shared OkHttp client, built on first use, for the plain HTTP calls. Both of its timeouts
     * come from HTTP_TIMEOUT.
     */
    internal val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(HTTP_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(HTTP_TIMEOUT, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * The single socket manager behind every send and subscribe in the nested objects. Unlike the
     * lazy HTTP members, it is created together with the object.
     */
    private val webSocketManager = WebSocketManager()

    /**
     * Passes the auth supplier straight to the socket manager, which decides what it triggers and
     * when. The type parameter only ties the supplier's Single to whatever the caller returns.
     */
    fun <R> setOnAuthRequest(requestAuth: () -> Single<R>) {
        NetNannyApi.webSocketManager.setOnAuthRequest(requestAuth)
    }

    /**
     * Forwards to the manager's forceSetAuthenticatedState. No request is built or sent here.
     */
    fun setAuthenticated() {
        NetNannyApi.webSocketManager.forceSetAuthenticatedState()
    }

    /**
     * The pending stop must be disposed first. Otherwise a stop scheduled by an earlier
     * waitAndStopSocket could fire after this start and close the new connection. Example: calling
     * waitAndStopSocket and then startSocket shortly after leaves the socket running.
     */
    fun startSocket() {
        NetNannyApi.stopWebSocketDisposable?.dispose()
        NetNannyApi.webSocketManager.start()
    }

    /**
     * Schedules webSocketManager.stop after WEB_SOCKET_ALIVE_TIME instead of stopping at once, and
     * keeps the handle so that startSocket can cancel it. A second call replaces the stored
     * handle, and from then on startSocket can cancel only the newest one.
     */
    fun waitAndStopSocket() {
        NetNannyApi.stopWebSocketDisposable =
            delay(WEB_SOCKET_ALIVE_TIME) { NetNannyApi.webSocketManager.stop() }
    }

    /**
     * Connection-state stream exactly as the socket manager reports it, passed through without
     * changes.
     */
    fun getConnectedState(): Observable<Boolean> = NetNannyApi.webSocketManager.getConnectedState()

    /**
     * Inline and reified so that T::class.java can be handed to Gson at each call site. Only the
     * fixed-host helpers in EventsApi, ApplicationsApi and SizzleApi use it.
     */
    private inline fun <reified T> httpJsonGet(url: String): Single<T> {
        Logger.log(this, "http json get $url")
        // Single.create runs the body again on each subscription, so every subscription issues a
        // new request. execute blocks the subscribing thread, so callers choose the thread with
        // subscribeOn.
        return Single.create<T> { emitter ->
            try {
                // address applies the backend override here, so these GETs follow backend while
                // uploadAvatar's URL does not.
                val request = Request.Builder().url(address(url)).build()
                val response = httpClient.newCall(request).execute()
                emitter.onSuccess(gson.fromJson(response.body()?.string(), T::class.java))
            } catch (ex: Exception) {
                // Network errors, timeouts and JSON syntax errors all land here. They reach the
                // subscriber through onError instead of being thrown to the caller.
                emitter.onError(ex)
            }
        }
    }

    /**
     * All three account calls use AFTER_CONNECT. Each builds its request when the method is called
     * and leaves the sending to the socket manager.
     */
    object AccountApi {
        fun createAccount(
            email: String,
            password: String,
            language: String,
            country: String?
        ): Single<CreateAccountResponse> {
            // The license type "trial" and the platform "Android" are fixed, so every account
            // created here starts with the same license type. language and a possibly null country
            // go into the group, and email and password go into the user.
            val request = CreateAccountRequest(
                CreateAccountRequest.Body(
                    NetNannyApi.BRAND_ID,
                    CreateAccountRequest.Group(language, country),
                    CreateAccountRequest.User(email, password),
                    CreateAccountRequest.License("trial"),
                    "Android"
                )
            )
            return NetNannyApi.webSocketManager
                .send(
                    WebSocketManager.EventClass.AFTER_CONNECT,
                    request,
                    CreateAccountResponse::class.java
                )
        }

        /**
         * data must be JSON text, because JsonParser.parseString turns it into a tree when the
         * method is called. Malformed data therefore throws from this call, before any Single is
         * returned.
         */
        fun upgradeAccount(
            groupId: String,
            data: String,
            signature: String
        ): Single<LicenseResponse> {
            // The plan "premium_annual" and the payment provider "google_store" are fixed. The
            // receipt holds the parsed JSON tree rather than the raw string, next to the
            // signature, which is passed unchanged.
            val request = UpgradeAccountRequest(
                UpgradeAccountRequest.Body(
                    groupId,
                    UpgradeAccountRequest.License(
                        "premium_annual",
                        UpgradeAccountRequest.Payment(
                            "google_store",
                            UpgradeAccountRequest.Data(
                                UpgradeAccountRequest.Receipt(
                                    JsonParser.parseString(data),
                                    signature
                                )
                            )
                        )
                    )
                )
            )
            return NetNannyApi.webSocketManager
                .send(
                    WebSocketManager.EventClass.AFTER_CONNECT,
                    request,
                    LicenseResponse::class.java
                )
        }

        /**
         * email and password go into the body exactly as given; no trimming or other processing
         * happens here.
         */
        fun authenticateParent(
            email: String,
            password: String
        ): Single<AuthenticateParentResponse> {
            val request =
                AuthenticateParentRequest(AuthenticateParentRequest.Body(email, password))
            return NetNannyApi.webSocketManager
                .send(
                    WebSocketManager.EventClass.AFTER_CONNECT,
                    request,
                    AuthenticateParentResponse::class.java
                )
        }
    }

    /**
     * Event queries page from a date in one direction: forward fills only the lower bound, and
     * backward fills only the upper bound.
     */
    object EventsApi {
        /**
         * Example: date D with forward = true sends minDate = D and maxDate = null; with forward =
         * false the two bounds swap. Only events named "block" and "warn" are requested.
         */
        fun getAlertEvents(
            childId: String,
            date: String,
            forward: Boolean
        ): Single<GetEventsResponse> {
            return NetNannyApi.webSocketManager
                .send(
                    WebSocketManager.EventClass.AFTER_CONNECT,
                    GetEventsRequest(
                        childId,
                        GetEventsRequest.Body(
                            minDate = if (forward) date else null,
                            maxDate = if (forward) null else date
                        ),
                        eventNames = listOf("block", "warn")
                    ),
                    GetEventsResponse::class.java
                )
        }

        /**
         * Uses the same paging rule as getAlertEvents but asks only for "search" events. The name
         * list is passed positionally as the third argument.
         */
        fun getSearchEvents(
            childId: String,
            date: String,
            forward: Boolean
        ): Single<GetEventsResponse> {
            return NetNannyApi.webSocketManager
                .send(
                    WebSocketManager.EventClass.AFTER_CONNECT,
                    GetEventsRequest(
                        childId,
                        GetEventsRequest.Body(
                            minDate = if (forward) date else null,
                            maxDate = if (forward) null else date
                        ),
                        listOf("search")
                    ),
                    GetEventsResponse::class.java
                )
        }

        /**
         * Unlike the other event queries, the open side is not left null. It is filled with a
         * fixed far-past or far-future timestamp, so both bounds are always present. Example:
         * forward = true with date D sends D as the minimum and the far-future literal as the
         * maximum.
         */
        fun getYoutubeEvents(
            childId: String,
            date: String,
            forward: Boolean
        ): Single<GetYoutubeSeensResponse> {
            val request = GetYoutubeSeensRequest(
                childId,
                GetYoutubeSeensRequest.Body(
                    minDate = if (forward) date else "1970-01-01T00:00:00.000Z",
                    maxDate = if (forward) "2070-01-01T00:00:00.000Z" else date
                )
            )
            return NetNannyApi.webSocketManager
                .send(
                    WebSocketManager.EventClass.AFTER_CONNECT,
                    request,
                    GetYoutubeSeensResponse::class.java
                )
        }

        /**
         * Reads a JSON description of the video from an external embed endpoint, keyed by the
         * video's watch URL. id is inserted into the URL without encoding, and failures arrive
         * through httpJsonGet's onError.
         */
        fun getYoutubeTitle(id: String): Single<GetYoutubeTitleResponse> {
            return NetNannyApi.httpJsonGet("https://noembed.com/embed?url=https://www.youtube.com/watch?v=$id")
        }

        /**
         * Map keys must be numeric event ids, because toLong runs while the request is built. A
         * key such as "abc" throws NumberFormatException from this call itself, not through the
         * Single. Example: {"42" to "Cat video"} sends one event with id 42 and that title.
         */
        fun updateYoutubeTitles(titles: Map<String, String>): Single<AbstractBaseResponse> {
            return NetNannyApi.webSocketManager
                .send(
                    WebSocketManager.EventClass.AFTER_CONNECT,
                    UpdateYoutubeTitlesRequest(
                        events = titles.map{
                            // Each VideoData carries only the title. One event is sent per map
                            // entry, in the map's iteration order.
                            UpdateYoutubeTitlesRequest.Event(
                                id = it.key.toLong(),
                                videoData = UpdateYoutubeTitlesRequest.Event.VideoData(
                                    title = it.value
                                )
                            )
                        }.toList()
                    ),
                    AbstractBaseResponse::class.java
                )
        }
    }

    /**
     * Application and social-media rules. Every socket call in this group uses AFTER_CONNECT, and
     * getApplicationInfo goes over HTTP instead.
     */
    object ApplicationsApi {
        fun getDeviceApplications(deviceId: String): Single<GetDeviceApplicationsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                GetDeviceApplicationsRequest(deviceId),
                GetDeviceApplicationsResponse::class.java
            )
        }

        fun getBlockableApplications(
            childId: String,
            platform: String
        ): Single<GetBlockableApplicationsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                GetBlockableApplicationsRequest(childId, platform),
                GetBlockableApplicationsResponse::class.java
            )
        }

        /**
         * This read and the four blanket block/allow calls below all decode their replies into
         * GetSocialMediaSettingsResponse.
         */
        fun getSocialMediaSettings(
            childId: String
        ): Single<GetSocialMediaSettingsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                GetSocialMediaSettingsRequest(childId),
                GetSocialMediaSettingsResponse::class.java
            )
        }

        fun blockAllSocialMedia(
            childId: String
        ): Single<GetSocialMediaSettingsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                BlockAllSocialMediaRequest(childId),
                GetSocialMediaSettingsResponse::class.java
            )
        }

        fun blockUnsupportedSocialMedia(
            childId: String
        ): Single<GetSocialMediaSettingsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                BlockUnsupportedSocialMediaRequest(childId),
                GetSocialMediaSettingsResponse::class.java
            )
        }

        fun allowAllSocialMedia(
            childId: String
        ): Single<GetSocialMediaSettingsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                AllowAllSocialMediaRequest(childId),
                GetSocialMediaSettingsResponse::class.java
            )
        }

        fun allowUnsupportedSocialMedia(
            childId: String
        ): Single<GetSocialMediaSettingsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                AllowUnsupportedSocialMediaRequest(childId),
                GetSocialMediaSettingsResponse::class.java
            )
        }

        fun getApplicationSettings(
            modeId: String
        ): Single<GetApplicationSettingsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                GetApplicationSettingsRequest(modeId),
                GetApplicationSettingsResponse::class.java
            )
        }

        /**
         * Changes one named application for a user. Unlike the blanket calls, its reply is decoded
         * only as AbstractBaseResponse, so no typed settings come back.
         */
        fun updateSocialMediaSetting(
            userId: String,
            applicationName: String,
            action: String
        ): Single<AbstractBaseResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                UpdateSocialMediaSettingRequest(
                    userId,
                    applicationName,
                    action
                ),
                AbstractBaseResponse::class.java
            )
        }

        /**
         * applicationId must be numeric, because toLong runs when the method is called; a
         * non-numeric id throws NumberFormatException before any Single exists. The reply is
         * decoded as the application settings for the mode.
         */
        fun updateApplicationSetting(modeId: String, applicationId: String, action: String): Single<GetApplicationSettingsResponse> {
            return  NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                UpdateApplicationSettingRequest(UpdateApplicationSettingRequest.Body(modeId, applicationId.toLong(), action)),

                GetApplicationSettingsResponse::class.java
            )
        }

        /**
         * Builds a lookup URL from two id lists and reads it over HTTP. Examples: android [a, b]
         * with ios [] gives "?and_ids=a,b"; android [] with ios [x] gives "?ios_ids=x"; both
         * filled gives "?and_ids=a,b&ios_ids=x". Ids are joined with commas and are not
         * URL-encoded.
         */
        fun getApplicationInfo(androidIds: List<String>, iosIds: List<String>): Single<PackageInfo> {
            val androidIdsString = androidIds.joinToString(",")
            val iosIdsString = iosIds.joinToString(",")
            val url = StringBuilder("https://service.example/api/v1/apps/ids/")
            // An empty Android list switches to the iOS-only form. When both lists are empty, the
            // URL still ends with an ios_ids parameter that has no value.
            if (androidIds.isEmpty()) {
                url.append("?ios_ids=$iosIdsString")
            } else {
                url.append("?and_ids=$androidIdsString")
                if (iosIds.isNotEmpty()) {
                    url.append("&ios_ids=$iosIdsString")
                }
            }
            // The fixed host passes through address inside httpJsonGet, so backend redirects this
            // lookup as well.
            return NetNannyApi.httpJsonGet(url.toString())
        }

    }

    /**
     * User and child settings. Every call in this group uses AFTER_AUTH. The setting updates share
     * UpdateUserSettingRequest and name only the Settings fields they change.
     */
    object UserApi {
        fun addParentalMode(userId: String, modeId: String): Single<AbstractBaseResponse> {
            // The start date comes from the device clock at call time and is formatted by
            // toServerDateString. The trailing -1 in the body is passed as is.
            val date = Date().time.toServerDateString()
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                AddParentalModeRequest(AddParentalModeRequest.Body(userId, modeId, date, -1)),
                AbstractBaseResponse::class.java
            )
        }

        /**
         * ids may be null and is then forwarded as null. include and timeZoneOffset go into the
         * request unchanged.
         */
        fun getForChildren(
            ids: List<String>?,
            include: List<String>,
            timeZoneOffset: Int
        ): Single<GetForUserResponse> {
            val request = GetForUserRequest(ids, include, timeZoneOffset)
            return NetNannyApi.webSocketManager
                .send(
                    WebSocketManager.EventClass.AFTER_AUTH,
                    request,
                    GetForUserResponse::class.java
                )
        }

        /**
         * The reply is decoded as the group's children, the same response class that the setting
         * updates below use.
         */
        fun updateChildPrimaryDevice(
            childId: String,
            primaryDeviceId: String
        ): Single<GetChildrenInGroupResponse> {

            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                UpdateUserPrimaryDeviceRequest(
                    UpdateUserPrimaryDeviceRequest.Body(
                        childId,
                        primaryDeviceId
                    )
                ),
                GetChildrenInGroupResponse::class.java
            )
        }

        fun deleteUserDevice(deviceId: String): Single<AbstractBaseResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                DeleteUserDeviceRequest(
                    deviceId
                ),
                AbstractBaseResponse::class.java
            )
        }

        fun getChildrenInGroup(groupId: String): Single<GetChildrenInGroupResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                GetChildrenInGroupRequest(groupId),
                GetChildrenInGroupResponse::class.java
            )
        }

        /**
         * Only forceSafeSearch is named in Settings. The profanity, removal-protection and other
         * settings are not part of this request.
         */
        fun updateChildSettingForceSafeSearch(
            childId: String,
            value: Boolean
        ): Single<GetChildrenInGroupResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                UpdateUserSettingRequest(
                    childId,
                    UpdateUserSettingRequest.Settings(forceSafeSearch = value)
                ),
                GetChildrenInGroupResponse::class.java
            )
        }

        fun updateChildSettingProfanityMask(
            childId: String,
            value: Boolean
        ): Single<GetChildrenInGroupResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                UpdateUserSettingRequest(
                    childId,
                    UpdateUserSettingRequest.Settings(maskProfanity = value)
                ),
                GetChildrenInGroupResponse::class.java
            )
        }

        /**
         * from may be null. The second bound of the body is always null here, so callers can
         * choose only the start of the range.
         */
        fun getAccumulatedScreenTimeForChild(
            childId: String,
            from: String?
        ): Single<GetAccumulatedScreenTimeResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                GetAccumulatedScreenTimeRequest(
                    childId,
                    GetAccumulatedScreenTimeRequest.Body(from, null)
                ),
                GetAccumulatedScreenTimeResponse::class.java
            )
        }

        fun updateChildSettingRemovalProtection(
            childId: String,
            value: Boolean
        ): Single<GetChildrenInGroupResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                UpdateUserSettingRequest(
                    childId,
                    UpdateUserSettingRequest.Settings(
                        removalProtection = value
                    )
                ),
                GetChildrenInGroupResponse::class.java
            )
        }

        /**
         * The body takes the new password before the old one, the reverse of this method's
         * parameter order. Swapping them here would send the old password as the new one.
         */
        fun changePassword(userId: String, password: String, newPassword: String): Single<AbstractBaseResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                ChangePasswordRequest(ChangePasswordRequest.Body(userId, newPassword, password)),
                AbstractBaseResponse::class.java
            )
        }

        fun updateChildSettingBlockAndroidSettings(
            childId: String,
            value: Boolean
        ): Single<GetChildrenInGroupResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                UpdateUserSettingRequest(
                    childId,
                    UpdateUserSettingRequest.Settings(
                        blockAndroidSettings = value
                    )
                ),
                GetChildrenInGroupResponse::class.java
            )
        }

        fun getStatusInGroup(groupId: String): Single<GetStatusInGroupResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                GetStatusInGroupRequest(groupId),
                GetStatusInGroupResponse::class.java
            )
        }

        /**
         * The mode id is stored as screenTimeExhaustedModeId. It is a string id and is not
         * converted.
         */
        fun updateChildExhaustedModeId(
            childId: String,
            exhaustedModeId: String
        ): Single<GetChildrenInGroupResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                UpdateUserSettingRequest(
                    childId,
                    UpdateUserSettingRequest.Settings(screenTimeExhaustedModeId = exhaustedModeId)
                ),
                GetChildrenInGroupResponse::class.java
            )
        }

        /**
         * limits is sent as given, as a list of minutes; neither its length nor its values are
         * checked here.
         */
        fun updateChildWeeklyScreenTimeLimits(
            childId: String,
            limits: List<Int>
        ): Single<GetChildrenInGroupResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                UpdateUserSettingRequest(
                    childId,
                    UpdateUserSettingRequest.Settings(screenTimeLimitInMinutes = limits)
                ),
                GetChildrenInGroupResponse::class.java
            )
        }

        /**
         * Sends the child's full list of time blocks in a dedicated request rather than through
         * UpdateUserSettingRequest, and decodes the reply into its own response class.
         */
        fun updateChildTimeBlocks(
            childId: String,
            timeBlocks: List<UserTimeBlock>
        ): Single<UpdateUserTimeBlocksResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                UpdateUserTimeBlocksRequest(childId, timeBlocks),
                UpdateUserTimeBlocksResponse::class.java
            )
        }

        /**
         * The date and the minutes are set together in one Settings, so both arrive in a single
         * request. date is sent exactly as the caller formatted it.
         */
        fun updateChildTodayScreenTimeLimit(
            childId: String,
            date: String,
            limitInMinutes: Int
        ): Single<GetChildrenInGroupResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                UpdateUserSettingRequest(
                    childId,
                    UpdateUserSettingRequest.Settings(
                        screenTimeOverrideDate = date,
                        screenTimeOverrideInMinutes = limitInMinutes
                    )
                ),
                GetChildrenInGroupResponse::class.java
            )
        }

        /**
         * Both ids are strings passed unchanged. The download URL comes back inside
         * GetAvatarDownloadUrlResponse.
         */
        fun getAvatarDownloadUrl(userId: String, avatarId: String): Single<GetAvatarDownloadUrlResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                GetAvatarDownloadUrlRequest(GetAvatarDownloadUrlRequest.Body(userId, avatarId)),
                GetAvatarDownloadUrlResponse::class.java
            )
        }

        /**
         * Returns an upload URL inside GetAvatarUploadUrlResponse; uploadAvatar takes such a URL
         * as its first argument.
         */
        fun getAvatarUploadUrl(childId: String): Single<GetAvatarUploadUrlResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                GetAvatarUploadURLRequest(GetAvatarUploadURLRequest.Body(childId)),
                GetAvatarUploadUrlResponse::class.java
            )
        }

        /**
         * Unlike the socket calls, this goes directly over HTTP with the shared client. The URL is
         * used as given and is not passed through address, so backend does not change it.
         */
        fun uploadAvatar(uploadUrl: String, data: ByteArray): Single<AbstractBaseResponse> {
            // Upload the avatar bytes with a PUT to the given URL
            return Single.defer<AbstractBaseResponse> {
                // The body is created with a null media type, so the bytes are sent without a
                // content type taken from the body.
                val request = Request.Builder()
                    .url(uploadUrl)
                    .put(RequestBody.create(null, data))
                    .build()
                val response = NetNannyApi.httpClient.newCall(request).execute()
                // Any 2xx status counts as success and yields an empty response decoded from "{}".
                // Any other status becomes an error that carries the HTTP reason message.
                if (response.isSuccessful) {
                    Single.just(NetNannyApi.gson.fromJson("{}", AbstractBaseResponse::class.java))
                } else {
                    Single.error<AbstractBaseResponse>(Exception(response.message()))
                }
            }
        }

        /**
         * age, gender and avatarId may be null and are then sent as null. The body takes gender
         * before age, unlike the parameter order.
         */
        fun updateChildInfo(
            childId: String,
            name: String,
            age: Int?,
            gender: String?,
            avatarId: String?
        ): Single<GetChildrenInGroupResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                UpdateUserRequest(childId, UpdateUserRequest.Body(name, gender, age, avatarId)),
                GetChildrenInGroupResponse::class.java
            )
        }

        /**
         * Only the user id is sent, with no mode id, unlike addParentalMode.
         */
        fun deleteParentalMode(userId: String): Single<AbstractBaseResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                DeleteParentalModeRequest(userId),
                AbstractBaseResponse::class.java
            )
        }

        fun deleteUser(childId: String): Single<AbstractBaseResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                DeleteUserRequest(childId),
                AbstractBaseResponse::class.java
            )
        }
    }

    /**
     * Named locations and location history. The reads and setAlertSettings use AFTER_CONNECT,
     * while add, update and delete use AFTER_AUTH.
     */
    object LocationsApi {
        fun getNamedLocations(groupId: String): Single<GetNamedLocationsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                GetNamedLocationsRequest(groupId),
                GetNamedLocationsResponse::class.java
            )
        }

        /**
         * Latitude and longitude are widened from Float to Double for the request. accuracy stays
         * a nullable Float, and action and address may be null.
         */
        fun addNamedLocation(
            groupId: String,
            name: String,
            latitude: Float,
            longitude: Float,
            accuracy: Float?,
            action: String?,
            address: String?
        ): Single<GetNamedLocationsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                AddNamedLocationRequest(
                    AddNamedLocationRequest.Body(
                        groupId = groupId,
                        name = name,
                        latitude = latitude.toDouble(),
                        longitude = longitude.toDouble(),
                        accuracy = accuracy,
                        action = action,
                        address = address
                    )
                ),
                GetNamedLocationsResponse::class.java
            )
        }

        /**
         * namedLocationId must be numeric, because toLong runs at call time and throws
         * NumberFormatException for other text. In the request, the id comes before groupId.
         */
        fun deleteNamedLocation(
            groupId: String,
            namedLocationId: String
        ): Single<AbstractBaseResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                DeleteNamedLocationRequest(namedLocationId.toLong(), groupId),
                AbstractBaseResponse::class.java
            )
        }

        /**
         * Pages through 20 entries at a time starting from date: forward sets only minDate, and
         * backward sets only maxDate.
         */
        fun getHistoryLocations(
            childId: String,
            date: String,
            forward: Boolean
        ): Single<GetHistoryLocationsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                GetHistoryLocationsRequest(
                    childId,
                    minDate = if (forward) date else null,
                    maxDate = if (forward) null else date,
                    pageSize = 20
                ),
                GetHistoryLocationsResponse::class.java
            )
        }

        /**
         * Here namedLocationId stays a string, whereas delete and update convert it to Long. The
         * settings list is sent as given.
         */
        fun setAlertSettings(
            groupId: String,
            namedLocationId: String,
            settings: List<AlertSettings>
        ): Single<AbstractBaseResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                SetAlertSettingsRequest(groupId, namedLocationId, settings),
                AbstractBaseResponse::class.java
            )
        }

        /**
         * The same numeric rule for namedLocationId applies as in deleteNamedLocation. The body
         * has no address field, so an update never sends an address.
         */
        fun updateNamedLocation(
            namedLocationId: String,
            groupId: String,
            name: String,
            latitude: Float,
            longitude: Float,
            accuracy: Float?,
            action: String?
        ): Single<GetNamedLocationsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                UpdateNamedLocationRequest(
                    namedLocationId.toLong(),
                    groupId,
                    UpdateNamedLocationRequest.Body(
                        name = name,
                        latitude = latitude.toDouble(),
                        longitude = longitude.toDouble(),
                        accuracy = accuracy,
                        action = action
                    )
                ),
                GetNamedLocationsResponse::class.java
            )
        }
    }

    /**
     * Named string attributes of a group; both calls use AFTER_CONNECT.
     */
    object AccountAttributesApi {
        fun getAccountAttributes(
            groupId: String,
            attributeNames: List<String>
        ): Single<AccountAttributesResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                GetAccountAttributesRequest(groupId, attributeNames),
                AccountAttributesResponse::class.java
            )
        }

        /**
         * Each map entry becomes one Attribute, in the map's iteration order, and an empty map
         * sends an empty list. Example: {"theme" to "dark"} sends [Attribute("theme", "dark")].
         */
        fun setAccountAttributes(
            groupId: String,
            attributes: Map<String, String>
        ): Single<AccountAttributesResponse> {
            val mapped = attributes.map {
                val (key, value) = it
                Attribute(key, value)
            }
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                SetAccountAttributesRequest(groupId, mapped),
                AccountAttributesResponse::class.java
            )
        }
    }

    object ConfigsApi {
        /**
         * The request carries no parameters; the reply is decoded into GetServerTimeResponse.
         */
        fun getServerTime(): Single<GetServerTimeResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                GetServerTimeRequest(),
                GetServerTimeResponse::class.java
            )
        }
    }

    object PublishApi {
        /**
         * Unlike the other calls, this returns an Observable, so the manager can deliver any
         * number of values for the channel, each decoded as PublishEvent.
         */
        fun subscribe(channel: String): Observable<PublishEvent> {
            return NetNannyApi.webSocketManager.subscribe(channel, PublishEvent::class.java)
        }
    }

    /**
     * Categories, custom categories, per-mode category and website rules, and the feed. Only
     * getFeedItems uses AFTER_AUTH; all the others use AFTER_CONNECT.
     */
    object ContentApi {

        fun getCategories(): Single<GetCategoriesResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                GetCategoriesRequest(),
                GetCategoriesResponse::class.java
            )
        }

        /**
         * Pages through 20 feed items from a start key built from date and groupId, and forward
         * chooses the direction. date is a Long here, unlike the string dates used by the event
         * calls.
         */
        fun getFeedItems(groupId: String, date: Long, forward: Boolean): Single<GetFeedItemsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_AUTH,
                GetFeedItemsRequest(
                    groupId,
                    forward,
                    GetFeedItemsRequest.ExclusiveStartKey(date, groupId),
                    20
                ),
                GetFeedItemsResponse::class.java
            )
        }

        /**
         * Normalizes words before sending. Each term is trimmed, and a term that still contains a
         * space becomes a list of its non-blank parts, so the result mixes strings and lists.
         * Example: ["  red  car ", "dog"] becomes [["red", "car"], "dog"], because the double
         * space leaves an empty part that the filter drops.
         */
        fun addCustomCategory(
            groupId: String,
            description: String,
            words: List<String>,
            urls: List<String>
        ): Single<GetCustomCategoriesResponse> {
            val preparedTerms = words
                .map { it.trim() }
                .map {
                    // Only the space character is tested and split on. A term with a tab or other
                    // whitespace inside stays a single string.
                    if (it.contains(" ")) {
                        it.split(" ")
                            .map { it.trim() }
                            .filter { it.isNotBlank() }
                    } else {
                        it
                    }
                }
            // urls are sent as given, without trimming or splitting.
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                AddCustomCategoryRequest(groupId, description, preparedTerms, urls),
                GetCustomCategoriesResponse::class.java
            )
        }

        /**
         * categoryId must be numeric, because toLong throws NumberFormatException at call time
         * otherwise.
         */
        fun deleteCustomCategory(
            groupId: String,
            categoryId: String
        ): Single<AbstractBaseResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                DeleteCustomCategoryRequest(categoryId.toLong(), groupId),
                AbstractBaseResponse::class.java
            )
        }

        /**
         * Uses the same term preparation as addCustomCategory. The two copies must stay alike, or
         * added and updated categories would send phrases differently. categoryId is converted
         * with toLong, as in deleteCustomCategory.
         */
        fun updateCustomCategory(
            groupId: String,
            categoryId: String,
            description: String,
            words: List<String>,
            urls: List<String>
        ): Single<GetCustomCategoriesResponse> {
            val preparedTerms = words
                .map { it.trim() }
                .map {
                    if (it.contains(" ")) {
                        it.split(" ")
                            .map { it.trim() }
                            .filter { it.isNotBlank() }
                    } else {
                        it
                    }
                }
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                UpdateCustomCategoryRequest(
                    categoryId.toLong(),
                    groupId,
                    description,
                    preparedTerms,
                    urls
                ),
                GetCustomCategoriesResponse::class.java
            )
        }

        fun getCustomCategories(groupId: String): Single<GetCustomCategoriesResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                GetCustomCategoriesRequest(groupId),
                GetCustomCategoriesResponse::class.java
            )
        }

        fun getCategorySettings(modeId: String): Single<GetCategorySettingsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                GetCategorySettingsRequest(modeId),
                GetCategorySettingsResponse::class.java
            )
        }

        /**
         * categoryId is converted with toLong at call time. The final true in the body is fixed
         * for every update.
         */
        fun updateCategorySetting(
            modeId: String,
            categoryId: String,
            action: String
        ): Single<GetCategorySettingsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                UpdateCategorySettingRequest(
                    UpdateCategorySettingRequest.Body(
                        modeId,
                        categoryId.toLong(),
                        action,
                        true
                    )
                ),
                GetCategorySettingsResponse::class.java
            )
        }

        /**
         * settingId is converted with toLong at call time, and the reply is decoded only as the
         * base response.
         */
        fun deleteCategorySetting(
            modeId: String,
            settingId: String
        ): Single<AbstractBaseResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                DeleteCategorySettingRequest(settingId.toLong(), modeId),
                AbstractBaseResponse::class.java
            )
        }

        fun getWebsiteSettings(modeId: String): Single<GetWebsiteSettingsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                GetWebsiteSettingsRequest(modeId),
                GetWebsiteSettingsResponse::class.java
            )
        }

        /**
         * Builds a WebsiteSetting with no id, the given domain and action, three fixed flags, and
         * modeId inside the body. The reply is decoded as the mode's website settings.
         */
        fun addWebsiteSetting(
            modeId: String,
            topLevelDomain: String,
            action: String
        ): Single<GetWebsiteSettingsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                AddWebsiteSettingRequest(
                    body = WebsiteSetting(
                        null,
                        topLevelDomain,
                        action,
                        true,
                        true,
                        false,
                        modeId
                    )
                ),
                GetWebsiteSettingsResponse::class.java
            )
        }

        /**
         * Uses the same WebsiteSetting shape as addWebsiteSetting, but modeId and the numeric
         * settingId travel on the request itself, so the body's id and mode fields are null.
         * settingId goes through toLong at call time.
         */
        fun updateWebsiteSetting(
            modeId: String,
            settingId: String,
            topLevelDomain: String,
            action: String
        ): Single<GetWebsiteSettingsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                UpdateWebsiteSettingRequest(
                    modeId = modeId,
                    urlSettingId = settingId.toLong(),
                    body = WebsiteSetting(
                        null,
                        topLevelDomain,
                        action,
                        true,
                        true,
                        false,
                        null
                    )
                ),
                GetWebsiteSettingsResponse::class.java
            )
        }

        /**
         * Both ids sit on the request. settingId is converted to Long and throws
         * NumberFormatException if it is not numeric.
         */
        fun deleteWebsiteSetting(
            modeId: String,
            settingId: String
        ): Single<AbstractBaseResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                DeleteWebsiteSetting(
                    modeId = modeId,
                    settingId = settingId.toLong()
                ),
                AbstractBaseResponse::class.java
            )
        }
    }

    /**
     * Each page call builds a fixed URL, appends the device language, and reads the result with
     * httpJsonGet, where backend can still replace the host.
     */
    object SizzleApi {
        fun getSizzleScreensGettingStarted(): Single<SizzleScreens> {
            return NetNannyApi.httpJsonGet(
                localizeSizzleApiUrl(
                    "https://pv.service.example/api/v1/sizzle/page/test-parent-app-getting-started/"
                )
            )
        }

        fun getSizzleScreensOnboarding(): Single<SizzleScreens> {
            return NetNannyApi.httpJsonGet(
                localizeSizzleApiUrl(
                    "https://pv.service.example/api/v1/sizzle/page/test-parent-app-onboarding/"
                )
            )
        }

        fun getSizzleScreensOverview(): Single<SizzleScreens> {
            return NetNannyApi.httpJsonGet(
                localizeSizzleApiUrl(
                    "https://pv.service.example/api/v1/sizzle/page/test-parent-app-how-the-world-works/"
                )
            )
        }

        /**
         * Appends the language of the JVM default locale, read at call time. Example: with a
         * French default locale, ".../onboarding/" becomes ".../onboarding/?lang=fr". Because "?"
         * is added directly, the URL passed in is expected to carry no query yet.
         */
        fun localizeSizzleApiUrl(url: String): String {
            val locale = Locale.getDefault()
            return "$url?lang=${locale.language}"
        }
    }

    /**
     * Access requests of a group; every call here uses AFTER_CONNECT.
     */
    object AccessRequestsApi {
        fun getAccessRequestsInGroup(groupId: String): Single<AccessRequestsResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                GetAccessRequestsInGroupRequest(groupId),
                AccessRequestsResponse::class.java
            )
        }

        /**
         * requestId and userId go into the request unchanged and in this order.
         */
        fun grantRequest(
            requestId: String,
            userId: String
        ): Single<AbstractBaseResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                GrantRequest(
                    requestId,
                    userId
                ),
                AbstractBaseResponse::class.java
            )
        }

        /**
         * Takes the same arguments as grantRequest but builds an IgnoreRequest instead.
         */
        fun ignoreRequest(
            requestId: String,
            userId: String
        ): Single<AbstractBaseResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                IgnoreRequest(
                    requestId,
                    userId
                ),
                AbstractBaseResponse::class.java
            )
        }

        /**
         * Sends a ClearRequest that carries only the group id, so no individual request ids are
         * needed.
         */
        fun ignoreAllRequest(groupId: String): Single<AbstractBaseResponse> {
            return NetNannyApi.webSocketManager.send(
                WebSocketManager.EventClass.AFTER_CONNECT,
                ClearRequest(groupId),
                AbstractBaseResponse::class.java
            )
        }

    }
}
