/*
 * Binds each event type label to a check box whose state is the stored FilterTypeN flag, N being
 * the row position. Toggling a box writes the flag straight back, but unchecking the last selected
 * type is undone.
 */
package com.valsazo.force_t.forcet.ui.filter;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.valsazo.force_t.forcet.R;

public class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.ViewHolder> {

    SharedPreferences settings;

    /**
     * The array index is the N in FilterTypeN, so this order and the nine-flag loops elsewhere
     * must stay aligned.
     */
    String[] elements = new String[] { "Musique / Concert", "Théâtre", "Danse", "Repas", "Sport", "Jeux", "Loto", "Ventes", "Autre"};

    TypeAdapter(SharedPreferences settings) {
        this.settings = settings;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.type_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.display(elements[position], position, settings);
    }

    @Override
    public int getItemCount() {
        return elements.length;
    }

    /**
     * The check listener is set once, in the constructor, but reads the position and settings
     * fields that display refreshes on each bind, so a recycled holder writes the key of its
     * current row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkBox;
        private String current;
        private int position;
        private SharedPreferences settings;

        public ViewHolder(View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.checkBox);

            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Counts the flags still stored as selected, before this change is saved.
                int nb = 0;
                for (int i=0; i<9; i++){
                    boolean val = settings.getBoolean("FilterType" + i, true);
                    if (val) nb++;
                }

                // At least one type must stay selected. Only a type stored as selected is kept,
                // so rebinding a recycled row to an unselected type saves nothing new.
                if (nb <= 1 && !isChecked && settings.getBoolean("FilterType" + position, true)){
                    checkBox.setChecked(true);
                } else {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("FilterType"+position, isChecked);
                    editor.apply();
                }
            });
        }

        public void display(String label, int position, SharedPreferences settings) {
            this.current = label;
            this.position = position;
            this.settings = settings;

            checkBox.setText(label);

            // A missing key counts as selected, the same default used everywhere else.
            boolean isChecked = settings.getBoolean("FilterType" + position, true);
            checkBox.setChecked(isChecked);
        }
    }
}
