/*
 * Lists the nine event types as check boxes, using TypeAdapter over the default shared
 * preferences. A menu item selects all of them again and redraws the rows.
 */
package com.valsazo.force_t.forcet.ui.filter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsazo.force_t.forcet.R;

public class TypeActivity extends AppCompatActivity {

    SharedPreferences settings;
    RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_types);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Passes the activity's preference store to the adapter, which reads and writes the
        // FilterType keys in it directly.
        TypeAdapter adapter = new TypeAdapter(settings);
        recyclerView.setAdapter(adapter);
        recyclerView.invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.type_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Select-all sets all nine flags to true, then notifyDataSetChanged rebinds each row so
        // its check box re-reads its stored flag.
        if (id == R.id.tous) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            for (int i=0; i<9; i++){
                editor.putBoolean("FilterType" + i, true);
            }
            editor.apply();

            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
