/*
 * Detail screen built on the list activity. It shows the fragment picked by the item id passed in
 * the launching intent, and puts the passed title on a title view. Tapping that view calls
 * showRemainingCountdown for the same id.
 */
package com.dev.biorower.activities.master_detail;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dev.biorower.R;

public class ActivityMDDetail extends ActivityMDList {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_md_detail);
        // Defaults to 1 when the intent carries no item_id.
        final int itemId = getIntent().getIntExtra("item_id", 1);

        // The fragment is added only on a fresh start, so after recreation the fragment the
        // framework restores is not replaced by a new one.
        if (savedInstanceState == null) {
            SettingsFragment fragment  = getDetailFragment(itemId);
            if (fragment != null)
                getFragmentManager().beginTransaction().replace(R.id.item_detail_container,fragment).commit();
        }

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        if(tvTitle!=null){
            tvTitle.setText(getIntent().getStringExtra("item_title"));
            tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRemainingCountdown(itemId);
                }
            });
        }
    }
}
