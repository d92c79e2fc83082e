/*
 * Shows a list of past locations beside a map that marks one chosen location with a marker whose
 * icon is a view rendered to a bitmap. The list is bound to a live Realm collection in bindData,
 * while the presenter pushes named locations, devices and user statuses into maps that both the
 * rows and the marker read. Row and marker taps, refresh, user camera gestures and expand/collapse
 * changes go to LocationHistoryPresenter. updateView redraws the marker from locationOnMap and
 * positionMap centres the camera on it; both do nothing until getMapAsync delivers the map, so the
 * map callback runs them once it arrives. Each fragment lifecycle call is forwarded by hand to the
 * embedded MapView.
 */
package com.obtavan.netnanny.screens.childcontent.locationhistory

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obtavan.netnanny.isUUID
import com.obtavan.netnanny.core.model.HistoryLocation
import com.obtavan.netnanny.core.model.NamedLocation
import com.obtavan.netnanny.core.model.UserDevice
import com.obtavan.netnanny.core.model.UserStatus
import com.obtavan.netnanny.core.model.getPlatformIcon
import com.obtavan.netnanny.core.model.isOffline
import com.obtavan.netnanny.screens.DEFAULT_MAP_ZOOM
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.childcontent.ExpandableTab
import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.list.ListFragment
import com.obtavan.netnanny.screens.visible
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import io.realm.OrderedRealmCollection

import ru.escapetech.zift.parent.R

import java.text.DateFormat
import java.util.Date

class LocationHistoryFragment : ListFragment<HistoryLocation>(), LocationHistoryContract.View, ExpandableTab {

    override val emptyImage = R.drawable.btn_tab_location_empty
    override val emptyText = R.string.no_locations_yet
    override val label = R.string.location_history

    /**
     * Set only in the getMapAsync callback and cleared in onDestroyView; while null, marker and
     * camera calls are skipped.
     */
    internal var googleMap: GoogleMap? = null
    /**
     * updateView removes this before adding a new marker, so at most one marker is on the map.
     */
    private var marker: Marker? = null

    private var isCollapsed = true
    private var expandableListener: ExpandableTab.Listener? = null

    /**
     * These three maps are keyed by namedLocationId, deviceId and userId. They stay null until the
     * presenter supplies them, and lookups then fall back to defaults.
     */
    private var namedLocations: Map<String, NamedLocation>? = null
    private var devices: Map<String, UserDevice>? = null
    private var status: Map<String, UserStatus>? = null
    /**
     * The location the marker shows; showLocationOnMap redraws the marker only when this changes.
     */
    internal var locationOnMap: HistoryLocation? = null

    /**
     * Lazy, so the context is first read in bindData, after the view exists.
     */
    private val divider by lazy {
        val result = DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(
                requireContext(),
                R.drawable.divider_with_padding)
        result.setDrawable(drawable!!)
        result
    }

    /**
     * When true, the map is centred on the marker once it loads. setAutoPosition(true) also
     * recentres at once, and a showLocationOnMap call from a gesture turns it back on.
     */
    private var autoPosition = true

    /**
     * If the presenter is of another type, this is null and every handler below does nothing.
     */
    internal val locationHistoryPresenter get() = presenter as? LocationHistoryPresenter

    protected inner class LocationHistoryAdapter(data: OrderedRealmCollection<HistoryLocation>) :
            ListAdapter(data) {
        override val itemLayout = R.layout.item_location

        override fun createViewHolder(view: View) = ViewHolder(view)

        override fun onBindViewHolder(holder: ListAdapter.ViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val item = getItem(position)

            holder.root.findViewById<TextView>(R.id.sinceTextView).visible(false)
            // Only the row at position 0 shows the since label.
            holder.root.findViewById<TextView>(R.id.sinceTextView).visible(position == 0)

            val namedLocation = namedLocations?.get(item?.namedLocationId)
            // Falls back from the named location's name to the raw address to an empty string, so
            // the title reads "near Home" or just "near ".
            val placeName = namedLocation?.name ?: item?.address ?: ""
            holder.root.findViewById<TextView>(R.id.title).text =
                    "${getString(R.string.near)} $placeName"
            // A missing time is formatted as epoch 0.
            holder.root.findViewById<TextView>(R.id.startTime).text = DateFormat.getTimeInstance(DateFormat.SHORT).format(item?.time ?: 0)
            holder.root.findViewById<TextView>(R.id.startDate).text = DateFormat.getDateInstance(DateFormat.SHORT).format(item?.time ?: 0)
            // The end falls back to the start time, so the end fields are never blank.
            holder.root.findViewById<TextView>(R.id.endTime).text = DateFormat.getTimeInstance(DateFormat.SHORT).format(item?.endTime ?: item?.time ?: 0)
            holder.root.findViewById<TextView>(R.id.endDate).text = DateFormat.getDateInstance(DateFormat.SHORT).format(item?.endTime ?: item?.time ?: 0)
            // The end block appears only when an end time exists and the formatted short times
            // differ. Only the times are compared, not the dates.
            val visible = item?.endTime != null && holder.root.findViewById<TextView>(R.id.startTime).text != holder.root.findViewById<TextView>(R.id.endTime).text
            holder.root.findViewById<LinearLayout>(R.id.endBlock).visible(visible)
        }

        inner class ViewHolder(root: View) : ListAdapter.ViewHolder(root) {
            init {
                root.setOnClickListener {
                    val position = adapterPosition
                    // A row tapped while its position is pending reports NO_POSITION (-1), and the
                    // tap is ignored.
                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                    data?.get(position)?.apply {
                        locationHistoryPresenter?.onLocationClicked(this, position)
                    }
                }

                // The configure icon calls the same handler as tapping the map marker.
                root.findViewById<ImageView>(R.id.configure).setOnClickListener {
                    data?.get(adapterPosition)?.apply {
                        locationHistoryPresenter?.onMarkerClicked(this)
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment's layout is inflated into the base layout's customRoot frame and attached
        // there.
        layoutInflater.inflate(R.layout.fragment_location_history, view.findViewById<FrameLayout>(R.id.customRoot), true)

        view.findViewById<ImageView>(R.id.refreshButton).setOnClickListener {
            locationHistoryPresenter?.onRefreshClicked()
        }

        // MapView needs onCreate with the saved state before getMapAsync. The overrides below
        // forward the other lifecycle calls.
        view.findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)

        view.findViewById<TextView>(R.id.ourLocations).setOnClickListener {
            locationHistoryPresenter?.onOurLocationsCLicked()
        }

        view.findViewById<MapView>(R.id.mapView).getMapAsync { map ->
            googleMap = map

            // Returning true consumes the tap, so the map's default marker behaviour does not run.
            // The tap goes to the presenter with locationOnMap.
            googleMap?.setOnMarkerClickListener {
                locationOnMap?.apply {
                    locationHistoryPresenter?.onMarkerClicked(this)
                }
                true
            }

            // A 48dp top padding shrinks the map's usable area, so a centred marker sits that much
            // lower.
            googleMap?.setPadding(0, requireContext().dp(48f).toInt(), 0, 0)

            // Only user gestures are reported, so moveCamera calls from positionMap do not trigger
            // onCameraMoved.
            googleMap?.setOnCameraMoveStartedListener { reason ->
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    locationHistoryPresenter?.onCameraMoved()
                }
            }

            // Setter calls made before the map existed did nothing, so the marker is built now
            // from whatever state has arrived.
            updateView()

            if (autoPosition) positionMap()

            view.viewTreeObserver.addOnGlobalLayoutListener {
                if (isCollapsed) {
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        view!!.findViewById<MapView>(R.id.mapView).onStart()
    }

    override fun onResume() {
        super.onResume()
        view!!.findViewById<MapView>(R.id.mapView).onResume()
    }

    override fun onPause() {
        super.onPause()
        view!!.findViewById<MapView>(R.id.mapView).onPause()
    }

    override fun onStop() {
        super.onStop()
        view!!.findViewById<MapView>(R.id.mapView).onStop()
    }

    /**
     * The MapView is destroyed before super, while the view still exists. Clearing googleMap makes
     * later marker and camera calls skip.
     */
    override fun onDestroyView() {
        view!!.findViewById<MapView>(R.id.mapView).onDestroy()
        googleMap = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        view!!.findViewById<MapView>(R.id.mapView).onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        view!!.findViewById<MapView>(R.id.mapView).onLowMemory()
    }

    override fun askPresenter() {
        // The presenter is chosen by the "EXTRA_STRING" argument; requireArguments throws if no
        // arguments were set.
        PresenterInjector.getInstance().injectPresenter(this, requireArguments().getString("EXTRA_STRING"))
    }

    override fun bindData(data: OrderedRealmCollection<HistoryLocation>) {
        // Once the list has an adapter this does nothing, so the first collection passed stays
        // bound for the view's life.
        if (view!!.findViewById<RecyclerView>(R.id.locationsList).adapter == null) {
            view!!.findViewById<RecyclerView>(R.id.locationsList).run {
                layoutManager = LinearLayoutManager(activity)
                itemAnimator = null

                val adapter = LocationHistoryAdapter(data)
                adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                        super.onItemRangeInserted(positionStart, itemCount)
                        // Rebind the item that was first before the insert, its "since" label depends on the position
                        adapter.notifyItemChanged(1)
                    }
                })
                this.adapter = adapter
            }
            view!!.findViewById<RecyclerView>(R.id.locationsList).addItemDecoration(divider)
        }
    }

    override fun showEmptyView(value: Boolean) {
        super.showEmptyView(value)
        view!!.findViewById<FrameLayout>(R.id.customRoot).visible(!value)
        // The mapRoot tag records that its height was set, so this runs once per view. The height
        // is the view height minus 42dp: an 800px view at density 2 gives 716px.
        if (!value && view!!.findViewById<FrameLayout>(R.id.mapRoot).tag as? Boolean != true) {
            view!!.findViewById<FrameLayout>(R.id.mapRoot).layoutParams.height = (view?.let { it.height - requireContext().dp(42f).toInt() } ?: 0)
            view!!.findViewById<FrameLayout>(R.id.mapRoot).tag = true
        }
        // The listener is told after visibility changes, because canExpand reads customRoot's
        // visibility.
        expandableListener?.onStateUpdated()
    }

    override fun setAutoPosition(value: Boolean) {
        // Turning auto-positioning on recentres at once; turning it off only stores the flag.
        if (value != autoPosition) {
            if (value) positionMap()
            autoPosition = value
        }
    }

    override fun setNamedLocations(locations: Map<String, NamedLocation>) {
        namedLocations = locations
        // Every row is rebound, because titles depend on the names. The marker is redrawn too.
        view?.findViewById<RecyclerView>(R.id.locationsList)?.adapter?.notifyDataSetChanged()
        updateView()
    }

    override fun setDevices(devices: Map<String, UserDevice>) {
        this.devices = devices
        updateView()
    }

    override fun setUserStatus(status: Map<String, UserStatus>) {
        this.status = status
        updateView()
    }

    override fun showLocationOnMap(location: HistoryLocation?, fromGesture: Boolean, position: Int?) {
        if (fromGesture) autoPosition = true
        // The marker is rebuilt only when the location differs by equals. The camera is recentred
        // on every call, whatever autoPosition is.
        if (locationOnMap != location) {
            locationOnMap = location
            updateView(position)
        }
        positionMap()
    }

    override fun showMapStub(value: Boolean) {
        view!!.findViewById<ImageView>(R.id.mapStub).visible(value)
    }

    /**
     * position is passed to createMarkerBitmap to choose the label format. The setters call this
     * without it, so idx is null.
     */
    private fun updateView(position: Int? = null) {
        googleMap?.apply {
            marker?.remove()
            locationOnMap?.apply {
                marker = addMarker(MarkerOptions()
                        .position(LatLng(latitude.toDouble(), longitude.toDouble()))
                        .icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(this, position))))
            }
        }
    }

    internal fun positionMap() {
        googleMap?.apply {
            // With no marker, the camera stays where it is.
            if (marker != null) {
                moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                        .target(marker!!.position)
                        .zoom(DEFAULT_MAP_ZOOM)
                        .build()))
            }
        }
    }

    /**
     * Inflates an unattached marker view and fills it. It measures the view at exactly 180dp wide
     * with unbounded height, lays it out, and draws it into an ARGB_8888 bitmap used as the marker
     * icon.
     */
    private fun createMarkerBitmap(location: HistoryLocation, idx: Int? = null): Bitmap {
        val view = layoutInflater.inflate(R.layout.marker_location_history, null)

        // A non-UUID id at any idx other than 0, including null, shows a plain timestamp. A UUID
        // id or idx 0 shows a bold since or last-seen label.
        view.findViewById<TextView>(R.id.textView1).text = if (!location.id.isUUID() && idx != 0) {
            val date = Date(location.endTime?.time ?: location.time ?: 0L)
            "${DateFormat.getTimeInstance(DateFormat.SHORT).format(date)} ${DateFormat.getDateInstance(DateFormat.SHORT).format(date)}"
        } else {
            // lastSeen is used only when the status is offline, giving "last seen" with that time.
            // Otherwise the label is "since" with the end time, falling back to the start time.
            val lastSeenTime = status?.get(location.userId)?.run {
                if (isOffline) lastSeen else null
            }?.time
            val date = Date(lastSeenTime ?: location.endTime?.time ?: location.time ?: 0L)
            val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
            val day = DateFormat.getDateInstance(DateFormat.SHORT).format(date)
            val string = getString(if (lastSeenTime == null) R.string.since else R.string.last_seen)
            HtmlCompat.fromHtml("<b>$string</b> $time $day", HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        val namedLocation = namedLocations?.get(location.namedLocationId)
        val placeName = namedLocation?.name ?: location.address ?: ""
        view.findViewById<TextView>(R.id.textView2).text = "${getString(R.string.near)} $placeName"

        // A known device shows its name with the platform icon on the left; an unknown device
        // hides this line.
        devices?.get(location.deviceId)?.apply {
            ContextCompat.getDrawable(requireContext(), getPlatformIcon(true))?.apply {
                view.findViewById<TextView>(R.id.textView3).setCompoundDrawablesWithIntrinsicBounds(this, null, null, null)
            }
            view.findViewById<TextView>(R.id.textView3).text = name
        } ?: run {
            view.findViewById<TextView>(R.id.textView3).visible(false)
        }

        view.measure(View.MeasureSpec.makeMeasureSpec(requireContext().dp(180f).toInt(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    override fun setListener(listener: ExpandableTab.Listener) {
        expandableListener = listener
    }

    /**
     * Expandable only while the list content is shown rather than the empty view.
     */
    override fun canExpand() = view?.findViewById<FrameLayout>(R.id.customRoot)?.visibility == View.VISIBLE

    override fun setCollapsed(value: Boolean) {
        isCollapsed = value
        // The presenter receives the expanded state, the inverse of collapsed.
        locationHistoryPresenter?.onLocationHistoryExpanded(!value)
    }
}
