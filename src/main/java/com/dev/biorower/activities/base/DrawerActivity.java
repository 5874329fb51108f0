/*
 * Gives activities an optional right-hand navigation drawer tied to the action bar. Each
 * setContentView call runs setupDrawer, which installs the custom action bar view and looks for
 * lyDrawerMain. When found, it builds an ActionBarDrawerToggle; the lifecycle and menu overrides
 * then forward configuration changes, state sync and home-button clicks to that toggle.
 * drawerToggle is created exactly when drawerLayout is found, so each null check on drawerLayout
 * also guards drawerToggle.
 */
package com.dev.biorower.activities.base;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;

public class DrawerActivity extends ActivityContext {
    protected DrawerLayout drawerLayout = null;
    protected ActionBarDrawerToggle drawerToggle = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerLayout != null) {
            // Pass any configuration change to the drawer toggles
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home/up click that opens the drawer; all other items go to the
        // base handling.
        if (drawerLayout != null && drawerToggle.onOptionsItemSelected(item)) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        // setupDrawer runs after every content change, so drawerLayout matches the current layout,
        // or is null when that layout has no drawer.
        super.setContentView(layoutResID);
        setupDrawer();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setupDrawer();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // drawerToggle is only set when the layout contains a drawer
        if (drawerLayout != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * Returns true only when this call opened the drawer. It returns false when it closed the
     * drawer or the layout has none.
     */
    protected boolean toggleDrawer() {
        if (drawerLayout != null) {
            if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.openDrawer(Gravity.RIGHT);
                return true;
            } else {
                drawerLayout.closeDrawer(Gravity.RIGHT);
                return false;
            }
        }
        return false;
    }

    protected void setupDrawer() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.action_bar);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        drawerLayout = findViewById(R.id.lyDrawerMain);
        if (drawerLayout != null) {
            if(AppUtils.isEnabledByDefault){
                // Replaces the lyDrawer view with the no-server drawer layout. The lyCheckIfAdded
                // lookup keeps it from being inflated again when that view is already present.
                if (findViewById(R.id.lyCheckIfAdded)==null) {
                    drawerLayout.removeView(findViewById(R.id.lyDrawer));
                    ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.navigation_drawer_no_server, drawerLayout);
                }
            }
            drawerLayout.setScrimColor(getResources().getColor(R.color.br_nav_drawer_scrim_color));
            // ActionBarDrawerToggle ties together the the proper interactions between the sliding drawer and the action bar app icon
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.OpenDrawer, R.string.CloseDrawer);
            // Registering the toggle as listener makes the action bar icon follow the drawer's
            // open and close state.
            drawerLayout.setDrawerListener(drawerToggle);
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                ImageView iv_logo = findViewById(R.id.ivLogo);
                if (iv_logo != null) {
                    iv_logo.setClickable(true);
                    iv_logo.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Logo clicks are consumed without action
                        }
                    });
                }
            }
        } else if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
    }
}
