/*
 * Lists a child's pending access requests and turns the parent's ignore, ignore-all and grant taps
 * into confirmation dialogs. Each dialog carries a companion request code, and the single-request
 * dialogs also carry the request id. onResult gets the code and id back, finds the request in
 * Realm and calls the matching ChildrenController action. onStart keeps a map of users from Realm
 * so grant questions can name the requester.
 */
package com.obtavan.netnanny.screens.accessrequests

import android.content.Intent

import com.obtavan.netnanny.core.controllers.ChildrenController
import com.obtavan.netnanny.core.controllers.Paginator
import com.obtavan.netnanny.core.model.AccessRequest
import com.obtavan.netnanny.core.model.RequestType
import com.obtavan.netnanny.core.model.UserBaseInfo
import com.obtavan.netnanny.core.model.toRequestType
import com.obtavan.netnanny.screens.base.DialogData
import com.obtavan.netnanny.screens.list.ListContract
import com.obtavan.netnanny.screens.list.ListPresenter

import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.realm.Realm

import ru.escapetech.zift.parent.R

class AccessRequestsPresenter(override val view: AccessRequestsContract.View)
    : ListPresenter<AccessRequest>(view, ""), AccessRequestsContract.Presenter {

    override val modelClass = AccessRequest::class.java

    /**
     * Keyed by user id and empty until the onStart query first emits, so an earlier grant question
     * gets an empty requester name.
     */
    private var users: Map<String, UserBaseInfo> = emptyMap()

    /**
     * Pages AccessRequest items for childId, with the first loader fetching from
     * ChildrenController and the second always yielding an empty list.
     */
    override val paginator = Paginator(
            childId,
            modelClass,
            { ChildrenController.getAccessRequestsSingle() },
            { Single.just(listOf<AccessRequest>()) })
    init {
        paginator.forceUseCurrentDate = true
    }

    override fun onUrlClicked(url: String) {
        mainPresenter?.doUrlClicked(url)
    }

    /**
     * No request id is attached, so onResult handles this code without a Realm lookup.
     */
    override fun onIgnoreAllClicked() {
        view.displayDialogRequest(DialogData(
                getString(R.string.request_access),
                getString(R.string.ignore_all_requests),
                listOf(
                        DialogData.ActionData(getString(R.string.ok), REQUEST_CODE_IGNORE_ALL_REQUEST),
                        DialogData.ActionData(getString(R.string.cancel), REQUEST_CODE_CANCEL))
        ))
    }

    /**
     * onResult reads the returned result string as this request id.
     */
    override fun onIgnoreClicked(request: AccessRequest) {
        view.displayDialogRequest(DialogData(
                getString(R.string.request_access),
                getString(R.string.ignore_this_request),
                listOf(
                        DialogData.ActionData(getString(R.string.ok), REQUEST_CODE_IGNORE_REQUEST),
                        DialogData.ActionData(getString(R.string.cancel), REQUEST_CODE_CANCEL)),
                request.id
        ))
    }

    override fun onGrantClicked(request: AccessRequest) {
        // Only URL requests get a dialog; for any other type question stays null and the tap does
        // nothing.
        val question = if (request.type == RequestType.URL.string) {
            val url = "<font color=\"#8067b7\">" + (if (request.type == RequestType.URL.string)
                request.param
            else
                "") + "</font>"
            // Fills the type's grant question with the coloured URL and the requester's name, or
            // an empty name when the requester id is null or missing from users.
            getString(request.type!!.toRequestType().grantQuestion,
                    url, users[request.requesterUserId ?: ""]?.name ?: "")
        } else {
            null
        }
        if (question != null) {
            view.displayDialogRequest(DialogData(
                getString(R.string.request_access),
                question,
                listOf(
                    DialogData.ActionData(getString(R.string.ok), REQUEST_CODE_GRANT_REQUEST),
                    DialogData.ActionData(getString(R.string.cancel), REQUEST_CODE_CANCEL)),
                request.id))
        }
    }

    override fun onStart() {
        super.onStart()
        // The changeset observable emits whenever the query results change, and each emission
        // rebuilds the whole id-to-user map; the subscription is kept in compositeDisposable.
        val users = Realm.getDefaultInstance().where(UserBaseInfo::class.java).findAllAsync()
        compositeDisposable.add(users.asChangesetObservable().map { it.collection }
                .map { it.map { it.id to it }.toMap() }
                .subscribe { it: Map<String, UserBaseInfo> ->
                this.users = it
                view.setUsersInfo(it)
        })
    }

    override fun onResult(requestCode: Int, result: String?, resultIntent: Intent?, error: Throwable?) {
        super.onResult(requestCode, result, resultIntent, error)
        // A null result is looked up as an empty id, and when no stored request matches, neither
        // single-request action runs.
        val request = Realm.getDefaultInstance().where(AccessRequest::class.java).equalTo("id", result ?: "").findFirst()
        if (request != null) {
            when (requestCode) {
                REQUEST_CODE_IGNORE_REQUEST ->
                    ChildrenController.ignoreAccessRequest(result!!, request.requesterUserId ?: "")
                REQUEST_CODE_GRANT_REQUEST ->
                    ChildrenController.grantAccessRequest(result!!, request.requesterUserId ?: "")
            }
        }
        // Checked outside the lookup because the ignore-all dialog carries no request id.
        if (requestCode == REQUEST_CODE_IGNORE_ALL_REQUEST) {
            ChildrenController.ignoreAllAccessRequests()
        }
    }

    /**
     * Distinct codes let onResult tell which dialog button produced a result.
     */
    companion object {
        const val REQUEST_CODE_CANCEL = 1010
        const val REQUEST_CODE_IGNORE_REQUEST = 1050
        const val REQUEST_CODE_GRANT_REQUEST = 1060
        const val REQUEST_CODE_IGNORE_ALL_REQUEST = 1070
    }
}
