/*
 * Lists the settings pages, opens the chosen one, and carries results between the pages, the
 * screens they open and ActivityMain. onCreate fills the shared app.service.items once with the
 * page prototypes. refreshList then shows those whose isListed is true, using the page id as the
 * row id, and onItemSelected starts ActivityMDDetail with that id for result 10321. Every result
 * first reaches this activity, which passes it on to the page shown in R.id.item_detail_container.
 * Events that change the hidden modes rebuild both the list and the shown page.
 */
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
import com.dev.biorower.app.DeviceController;
import com.dev.biorower.util.IntBitSet;

import java.util.ArrayList;

/**
 * Settings list. Its rows are the listed pages held in app.service.items (SettingsPages); a click
 * opens the page in ActivityMDDetail. A page that closes the app returns 10 (launcher icon enabled) or 11 (disabled)
 * through closeApp, and this list passes that result on to ActivityMain.
 */
public class ActivityMDList extends BatteryWarningActivity implements FragmentMDList.Callbacks {
    /**
     * One settings page. The instances in app.service.items describe the pages; the page shown in
     * ActivityMDDetail is a new instance of the same class. A page subclass adds its entries in
     * addPreferences and is rebuilt whenever it shows again, so its entries follow the settings.
     */
    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Page id given by setPage. addPages numbers the pages from 1 in list order, so GENERAL is
         * 1 and DEVICE is 2, the ids that showRemainingCountdown tests.
         */
        public int pageId;
        /**
         * String resource id of the title, shown in the list row and passed to ActivityMDDetail.
         */
        public int titleId;

        public void setPage(int pageId, int titleId) {
            this.pageId = pageId;
            this.titleId = titleId;
            // The ids also go into the arguments, so onCreate restores them when the system
            // recreates the fragment from its class name with fields at 0. Like any setArguments
            // call, this belongs before the fragment is added.
            Bundle args = new Bundle();
            args.putInt("item_id", pageId);
            args.putInt("item_title_id", titleId);
            setArguments(args);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Arguments are null for a page made without setPage, and the fields then keep what
            // they hold.
            if (getArguments() != null) {
                pageId = getArguments().getInt("item_id");
                titleId = getArguments().getInt("item_title_id");
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rebuilding on every resume makes a page that comes back from a screen it opened show
            // what that screen changed, such as the sign-in state.
            rebuild();
        }

        /**
         * Replaces the page's entries with those addPreferences adds now.
         */
        public void rebuild() {
            // A fresh screen is made each time, so entries from the last build never stay beside
            // the new ones.
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            addPreferences(screen);
            setPreferenceScreen(screen);
        }

        /**
         * Adds this page's entries.
         */
        protected void addPreferences(PreferenceScreen screen) {
        }

        /**
         * Whether the settings list shows this page.
         */
        public boolean isListed() {
            return true;
        }
    }

    /**
     * Adds the settings pages to an empty app.service.items, each with setPage(id, title).
     */
    protected void addPages(ArrayList<SettingsFragment> pages) {
        // Page prototypes that are never shown themselves; getDetailFragment makes a new instance
        // of the chosen class. The two arrays match by index, so a new page needs its title at the
        // same position.
        SettingsFragment[] all = {new SettingsPages.GeneralPage(), new SettingsPages.DevicePage(),
                new SettingsPages.AccountPage(), new SettingsPages.SensorPage()};
        int[] titles = {R.string.GENERAL, R.string.DEVICE, R.string.ACCOUNT, R.string.CALIBRATIONSENSOR};
        for (int i = 0; i < all.length; i++) {
            // Ids start at 1, which leaves 0 to the list's own title in showRemainingCountdown.
            all[i].setPage(i + 1, titles[i]);
            pages.add(all[i]);
        }
    }

    /**
     * Linear search of the prototypes for the first page with this id. It returns null when none
     * matches, which callers treat as nothing to open.
     */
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
        // Fragment.instantiate needs a public class with a public no-argument constructor, which
        // the static nested page classes have.
        SettingsFragment fragment = (SettingsFragment) Fragment.instantiate(this, page.getClass().getName());
        // Copying the ids gives the new instance the same arguments as its prototype.
        fragment.setPage(page.pageId, page.titleId);
        return fragment;
    }

    /**
     * Counts a tap on a title toward the 10 taps that switch a hidden option (DeviceController's
     * click counters, which restart after 800 ms without a tap): the list's title (itemId 0)
     * switches the settings mode that lists the calibration sensor page, the GENERAL title the
     * access to demo mode, the DEVICE title the access to the manual firmware update. The last
     * taps show how many are left.
     */
    public void showRemainingCountdown(int itemId) {
        DeviceController dc = app.service.deviceListener;
        int taps;
        switch (itemId) {
            case 0:
                dc.onSettingsClick();
                taps = dc.settingsClickCounter;
                break;
            case 1:
                dc.onExamClick();
                taps = dc.examClickCounter;
                break;
            case 2:
                // When onFrmUpdateClick returns true, the shown page is rebuilt at once, since
                // DevicePage reads manual_frm_update_access on each build.
                if (dc.onFrmUpdateClick())
                    refreshPage();
                taps = dc.clickCounter;
                break;
            default:
                return;
        }
        // Only the last taps show a count: 7 taps show 3 left, 8 show 2, and 9 show 1.
        if (taps >= 7)
            showToast(getResources().getString(R.string.TapsRemaining, 10 - taps), Toast.LENGTH_SHORT);
    }

    /**
     * Rebuilds the page shown in this screen, if any.
     */
    public void refreshPage() {
        // Anything other than a settings page in the container, or an empty container, is left
        // alone.
        Fragment shown = getFragmentManager().findFragmentById(R.id.item_detail_container);
        if (shown instanceof SettingsFragment)
            ((SettingsFragment) shown).rebuild();
    }

    /**
     * Fills the list with the pages that are listed now.
     */
    public void refreshList() {
        FragmentMDList list = (FragmentMDList) getFragmentManager().findFragmentById(R.id.item_list);
        if (list == null)
            return;
        // The filter runs on each call, so SensorPage appears or disappears as isVerbose changes.
        ArrayList<SettingsFragment> listed = new ArrayList<>();
        for (SettingsFragment page : app.service.items)
            if (page.isListed())
                listed.add(page);
        list.setListAdapter(new ArrayAdapter<SettingsFragment>(this, android.R.layout.simple_list_item_activated_1, android.R.id.text1, listed) {
            @Override
            public long getItemId(int position) {
                // The row id is the page id rather than the position, so a hidden page doesn't
                // shift the ids of the rows after it.
                return getItem(position).pageId;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // ArrayAdapter would show each item's toString, so the text is replaced with the
                // title resource and set in typeface.
                TextView text = (TextView) super.getView(position, convertView, parent);
                text.setTypeface(typeface);
                text.setText(getItem(position).titleId);
                return text;
            }
        });
    }

    /**
     * Settings mode (249), demo access and mode (250, 251), device mode and type (253, 254)
     * change what the pages show.
     */
    @Override
    public void showMessage(IntBitSet events, Object data) {
        super.showMessage(events, data);
        // Both are refreshed: the list for pages whose isListed changed, and the page for entries
        // that depend on these modes.
        if (events.containsAny(249, 250, 251, 253, 254)) {
            refreshList();
            refreshPage();
        }
    }

    /**
     * Ends the settings screens and tells ActivityMain to close the app with the launcher icon
     * enabled (10) or disabled (11).
     */
    public void closeApp(boolean launcherEnabled) {
        // The result is set before finish so that it reaches the caller.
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
        // A close result from ActivityMDDetail is passed up with the same code, so this list also
        // finishes and ActivityMain gets 10 or 11.
        if (requestCode == 10321 && (resultCode == 10 || resultCode == 11)) {
            setResult(resultCode);
            finish();
        }
        // The pages start the screens they open from this activity and get their results.
        Fragment shown = getFragmentManager().findFragmentById(R.id.item_detail_container);
        // The result is forwarded even after finish, so the shown page still sees every result.
        if (shown != null)
            shown.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The prototypes live in the service, so they are added once and outlast this activity
        // being recreated. An empty list is the only sign that they are missing.
        if (app.service.items.isEmpty())
            addPages(app.service.items);
        // ActivityMDDetail sets its own layout.
        if (this instanceof ActivityMDDetail)
            return;
        setContentView(R.layout.activity_md_list);
        setHeaderTitle(R.string.SETTINGS);
        refreshList();
        // The header title may be absent from the layout, hence the null check.
        View title = findViewById(R.id.tvHeaderTitle);
        if (title != null)
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRemainingCountdown(0);
                }
            });
    }
}
