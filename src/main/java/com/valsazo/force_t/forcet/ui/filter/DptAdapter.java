/*
 * Backs a single-choice list with two SortedLists, one of Departement ordered by numero and one of
 * Commune ordered by name, and the communes flag decides which one the count and binding read.
 * Each constructor fills one list through its replaceAll method, which removes entries that are
 * gone and merges the rest in a batch. The SortedList callbacks turn those changes into
 * RecyclerView range notifications. Each row is a radio button, checked when it matches the value
 * stored under FilterDepartement or FilterCity. A click stores the new value, unchecks the
 * previous button through lastChecked and closes the activity.
 */
package com.valsazo.force_t.forcet.ui.filter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.valsazo.force_t.forcet.R;
import com.valsazo.force_t.forcet.model.Commune;
import com.valsazo.force_t.forcet.model.Departement;

import java.util.List;

public class DptAdapter extends RecyclerView.Adapter<DptAdapter.ViewHolder> {

    /**
     * True only for an adapter built by the commune constructor, so a given adapter shows one kind
     * of list for its whole life.
     */
    boolean communes;
    /**
     * The rows are not in a RadioGroup, so exclusivity is kept by hand. Binding points this at the
     * row matching the stored value, and each click unchecks it before replacing it.
     */
    RadioButton lastChecked;

    SortedList<Departement> dataDpt;
    SortedList<Commune> dataCommune;

    SharedPreferences settings;

    Activity activity;

    DptAdapter(List<Departement> dpt, SharedPreferences settings, Activity activity) {
        // Both SortedLists are created in each constructor even though only one gets filled. Every
        // callback forwards its change to the matching notify method.
        dataDpt = new SortedList<>(Departement.class, new SortedList.Callback<Departement>() {
            @Override
            public int compare(Departement o1, Departement o2) {
                // Uses plain String order on the number, e.g. "01" before "10" before "2A".
                return o1.getNumero().compareTo(o2.getNumero());
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(Departement oldItem, Departement newItem) {
                // Only the name is compared, so re-adding an entry with the same number and name
                // raises no onChanged.
                return oldItem.getNom().equals(newItem.getNom());
            }

            @Override
            public boolean areItemsTheSame(Departement item1, Departement item2) {
                // Identity is the number, so addAll replaces an existing entry with the same
                // number instead of adding a second row.
                return item1.getNumero().equals(item2.getNumero());
            }
        });

        dataCommune = new SortedList<>(Commune.class, new SortedList.Callback<Commune>() {
            @Override
            public int compare(Commune o1, Commune o2) {
                // When both names start with "Paris", the pair is ordered by postal code
                // instead of by name.
                if (o1.getNom().startsWith("Paris") && o2.getNom().startsWith("Paris"))
                    return o1.getCodePostal().compareTo(o2.getCodePostal());
                // All other pairs use case-sensitive String order of the names.
                return o1.getNom().compareTo(o2.getNom());
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(Commune oldItem, Commune newItem) {
                return oldItem.getNom().equals(newItem.getNom());
            }

            @Override
            public boolean areItemsTheSame(Commune item1, Commune item2) {
                // Identity is the code INSEE, which is also the value stored under FilterCity.
                return item1.getCodeINSEE() == item2.getCodeINSEE();
            }
        });

        // replaceAllDpt runs before settings and activity are assigned, and it uses neither.
        this.communes = false;
        this.lastChecked = null;
        this.replaceAllDpt(dpt);
        this.settings = settings;
        this.activity = activity;
    }

    DptAdapter(Activity activity, SharedPreferences settings, List<Commune> communes) {
        // Same callbacks as the first constructor, but only the commune list is filled here.
        dataDpt = new SortedList<>(Departement.class, new SortedList.Callback<Departement>() {
            @Override
            public int compare(Departement o1, Departement o2) {
                return o1.getNumero().compareTo(o2.getNumero());
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(Departement oldItem, Departement newItem) {
                return oldItem.getNom().equals(newItem.getNom());
            }

            @Override
            public boolean areItemsTheSame(Departement item1, Departement item2) {
                return item1.getNumero().equals(item2.getNumero());
            }
        });

        dataCommune = new SortedList<>(Commune.class, new SortedList.Callback<Commune>() {
            @Override
            public int compare(Commune o1, Commune o2) {
                // Same ordering as the first constructor: pairs that both start with "Paris" go by
                // postal code, all others by name.
                if (o1.getNom().startsWith("Paris") && o2.getNom().startsWith("Paris"))
                    return o1.getCodePostal().compareTo(o2.getCodePostal());
                return o1.getNom().compareTo(o2.getNom());
            }

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(Commune oldItem, Commune newItem) {
                return oldItem.getNom().equals(newItem.getNom());
            }

            @Override
            public boolean areItemsTheSame(Commune item1, Commune item2) {
                return item1.getCodeINSEE() == item2.getCodeINSEE();
            }
        });

        // communes stays false during the initial fill and becomes true only afterwards. Until
        // then getItemCount reports the empty département list.
        this.communes = false;
        this.lastChecked = null;
        this.replaceAllCommunes(communes);
        this.communes = true;
        this.settings = settings;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.dpt_row, parent, false);
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position indexes whichever list the flag selects.
        if (this.communes) {
            // Liste de communes
            holder.display(dataCommune.get(position), settings);

            // Vérifie la ville déjà sélectionnée
            if (settings.getInt("FilterCity", 0) == dataCommune.get(position).getCodeINSEE())
                lastChecked = holder.radioButton;

            // The listener reads the row's position at click time with getBindingAdapterPosition,
            // because filtering may have moved the row since it was bound. The chosen code INSEE
            // is stored before going back, so the previous screen can read it from preferences.
            holder.radioButton.setOnClickListener(view -> {
                if (lastChecked != null)
                    lastChecked.setChecked(false);
                lastChecked = (RadioButton) view;
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("FilterCity", dataCommune.get(holder.getBindingAdapterPosition()).getCodeINSEE());
                editor.apply();
                activity.onBackPressed();
            });
        } else {
            // Liste de départements
            holder.display(dataDpt.get(position), settings);

            // Vérifie département déjà sélectionné
            String departement = settings.getString("FilterDepartement", null);
            // A row matching the stored département number becomes lastChecked, so the next click
            // can uncheck it.
            if (departement != null && departement.equals(dataDpt.get(position).getNumero()))
                lastChecked = holder.radioButton;

            holder.radioButton.setOnClickListener(view -> {
                if (lastChecked != null)
                    lastChecked.setChecked(false);
                lastChecked = (RadioButton) view;
                SharedPreferences.Editor editor = settings.edit();
                // The département number is the value stored, and it is compared against getNumero
                // when rows are bound.
                editor.putString("FilterDepartement", dataDpt.get(holder.getBindingAdapterPosition()).getNumero());
                editor.apply();
                activity.onBackPressed();
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts whichever list the flag selects. The other list stays empty.
        return this.communes ? dataCommune.size() : dataDpt.size();
    }

    /**
     * Takes the new list as the full target content. With current rows [A, B, C] and new [B, D],
     * the loop removes C and then A, going backwards so indexes still to visit don't shift. addAll
     * then updates B and inserts D in sorted place. Batching merges the notifications and sends
     * them at endBatchedUpdates. An empty list removes every row.
     */
    public void replaceAllCommunes(List<Commune> communes) {
        dataCommune.beginBatchedUpdates();
        // Supprimer les éléments absents
        for (int i = dataCommune.size()-1; i >= 0; --i ) {
            final Commune commune = dataCommune.get(i);
            // Membership relies on Commune's equals, not on the areItemsTheSame callback.
            if (!communes.contains(commune)) {
                dataCommune.remove(commune);
            }
        }

        // Ajouter ou mettre à jour les éléments
        dataCommune.addAll(communes);
        dataCommune.endBatchedUpdates();
    }

    /**
     * Same remove-then-merge steps as replaceAllCommunes, applied to départements.
     */
    public void replaceAllDpt(List<Departement> dpt) {
        dataDpt.beginBatchedUpdates();
        // Supprimer les éléments absents
        for (int i = dataDpt.size()-1; i >= 0; --i ) {
            final Departement departement = dataDpt.get(i);
            if (!dpt.contains(departement)) {
                dataDpt.remove(departement);
            }
        }

        // Ajouter ou mettre à jour les éléments
        dataDpt.addAll(dpt);
        dataDpt.endBatchedUpdates();
    }

    /**
     * Holds one inflated row and its radio button. The display overloads refill it for either kind
     * of item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        Departement currentDepartement;
        Commune currentCommune;

        SharedPreferences settings;

        RadioButton radioButton;

        public ViewHolder(View view) {
            super(view);
            radioButton = view.findViewById(R.id.radioButton);
        }

        /**
         * Renders text such as "Ain (01)". The checked state is set on every bind because a
         * recycled row would otherwise keep the state from its previous item.
         */
        public void display(Departement departement, SharedPreferences settings) {
            this.currentDepartement = departement;
            this.settings = settings;
            radioButton.setText(String.format("%s (%s)", departement.getNom(), departement.getNumero()));

            // Vérifie département déjà sélectionné
            String departementFilter = settings.getString("FilterDepartement", null);
            radioButton.setChecked(departementFilter != null && departementFilter.equals(departement.getNumero()));
        }

        /**
         * With nothing stored, the default 0 is compared, so a row is checked only when its code
         * INSEE equals the stored value.
         */
        public void display(Commune commune, SharedPreferences settings) {
            this.currentCommune = commune;
            this.settings = settings;
            radioButton.setText(String.format("%s (%s)", commune.getNom(), commune.getCodePostal()));

            // Vérifie la ville déjà sélectionnée
            int filterCommune = settings.getInt("FilterCity", 0);
            radioButton.setChecked(filterCommune == commune.getCodeINSEE());
        }
    }
}
