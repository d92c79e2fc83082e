/*
 * Runs Google Play subscription purchases and sends each resulting receipt to the account API.
 * startBillingFlow first looks up an existing subscription with findPurchase. If one exists and
 * force is false, it is uploaded directly; otherwise getSubscriptions fetches the product details
 * and the Play purchase screen is launched. The store's answer arrives in purchaseUpdatedListener,
 * which uploads the purchase through applySubscription, looks it up again when already owned, or
 * reports cancel or failure through purchaseCallback. applySubscription logs analytics events,
 * posts the receipt, copies the returned license fields into the stored Parent and signals a
 * parent reload.
 */
package com.obtavan.netnanny.core.controllers

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.Optional
import com.obtavan.netnanny.core.asOptional
import com.obtavan.netnanny.core.controllers.DataCollectionController.Event.PLATFORM_STORE_PURCHASE_FAILED
import com.obtavan.netnanny.core.controllers.DataCollectionController.Event.PLATFORM_STORE_PURCHASE_SUCCEEDED
import com.obtavan.netnanny.core.controllers.DataCollectionController.Event.RECEIPT_UPLOAD_FAILED
import com.obtavan.netnanny.core.controllers.DataCollectionController.Event.RECEIPT_UPLOAD_SUCCEEDED
import com.obtavan.netnanny.core.controllers.DataCollectionController.Property
import com.obtavan.netnanny.core.inRealm
import com.obtavan.netnanny.core.model.Parent
import com.obtavan.netnanny.events.BillingError
import com.obtavan.netnanny.system.ContextAware
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference

object BillingController : ContextAware() {

    /**
     * Product id used both for the existing-purchase lookup and for the details query that opens
     * checkout. Because it is a var, changing it affects both later calls.
     */
    var subSku = "com.netnannyfamilypack.5devices"

    private var skuDetails: List<SkuDetails> = listOf()

    /**
     * Receives every purchase result from the long-lived billingClient. It must stay declared
     * above billingClient, because object properties initialize top to bottom and setListener
     * would otherwise receive null.
     */
    private val purchaseUpdatedListener: PurchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            when (billingResult.responseCode) {
                // Only the first purchase in the list is uploaded, and a null list skips the
                // upload.
                BillingClient.BillingResponseCode.OK -> {
                    val purchase = purchases?.get(0)
                    if (purchase != null) {
                        applySubscription(purchase.originalJson, purchase.signature)
                    }
                }
                // A cancel is reported as null rather than false, so the caller can tell a user
                // cancel apart from a failure.
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    purchaseCallback?.get()?.also {
                        it.invoke(null)
                    }
                }
                // Play reports the subscription as already owned, so it is fetched with a fresh
                // query and uploaded as if it had just been bought.
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    findPurchase(subSku)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { optionalPurchase, t ->
                            if (t != null) {
                                // A lookup error counts as a failed purchase.
                                purchaseCallback?.get()?.also {
                                    it.invoke(false)
                                }
                            } else if (optionalPurchase.value != null) {
                                applySubscription(
                                    optionalPurchase.value.originalJson,
                                    optionalPurchase.value.signature
                                )
                            } else {
                                // The lookup succeeded but found no subscription, which is also
                                // reported as failure.
                                purchaseCallback?.get()?.also {
                                    it.invoke(false)
                                }
                            }

                            // The failure event is sent only for a lookup error, not when the
                            // lookup comes back empty.
                            if (t != null) {
                                DataCollectionController.sendEvent(
                                    PLATFORM_STORE_PURCHASE_FAILED,
                                    Property("store", "Google Play"),
                                    Property("platform", "Android")
                                )
                            }
                        }
                }
                else -> {
                    // Every other response code, such as SERVICE_UNAVAILABLE or ERROR, is logged
                    // as a failed store purchase before the caller is told false.
                    DataCollectionController.sendEvent(
                        PLATFORM_STORE_PURCHASE_FAILED,
                        Property("store", "Google Play"),
                        Property("platform", "Android")
                    )
                    purchaseCallback?.get()?.also {
                        it.invoke(false)
                    }
                }
            }
        }

    /**
     * Long-lived client whose purchase results reach purchaseUpdatedListener. getSubscriptions
     * reconnects it on each call, while findPurchase builds its own client instead.
     */
    private val billingClient = BillingClient.newBuilder(context)
        .enablePendingPurchases()
        .setListener(purchaseUpdatedListener)
        .build()

    /**
     * Held weakly so that a pending billing result does not keep the caller alive; once the caller
     * is collected, results are dropped. Here null means cancelled and false means failed.
     */
    private var purchaseCallback: WeakReference<((Boolean?) -> Unit)>? = null

    /**
     * force skips reuse of an existing subscription. For example, with force false and an active
     * subscription, the subscription is uploaded and no purchase screen opens. With force true,
     * the screen opens, and an ITEM_ALREADY_OWNED answer is handled in purchaseUpdatedListener.
     */
    fun startBillingFlow(activity: Activity, force: Boolean) {
        findPurchase(subSku)
            .flatMap {
                if (!force && it.value != null) {
                    // An existing subscription is uploaded instead; the error ends the flow
                    applySubscription(it.value.originalJson, it.value.signature)
                    // Throwing inside flatMap turns the chain into an error, so no details are
                    // fetched. The subscriber then posts a BillingError with the text "Error",
                    // since this exception has no message.
                    throw Exception()
                } else {
                    getSubscriptions(listOf(subSku))
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { skuDetailList: List<SkuDetails>?, error: Throwable? ->
                if (!skuDetailList.isNullOrEmpty()) {
                    // Only the first details entry is bought, and an empty or null list launches
                    // nothing.
                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailList[0])
                        .build()
                    // This runs on the main thread because observeOn moved the result there. The
                    // purchase outcome arrives later through purchaseUpdatedListener, not here.
                    billingClient.launchBillingFlow(activity, billingFlowParams)
                }
                if (error != null) {
                    GlobalStates.addEvent(BillingError(error.message ?: "Error"))
                }
            }
    }

    /**
     * Connection and details query are wrapped in one Single, so nothing runs until it is
     * subscribed, and each subscription starts the shared client's connection again.
     */
    internal fun getSubscriptions(subscriptionIds: List<String>): Single<List<SkuDetails>> {
        return Single.create<List<SkuDetails>> { emitter ->
            val params = SkuDetailsParams.newBuilder().setSkusList(subscriptionIds)
                .setType(BillingClient.SkuType.SUBS).build()

            billingClient.startConnection(object : BillingClientStateListener {

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        billingClient.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
                            override fun onSkuDetailsResponse(
                                result: BillingResult,
                                list: MutableList<SkuDetails>?
                            ) {
                                // Success depends only on the list being non-null. An empty list
                                // still succeeds, and startBillingFlow then launches nothing.
                                list?.let {
                                    emitter.onSuccess(list)
                                } ?: kotlin.run {
                                    emitter.onError(BillingError("Can't get subscriptions details"))
                                }
                            }
                        })
                    } else {
                        // A failed connection setup becomes a BillingError carrying the mapped
                        // text; for example, BILLING_UNAVAILABLE gives "Billing API version is not
                        // supported for the type requested".
                        emitter.onError(BillingError(billingResponseCodeToErrorMessage(billingResult.responseCode)))
                    }
                }

                override fun onBillingServiceDisconnected() {

                }
            })
        }
    }

    /**
     * Each call builds a separate client whose listener ignores updates, so a lookup never reaches
     * purchaseUpdatedListener. It emits the first subscription purchase Play reports, or an empty
     * Optional when there is none.
     */
    fun findPurchase(id: String): Single<Optional<Purchase>> {
        return Single.create<Optional<Purchase>> { emitter ->
            val appContext = context
            val billingClient = BillingClient.newBuilder(appContext)
                .enablePendingPurchases()
                .setListener { billingResult, list ->
                }
                .build()

            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // queryPurchases returns synchronously, so the Single is resolved inside
                        // this setup callback.
                        val queryPurchaseResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)

                        // A null purchases list and an empty one both give an empty Optional.
                        emitter.onSuccess(queryPurchaseResult.purchasesList?.firstOrNull().asOptional())
                    } else {
                        emitter.onError(BillingError(billingResponseCodeToErrorMessage(billingResult.responseCode)))
                    }
                }

                override fun onBillingServiceDisconnected() {

                }
            })
        }
    }

    /**
     * The purchase is counted as succeeded before the upload, so PLATFORM_STORE_PURCHASE_SUCCEEDED
     * is sent even when the receipt upload later fails.
     */
    internal fun applySubscription(data: String, signature: String) {
        DataCollectionController.sendEvent(
            PLATFORM_STORE_PURCHASE_SUCCEEDED,
            Property("store", "Google Play"),
            Property("platform", "Android")
        )

        // The purchase JSON and its signature are posted as the receipt under the parent's group
        // id, which falls back to an empty string when missing.
        NetNannyApi.AccountApi
            .upgradeAccount(
                ParentController.groupId ?: "",
                data,
                signature
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // doOnError and doOnSuccess only log events; the final subscriber still receives
                // the same response or error.
                DataCollectionController.sendEvent(
                    RECEIPT_UPLOAD_FAILED,
                    Property("error", it.message ?: "Unknown")
                )
            }
            .doOnSuccess {
                DataCollectionController.sendEvent(RECEIPT_UPLOAD_SUCCEEDED)
            }
            .subscribe { response, error ->
                inRealm { realm ->
                    realm.where(Parent::class.java)
                        .findFirst()
                        ?.let { parent ->
                            response?.license?.licenseStatus?.let {
                                // Each license field is copied only when present, so a partial
                                // response leaves the other stored values unchanged. On error the
                                // response is null and the Parent keeps all three fields.
                                parent.licenseStatus = it
                            }
                            response?.license?.licenseType?.let {
                                parent.licenseType = it
                            }
                            response?.license?.seatCount?.let {
                                parent.seatCount = it
                            }
                        }
                }

                // The reload is signalled after both success and failure, so listeners refresh
                // from whatever the stored Parent now holds.
                ParentController.parentReloadSubject.onNext(Unit)

                if (error != null) {
                    GlobalStates.addEvent(BillingError(error.message ?: "Error"))
                }
            }
    }

    /**
     * Turns a Play response code into readable text for BillingError. Codes that are not listed,
     * such as OK, map to "Unknown error".
     */
    internal fun billingResponseCodeToErrorMessage(responseCode: Int): String {
        return when (responseCode) {
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "Requested feature is not supported by Play Store on the current device"
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "Play Store service is not connected now - potentially transient state"
            BillingClient.BillingResponseCode.USER_CANCELED -> "User pressed back or canceled a dialog"
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "Network connection is down"
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "Billing API version is not supported for the type requested"
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "Requested product is not available for purchase"
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "Invalid arguments provided to the API. This error can also indicate that the application was\n      not correctly signed or properly set up for In-app Billing in Google Play, or does not have\n      the necessary permissions in its manifest"
            BillingClient.BillingResponseCode.ERROR -> "Fatal error during the API action"
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "Failure to purchase since item is already owned"
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "Failure to consume since item is not owned"
            else -> "Unknown error"
        }
    }

}
