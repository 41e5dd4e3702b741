/*
 * Shows a Google map with a fixed set of point-of-interest markers and fits the camera around
 * them. onViewCreated posts a delayed task that puts a SupportMapFragment into mapContainer and
 * requests the map. onMapReady stores the map, registers this fragment for marker and info-window
 * clicks, adds the markers, and moves the camera once the container has a size. Tapping a marker
 * opens its info window, and tapping the window sends a view intent with the marker's coordinates.
 * onMapReady, reloadPoi and the layout callback share mGoogleMap and markers, so reloadPoi must
 * run after mGoogleMap is set.
 */
package com.dallatix.lamborghini.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.dallatix.extensions.convertDpToPixel
import com.dallatix.lamborghini.R
import com.dallatix.utilities.BaseFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class MapFragment : BaseFragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener {

    override fun onMapClick(pin: LatLng?) {
        TODO("not implemented")
    }

    /**
     * Markers are only appended, and the camera bounds include every entry in the list.
     */
    private val markers = ArrayList<Marker>()
    private var mGoogleMap : GoogleMap? = null
    private val handler = Handler()

    /**
     * Returning true consumes the click, so the map's default marker handling is skipped and the
     * info window is opened here instead.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        marker!!.showInfoWindow()
        return true
    }

    override fun onInfoWindowClick(marker: Marker?) {

        val lat = marker!!.position.latitude
        val lng = marker.position.longitude

        // Coordinates go into the query as "lat, lng", so a marker at 44.659167, 11.124972 yields
        // query=44.659167, 11.124972. startActivity throws ActivityNotFoundException if no app
        // handles the link.
        val sendDirection = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://www.google.com/maps/search/?api=1&query=$lat, $lng")
        )

        startActivity(sendDirection)

    }

    override fun onMapReady(googleMap: GoogleMap?) {

        mGoogleMap = googleMap

        // Hides the map toolbar that otherwise appears when a marker is tapped.
        googleMap!!.uiSettings.isMapToolbarEnabled = false

        googleMap.setOnMarkerClickListener(this)
        googleMap.setOnInfoWindowClickListener(this)
        // Markers must exist before the bounds below are built, because LatLngBounds.Builder.build
        // needs at least one included point.
        reloadPoi(null)

        val mapContainer = requireView().findViewById<FrameLayout>(R.id.mapContainer)
        // newLatLngBounds with only a padding needs the map view to already have its size. The
        // camera therefore moves now only if the container is laid out with no layout pending;
        // otherwise it waits for the next layout pass.
        if (ViewCompat.isLaidOut(mapContainer) && !mapContainer.isLayoutRequested) {
            val padding = 25.convertDpToPixel // offset from edges of the map in pixels
            val builder = LatLngBounds.Builder()
            for (marker in markers) {
                builder.include(marker.position)
            }
            val bounds = builder.build()
            val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding)
            mGoogleMap!!.moveCamera(cu)
        } else {
            mapContainer.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself first, so the camera is fitted once and not
                        // on every later layout change.
                        v.removeOnLayoutChangeListener(this)
                        val padding = 25.convertDpToPixel // offset from edges of the map in pixels
                        val builder = LatLngBounds.Builder()
                        for (marker in markers) {
                            builder.include(marker.position)
                        }
                        val bounds = builder.build()
                        val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding)
                        mGoogleMap!!.moveCamera(cu)
                    }
                }
            )
        }

    }

    // Adds the fixed points of interest to the map
    private fun reloadPoi(tag: String?) {
        // Each call adds four markers to the map and appends them to markers in this order;
        // mGoogleMap must already be set.
        markers.add(mGoogleMap!!.addMarker(MarkerOptions().position(LatLng(44.659167, 11.124972)).title(getString(R.string.pin_mudetec)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_museo))))
        markers.add(mGoogleMap!!.addMarker(MarkerOptions().position(LatLng(44.660556, 11.125778)).title(getString(R.string.pin_fortuzzi)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_park))))
        markers.add(mGoogleMap!!.addMarker(MarkerOptions().position(LatLng(44.660333, 11.129944)).title(getString(R.string.pin_cimitero)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_park))))
        markers.add(mGoogleMap!!.addMarker(MarkerOptions().position(LatLng(44.660056, 11.121278)).title(getString(R.string.pin_turati)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_park))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The SupportMapFragment is added 500 ms after the view is created, unless the view is
        // destroyed first; onMapReady arrives later still through getMapAsync.
        handler.postDelayed(object : Runnable {

            override fun run() {
                val mapFragment = SupportMapFragment.newInstance()
                childFragmentManager.beginTransaction()
                    .replace(R.id.mapContainer, mapFragment).commit()
                mapFragment.getMapAsync(this@MapFragment)
            }

        }, 500)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Passing null clears all queued work on this handler, not one specific runnable.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    companion object {
        fun newInstance(): MapFragment = MapFragment()
    }
}
