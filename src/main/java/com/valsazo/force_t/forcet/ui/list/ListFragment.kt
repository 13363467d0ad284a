/*
 * Shows a list of animations loaded through Fetcher, using filter settings read from the default
 * shared preferences. onCreateView builds the views and either asks for fine location permission
 * or starts GPS updates, then calls reload. reload turns the stored preferences into date, type
 * and place parameters, calls loadWithFilters, and on success replaces the RecyclerView adapter
 * with one built from fetcher.animations and currentLocation. The search box narrows the loaded
 * list by name without a new request, and collapsing it restores the full list. A new GPS fix, a
 * granted permission and a return from FilterActivity each run reload again.
 */
package com.valsazo.force_t.forcet.ui.list

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Response
import com.valsazo.force_t.forcet.MainActivity
import com.valsazo.force_t.forcet.R
import com.valsazo.force_t.forcet.model.Animation
import com.valsazo.force_t.forcet.model.AnimationType
import com.valsazo.force_t.forcet.model.Fetcher
import com.valsazo.force_t.forcet.ui.filter.FilterActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ListFragment : Fragment(), SearchView.OnQueryTextListener {

    /**
     * Obtained from Fetcher.getInstance in onCreateView; while it is null, reload sends nothing
     * and the search callbacks return false.
     */
    var fetcher: Fetcher? = null
    var myRecycler: RecyclerView? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var fab: FloatingActionButton? = null
    private var locationManager: LocationManager? = null
    /** The listener registered for this view's location updates, removed with the view. */
    private var locationListener: LocationListener? = null
    /**
     * Last known GPS position; the location listener updates it, and every new AnimationAdapter
     * receives it.
     */
    var currentLocation: Location? = null
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private val MY_PERMISSIONS_REQUEST = 123

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never invoked and the search item never
        // appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_list, container, false)

        fetcher = context?.let { Fetcher.getInstance(it) }
        refreshLayout = root.findViewById(R.id.swipeRefreshLayout)
        myRecycler = root.findViewById(R.id.recyclerView)
        fab = root.findViewById(R.id.fab)

        myRecycler?.layoutManager = LinearLayoutManager(activity)

        val mainActivity = activity

        if (mainActivity != null) {
            locationManager = mainActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The listener is kept in the field so that onDestroyView can unregister the same
            // instance.
            val locationListener = MyLocationListener().also { this.locationListener = it }

            if (ActivityCompat.checkSelfPermission(
                    mainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                // When Android says a rationale should be shown, the permission request is delayed
                // until the user dismisses the explanation dialog.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        mainActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                ) {
                    AlertDialog.Builder(mainActivity)
                        .setTitle("Localisation requise")
                        .setMessage("Nous nécessitons votre localisation afin de vous indiquez les manifestations les plus proches de vous.")
                        .setNeutralButton(android.R.string.ok) { _, _ ->
                            requestPermissions(
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                MY_PERMISSIONS_REQUEST
                            )
                        }
                        .show()
                } else {
                    // No explanation needed, we can request the permission.
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        MY_PERMISSIONS_REQUEST
                    )
                }
            } else {
                // Updates come from GPS only, at most every 5000 ms and only after a move of 10
                // metres; each update reloads the list through MyLocationListener.
                locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    5000,
                    10f,
                    locationListener
                )
                this.currentLocation =
                    locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            }
        }

        refreshLayout?.setOnRefreshListener { reload() }
        fab?.setOnClickListener {
            val intent = Intent(activity, FilterActivity::class.java)
            startActivityForResult(intent, 0)
        }

        // Posting the call lets the refresh spinner start once the layout is attached; the
        // callbacks in reload turn it off.
        refreshLayout?.post { refreshLayout?.isRefreshing = true }

        reload()
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops GPS callbacks after the view is gone; otherwise they would keep calling reload on
        // a fragment with no views.
        locationListener?.let { locationManager?.removeUpdates(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu, menu)

        val searchItem = menu.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView
        searchView.setOnQueryTextListener(this)

        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // Collapsing the search rebuilds the adapter from the full loaded list, which
                // undoes any filtering done by onQueryTextChange. Returning false when fetcher is
                // null keeps the item expanded.
                this@ListFragment.fetcher?.let {
                    val myNewAdapter = AnimationAdapter(
                        it.animations.toList(),
                        this@ListFragment.currentLocation)
                    this@ListFragment.myRecycler?.adapter = myNewAdapter
                    return true
                }
                return false
            }

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // 0 is the request code used by the filter button. The list reloads whatever
            // resultCode is, so it also reloads after the user backs out of FilterActivity.
            0 ->
                refreshLayout?.post {
                    refreshLayout?.isRefreshing = true
                    reload()
                }
        }
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        this.fetcher?.let {
            val myAdapter = this.myRecycler
                ?.adapter as? AnimationAdapter
            // A null query is treated as empty, and an empty query keeps every animation. The
            // existing adapter is updated in place, and if it is not an AnimationAdapter nothing
            // changes although true is still returned.
            val listFilter = filter(it.animations.toList(), newText ?: "")
            myAdapter?.replaceAll(listFilter)
            this@ListFragment.myRecycler?.scrollToPosition(0)
            return true
        }

        return false

    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves submission to the SearchView's default handling; filtering
        // happens as the text changes.
        return false
    }

    /**
     * Matches case-insensitively on nom by substring, with both sides lowercased in Locale.ROOT,
     * and keeps the input order. For example, the query "FÊTE" matches a nom of "La fête".
     */
    private fun filter(models: List<Animation>, query: String): List<Animation> {
        val lowerCaseQuery = query.lowercase(Locale.ROOT)

        val filteredModelList = ArrayList<Animation>()
        for (model in models) {
            val text = model.nom.lowercase(Locale.ROOT)
            if (text.contains(lowerCaseQuery)) {
                filteredModelList.add(model)
            }
        }
        return filteredModelList
    }

    private fun reload() {
        val preferences =
            activity?.let { PreferenceManager.getDefaultSharedPreferences(it) }
        val keyFilterUpcoming = "FilterUpcoming"
        val keyFilterNow = "FilterNow"
        val filterUpcoming = preferences?.getBoolean(keyFilterUpcoming, false) ?: false
        val filterNow = preferences?.getBoolean(keyFilterNow, false) ?: false
        var dateDebut: Date? = null
        var dateFin: Date? = null

        val keyFilterDateDebut= "FilterDateDebut"
        val keyFilterDateFin= "FilterDateFin"
        val filterDateDebut = preferences?.getString(keyFilterDateDebut, null)
        val filterDateFin = preferences?.getString(keyFilterDateFin, null)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE)

        // "Upcoming" overrides every date setting. Otherwise "now" starts the range today, or a
        // stored start date is used. An end date applies only when neither flag is set, so "now"
        // always has an open end.
        if (filterUpcoming ) {
            // No date filter
        } else {
            if (filterNow) {
                dateDebut = Date()
            } else if (filterDateDebut != null) {
                // The stored strings must be in yyyy-MM-dd form; SimpleDateFormat.parse throws
                // ParseException on text it cannot parse.
                dateDebut = dateFormat.parse(filterDateDebut)
            }

            if (!filterUpcoming && !filterNow && filterDateFin != null) {
                dateFin = dateFormat.parse(filterDateFin)
            }
        }

        val animationTypeFormat = StringBuilder()
        var animationTypeCount = 0

        // Checks nine keys, FilterType0 to FilterType8, and a missing key counts as enabled. The
        // short code of each enabled type that getEnum resolves is concatenated in index order.
        // For example, if only types 1 and 4 are on, the result is short(1) followed by short(4).
        // If none is on, animationTypes stays null.
        for (i in 0..8) { // type filters FilterType0 to FilterType8
            val keyAnimationType = "FilterType" + i
            val enabled =
                preferences?.getBoolean(keyAnimationType, true) ?: true
            if (enabled) {
                val animationType = AnimationType.getEnum(i)
                if (animationType != null) {
                    animationTypeFormat.append(animationType.short)
                    ++animationTypeCount
                }
            }
        }

        var animationTypes: String? = null
        if (animationTypeCount > 0) {
            animationTypes = animationTypeFormat.toString()
        }

        val currentLocationLocal: Location?
        val radius: Int?
        val departement: String?
        val city: Int?

        val nearMe = preferences?.getBoolean("FilterNearMe", false) ?: false
        // The location filter and the city or department filter never apply together. Near-me
        // needs either location permission; without permission or an attached activity, all four
        // place parameters are null.
        if (nearMe) {
            val mainActivity = activity
            if (mainActivity != null) {
                if (ActivityCompat.checkSelfPermission(
                        mainActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                    ||
                    ActivityCompat.checkSelfPermission(
                        mainActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    currentLocationLocal =
                        locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    // The radius defaults to 20 when FilterRadius was never saved. It is null only
                    // when preferences itself is null.
                    radius = preferences?.getInt("FilterRadius", 20)
                    departement = null
                    city = null

                    // With no GPS fix, the request is still sent without a location. FilterNearMe
                    // is also switched off, so the next reload falls back to the city or
                    // department settings.
                    if (currentLocationLocal == null) {
                        AlertDialog.Builder(mainActivity)
                            .setTitle("Erreur")
                            .setMessage("Impossible de récupérer votre localisation.\nVérifiez que le GPS est bien activé.")
                            .setPositiveButton(android.R.string.ok) { _, _ -> }
                            .show()
                        preferences?.edit()?.putBoolean("FilterNearMe", false)?.apply()
                    }
                } else {
                    currentLocationLocal = null
                    radius = null
                    departement = null
                    city = null
                }
            } else {
                currentLocationLocal = null
                radius = null
                departement = null
                city = null
            }
        } else {
            currentLocationLocal = null
            radius = null
            // A FilterCity value of 0 means no city is set. For example, if FilterCity is 0 and
            // FilterDepartement is set, then city is null and the department is sent. A non-zero
            // city makes the department null.
            city = if (preferences != null && preferences.getInt("FilterCity", 0) != 0)
                preferences.getInt("FilterCity", 0) else null

            departement = if(city == null)
                preferences?.getString("FilterDepartement", null) else null
        }

        val fetcher = this.fetcher
        if (fetcher != null) {
            fetcher.loadWithFilters(
                dateDebut,
                dateFin,
                filterUpcoming,
                animationTypes,
                departement,
                city,
                currentLocationLocal,
                radius,
                Response.Listener<Void> {
                    // Runs when loading succeeds. It stops the spinner, puts the year from
                    // fetcher.annee in the title when one is known, and shows the freshly loaded
                    // list.
                    refreshLayout?.isRefreshing = false

                    val mainActivity = this.activity
                    if (mainActivity is MainActivity) {
                        val year = fetcher.annee

                        val titlePage = if (year == null) {
                            "Animations"
                        } else
                            "Animations $year"

                        mainActivity.actionBarTitle = titlePage
                    }
                    val myNewAdapter = AnimationAdapter(
                        fetcher.animations.toList(),
                        currentLocation)
                    myRecycler?.adapter = myNewAdapter
                },
                Response.ErrorListener {
                    // On failure, the spinner stops and an error dialog appears only if the
                    // fragment still has a context; the previous adapter stays in place.
                    refreshLayout?.isRefreshing = false
                    context?.let {
                        AlertDialog.Builder(it)
                            .setTitle("Erreur")
                            .setMessage("Impossible de récupérer la liste des manifestations.\nVérifiez votre connexion internet.")
                            .setPositiveButton(android.R.string.ok) { _, _ -> }
                            .show() }
                }
            )
        }

    }

    /**
     * Inner class, so each fix can write the fragment's currentLocation and trigger a new request
     * with it.
     */
    inner class MyLocationListener : LocationListener {

        override fun onLocationChanged(location: Location) {
            this@ListFragment.currentLocation = location
            // Every accepted GPS update starts a full network reload.
            this@ListFragment.reload()
        }

        override fun onProviderDisabled(provider: String) {}

        override fun onProviderEnabled(provider: String) {}

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST -> {
                // An empty grantResults means no answer was given, which is handled the same as a
                // denial: nothing starts.
                if (grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val mainActivity = activity
                    if (mainActivity != null) {
                        locationManager =
                            mainActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                        val locationListener = MyLocationListener().also { this.locationListener = it }
                        // The permission is checked again before requestLocationUpdates, which
                        // needs it. After the grant, the same GPS setup as in onCreateView runs,
                        // followed by a reload so the list can use the new position.
                        if (ActivityCompat.checkSelfPermission(
                                mainActivity,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            )
                            == PackageManager.PERMISSION_GRANTED
                        ) {
                            locationManager?.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                5000,
                                10f,
                                locationListener
                            )
                            this.currentLocation =
                                locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)

                            reload()
                        }
                    }
                }
                return
            }
        }
    }
}
