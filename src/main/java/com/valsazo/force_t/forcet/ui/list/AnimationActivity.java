/*
 * Shows the detail screen for one Animation passed in through the launching Intent. onCreate reads
 * it from the EXTRA_ANIMATION extra and fills the collapsing toolbar title, the image, the partner
 * line, the description, the link and the organiser block. It then hands the animation's schedule
 * array to a HoraireAdapter for the list. Each optional field whose value is null has its view set
 * to GONE instead of being filled. The options menu's share action reuses the Animation kept in
 * the field.
 */
package com.valsazo.force_t.forcet.ui.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsazo.force_t.forcet.R;
import com.valsazo.force_t.forcet.model.Animation;
import com.squareup.picasso.Picasso;

import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout;

public class AnimationActivity extends AppCompatActivity {
    /**
     * Intent extra key under which callers, such as the row click in AnimationAdapter, put a
     * Serializable Animation; onCreate reads it back with the same key.
     */
    public static final String EXTRA_ANIMATION = "extraAnimation";
    RecyclerView myRecycler;
    /**
     * Set once in onCreate and read again by onOptionsItemSelected when sharing.
     */
    Animation animation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout, which brings its own
        // Toolbar, is built with it.
        setTheme(R.style.AppThemeNoToolbar);
        setContentView(R.layout.activity_animation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The extra must be present, because getNom is called on the result straight away and a
        // launch without it ends in a NullPointerException.
        animation = (Animation) getIntent().getSerializableExtra(EXTRA_ANIMATION);
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(animation.getNom());
        collapsingToolbarLayout.setExpandedTitleColor(ContextCompat.getColor(this, android.R.color.white));
        myRecycler = findViewById(R.id.recyclerView);

        ImageView image = findViewById(R.id.image);
        TextView description = findViewById(R.id.description);
        // The default drawable is set first. It stays as the image when there is no photo, and it
        // shows until Picasso replaces it when there is one.
        image.setImageResource(R.drawable.default_image);
        if (animation.getPhoto() != null) {
            Picasso.get()
                    .load(animation.getPhoto())
                    .into(image);
        }
        TextView partenaire = findViewById(R.id.partenaire);
        if (animation.getPartenaire() != null) {
            // The partner's name is inserted into the partenariat format string resource.
            partenaire.setText(getString(R.string.partenariat, animation.getPartenaire().getNom()));
        } else {
            partenaire.setVisibility(View.GONE);
        }
        description.setText(animation.getDescription());

        String link = animation.getUrl();
        TextView linkView = findViewById(R.id.url);
        if (link != null) {
            linkView.setText(link);
        } else {
            linkView.setVisibility(View.GONE);
        }
        String orgaNom = animation.getOrgaNom();
        String orgaTel = animation.getOrgaTel();
        String orgaMail = animation.getOrgaEmail();
        TextView orgaNomView = findViewById(R.id.orgaName);
        TextView orgaTelView = findViewById(R.id.orgaTel);
        TextView orgaMailView = findViewById(R.id.orgaEmail);
        // When none of the three organiser values exists, the section heading is hidden along with
        // the three fields; otherwise only the missing fields are hidden.
        if (orgaNom == null && orgaTel == null && orgaMail == null) {
            findViewById(R.id.orga).setVisibility(View.GONE);
            orgaNomView.setVisibility(View.GONE);
            orgaTelView.setVisibility(View.GONE);
            orgaMailView.setVisibility(View.GONE);
        } else {
            if (orgaNom != null) {
                orgaNomView.setText(orgaNom);
            } else {
                orgaNomView.setVisibility(View.GONE);
            }
            if (orgaTel != null) {
                orgaTelView.setText(orgaTel);
            } else {
                orgaTelView.setVisibility(View.GONE);
            }
            if (orgaMail != null) {
                orgaMailView.setText(orgaMail);
            } else {
                orgaMailView.setVisibility(View.GONE);
            }
        }

        //use a linear layout manager
        myRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets both the schedules and the animation so each row can put the
        // animation's name and link into calendar entries.
        HoraireAdapter myAdapter = new HoraireAdapter(animation.getHoraires(), animation);
        myRecycler.setAdapter(myAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.animation_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
            // Shares getLink, not the getUrl value shown on screen, as plain text with the name as
            // title. The chooser lets the user pick the target app and is given no title of its
            // own.
            case R.id.action_share:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, animation.getLink());
                shareIntent.putExtra(Intent.EXTRA_TITLE, animation.getNom());
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, null));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
