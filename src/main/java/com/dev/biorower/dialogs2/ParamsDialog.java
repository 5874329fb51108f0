/*
 * Shows a grid for picking one lap, or one interval when mode is 3, with an extra "All" row at the
 * top. The constructor builds the labels from resources and attaches a TouchAdapter. Adapter
 * position 0 is "All", and position n maps to params index n-1. A click stores that index in
 * selectedIndex, which is -1 for "All", then dismisses the dialog and calls onSignInConfirmed() as
 * the confirm callback. In interval mode, rows also show a step description read from paramSource.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.adapter.TouchAdapter;
import com.dev.biorower.app.workout.Lap;
import com.dev.biorower.app.workout.WorkoutData;
import com.dev.biorower.app.workout.WorkoutStep;
import com.dev.biorower.dialogs.NavigationDialog;

import java.util.ArrayList;

public class ParamsDialog extends NavigationDialog {
    /**
     * Only size() and get() are used on this list, so it must be non-null before the grid asks for
     * rows.
     */
    public ArrayList<Lap> params;
    /**
     * May be null. The interval rows then show empty detail text.
     */
    public WorkoutData paramSource;
    public int mode;
    public String allLabel, unitLabel;
    /**
     * Index into params of the chosen row, or -1 for "All". It is compared with position-1 when
     * rows are bound.
     */
    public int selectedIndex;

    public ParamsDialog(Context context, int mode, ArrayList<Lap> params, WorkoutData paramSource, int selIndex) {
        super(context, R.style.DialogThemeBgd);

        setContentView(R.layout.dialog_select_params);

        this.mode = mode;
        this.params = params;
        this.paramSource = paramSource;
        this.selectedIndex = selIndex;

        showBack = true;
        showSignIn = false;
        setupViews();

        // mode 3 lists intervals, any other mode lists laps
        setTitleText(this.mode == 3?R.string.INTERVALS:R.string.LAPS);

        Resources res = context.getResources();
        allLabel = res.getString(R.string.ALL);
        unitLabel = res.getString(this.mode == 3?R.string.INTERVAL:R.string.LAP);

        final GridView gvList = findViewById(R.id.gvParams);
        if (gvList != null) {
            final TouchAdapter paramsAdapter = new ParamAdapter();
            gvList.setAdapter(paramsAdapter);

            gvList.setOnTouchListener(paramsAdapter.touchListener);
            gvList.setOnScrollListener(paramsAdapter.scrollListener);

            // The two one-pixel scrolls cancel out, so the grid ends at its starting offset.
            gvList.scrollBy(0, 1);
            gvList.scrollBy(0, -1);
        }

        // The dialog is shown from inside the constructor, so any subclass constructor code runs
        // after it is already visible.
        show();
    }

    public class ParamAdapter extends TouchAdapter {

        @Override
        public void dispatchItemClick(final View view, final int position) {
            // Position 0 ("All") becomes -1, and position 3 becomes params index 2.
            ParamsDialog.this.selectedIndex = position - 1;

            notifyDataSetChanged();

            super.dispatchItemClick(view, position);
            // The dialog is dismissed before the callback, so onSignInConfirmed() sees the updated
            // selectedIndex and a closed dialog.
            ParamsDialog.this.dismiss();
            ParamsDialog.this.onSignInConfirmed();
        }

        @Override
        public int getCount() {
            // One extra row for "All", so an empty params list still shows a single row.
            return params.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 returns Integer -1 as the "All" marker instead of a Lap.
            return position == 0 ? Integer.valueOf(-1) : params.get(position - 1);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View contentView, final ViewGroup parent) {
            // Recycled rows are reused. Inflating with a null parent means the layout_ attributes
            // on the XML root are not applied.
            if (contentView == null)
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_param, null);

            return bindView(position, contentView);
        }

        protected View bindView(final int position, final View bindView) {

            final int listPos = position - 1;

            boolean selected = listPos == ParamsDialog.this.selectedIndex;

            // step details are only shown for intervals (mode 3)
            boolean showDescription = ParamsDialog.this.mode == 3;
            bindView.setEnabled(isEnabled(position));

            final TextView tvLabel = bindView.findViewById(R.id.tvLabel);
            if (tvLabel != null) {
                tvLabel.setTypeface(ParamsDialog.this.typeface);

                // The number is the adapter position, one more than listPos, so params index 0
                // reads as unitLabel followed by " 1".
                final String text = listPos == -1 ? allLabel : unitLabel + " " + position;
                tvLabel.setText(text);
            }

            final TextView tvDetails = bindView.findViewById(R.id.tvDetails);
            if (tvDetails != null) {

                if (showDescription) {
                    tvDetails.setVisibility(View.VISIBLE);
                    tvDetails.setTypeface(ParamsDialog.this.typeface);

                    if (paramSource != null && listPos != -1) {
                        // getInterval is indexed by listPos, the same index as params.
                        WorkoutStep inv = paramSource.getInterval(listPos);
                        if (inv != null) {
                            tvDetails.setText(inv.describe());
                        }
                    } else {
                        tvDetails.setText("");
                    }
                } else {
                    tvDetails.setVisibility(View.GONE);
                }
            }

            final ImageView ivImage = bindView.findViewById(R.id.ivImage);
            if (ivImage != null) ivImage.setVisibility(View.GONE);

            final RelativeLayout lyItem = bindView.findViewById(R.id.lyItem);
            if (lyItem != null) {
                // selectedPosition, an adapter position from TouchAdapter, is checked before
                // selectedIndex, which is a params index. A row matching both therefore gets
                // br_tgray_d.
                int color = ParamsDialog.this.getContext().getResources().getColor(position == selectedPosition ? R.color.br_tgray_d :
                        (selected ? R.color.br_tgray_ddd : R.color.br_tgray_m));
                lyItem.setBackgroundColor(color);
                // Both tags hold the adapter position, not the params index.
                lyItem.setTag(position);
            }

            bindView.setTag(position);

            return bindView;
        }
    }
}
