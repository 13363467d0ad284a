/*
 * Feeds a RecyclerView with Animation rows kept in a SortedList, whose callback forwards each
 * insert, removal, move and change to the matching RecyclerView notify call. A row shows the type
 * icon, the name and the town, plus the distance to the animation's first schedule when a Location
 * is known. Tapping a row opens AnimationActivity for the animation bound to it at that moment.
 * The add, remove and replaceAll methods change the list and leave the notifications to the
 * SortedList.
 */
package com.valsazo.force_t.forcet.ui.list;

import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.valsazo.force_t.forcet.R;
import com.valsazo.force_t.forcet.model.Animation;

import java.util.List;
import java.util.Locale;

public class AnimationAdapter extends RecyclerView.Adapter<AnimationAdapter.ViewHolder> {
    /**
     * Public so callers can read it; changes should go through the methods below so the adapter is
     * notified through the callback.
     */
    public SortedList<Animation> data;
    Location location;
    /**
     * The initial items go through replaceAll, which on the still-empty list simply adds them. A
     * null location means no distance is shown on any row.
     */
    public AnimationAdapter(List<Animation> items, Location location) {
        data = new SortedList<>(Animation.class, new SortedList.Callback<Animation>() {
            @Override
            public int compare(Animation o1, Animation o2) {
                return 0;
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
            public boolean areContentsTheSame(Animation oldItem, Animation newItem) {
                // Two entries count as having the same contents when their names are equal; this
                // decides whether onChanged fires for an item already present.
                return oldItem.getNom().equals(newItem.getNom());
            }

            @Override
            public boolean areItemsTheSame(Animation item1, Animation item2) {
                // Identity, not equals: only the very same object counts as the same item.
                return item1 == item2;
            }
        });
        replaceAll(items);
        this.location = location;

    }

    @Override
    public AnimationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.animation_row, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.display(data.get(position), location);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView nom;
        private final TextView distance;
        private final ImageView image;
        private final TextView ville;
        /**
         * Set by display so the click listener, created once per holder, opens whichever animation
         * the recycled holder shows at click time.
         */
        private Animation currentAnimation;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            nom = view.findViewById(R.id.nom);
            ville = view.findViewById(R.id.ville);
            distance = view.findViewById(R.id.distance);
            view.setOnClickListener(v -> {
                Intent i = new Intent(v.getContext(), AnimationActivity.class);
                i.putExtra(AnimationActivity.EXTRA_ANIMATION, currentAnimation);
                v.getContext().startActivity(i);
            });
        }

        public void display(Animation animation, Location location) {
            currentAnimation = animation;
            image.setImageResource(animation.getType().getImage());
            nom.setText(animation.getNom());
            ville.setText(animation.getCommune());
            // Cleared first so a recycled row never keeps the previous animation's distance when
            // this one has no schedule or no location.
            distance.setText(null);
            // The distance is measured in metres to the first schedule's location only.
            if (animation.getHoraires().length > 0 && location != null) {
                float dist = location.distanceTo(animation.getHoraires()[0].getLocation());
                // Under 1 km it prints whole metres (742.3 gives "742 m"). Under 100 km it prints
                // one decimal with the French comma (12345 gives "12,3 km"). Beyond that it prints
                // whole kilometres (250000 gives "250 km").
                if (dist < 1000) {
                    distance.setText(String.format(Locale.FRANCE, "%.0f m", dist));
                } else if (dist < 100 * 1000) {
                    distance.setText(String.format(Locale.FRANCE, "%.1f km", dist / 1000));
                } else {
                    distance.setText(String.format(Locale.FRANCE, "%.0f km", dist / 1000));
                }
            }
        }
    }

    public void add(Animation data) {
        this.data.add(data);
    }

    public void remove(Animation data) {
        this.data.remove(data);
    }

    public void add(List<Animation> items) {
        this.data.addAll(items);
    }
    public void remove(List<Animation> items) {
        // Batching merges the removals into fewer callback notifications, which are sent at
        // endBatchedUpdates.
        this.data.beginBatchedUpdates();
        for (Animation item: items) {
            data.remove(item);
        }
        this.data.endBatchedUpdates();
    }

    public void replaceAll(List<Animation> items) {
        this.data.beginBatchedUpdates();
        // Walking from the end keeps the indexes still to visit valid after each removal. Only
        // entries missing from items, judged by equals through contains, are removed; addAll then
        // adds or updates the rest within the same batch.
        for (int i = data.size() - 1; i >= 0; i--) {
            final Animation model = data.get(i);
            if (!items.contains(model)) {
                data.remove(model);
            }
        }
        this.data.addAll(items);
        this.data.endBatchedUpdates();
    }
}
