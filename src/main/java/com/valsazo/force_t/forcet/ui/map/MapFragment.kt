package com.valsazo.force_t.forcet.ui.map

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.valsazo.force_t.forcet.MainActivity
import com.valsazo.force_t.forcet.R
import com.valsazo.force_t.forcet.model.Fetcher
import com.valsazo.force_t.forcet.ui.list.AnimationActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions

/**
 * Shows a Map fragments (Google map)
 */
class MapFragment : Fragment(), OnMapReadyCallback {

    private var mMap: GoogleMap? = null
    private var fetcher: Fetcher? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_map, container, false)

        // Without a context the fetcher stays null, so no markers are added and the title has no
        // year.
        fetcher = context?.let { Fetcher.getInstance(it) }

        // Initialize the map
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady runs later, once the map is loaded; mMap stays null until then.
        mapFragment.getMapAsync(this)

        (activity as MainActivity).actionBarTitle =
                fetcher?.annee?.let { "Animations $it" } ?: "Animations"

        return rootView
    }

    /**
     * Triggered when Initialization of map done.
     * @param googleMap gmap variable
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // For dropping a marker, add Animation places
        fetcher?.let { fetcher ->
            // We'll need the bounds of all animations to center the map
            val builder = LatLngBounds.Builder()

            // Add all animations
            fetcher.animations.forEach { animation ->
                animation.horaires.forEach { horaire ->
                    val position = LatLng(horaire.latitude, horaire.longitude)
                    // One marker per schedule, so an animation with several schedules shows
                    // several markers with the same title.
                    mMap?.addMarker(
                            MarkerOptions()
                                    .position(position)
                                    .title(animation.nom)
                                    .snippet(animation.commune)
                    )
                    // Every marker position is included so the final camera move can fit them all.
                    builder.include(position)
                }
            }

            // Triggered when the user clicks on a marker's info window
            mMap?.setOnInfoWindowClickListener { marker ->
                fetcher.animations.forEach { animation ->
                    if (marker.title == animation.nom) {
                        // The marker is matched to its animation by name only; every animation
                        // whose name equals the title opens its own activity.
                        context?.let { context ->
                            val intent = Intent(context, AnimationActivity::class.java)
                            intent.putExtra(AnimationActivity.EXTRA_ANIMATION, animation)
                            startActivity(intent)
                        }
                    }
                }
            }

            // Skipped when no animation has a schedule, because build() needs at least one
            // included point.
            if (fetcher.animations.any { it.horaires.isNotEmpty() }) {
                // Get the bounds and add margins
                val bounds = builder.build()
                // 100 is the padding, in pixels, kept between the markers' bounds and the map
                // edges.
                val cu = CameraUpdateFactory.newLatLngBounds(bounds, 100)

                // Make sure all markers are displayed
                mMap?.animateCamera(cu)
            }
        }
    }

}
