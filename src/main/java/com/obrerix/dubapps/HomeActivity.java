/*
 * Builds a list of labelled actions at start and shows them in a plain ListView, and a tap runs
 * the action at the tapped index. Most actions start a screen by class, while the PDF entries run
 * their own intent. The labels and actions lists stay in step because add() always appends to
 * both.
 */
package com.obrerix.dubapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: lists each part of the app and opens the one tapped. It is the parent that
 * R.array.activity_000_classes names for every screen.
 */
public class HomeActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Parallel to actions: the label at index i belongs to the action at index i, and i is also
     * the row position on screen.
     */
    private final List<String> labels = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order of these calls is the order of the rows on screen.
        add(R.string.Audio304729_activity_title, () -> open(Audio304729.class));
        add(R.string.Podcast31601_activity_title, () -> open(Podcast31601.class));
        add(R.string.Podcast_1586950919_914b16856b_activity_title, () -> open(Podcast_1586950919_914b16856b.class));
        add(R.string.Podcast_1586951143_67fa917738_activity_title, () -> open(Podcast_1586951143_67fa917738.class));
        add(R.string.Podcast_1586951415_3ba499d676_activity_title, () -> open(Podcast_1586951415_3ba499d676.class));
        add(R.string.Podcast_1587148850_f87dff2596_activity_title, () -> open(Podcast_1587148850_f87dff2596.class));
        add(R.string.Gallery147469_activity_title, () -> open(Gallery147469.class));
        add(R.string.rss_activity_title, () -> open(RSSFeedActivity.class));
        // PDF entries are not screens; each one's runIntent is given this activity to launch from.
        add(R.string.Pdf50568_pdf, () -> new Pdf50568().runIntent(this));
        add(R.string.Pdf50569_pdf, () -> new Pdf50569().runIntent(this));
        add(R.string.Pdf50570_pdf, () -> new Pdf50570().runIntent(this));
        add(R.string.Pdf50571_pdf, () -> new Pdf50571().runIntent(this));
        add(R.string.options_menu_preferences, () -> open(PodcastPreferences.class));

        ListView list = new ListView(this);
        // The adapter shows the labels list as it stands, so all entries are added before the
        // adapter is made.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    private void add(int labelResId, Runnable action) {
        labels.add(getString(labelResId));
        actions.add(action);
    }

    private void open(Class<? extends Activity> screen) {
        startActivity(new Intent(this, screen));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position equals the index in actions because both lists were filled together by
        // add().
        actions.get(position).run();
    }
}
