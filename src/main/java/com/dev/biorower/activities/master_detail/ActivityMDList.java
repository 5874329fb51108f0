package com.dev.biorower.activities.master_detail;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.BatteryWarningActivity;

import java.util.ArrayList;

/**
 * Settings list. Its rows are the pages held in app.service.items; a click opens the page in
 * ActivityMDDetail. A page that closes the app returns 10 (launcher icon enabled) or 11 (disabled)
 * through closeApp, and this list passes that result on to ActivityMain.
 */
public class ActivityMDList extends BatteryWarningActivity implements FragmentMDList.Callbacks {
    /**
     * One settings page. The instances in app.service.items describe the pages and keep their
     * title-tap countdown; the page shown in ActivityMDDetail is a new instance of the same class.
     * A page subclass adds its entries in addPreferences.
     */
    public static class SettingsFragment extends PreferenceFragment {
        public int pageId;
        public int titleId;
        /**
         * Title taps left before the page's hidden entries are unlocked; 0 once unlocked.
         */
        public int tapsRemaining = 7;

        public void setPage(int pageId, int titleId) {
            this.pageId = pageId;
            this.titleId = titleId;
            Bundle args = new Bundle();
            args.putInt("item_id", pageId);
            args.putInt("item_title_id", titleId);
            setArguments(args);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                pageId = getArguments().getInt("item_id");
                titleId = getArguments().getInt("item_title_id");
            }
            rebuild();
        }

        /**
         * Replaces the page's entries with those addPreferences adds now.
         */
        public void rebuild() {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            addPreferences(screen);
            setPreferenceScreen(screen);
        }

        /**
         * Adds this page's entries; entries kept hidden until the title-tap countdown has run out
         * are added only when isUnlocked() is true.
         */
        protected void addPreferences(PreferenceScreen screen) {
        }

        public boolean isUnlocked() {
            ActivityMDList host = (ActivityMDList) getActivity();
            SettingsFragment page = host != null ? host.findPage(pageId) : null;
            return page != null && page.tapsRemaining <= 0;
        }
    }

    /**
     * Adds the settings pages to an empty app.service.items, each with setPage(id, title).
     */
    protected void addPages(ArrayList<SettingsFragment> pages) {
    }

    public SettingsFragment findPage(int itemId) {
        for (SettingsFragment page : app.service.items)
            if (page.pageId == itemId)
                return page;
        return null;
    }

    /**
     * A new fragment for the page with this id, or null when there is none.
     */
    public SettingsFragment getDetailFragment(int itemId) {
        SettingsFragment page = findPage(itemId);
        if (page == null)
            return null;
        SettingsFragment fragment = (SettingsFragment) Fragment.instantiate(this, page.getClass().getName());
        fragment.setPage(page.pageId, page.titleId);
        return fragment;
    }

    /**
     * Counts a tap on the page title. When the count runs out the shown page is rebuilt with its
     * hidden entries; the last few taps show how many are left.
     */
    public void showRemainingCountdown(int itemId) {
        SettingsFragment page = findPage(itemId);
        if (page == null || page.tapsRemaining <= 0)
            return;
        page.tapsRemaining--;
        if (page.tapsRemaining == 0) {
            Fragment shown = getFragmentManager().findFragmentById(R.id.item_detail_container);
            if (shown instanceof SettingsFragment)
                ((SettingsFragment) shown).rebuild();
        } else if (page.tapsRemaining <= 3)
            showToast(getResources().getString(R.string.TapsRemaining, page.tapsRemaining), Toast.LENGTH_SHORT);
    }

    /**
     * Ends the settings screens and tells ActivityMain to close the app with the launcher icon
     * enabled (10) or disabled (11).
     */
    public void closeApp(boolean launcherEnabled) {
        setResult(launcherEnabled ? 10 : 11);
        finish();
    }

    @Override
    public void onItemSelected(int id) {
        SettingsFragment page = findPage(id);
        if (page != null)
            startActivityForResult(new Intent(context, ActivityMDDetail.class)
                    .putExtra("item_id", id)
                    .putExtra("item_title", getString(page.titleId)), 10321);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10321 && (resultCode == 10 || resultCode == 11)) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (app.service.items.isEmpty())
            addPages(app.service.items);
        // ActivityMDDetail sets its own layout.
        if (this instanceof ActivityMDDetail)
            return;
        setContentView(R.layout.activity_md_list);
        setHeaderTitle(R.string.SETTINGS);
        FragmentMDList list = (FragmentMDList) getFragmentManager().findFragmentById(R.id.item_list);
        list.setListAdapter(new ArrayAdapter<SettingsFragment>(this, android.R.layout.simple_list_item_activated_1, android.R.id.text1, app.service.items) {
            @Override
            public long getItemId(int position) {
                return getItem(position).pageId;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView text = (TextView) super.getView(position, convertView, parent);
                text.setTypeface(typeface);
                text.setText(getItem(position).titleId);
                return text;
            }
        });
    }
}
