/*
 * Edits the event search filters stored as keys in the default shared preferences, and shows them
 * with switches, a radius slider and buttons. onResume reads every key, fills the widgets and
 * registers listeners that write each change straight back. It is also called again after a reset
 * and after a date is picked, so the screen is rebuilt from storage rather than patched. The
 * department, city and type buttons open DptActivity and TypeActivity, and onResume reads those
 * keys again when the screen comes back. The nested date picker fragment writes the date keys and
 * then asks the activity to refresh. Leaving with no location filter set asks for confirmation
 * first.
 */
package com.valsazo.force_t.forcet.ui.filter;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.valsazo.force_t.forcet.R;
import com.valsazo.force_t.forcet.model.Commune;
import com.valsazo.force_t.forcet.model.Departement;
import com.valsazo.force_t.forcet.model.Departements;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class FilterActivity extends AppCompatActivity {

    /**
     * Single store for all filter keys: read in onResume and onBackPressed, written by the
     * listeners, the reset menu item and DatePickerFragment.
     */
    SharedPreferences settings;

    SwitchCompat nearSwitch;
    DiscreteSeekBar slider;
    Button departementButton;
    Button cityButton;
    SwitchCompat nowSwitch;
    SwitchCompat upcomingSwitch;
    Button dateDebutButton;
    Button dateFinButton;
    Button typeButton;

    /**
     * Only binds the views; their values and listeners are set in onResume so a return from
     * another screen shows the current stored filters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        nearSwitch = findViewById(R.id.nearSwitch);
        slider = findViewById(R.id.slider);
        departementButton = findViewById(R.id.departementButton);
        cityButton = findViewById(R.id.cityButton);
        nowSwitch = findViewById(R.id.nowSwitch);
        upcomingSwitch = findViewById(R.id.upcomingSwitch);
        dateDebutButton = findViewById(R.id.dateDebutButton);
        dateFinButton = findViewById(R.id.dateFinButton);
        typeButton = findViewById(R.id.typeButton);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each default here matches what the reset menu item writes, so an unset key and a reset
        // key show the same screen.
        boolean nearMe = settings.getBoolean("FilterNearMe", false);
        int radius = settings.getInt("FilterRadius", 20);
        String departement = settings.getString("FilterDepartement", null);
        int city = settings.getInt("FilterCity", 0);
        boolean now = settings.getBoolean("FilterNow", false);
        boolean upcoming = settings.getBoolean("FilterUpcoming", false);
        String dateDebut = settings.getString("FilterDateDebut", null);
        String dateFin = settings.getString("FilterDateFin", null);
        int nb = 0;
        // Nine type flags, FilterType0 to FilterType8, default to true, meaning selected; nb
        // counts the selected ones for the type button label.
        for (int i=0; i<9; i++){
            boolean val = settings.getBoolean("FilterType" + i, true);
            if (val) nb++;
        }

        // Near-me and the department/city choice exclude each other: the slider is usable only
        // when near-me is on, the two buttons only when it is off.
        nearSwitch.setChecked(nearMe);
        slider.setEnabled(nearMe);
        slider.setProgress(radius);

        departementButton.setEnabled(!nearMe);
        // Generic labels are set first so that a department or city that no longer resolves falls
        // back to them instead of keeping an old name.
        departementButton.setText(getString(R.string.departement));

        cityButton.setEnabled(!nearMe);
        cityButton.setText(getString(R.string.city));

        // The city button is hidden until a department number is stored. The number is resolved
        // through the Departements instance loaded from the assets; a city code of 0 means no city
        // is chosen.
        if (departement == null){
            cityButton.setVisibility(View.GONE);
        } else {
            cityButton.setVisibility(View.VISIBLE);

            Departements departements = Departements.Companion.getInstance(getAssets());
            Departement dpt = departements.departementWithNumero(departement);

            if (dpt != null){
                departementButton.setText(dpt.getNom());

                if (city != 0){
                    Commune commune = dpt.communeWithCode(city);
                    if (commune != null){
                        cityButton.setText(commune.getNom());
                    }
                }
            }
        }

        nowSwitch.setChecked(now);
        upcomingSwitch.setChecked(upcoming);

        // Explicit start and end dates apply only when neither the now nor the upcoming mode is
        // on.
        dateDebutButton.setEnabled(!now && !upcoming);
        dateDebutButton.setText(getString(R.string.start_date));

        dateFinButton.setEnabled(!now && !upcoming);
        dateFinButton.setText(getString(R.string.end_date));

        // Stored dates are written in yyyy-MM-dd form and shown in the device's long date format.
        // A string that fails to parse leaves the generic label and only prints the stack trace.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        if (dateDebut != null) {
            try {
                Date date = df.parse(dateDebut);
                if (date != null) dateDebutButton.setText(dateFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (dateFin != null) {
            try {
                Date date = df.parse(dateFin);
                if (date != null) dateFinButton.setText(dateFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // ---- Action
        nearSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            slider.setEnabled(isChecked);
            departementButton.setEnabled(!isChecked);
            cityButton.setEnabled(!isChecked);

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("FilterNearMe", isChecked);
            editor.apply();
        });
        // The radius is saved on every progress change, whether or not it comes from the user;
        // only onProgressChanged does any work.
        slider.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("FilterRadius", value);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
        // Opens the department picker with no extra.
        departementButton.setOnClickListener(view -> {
            Intent intent = new Intent(view.getContext(), DptActivity.class);
            view.getContext().startActivity(intent);
        });
        // The city listener is only registered once a department is stored; otherwise the button
        // is hidden. The resolved department is passed as EXTRA_DPT, and when it does not resolve
        // the intent carries no extra.
        if (departement != null){
            Departements departements = Departements.Companion.getInstance(getAssets());
            Departement dpt = departements.departementWithNumero(departement);
            cityButton.setOnClickListener(view -> {
                Intent intent = new Intent(view.getContext(), DptActivity.class);
                if (dpt != null) intent.putExtra(DptActivity.EXTRA_DPT, dpt);
                view.getContext().startActivity(intent);
            });
        }
        // Now and upcoming exclude each other: turning one on while the other is stored as on
        // clears the other in storage and on its switch. The date buttons are then enabled from
        // this switch's new state and the other mode's stored state.
        nowSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("FilterNow", isChecked);
            if (settings.getBoolean("FilterUpcoming", false)){
                editor.putBoolean("FilterUpcoming", false);
                upcomingSwitch.setChecked(false);
            }
            dateDebutButton.setEnabled(!isChecked && !settings.getBoolean("FilterUpcoming", false));
            dateFinButton.setEnabled(!isChecked && !settings.getBoolean("FilterUpcoming", false));
            editor.apply();
        });
        upcomingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("FilterUpcoming", isChecked);
            if (settings.getBoolean("FilterNow", false)){
                editor.putBoolean("FilterNow", false);
                nowSwitch.setChecked(false);
            }
            dateDebutButton.setEnabled(!isChecked && !settings.getBoolean("FilterNow", false));
            dateFinButton.setEnabled(!isChecked && !settings.getBoolean("FilterNow", false));
            editor.apply();
        });
        // Opens the picker on the stored start date, or on today if none is stored or parsing
        // throws. The fragment tag tells onDateSet which key to write.
        dateDebutButton.setOnClickListener(view -> {
            String dateDeb = settings.getString("FilterDateDebut", null);

            Date date = new Date();
            if (dateDeb != null) {
                try {
                    date = df.parse(dateDeb);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            DialogFragment newFragment = new DatePickerFragment(date);
            newFragment.show(getSupportFragmentManager(), "dateDebutPicker");
        });
        // A long press clears both dates together and restores both generic labels. Returning true
        // consumes the long click so no click follows it.
        dateDebutButton.setOnLongClickListener(view -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("FilterDateDebut", null);
            editor.putString("FilterDateFin", null);
            editor.apply();

            dateDebutButton.setText(R.string.start_date);
            dateFinButton.setText(R.string.end_date);

            return true;
        });
        // Same as the start date button, but seeded from the end date and tagged for the end key.
        dateFinButton.setOnClickListener(view -> {
            String dateFi = settings.getString("FilterDateFin", null);

            Date date = new Date();
            if (dateFi != null) {
                try {
                    date = df.parse(dateFi);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            DialogFragment newFragment = new DatePickerFragment(date);
            newFragment.show(getSupportFragmentManager(), "dateFinPicker");
        });
        // Clears both dates, exactly as the long press on the start button does.
        dateFinButton.setOnLongClickListener(view -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("FilterDateDebut", null);
            editor.putString("FilterDateFin", null);
            editor.apply();

            dateDebutButton.setText(R.string.start_date);
            dateFinButton.setText(R.string.end_date);

            return true;
        });

        // With all nine types selected, a fixed word replaces the count in the filter_types
        // string.
        String nbString = nb == 9 ? "tous" : String.valueOf(nb);
        typeButton.setText(getString(R.string.filter_types, nbString));
        typeButton.setOnClickListener(view -> {
            Intent intent = new Intent(view.getContext(), TypeActivity.class);
            view.getContext().startActivity(intent);
        });
    }

    /**
     * Goes back normally when near-me, a department or a city is set. Otherwise it first shows a
     * warning dialog: its positive button goes back, and cancel stays on this screen.
     */
    @Override
    public void onBackPressed() {
        boolean nearMe = settings.getBoolean("FilterNearMe", false);
        String departement = settings.getString("FilterDepartement", null);
        int city = settings.getInt("FilterCity", 0);
        if (nearMe || departement != null || city != 0) {
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Attention")
                    .setMessage("Vous vous apprêtez à charger TOUTES les manifestations en France. Cela peut prendre du temps et consommer votre data.")
                    .setPositiveButton("Continuer", (dialogInterface, i) -> super.onBackPressed())
                    .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {})
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_menu, menu);
        return true;
    }

    /**
     * The clear item writes every filter key back to the defaults used in onResume, then calls
     * onResume so all widgets are redrawn from storage.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_clear) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("FilterNearMe", false);
            editor.putInt("FilterRadius", 20);
            editor.putString("FilterDepartement", null);
            editor.putInt("FilterCity", 0);
            editor.putBoolean("FilterNow", false);
            editor.putBoolean("FilterUpcoming", false);
            editor.putString("FilterDateDebut", null);
            editor.putString("FilterDateFin", null);

            for (int i=0; i<9; i++){
                editor.putBoolean("FilterType" + i, true);
            }

            editor.apply();

            onResume();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Date dialog shared by both date buttons; its tag, dateDebutPicker or otherwise, decides
     * which key it writes.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * Date first shown in the dialog; when null the dialog opens on today.
         */
        Date defaultDate;

        /** Used when the fragment manager rebuilds an open picker; the dialog restores its date. */
        public DatePickerFragment() {
        }

        DatePickerFragment(Date date) {
            defaultDate = date;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            if (defaultDate != null) c.setTime(defaultDate);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(requireActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Without an attached context there is no preference store to write, so the date is
            // dropped.
            if (getContext() == null){
                return;
            }
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = sharedPref.edit();

            String sDate = year + "-" + (month + 1) + "-" + day;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
            Date date = null;
            try {
                date = df.parse(sDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (getTag() != null) {
                if (getTag().equals("dateDebutPicker")) {
                    editor.putString("FilterDateDebut", sDate);

                    String dateFin = sharedPref.getString("FilterDateFin", null);
                    Date dateF = null;
                    if (dateFin  != null) {
                        try {
                            dateF = df.parse(dateFin);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // Keeps the range ordered: if no end is stored or the end is before the new
                    // start, the end is set to the start. For example, a new start on the 10th
                    // with a stored end on the 5th moves the end to the 10th.
                    if (dateF == null || dateF.before(date)) { // On fixe la date sur l'autre bouton si cela est nécessaire
                        editor.putString("FilterDateFin", sDate);
                    }

                } else {
                    // Mirror case: a new end earlier than the stored start, or an empty start,
                    // also sets the start to the picked day.
                    editor.putString("FilterDateFin", sDate);

                    String dateDebut = sharedPref.getString("FilterDateDebut", null);
                    Date dateD = null;
                    if (dateDebut  != null) {
                        try {
                            dateD = df.parse(dateDebut);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    if (dateD == null || dateD.after(date)) { // On fixe la date sur l'autre bouton si cela est nécessaire
                        editor.putString("FilterDateDebut", sDate);
                    }
                }
            }
            editor.apply();

            // Calls onResume on the host so both date labels show the values just applied,
            // including a moved partner date.
            FilterActivity activity = (FilterActivity)getActivity();
            if (activity != null){ //Met à jour la vue en fermant le fragment
                activity.onResume();
            }
        }
    }
}
