/*
 * Builds the settings screen in code rather than from a layout: a padded vertical layout holding a
 * title and a radio group of three choices. The group's first check is read from the edition
 * preferences, and each later change is written straight back to them.
 */
package com.zalvitro.androidreader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import air.com.yudu.ReaderAIR3217861.R;

import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.preferences.EditionPreferences;

/**
 * The settings screen. Its one setting is the remembered answer of the edition dialog: ask each
 * time, open live or download.
 */
public class SettingsFragment extends Fragment {
    /**
     * Each constant is also a radio button id, because button i gets id ASK + i, so CHOICES must
     * stay in this order: index 0 → id 1 (ask), index 1 → id 2 (live), index 2 → id 3 (download).
     */
    private static final int ASK = 1, LIVE = 2, DOWNLOAD = 3;
    private static final int[] CHOICES = {
            R.string.settings_edition_ask, R.string.settings_edition_live, R.string.settings_edition_download};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final EditionPreferences preferences = Reader.getPreferences().getEditionPreferences();
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; with a density of 2.0 this gives 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(requireContext());
        title.setText(R.string.settings_edition_choice);
        layout.addView(title);

        RadioGroup group = new RadioGroup(requireContext());
        for (int i = 0; i < CHOICES.length; i++) {
            RadioButton button = new RadioButton(requireContext());
            button.setId(ASK + i);
            button.setText(CHOICES[i]);
            group.addView(button);
        }
        // Live is tested before download, and any other stored mode, the default included, shows
        // ask.
        group.check(preferences.shouldOpenLive() ? LIVE : preferences.shouldDownload() ? DOWNLOAD : ASK);
        // The listener is set after the first check(), so showing the stored choice does not write
        // it back.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == LIVE) {
                    preferences.rememberOpenLive();
                } else if (checkedId == DOWNLOAD) {
                    preferences.rememberDownload();
                } else {
                    // Only ASK reaches this branch, which resets the preference to asking each
                    // time.
                    preferences.forget();
                }
            }
        });
        layout.addView(group);
        return layout;
    }
}
