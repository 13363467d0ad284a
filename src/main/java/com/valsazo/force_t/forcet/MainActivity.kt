package com.valsazo.force_t.forcet

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.valsazo.force_t.forcet.model.Fetcher
import com.valsazo.force_t.forcet.ui.list.AnimationActivity
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration.Builder(
                setOf(
                        R.id.navigation_list, R.id.navigation_map, R.id.navigation_counter, R.id.navigation_about
                )).setOpenableLayout(null).setFallbackOnNavigateUpListener { false }.build()
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        // Deep links are handled only for ACTION_VIEW with a URI. The last path segment is parsed
        // as the animation id, e.g. a path ending in /42 loads animation 42; any other opens nothing.
        var action: String? = intent.action
        var data: Uri? = intent.data
        if ((Intent.ACTION_VIEW == action) && (data != null)) {
            val id = data.lastPathSegment?.toIntOrNull()
            if (id != null) {
                // On success, the fetched Animation is passed to AnimationActivity as a
                // Serializable extra under EXTRA_ANIMATION. Errors are only logged, and no screen
                // opens.
                Fetcher.getInstance(applicationContext).loadAnimation(id, {
                    val intent = Intent(this, AnimationActivity::class.java)
                    intent.putExtra(AnimationActivity.EXTRA_ANIMATION, it)
                    startActivity(intent)
                }, {
                    Log.e("ERROR", "$it")
                })
            }
        }
    }

    /**
     * When there is no action bar, setting the title has no effect.
     */
    var actionBarTitle: String
        get() = supportActionBar?.title.toString()
        set(value) {
            supportActionBar?.title = value
        }
}
