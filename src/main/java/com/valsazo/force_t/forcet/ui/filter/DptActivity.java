/*
 * Shows a searchable single-choice list and records the choice in the default SharedPreferences.
 * Without the EXTRA_DPT extra it lists every département; with a Departement in the extra it lists
 * that département's communes. onCreate picks the mode and builds a DptAdapter with the matching
 * constructor. The search field then refilters the full source list on each keystroke and passes
 * the result to the adapter. The clear action resets the stored selection and closes the screen.
 */
package com.valsazo.force_t.forcet.ui.filter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsazo.force_t.forcet.R;
import com.valsazo.force_t.forcet.model.Commune;
import com.valsazo.force_t.forcet.model.Departement;
import com.valsazo.force_t.forcet.model.Departements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DptActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * Key of the optional Serializable extra. Its presence alone switches the screen from
     * département mode to commune mode.
     */
    public static final String EXTRA_DPT = "extraDpt";
    Departement departement;
    /**
     * Filled only in département mode and never filtered in place, so onQueryTextChange can always
     * start again from the complete list.
     */
    List<Departement> departements;
    RecyclerView recyclerView;
    SharedPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dpt);

        // SharedPreferences
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Extras
        Intent intent = getIntent();
        departement = (Departement) intent.getSerializableExtra(EXTRA_DPT);

        // RecyclerView
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The two DptAdapter constructors differ only in argument order: (Activity, settings,
        // communes) builds the commune list, while (list, settings, Activity) builds the
        // département list.
        if (departement != null) {
            // Ville
            setTitle("Villes");
            List<Commune> communes = departement.getCommunes();
            DptAdapter dptAdapter = new DptAdapter(this, settings, communes);
            recyclerView.setAdapter(dptAdapter);
        }
        else {
            // Département
            setTitle("Departements");
            departements = Departements.Companion.getInstance(getAssets()).getDepartements();
            DptAdapter dptAdapter = new DptAdapter(departements, settings, this);
            recyclerView.setAdapter(dptAdapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dpt_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In département mode both the stored département and the city are reset. In commune mode
        // only the city goes back to 0, so the chosen département is kept. putString with null
        // removes the key.
        if (item.getItemId() == R.id.action_clear) {
            SharedPreferences.Editor editor = settings.edit();
            if (departement == null) {
                editor.putString("FilterDepartement", null);
            }
            editor.putInt("FilterCity", 0);
            editor.apply();
            // Leaves the screen right after clearing. The item is still passed to super
            // afterwards.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling, since filtering
        // already happens on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Guards against a change arriving while no adapter is attached, and reports it as
        // unhandled.
        DptAdapter adapter = (DptAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            return false;
        }

        // The filter runs on the full source list, not on the adapter's current rows, so deleting
        // characters brings hidden rows back.
        if (departement != null) {
            // Ville
            adapter.replaceAllCommunes(filterCommunes(departement.getCommunes(), newText));
        } else {
            // Département
            adapter.replaceAllDpt(filterDpt(departements, newText));
        }
        // Jumps back to the first row so the first match is visible after the list shrinks or
        // grows.
        recyclerView.scrollToPosition(0);

        return true;
    }

    /**
     * Filtre les departements selon la recherche
     * @param dpt liste de départements
     * @param query recherche
     * @return liste des départements correspondants
     */
    private static List<Departement> filterDpt(List<Departement> dpt, String query) {
        // Query and name are lowercased with the default locale, while the numero is matched as
        // stored. For example, "Ain" becomes "ain" and keeps both "Ain" and "Maine-et-Loire". An
        // empty query keeps every entry because contains("") is true.
        Locale locale = Locale.getDefault();
        query = query.toLowerCase(locale);

        final List<Departement> filteredModelList = new ArrayList<>();
        for (Departement departement : dpt) {
            String text = departement.getNom().toLowerCase(locale);
            String numero = departement.getNumero();
            if (text.contains(query) || numero.contains(query)) {
                filteredModelList.add(departement);
            }
        }
        return filteredModelList;
    }

    /**
     * Filtre les communes selon la recherche
     * @param communes liste des communes
     * @param query recherche
     * @return liste des communes correspondantes
     */
    private static List<Commune> filterCommunes(List<Commune> communes, String query) {
        Locale locale = Locale.getDefault();
        // Applies the same rule to communes using the postal code. For example, the query "750"
        // keeps any commune whose postal code contains it, such as "75001".
        query = query.toLowerCase(locale);

        final List<Commune> filteredModelList = new ArrayList<>();
        for (Commune commune : communes) {
            String text = commune.getNom().toLowerCase(locale);
            String codePostal = commune.getCodePostal();
            if (text.contains(query) || codePostal.contains(query)) {
                filteredModelList.add(commune);
            }
        }
        return filteredModelList;
    }
}
