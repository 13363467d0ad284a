/*
 * Lists the schedules of one Animation, one row per Horaire, each row showing a readable date
 * range and the schedule's address. A button on each row opens a popup menu that offers navigation
 * to the schedule's coordinates in Google Maps or a prefilled calendar insert. display stores the
 * current Horaire and Animation in the holder. The popup's listener is attached once in the
 * constructor and reads those fields when an item is picked, so it acts on whatever the holder is
 * bound to at that moment.
 */
package com.valsazo.force_t.forcet.ui.list;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valsazo.force_t.forcet.R;
import com.valsazo.force_t.forcet.model.Animation;
import com.valsazo.force_t.forcet.model.Horaire;

import java.text.DateFormat;

public class HoraireAdapter extends RecyclerView.Adapter<HoraireAdapter.ViewHolder> {
    /**
     * Indexed directly by adapter position; its length is the item count.
     */
    Horaire[] horaire;
    /**
     * Shared by every row; its name and link go into calendar entries.
     */
    Animation animation;
    HoraireAdapter(Horaire[] horaire, Animation animation) {
        this.horaire = horaire;
        this.animation = animation;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.horaire_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.display(horaire[position], animation);
    }

    @Override
    public int getItemCount() {
        return horaire.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final ImageButton button;
        private Horaire currentHoraire;
        private Animation animation;
        public ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.textView);
            button = view.findViewById(R.id.more);

            // The popup is built fresh on each click, and its menu is inflated from
            // horaire_actions only then.
            button.setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(v.getContext(), v);

                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.action_start_route:
                            // The coordinates become a google.navigation query of the form
                            // "q=lat,lng", and setPackage limits the intent to the Google Maps
                            // app.
                            Uri navigation = Uri.parse("google.navigation:q="
                                    + Uri.encode(String.valueOf(currentHoraire.getLatitude()))
                                    + "," + Uri.encode(String.valueOf(currentHoraire.getLongitude())));
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigation);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            v.getContext().startActivity(mapIntent);
                            return true;
                        case R.id.action_add_to_calendar:
                            // Start and end go in as epoch milliseconds taken from the Dates. The
                            // title is the animation's name, and the description is its link plus
                            // a fixed French note. The location repeats the address shown in the
                            // row, and the time zone is fixed to Europe/Paris.
                            Intent intent = new Intent(Intent.ACTION_INSERT)
                                    .setData(CalendarContract.Events.CONTENT_URI)
                                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, currentHoraire.getDateDebut().getTime())
                                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, currentHoraire.getDateFin().getTime())
                                    .putExtra(CalendarContract.Events.TITLE, animation.getNom())
                                    .putExtra(CalendarContract.Events.DESCRIPTION, animation.getLink() + "\n\nAjouté depuis l'application Animations Téléthon")
                                    .putExtra(CalendarContract.Events.EVENT_LOCATION, currentHoraire.getAdresse() + ", " + currentHoraire.getCodePostal() + " " + currentHoraire.getCommune())
                                    .putExtra(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Paris");
                            v.getContext().startActivity(intent);
                            return true;
                        default:
                            // Returning false leaves any other menu item unhandled.
                            return false;
                    }
                });
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.horaire_actions, popup.getMenu());
                popup.show();
            });
        }

        public void display(Horaire horaire, Animation animation) {
            currentHoraire = horaire;
            this.animation = animation;


            // The date and time formats follow the device's default locale and are built again on
            // each bind.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);

            String date;
            // The same-day check compares the long date text of start and end, not the timestamps.
            // A slot from 14:00 to 18:00 on one day becomes a single "Le … de … à …" line, while a
            // slot running past midnight gets a "Du" line and an "Au" line, each with date and
            // time.
            if (dateFormat.format(horaire.getDateDebut()).equals(dateFormat.format(horaire.getDateFin()))) {
                date = "Le " + dateFormat.format(horaire.getDateDebut())
                        + " de " + timeFormat.format(horaire.getDateDebut())
                        + " à " + timeFormat.format(horaire.getDateFin());
            } else {
                date = "Du " + dateTimeFormat.format(horaire.getDateDebut())
                        + "\nAu " + dateTimeFormat.format(horaire.getDateFin());
            }
            // The address is the schedule's own, as in the calendar location.
            textView.setText(date + "\n\n"+ horaire.getAdresse() + ", " +horaire.getCodePostal() + " " + horaire.getCommune());
        }
    }
}
