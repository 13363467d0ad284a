/*
 * Shows a counter value from Fetcher, loaded at once and then every 60 seconds while the
 * fragment's view exists. The Timer fires on a background thread, so each tick posts reload to the
 * UI thread through the activity. reload clears the text and shows the spinner, then asks Fetcher
 * for the value. Its success callback hides the spinner and shows the text; its error callback
 * opens an alert. The timer is created in onCreateView and cancelled in onDestroyView, so its
 * lifetime matches the view's.
 */
package com.valsazo.force_t.forcet.ui.counter

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.valsazo.force_t.forcet.R
import com.valsazo.force_t.forcet.model.Fetcher
import com.pnikosis.materialishprogress.ProgressWheel
import java.util.Timer
import java.util.TimerTask

class CounterFragment : Fragment() {

    private var textView : TextView? = null
    private var progressView : ProgressWheel? = null
    /** Refreshes the counter while the view exists; cancelled when it is destroyed. */
    private var timer : Timer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_counter, container, false)
        textView = v.findViewById<TextView>(R.id.textView)
        progressView = v.findViewById(R.id.progressBar)

        // Loads a digital-style font from the app's assets for the counter text.
        textView?.typeface = Typeface.createFromAsset(activity?.assets,  "fonts/DS-DIGI.ttf")
        textView?.text = null

        // Refresh the counter now and then every minute
        val timer = Timer().also { this.timer = it }
        // A delay of 0 runs the first tick at once; the period of 60000 ms repeats it every
        // minute.
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Views may only be changed on the main thread; if the fragment is detached,
                // activity is null and the tick does nothing.
                activity?.runOnUiThread {
                    reload()
                }
            }
        }, 0, 60000)
        return v;
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops further ticks, so reload no longer runs after the view is gone.
        timer?.cancel()
    }

    private fun reload() {
        textView?.text = null
        progressView?.visibility = View.VISIBLE
        // Without an attached activity, no fetch is started.
        val context: Context = activity ?: return
        Fetcher.getInstance(context).getCompteur({ value ->
                progressView?.visibility = View.INVISIBLE
                textView?.text = value
            },
            { error ->
                AlertDialog.Builder(context)
                    .setTitle("Erreur")
                    .setMessage("Impossible de récupérer le compteur.\nVérifiez votre connexion internet.")
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                }.show()
            }
        )
    }

}
