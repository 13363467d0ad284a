/*
 * Builds a static information screen whose three buttons hand off to other apps through intents,
 * and shows a fixed version label. The rate button opens a market: URI built from the host
 * activity's package name. The email button offers a chooser of mail apps with a preset subject.
 * The site button opens a web address. When no app can handle the rate or email intent, a short
 * toast tells the user.
 */
package com.valsazo.force_t.forcet.ui.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.valsazo.force_t.forcet.R

class AboutFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val v=inflater.inflate(R.layout.fragment_about, container, false)

        v.findViewById<Button>(R.id.rateButton).setOnClickListener {
            // Try Google play
            try {
                startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity?.getPackageName())
                ))
            } catch (ex: android.content.ActivityNotFoundException) {
                // Thrown when no app store is installed; the user gets a short notice instead.
                Toast.makeText(
                    activity,
                    "Aucune boutique d'applications installée.", Toast.LENGTH_SHORT
                ).show()
            }
        }
        v.findViewById<Button>(R.id.emailButton).setOnClickListener {
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            // A SENDTO intent with a mailto: URI is answered only by mail apps.
            emailIntent.setData(Uri.parse("mailto:contact@association.example"))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Application Android Animations Téléthon")
            // The body starts empty, so the user writes the whole message.
            emailIntent.putExtra(Intent.EXTRA_TEXT, "")
            try {
                // The chooser asks which mail app to use instead of silently picking a default.
                startActivity(
                    Intent.createChooser(
                        emailIntent,
                        "Envoyer l'email avec..."
                    )
                )
            } catch (ex: android.content.ActivityNotFoundException) {
                Toast.makeText(
                    activity,
                    "Aucun client email installé.", Toast.LENGTH_SHORT
                ).show()

            }
        }

        v.findViewById<Button>(R.id.siteButton).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://animations.example")));
        }
        // The version shown is this literal string, not a value read from the installed package.
        v.findViewById<TextView>(R.id.versionTextView).text="2.3"
        return v
    }

}
