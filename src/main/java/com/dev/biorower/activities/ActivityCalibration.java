/*
 * Hosts six calibration pages in a ViewPager with a matching tab strip and routes everything that
 * comes from outside the pages to them. Service events arriving in showMessage and the reset
 * signal from notifyCalibrationChanged go to every page that has been built, while the point
 * dialogs and the battery confirmation act only on the page shown when the user confirms. The
 * dialog state lives in CalibrationState, which outlives a recreation, so onReady rebuilds the
 * point actions dialog and the base class reopens the battery confirmation from the recorded
 * message id. The order of pageTitles, the getItem switch and the tab model must stay in step.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.BatteryWarningActivity;
import com.dev.biorower.dialogs.ConfirmationDialog;
import com.dev.biorower.dialogs2.CalibPointActionsDialog;
import com.dev.biorower.dialogs2.CalibPointAddDialog;
import com.dev.biorower.dialogs2.ConfirmDeleteDialog;
import com.dev.biorower.dialogs2.DeleteAllDialog;
import com.dev.biorower.dialogs2.ResetAllDialog;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.TabModel;
import com.dev.biorower.views.TabView;
import com.dev.biorower.views.util.TaggedPagerAdapter;

/**
 * Calibration of the single calibration sensor, one page per task: battery history, sensor
 * configuration, force points and polynomial, gyro, oar position and power. Service events go to
 * every page. The point actions of the force page run through the dialogs opened here.
 */
public class ActivityCalibration extends BatteryWarningActivity {

    /**
     * Tab titles in page order; its length is the page count for both the adapter and the tab
     * strip, so a new page needs a title here and a case in getItem at the same position.
     */
    static final int[] pageTitles = {R.string.act3_Battery, R.string.CONFIGURATION, R.string.FORCE,
            R.string.act3_Gyro, R.string.act3_OarPosition, R.string.act3_Power};

    /**
     * Typed view of the screen state, set by initState during super.onCreate and shared with any
     * recreated instance of this screen.
     */
    protected CalibrationState state;

    ViewPager pager;
    TabView tabView;
    CalibrationPagerAdapter pagerAdapter;
    /**
     * The open point actions dialog of this instance, or null; together with setupDialogRequested
     * it keeps showSetupDialog from opening a second one.
     */
    CalibPointActionsDialog setupDialog;

    /**
     * setupDialogRequested keeps the point actions dialog open across a recreation. The two
     * allow flags enable its Delete (a point is selected) and Delete all (points exist) actions.
     */
    public static class CalibrationState extends BatteryWarningState {
        public boolean setupDialogRequested = false;
        public boolean allowRecalibration = false;
        public boolean allowCalibration = false;
    }

    public class CalibrationPagerAdapter extends TaggedPagerAdapter {
        public CalibrationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Cases follow pageTitles: position 2 is the force page, and default serves position
            // 5, the power page.
            switch (position) {
                case 0:
                    return BatteryFragment.newInstance();
                case 1:
                    return CalibrationConfigFragment.newInstance();
                case 2:
                    return ForceFragment.newInstance();
                case 3:
                    return GyroFragment.newInstance();
                case 4:
                    return OarPositionFragment.newInstance();
                default:
                    return PowerDataFragment.newInstance();
            }
        }
    }

    public class PageTabs extends TabModel {
        @Override
        public int getTabCount() {
            return pageTitles.length;
        }

        @Override
        public String getTabText(int position) {
            return getResources().getString(pageTitles[position]);
        }
    }

    /**
     * The page on screen, or null before the pager has built it.
     */
    public BaseCalibFragment currentPage() {
        return (BaseCalibFragment) pagerAdapter.getFragment(pager.getCurrentItem());
    }

    /**
     * Opens the point actions of the force page: add, delete the selected point, delete all
     * points, reset the calibration. Each action goes to the page shown when it is chosen.
     */
    public void showSetupDialog() {
        // Opens only when the state asks for it and none is open, so calling this from onReady
        // after a recreation rebuilds the dialog once and repeated calls do nothing.
        if (!state.setupDialogRequested || setupDialog != null)
            return;
        // The two allow flags are passed as values now, so changing them later does not change the
        // actions of this open dialog.
        setupDialog = new CalibPointActionsDialog(context, state.allowRecalibration, state.allowCalibration) {
            @Override
            public void onAdd() {
                // The flag tells the add dialog whether the force page was shown when Add was
                // chosen; the point itself goes to whatever page is shown when it is confirmed.
                new CalibPointAddDialog(context, currentPage() instanceof ForceFragment) {
                    @Override
                    public void onConfirm(double value, int signal) {
                        // Looked up again at confirm time; on a page that does not override
                        // addPoint the base no-op drops the point.
                        BaseCalibFragment page = currentPage();
                        if (page != null)
                            page.addPoint(value, signal);
                    }
                };
            }

            @Override
            public void onDelete() {
                new ConfirmDeleteDialog(context) {
                    @Override
                    public void onDelete() {
                        BaseCalibFragment page = currentPage();
                        if (page != null)
                            page.removePoint();
                    }
                };
            }

            @Override
            public void onDeleteAll() {
                new DeleteAllDialog(context) {
                    @Override
                    public void onDelete() {
                        BaseCalibFragment page = currentPage();
                        if (page != null)
                            page.clearPoints();
                    }
                };
            }

            @Override
            public void onResetAll() {
                new ResetAllDialog(context) {
                    @Override
                    public void resetAll() {
                        BaseCalibFragment page = currentPage();
                        if (page != null)
                            page.baseUpdateCalibration();
                        // All pages, including the one just reset, then get onCalibrationChanged
                        // so they redraw from the cleared data.
                        notifyCalibrationChanged();
                    }
                };
            }

            @Override
            public void onDismissed() {
                // Clearing both lets a later request open a new dialog and keeps onReady from
                // reopening a dismissed one.
                state.setupDialogRequested = false;
                setupDialog = null;
            }
        };
    }

    /**
     * Asks before the battery page clears the battery levels stored in the sensor.
     */
    public void showConfirmDialog(int messageId) {
        // Goes through openDialog so the message id is recorded and createDialog below builds the
        // confirmation; after a recreation onReady rebuilds it from that id.
        openDialog(messageId);
    }

    @Override
    protected void createDialog(int resId) {
        // Only the clear battery levels message gets a confirmation with an action; every other id
        // falls through to the default message dialog.
        if (resId == R.string.ClearBatteryLevelsMsg) {
            dialog = new ConfirmationDialog(context, getResources().getString(resId)) {
                @Override
                public void onPositiveClick() {
                    BaseCalibFragment page = currentPage();
                    // clearBatteryLevels sends the clear command and then reads the levels back.
                    if (page != null)
                        page.clearBatteryLevels();
                }

                @Override
                public void onDismissed() {
                    // closeDialog clears the recorded id, so the confirmation is not rebuilt once
                    // it has been answered or dismissed.
                    closeDialog();
                }
            };
        } else
            super.createDialog(resId);
    }

    public void notifyCalibrationChanged() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            BaseCalibFragment page = (BaseCalibFragment) pagerAdapter.getFragment(i);
            if (page != null)
                page.onCalibrationChanged();
        }
    }

    @Override
    public void showMessage(IntBitSet events, Object data) {
        // The base handling runs first, then every built page gets the same events, whether it is
        // on screen or not.
        super.showMessage(events, data);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            BaseCalibFragment page = (BaseCalibFragment) pagerAdapter.getFragment(i);
            if (page != null)
                page.onEvent(events, data);
        }
    }

    @Override
    protected ActivityState createState() {
        return new CalibrationState();
    }

    @Override
    protected ActivityState initState() {
        // The cast holds because createState returns a CalibrationState and the stored state is
        // kept per activity class.
        state = (CalibrationState) super.initState();
        return state;
    }

    @Override
    protected void onReady() {
        super.onReady();
        showSetupDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        setHeaderTitle(R.string.act3_Calibration);
        setupDialog = null;

        pager = (ViewPager) findViewById(R.id.vpViewPager);
        tabView = (TabView) findViewById(R.id.tbTabMain);

        pagerAdapter = new CalibrationPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Every page stays alive, so each keeps receiving the events it draws.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        // A selected page refreshes its data each time, so a page kept alive off screen shows
        // current values when it returns.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tabView.setTab(position);
                BaseCalibFragment page = currentPage();
                if (page != null)
                    page.reloadData();
            }
        });

        tabView.setTypeface(typeface);
        tabView.setModel(new PageTabs());
        tabView.setListener(new TabView.TabListener() {
            @Override
            public void onTabSelected(int position) {
                // Moving the pager fires onPageSelected, which syncs the tab and reloads the page,
                // so tab taps and swipes take the same path.
                pager.setCurrentItem(position);
            }
        });
        tabView.setVisibility(View.VISIBLE);
    }
}
