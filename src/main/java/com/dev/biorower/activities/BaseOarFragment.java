/*
 * Shows a live calibration signal as a curve graph with a raw-value readout and four function
 * buttons, for subclasses that choose which data channel to plot. onCreateView inflates the layout
 * and runs initFragment. It then wires the buttons to onButtonClick with indexes 0 to 3, builds
 * the CurveGraph through setupSignalModel and draws the first values through reloadData, refresh
 * and updateValue. After that, events carrying code 33 call updateValue again, at most once per
 * 100 ms, while holding the device listener's monitor. getSignalData throws here, so only a
 * subclass that overrides it can build the view.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.calendar.CurveGraph;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.graph.GraphAxisModel;
import com.dev.biorower.views.graph.GraphView;

public class BaseOarFragment extends BaseCalibFragment {
    /**
     * Time of the last throttled refresh in milliseconds derived from System.nanoTime; 0 means no
     * refresh has happened since the view was created.
     */
    long lastUpdateTime;

    TextView valueText;
    TextView percentText;

    LinearLayout buttonsLayout;
    Button buttonF0;
    Button buttonF1;
    Button buttonF2;
    Button buttonF3;

    GraphView signalGraph;
    GraphAxisModel graphModel;

    public short[] getSignalData() {
        throw null;
    }

    /**
     * Tells the graph model its scale changed so the view redraws; subclasses call this first and
     * then write their own readout text.
     */
    public void updateValue() {
        graphModel.notifyScaleChanged();
    }

    @Override
    public void onCalibrationChanged() {
        updateValue();
    }

    @Override
    public void onEvent(IntBitSet e, Object arg) {
        super.onEvent(e, arg);

        if (e.contains(33)) {
            // The first code-33 event after onCreateView resets lastUpdateTime refreshes at once.
            boolean needsUpdate = lastUpdateTime == 0;
            if (!needsUpdate) {
                // Example: last refresh at 1000 ms; an event at 1050 ms gives 50 and is skipped,
                // one at 1120 ms gives 120 and refreshes. A negative difference never refreshes.
                long elapsedTime = System.nanoTime() / 1000000 - lastUpdateTime;
                // refresh at most every 100 ms
                if (elapsedTime >= 0 && 100L <= elapsedTime)
                    needsUpdate = true;
            }
            if (needsUpdate) {
                // updateValue runs inside the device listener's monitor, so it cannot overlap
                // other code that synchronizes on the same listener object.
                synchronized (activity.app.service.deviceListener) {
                    if (needsUpdate)
                        updateValue();
                }

                // The timestamp is taken after updateValue returns, so the 100 ms gap is measured
                // from the end of the last refresh.
                lastUpdateTime = System.nanoTime() / 1000000;
            }
        }
    }

    @Override
    public void reloadData() {
        refresh();
    }

    public void onButtonClick(int index) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_calib_gyro_magnet_angle, container, false);

        // initFragment must run before the signal model and the reset that follow.
        initFragment();

        // Reset on each view creation so the next code-33 event is not throttled against an
        // earlier view's timestamp.
        lastUpdateTime = 0;

        valueText = (TextView) view.findViewById(R.id.tvCurrValue);
        percentText = (TextView) view.findViewById(R.id.tvCurrValuePercent);

        ImageButton buBack = (ImageButton) view.findViewById(R.id.buBack);

        valueText.setTypeface(activity.typeface);
        percentText.setTypeface(activity.typeface);

        buttonsLayout = (LinearLayout) view.findViewById(R.id.lyButtons);
        buttonF0 = (Button) view.findViewById(R.id.buF0);
        buttonF1 = (Button) view.findViewById(R.id.buF1);
        buttonF2 = (Button) view.findViewById(R.id.buF2);
        buttonF3 = (Button) view.findViewById(R.id.buF3);

        buttonF0.setTypeface(activity.typeface);
        buttonF1.setTypeface(activity.typeface);
        buttonF2.setTypeface(activity.typeface);
        buttonF3.setTypeface(activity.typeface);

        buttonF0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(0);
            }
        });

        buttonF1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(1);
            }
        });

        buttonF2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(2);
            }
        });

        buttonF3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(3);
            }
        });

        TextView tvCurrent = (TextView) view.findViewById(R.id.tvCurrent);
        tvCurrent.setTypeface(activity.typeface);

        signalGraph = (GraphView) view.findViewById(R.id.gvSignal);
        signalGraph.setTypeface(activity.typeface);

        // Must run before setModel below, because this is what assigns graphModel.
        setupSignalModel();

        signalGraph.setModel(graphModel);

        reloadData();

        return view;
    }

    /**
     * The local CurveGraph shadows the field and is only published to graphModel once its samples
     * and values are set.
     */
    public void setupSignalModel() {
        CurveGraph graphModel = new CurveGraph();
        graphModel.samples = activity.app.service.deviceListener.calibrationManager.data;
        graphModel.values = getSignalData();
        this.graphModel = graphModel;
    }

    public void refresh() {
        updateValue();
    }
}
