/*
 * Shows pending access requests in a list under a header holding an action bar and an ignore-all
 * button, on top of the generic ListFragment. onViewCreated inflates the header into the fragment
 * view before calling the base, then moves the list below the header once it has a measured
 * height. All taps go to the base's presenter, cast to AccessRequestsContract.Presenter. Row names
 * and avatars come from a user map held here, and a changed map rebinds every row.
 */
package com.obtavan.netnanny.screens.accessrequests

import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obtavan.netnanny.core.controllers.ChildrenController
import com.obtavan.netnanny.core.model.AccessRequest
import com.obtavan.netnanny.core.model.RequestType
import com.obtavan.netnanny.core.model.UserBaseInfo
import com.obtavan.netnanny.core.model.toRequestType
import com.obtavan.netnanny.screens.formatURLAsClickable
import com.obtavan.netnanny.screens.list.ListFragment
import com.obtavan.netnanny.screens.visible
import com.obtavan.netnanny.screens.widgets.AvatarView
import com.obtavan.netnanny.screens.widgets.CustomActionBar

import io.realm.OrderedRealmCollection

import ru.escapetech.zift.parent.R

class AccessRequestsFragment : ListFragment<AccessRequest>(), AccessRequestsContract.View {

    /**
     * Maps requester id to user info and is read on every row bind. It starts empty, so rows bound
     * before setUsersInfo show the removed-user text.
     */
    private lateinit var users: Map<String, UserBaseInfo>

    override val emptyImage: Int? = R.drawable.ic_empty_requests
    override val emptyText: Int? = R.string.no_requests_yet

    init {
        users = mapOf()
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        // Attached to the fragment view (attachToRoot true), so the header's views are found below
        // by searching the whole fragment view.
        LayoutInflater.from(activity as Context).inflate(R.layout.include_access_requests_header, view as ViewGroup, true)
        requireView().findViewById<CustomActionBar>(R.id.customActionBar).setOnLeftClicked {
            mainPresenter?.onBackPressed()
        }
        // Ignore-all acts on the whole list, so no item is passed.
        requireView().findViewById<TextView>(R.id.ignoreAll).setOnClickListener { (presenter as AccessRequestsContract.Presenter).onIgnoreAllClicked() }
        // Push the list below the header once the header has been measured
        requireView().findViewById<LinearLayout>(R.id.header).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Height is still zero on layout passes before measuring. The listener stays until
                // a positive height is seen, then removes itself so it stops running on every
                // later layout.
                if (requireView().findViewById<LinearLayout>(R.id.header) != null && requireView().findViewById<LinearLayout>(R.id.header).height > 0) {
                    (requireView().findViewById<LinearLayout>(R.id.listRoot).layoutParams as FrameLayout.LayoutParams).topMargin = requireView().findViewById<LinearLayout>(R.id.header).height
                    requireView().findViewById<LinearLayout>(R.id.header).viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })
        // The base setup runs last, after the header views and listeners are in place.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun showEmptyView(value: Boolean) {
        super.showEmptyView(value)
        // Ignore-all is hidden while the empty view shows and visible otherwise.
        visible(requireView().findViewById<TextView>(R.id.ignoreAll), !value)
    }

    override fun setUsersInfo(value: Map<String, UserBaseInfo>) {
        // Kotlin map equality compares entries, so an equal map delivered again skips the full
        // rebind.
        if (users != value) {
            users = value
            // Every row reads names and avatars from this map, so all rows are rebound. If the
            // list has no adapter yet, nothing happens.
            requireView().findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
        }
    }

    override fun getAdapter(data: OrderedRealmCollection<AccessRequest>): RequestsAdapter = RequestsAdapter(data)

    protected inner class RequestsAdapter(data: OrderedRealmCollection<AccessRequest>) : ListAdapter(data) {
        override val itemLayout: Int = R.layout.item_request_access

        override fun createViewHolder(view: android.view.View): ViewHolder = ViewHolder(view)
        override fun onBindViewHolder(holder: ListAdapter.ViewHolder, position: Int) {
            val request = getItem(position)
            // A null request or id is looked up under the empty key. Without a match, the name
            // falls back to the removed-user text.
            val requesterUserId = request?.requesterUserId ?: ""
            val name = users[requesterUserId]?.name ?: getString(R.string.user_removed)
            // Only URL-type requests get a suffix, formatted from the type's feed title with the
            // request param. Other types show the name followed by one space.
            val paramAsTitle = if (request?.type == RequestType.URL.string) {
                val requestType = request.type!!.toRequestType()
                getString(requestType.feedTitle, request.param)
            } else ""
            // Taps on links in the title are forwarded with their url to the presenter.
            holder.root.findViewById<TextView>(R.id.title).text = formatURLAsClickable(name +" "+ paramAsTitle, context!!, request?.param ?: "", false){ url ->
                (presenter as AccessRequestsContract.Presenter).onUrlClicked(url)
            }
            holder.root.findViewById<TextView>(R.id.reason).text = request?.reason
            // The reason view is hidden when the request has no reason.
            visible(holder.root.findViewById<TextView>(R.id.reason), request?.reason != null)
            holder.root.findViewById<AvatarView>(R.id.avatar).setAvatar(requesterUserId, users[requesterUserId]?.avatarId)
            holder.root.findViewById<TextView>(R.id.subtitle).text = ChildrenController.getFormattedInfoString(requesterUserId, null, request?.timeValue)
        }

        inner class ViewHolder(root: android.view.View) : ListAdapter.ViewHolder(root) {
            init {
                // Without this, clickable spans in the title would not respond to taps.
                root.findViewById<TextView>(R.id.title).movementMethod = LinkMovementMethod.getInstance()
                // This screen hides the divider and the manage-requests link from the shared item
                // layout.
                visible(root.findViewById<android.view.View>(R.id.divider), false)
                visible(root.findViewById<TextView>(R.id.goToManageRequests), false)
                root.findViewById<Button>(R.id.grant).setOnClickListener {
                    // The item is looked up when tapped, not when the holder is built, since
                    // holders are reused for other positions. A row being removed or rebound has no
                    // position, so its tap is ignored.
                    if (itemCount > adapterPosition && adapterPosition >= 0)
                        data?.run { this[adapterPosition]?.let { (presenter as AccessRequestsContract.Presenter).onGrantClicked(it) } }
                }
                root.findViewById<TextView>(R.id.ignore).setOnClickListener {
                    // Uses the same bounds check as grant, so a row that is leaving never sends a
                    // request.
                    if (itemCount > adapterPosition && adapterPosition >= 0)
                        data?.run { this[adapterPosition]?.let { (presenter as AccessRequestsContract.Presenter).onIgnoreClicked(it) } }
                }
            }
        }
    }
}
