/*
 * Shows each user's last known location as a marker on a Google map, with each marker icon drawn
 * as a pin drawable holding a hand-rendered avatar view. setData stores the presenter's map,
 * starts avatar downloads for users without a cached bitmap, and rebuilds markers through
 * updateView. A finished download re-renders that user's icon. The fragment forwards its lifecycle
 * callbacks to the MapView. While autoPosition is on, each marker update refits the camera to all
 * markers; any camera move schedules autoPosition to turn back on, and gesture moves are also
 * reported to the presenter.
 */
package com.obtavan.netnanny.screens.events.location

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.obtavan.netnanny.core.model.HistoryLocation
import com.obtavan.netnanny.core.model.UserBaseInfo
import com.obtavan.netnanny.core.model.UserStatus
import com.obtavan.netnanny.screens.DEFAULT_MAP_ZOOM
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.widgets.AvatarView
import com.obtavan.netnanny.system.PicassoAvatarRequestHandler
import com.obtavan.netnanny.utils.delay
import com.obtavan.netnanny.isUUID
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_locations.*
import ru.escapetech.zift.parent.R

class LocationFragment :
    BaseFragment<LocationContract.Presenter>(),
    LocationContract.View {

    override val layoutResource: Int
        get() = R.layout.fragment_locations

    /**
     * createMarkerBitmap looks this map up by UserBaseInfo.id, and any part of a triple may be
     * null.
     */
    private var data: Map<String, Triple<UserBaseInfo?, HistoryLocation?, UserStatus?>> =
        mapOf()

    /**
     * Null until getMapAsync delivers the map and again after onDestroyView, so updateView and
     * positionMap do nothing in those windows.
     */
    private var googleMap: GoogleMap? = null
    private var autoPosition: Boolean = true

    /**
     * Pending timer that calls setAutoPosition(true); each camera move disposes the previous one
     * and starts a new one.
     */
    internal var resetPositionDisposable: Disposable? = null
    /**
     * Inset from dp(4f) between the pin drawable's edge and the avatar drawn inside it; it is zero
     * until onViewCreated sets it.
     */
    private var dp2: Int = 0

    /**
     * Markers, downloaded avatar bitmaps and avatar views are all keyed by user id; bitmaps is
     * filled only by successful Picasso loads.
     */
    private val markers = mutableMapOf<String, Marker>()
    private val bitmaps = mutableMapOf<String, Bitmap>()
    // Picasso holds a Target only weakly, so each pending avatar load keeps its own here.
    private val targets = mutableMapOf<String, Target>()
    /**
     * These views are never attached to a window; createMarkerBitmap measures, lays out and draws
     * them by hand and reuses them across redraws.
     */
    private val userAvatars = mutableMapOf<String, AvatarView>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        refreshButton.setOnClickListener { presenter?.onRefreshClicked() }

        dp2 = requireContext().dp(4f).toInt()

        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync { googleMap ->
            googleMap.setPadding(0, requireContext().dp(60f).toInt(), 0, 0)
            this.googleMap = googleMap
            this.googleMap?.setOnCameraMoveStartedListener { reason ->
                // Turn auto positioning back on 30 seconds after the last camera move
                resetPositionDisposable?.dispose()
                resetPositionDisposable = delay(30 * 1000) {
                    setAutoPosition(true)
                }
                // Only gestures reach the presenter, but moves made by positionMap's own
                // moveCamera also restart the 30-second timer above.
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    presenter?.onCameraMoved()
                }
            }
            // The map can arrive after setData, so markers for data already received are built
            // here.
            updateView()
        }
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    override fun onDestroyView() {
        mapView.onDestroy()
        googleMap = null
        // These markers belong to the destroyed map; clearing them makes updateView add fresh ones
        // on the next map, while bitmaps, targets and userAvatars are kept.
        markers.clear()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun setData(data: Map<String, Triple<UserBaseInfo?, HistoryLocation?, UserStatus?>>) {
        // An equal map is ignored, so repeated pushes of the same data start no downloads and no
        // camera fits.
        if (this.data != data) {
            this.data = data
            val userBaseInfoList = this.data.values.mapNotNull { it.first }
            userBaseInfoList.forEach {
                // Users whose avatar has already loaded are skipped; a user whose load is pending
                // or failed gets a new request on each changed push.
                if (bitmaps[it.id] == null) {
                    loadBitmap(it)
                }
            }
            updateView()
        }
    }

    override fun setAutoPosition(value: Boolean) {
        // Turning auto positioning on fits the camera at once; turning it off only clears the
        // flag.
        if (value != autoPosition) {
            if (value) {
                positionMap()
            }
            autoPosition = value
        }
    }

    internal fun updateView() {
        googleMap?.let { map ->
            data.values.forEach { (userBaseInfo, userLocation, _) ->
                if (userBaseInfo != null && userLocation != null) {
                    // Icons are rendered only when a marker is created and when its avatar
                    // finishes loading; for existing markers this pass only updates the position.
                    if (markers[userBaseInfo.id] == null) {
                        val options = MarkerOptions()
                            .position(LatLng(userLocation.latitude.toDouble(), userLocation.longitude.toDouble()))
                            .icon(
                                BitmapDescriptorFactory.fromBitmap(
                                    createMarkerBitmap(userBaseInfo.id)
                                )
                            )
                        markers[userBaseInfo.id] = map.addMarker(
                            options
                        )
                    }
                    markers[userBaseInfo.id]?.position = LatLng(
                        userLocation.latitude.toDouble(),
                        userLocation.longitude.toDouble()
                    )
                    if (autoPosition) {
                        // The fit is scheduled through delay(0), once for each located user on
                        // every pass, and each fit uses all markers.
                        delay(0) {
                            positionMap()
                        }
                    }
                }
            }
        }
    }

    /**
     * The pin's intrinsic size sets the bitmap size, and the avatar is measured square at the pin
     * width less dp2 on each side. For example, a 48px-wide pin with dp2 = 8 measures a 32x32
     * avatar.
     */
    private fun createMarkerBitmap(id: String): Bitmap {
        val drawable = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.ic_location_overview
        )!!
        if (userAvatars[id] == null) {
            userAvatars[id] = AvatarView(requireContext()).apply {
                setMode(AvatarView.Mode.MAP)
            }
        }
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        drawable.setBounds(0, 0, width, height)
        val specWidth = View.MeasureSpec.makeMeasureSpec(width - dp2 * 2, View.MeasureSpec.EXACTLY)
        val specHeight = View.MeasureSpec.makeMeasureSpec(width - dp2 * 2, View.MeasureSpec.EXACTLY)
        val avatarId = data[id]?.first?.avatarId
        // Missing or non-UUID avatar ids go through setAvatar with the user id and a background.
        // UUID ids use the downloaded bitmap, and setImage is not called until that bitmap
        // arrives.
        if (avatarId == null || !avatarId.isUUID()) {
            userAvatars[id]?.setAvatar(id, data[id]?.first?.avatarId)
            userAvatars[id]?.setBackground(R.drawable.background_user_avatar)
        } else {
            bitmaps[id]?.let {
                userAvatars[id]?.setImage(it)
            }
        }

        // Sync and connection indicators come from the user's UserStatus, which may be null.
        userAvatars[id]?.setSyncForUser(data[id]?.third)
        userAvatars[id]?.setConnectionStatusForUser(data[id]?.third)

        userAvatars[id]?.measure(specWidth, specHeight)
        userAvatars[id]?.layout(dp2, dp2, (userAvatars[id]?.measuredWidth ?: 0) - dp2, (userAvatars[id]?.measuredHeight ?: 0) - dp2)
        val bitmap = Bitmap.createBitmap(
            width,
            height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.draw(canvas)
        canvas.save()
        // The avatar is drawn over the already painted pin, shifted by dp2 in both directions.
        canvas.translate(dp2.toFloat(), dp2.toFloat())
        userAvatars[id]?.draw(canvas)
        canvas.restore()

        return bitmap
    }

    private fun loadBitmap(ub: UserBaseInfo) {
        // Users without an avatar id start no download.
        ub.avatarId?.let {
            val target = object : Target {
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) = Unit

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) = Unit

                // This caches the bitmap and redraws this user's icon if the marker exists, then
                // calls updateView, which adds the marker with the new bitmap if it was missing.
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                    bitmaps[ub.id] = bitmap
                    markers[ub.id]?.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(ub.id)))
                    updateView()
                }
            }
            // Storing the target by user id keeps it reachable until the load finishes; a later
            // load for the same user replaces it.
            targets[ub.id] = target
            Picasso.get()
                .load(PicassoAvatarRequestHandler.RequestBuilder.build(ub.id, ub.avatarId!!))
                .into(target)
        }
    }

    internal fun positionMap() {
        googleMap?.let { map ->
            if (markers.isNotEmpty()) {
                val bounds = LatLngBounds.Builder().apply {
                    markers.values.map { it.position }.forEach { marker ->
                        include(marker)
                    }
                }.build()
                // A single marker gives zero-size bounds, so it is centred at DEFAULT_MAP_ZOOM;
                // several markers are fitted into the view with 16dp padding.
                if (markers.count() == 1) {
                    map.moveCamera(
                        CameraUpdateFactory.newCameraPosition(
                            CameraPosition.Builder()
                                .target(bounds.center)
                                .zoom(DEFAULT_MAP_ZOOM)
                                .build()
                        )
                    )
                } else {
                    map.moveCamera(
                        CameraUpdateFactory.newLatLngBounds(
                            bounds,
                            requireContext().dp(16f).toInt()
                        )
                    )
                }
            }
        }
    }
}
