/*
 * Drives a force calibration screen: the user collects points, each pairing a reference value with
 * a raw sensor signal, edits them, and fits a polynomial that maps signal to value times the
 * inboard setting. addPoint, removePoint, clearPoints and the two point editors change the points
 * list, and edits re-run calculate by clicking the calculate button. calculate fills the
 * coefficients list through a least-squares solver. The points and coefficients lists are handed
 * to the polynomial graph by reference, so each change shows after notifyScaleChanged. A live
 * signal graph reads the calibration manager's shared sample data and is redrawn at most every 100
 * ms. The updatingText flag stops the editors' watchers from writing back values that code has
 * just filled in.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.CalibPoint;
import com.dev.biorower.app.calendar.BalanceGraph2;
import com.dev.biorower.app.calendar.CurveGraph;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.MatrixSolver;
import com.dev.biorower.views.EditTextWCaption;
import com.dev.biorower.views.graph.GraphView;

import java.util.ArrayList;

public class CalibrationForceFragment extends BaseCalibFragment {
    /**
     * Polynomial degree; the coefficient list counts as complete only when it holds degree + 1
     * entries.
     */
    int degree;
    /**
     * Kept sorted by value by addPoint; each point's highlighted flag marks the single selected
     * row.
     */
    ArrayList<CalibPoint> points;
    /**
     * Filled by calculate and read in reverse order by PolynomialAdapter.
     */
    ArrayList<Double> coefficients;
    /**
     * Time of the last signal redraw in milliseconds; 0 means no redraw yet.
     */
    long lastSampleTime;
    TextView currentValueView;
    TextView currentPercentView;
    TextView forceValueView;
    EditTextWCaption valueEdit;
    EditTextWCaption signalEdit;
    EditTextWCaption inboardEdit;
    ListView pointsList;
    CalibPointsAdapter pointsAdapter;
    GraphView signalGraph;
    CurveGraph signalModel;
    Button setCurrentButton;
    Button setZeroButton;
    Button editButton;
    Button calculateButton;
    Button exportButton;
    Button sendReportButton;
    Button loadFromSensorButton;
    Button sendToSensorButton;
    GraphView polynomialGraph;
    BalanceGraph2 polynomialModel;
    ListView polynomialList;
    PolynomialAdapter polynomialAdapter;
    /**
     * True while code fills the editors, so their watchers ignore that change.
     */
    boolean updatingText;

    @Override
    public void onCalibrationChanged() {
        refreshSignal();
    }

    /**
     * Inserts before the first point whose value is greater than or equal to the new one. Example:
     * with values [1, 3, 5], adding 3 lands at index 1, ahead of the old 3, and adding 7 is
     * appended at index 3.
     */
    @Override
    public void addPoint(double value, int signal) {
        CalibPoint point = new CalibPoint(value, signal);
        // keep the points sorted by value
        boolean flag = true;
        int index = 0;
        for (int i = 0, n = points.size(); i < n; i++) {
            if (points.get(i).value >= value) {
                index = i;
                points.add(i, point);
                flag = false;
                break;
            }
        }
        if (flag) {
            index = points.size();
            points.add(point);
        }
        // The new point is selected before showPoint fills the editors, so later edits apply to
        // it.
        pointsAdapter.selectPoint(index);
        showPoint(index);
        pointsAdapter.notifyDataSetChanged();
        polynomialModel.notifyScaleChanged();
    }

    @Override
    public void onEvent(IntBitSet type, Object arg) {
        super.onEvent(type, arg);
        // Throttle example: with the last redraw at 1000 ms, an event at 1050 ms is skipped and
        // one at 1120 ms redraws. A negative difference is also skipped.
        if (type.contains(33)) {
            // redraw the signal at most once every 100 ms
            boolean flag = lastSampleTime == 0;
            if (!flag) {
                long curr = System.nanoTime() / 1000000;
                long diff = curr - lastSampleTime;
                if (diff >= 0 && 100 <= diff)
                    flag = true;
            }
            if (flag) {
                // Redraws while holding the calibration manager's monitor, the same lock
                // RecallSignalsFragment takes around its redraw.
                synchronized (activity.app.service.deviceListener.calibrationManager) {
                    if (flag) {
                        refreshSignal();
                    }
                }
                // The time is taken after the redraw, so the 100 ms gap counts from when drawing
                // finished.
                lastSampleTime = System.nanoTime() / 1000000;
            }
        }
    }

    /**
     * The index must be valid. updatingText is held so filling the editors does not trigger the
     * value and signal watchers.
     */
    public void showPoint(int index) {
        CalibPoint point = points.get(index);
        updatingText = true;
        valueEdit.setText(point.valueLabel());
        signalEdit.setText(point.intLabel());
        updatingText = false;
    }

    /**
     * Removes the selected point; because that was the highlighted one, no row is selected
     * afterwards until the user picks one.
     */
    @Override
    public void removePoint() {
        int index = pointsAdapter.findSelectedIndex();
        if (index != -1) {
            points.remove(index);
            pointsAdapter.notifyDataSetChanged();
            polynomialModel.notifyScaleChanged();
        }
    }

    /**
     * Coefficients are not cleared here, so the fitted curve stays until calculate runs again.
     */
    @Override
    public void clearPoints() {
        points.clear();
        pointsAdapter.notifyDataSetChanged();
        polynomialModel.notifyScaleChanged();
    }

    /**
     * Recalibration is offered only while a point is selected, and calibration only when at least
     * one point exists.
     */
    @Override
    public void saveCalibration() {
        ActivityCalibration.CalibrationState state = activity.state;
        state.setupDialogRequested = true;
        state.allowRecalibration = pointsAdapter.findSelectedIndex() != -1;
        activity.state.allowCalibration = points.size() > 0;
        activity.showSetupDialog();
    }

    /**
     * Points with a negative signal are skipped; the signal editor stores -1 for unparsable text,
     * which drops that point from the fit. Each y value is the point's value times inboard; for
     * example, value 10 with inboard 1.2 gives 12.
     */
    public void calculate() {
        coefficients.clear();
        ArrayList x_input = new ArrayList<Double>();
        ArrayList y_input = new ArrayList<Double>();
        double inboard = getInboard();
        for (int i = 0, n = points.size(); i < n; i++) {
            CalibPoint point = points.get(i);
            int signal = point.intValue;
            if (signal >= 0) {
                x_input.add((double) signal);
                y_input.add(point.value * inboard);
            }
        }
        // With no usable points or a failed solve, coefficients stay empty, so the coefficient
        // list shows blank rows.
        if (x_input.size() > 0) {
            if (!MatrixSolver.solveLeastSquares(degree, x_input, y_input, coefficients))
                coefficients.clear();
        }
        polynomialModel.notifyScaleChanged();
        polynomialAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_calib_force, container, false);
        initFragment();
        // Reset so the first signal event after the view is created redraws at once.
        lastSampleTime = 0;
        TextView currentLabel = (TextView) view.findViewById(R.id.tvCurrent);
        TextView valuesHeader = (TextView) view.findViewById(R.id.tvListHeaderValue);
        TextView signalsHeader = (TextView) view.findViewById(R.id.tvListHeaderSignal);
        TextView inboardLabel = (TextView) view.findViewById(R.id.tvInboard);
        TextView signalsHeader2 = (TextView) view.findViewById(R.id.tvCoeffs);
        TextView calculatedForceLabel = (TextView) view.findViewById(R.id.tvCalcForce);
        currentLabel.setTypeface(activity.typeface);
        valuesHeader.setTypeface(activity.typeface);
        signalsHeader.setTypeface(activity.typeface);
        inboardLabel.setTypeface(activity.typeface);
        signalsHeader2.setTypeface(activity.typeface);
        calculatedForceLabel.setTypeface(activity.typeface);
        currentValueView = (TextView) view.findViewById(R.id.tvCurrValue);
        currentPercentView = (TextView) view.findViewById(R.id.tvCurrValuePercent);
        forceValueView = (TextView) view.findViewById(R.id.tvCalcForceValue);
        currentValueView.setTypeface(activity.typeface);
        currentPercentView.setTypeface(activity.typeface);
        forceValueView.setTypeface(activity.typeface);
        valueEdit = (EditTextWCaption) view.findViewById(R.id.etValue);
        signalEdit = (EditTextWCaption) view.findViewById(R.id.etSignal);
        valueEdit.setTypeface(activity.typeface);
        signalEdit.setTypeface(activity.typeface);
        valueEdit.setTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!updatingText) {
                    String text = s.toString();
                    int index = pointsAdapter.findSelectedIndex();
                    if (index != -1) {
                        double value = 0;
                        try {
                            value = Double.parseDouble(text.replace(",", "."));
                        } catch (Exception e) {
                        }
                        if (points.get(index).value != value) {
                            points.get(index).value = value;
                            pointsAdapter.notifyDataSetChanged();
                            calculateButton.performClick();
                        }
                    }
                }
            }
        });
        signalEdit.setTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!updatingText) {
                    String text = s.toString();
                    int index = pointsAdapter.findSelectedIndex();
                    if (index != -1) {
                        int signal = -1;
                        try {
                            signal = Integer.parseInt(text);
                        } catch (Exception e) {
                        }
                        if (points.get(index).intValue != signal) {
                            points.get(index).intValue = signal;
                            pointsAdapter.notifyDataSetChanged();
                            calculateButton.performClick();
                        }
                    }
                }
            }
        });
        inboardEdit = (EditTextWCaption) view.findViewById(R.id.etInboard);
        inboardEdit.setTypeface(activity.typeface);
        // The text is filled before the watcher is attached. "%f" gives six decimals in the
        // default locale, such as "1.000000" or "1,000000", and the watcher accepts both forms.
        updatingText = true;
        inboardEdit.setText(String.format("%f", activity.app.service.settings.getDouble("calib_inboard", 1d)));
        updatingText = false;
        inboardEdit.setTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!updatingText) {
                    String text = s.toString();
                    try {
                        double value = Double.parseDouble(text.replace(",", "."));
                        activity.app.service.settings.putDouble("calib_inboard", value);
                        polynomialModel.scale = getInboard();
                        calculateButton.performClick();
                    } catch (Exception e) {
                    }
                }
            }
        });
        pointsList = (ListView) view.findViewById(R.id.lvCalibPoints);
        pointsAdapter = new CalibPointsAdapter();
        pointsList.setAdapter(pointsAdapter);
        pointsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A tap selects the row, redraws the list to move the highlight, and loads the point
            // into the editors.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pointsAdapter.selectPoint(position);
                pointsAdapter.notifyDataSetChanged();
                showPoint(position);
            }
        });
        pointsList.setOnTouchListener(new View.OnTouchListener() {

            // A double tap on the list opens the same setup dialog as the edit button.
            private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    saveCalibration();
                    return true;
                }
            });

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        signalGraph = (GraphView) view.findViewById(R.id.gvSignal);
        signalGraph.setTypeface(activity.typeface);
        signalModel = new CurveGraph();
        // The graph shares the manager's sample buffer rather than a copy, which is why redraws
        // take the manager's lock.
        signalModel.samples = activity.app.service.deviceListener.calibrationManager.data;
        signalModel.values = readSensorData();
        signalGraph.setModel(signalModel);
        setCurrentButton = (Button) view.findViewById(R.id.buSetCurrent);
        setZeroButton = (Button) view.findViewById(R.id.buSetZero);
        editButton = (Button) view.findViewById(R.id.buEdit);
        calculateButton = (Button) view.findViewById(R.id.buCalculate);
        exportButton = (Button) view.findViewById(R.id.buExportToFile);
        sendReportButton = (Button) view.findViewById(R.id.buSendReport);
        loadFromSensorButton = (Button) view.findViewById(R.id.buLoadFromSensor);
        sendToSensorButton = (Button) view.findViewById(R.id.buSendToSensor);
        setCurrentButton.setTypeface(activity.typeface);
        setZeroButton.setTypeface(activity.typeface);
        editButton.setTypeface(activity.typeface);
        calculateButton.setTypeface(activity.typeface);
        exportButton.setTypeface(activity.typeface);
        sendReportButton.setTypeface(activity.typeface);
        loadFromSensorButton.setTypeface(activity.typeface);
        sendToSensorButton.setTypeface(activity.typeface);
        setCurrentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentValue();
            }
        });
        setZeroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setZero();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCalibration();
            }
        });
        calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculate();
            }
        });
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportToFile();
            }
        });
        sendReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport(false);
            }
        });
        // The load button is shown and wired only for a V2 link; otherwise it is hidden and has no
        // listener.
        if (activity.app.service.deviceListener.isActiveLinkV2()) {
            loadFromSensorButton.setVisibility(View.VISIBLE);
            loadFromSensorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadFromSensor();
                }
            });
        } else {
            loadFromSensorButton.setVisibility(View.GONE);
        }
        sendToSensorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToSensor();
            }
        });
        polynomialGraph = (GraphView) view.findViewById(R.id.gvPolynomial);
        polynomialGraph.setTypeface(activity.typeface);
        // The graph keeps references to these lists, so later changes to points and coefficients
        // appear after notifyScaleChanged.
        polynomialModel.sourceItems = points;
        polynomialModel.weights = coefficients;
        // The scale is read from settings once here and is updated again only by the inboard
        // watcher.
        polynomialModel.scale = getInboard();
        polynomialModel.rebuild();
        polynomialGraph.setModel(polynomialModel);
        polynomialList = (ListView) view.findViewById(R.id.lvPolynomial);
        polynomialAdapter = new PolynomialAdapter();
        polynomialList.setAdapter(polynomialAdapter);
        // Called last, after every view and model above exists.
        reloadData();
        return view;
    }

    public short[] readSensorData() {
        throw null;
    }

    public double getInboard() {
        // Defaults to 1, so without a stored setting the fit maps signal straight to the point
        // value.
        return activity.app.service.settings.getDouble("calib_inboard", 1d);
    }

    public void refreshSignal() {
        signalModel.notifyScaleChanged();
    }

    /**
     * Redraws both graphs, the live signal and the fitted polynomial.
     */
    public void refresh() {
        refreshSignal();
        polynomialModel.notifyScaleChanged();
    }

    /**
     * Shows one row per point; selection is stored on the points themselves through their
     * highlighted flag.
     */
    public class CalibPointsAdapter extends BaseAdapter {
        int highlightColor;

        public CalibPointsAdapter() {
            highlightColor = activity.getResources().getColor(R.color.br_light);
        }

        /**
         * Returns the first highlighted index, or -1 when none is highlighted.
         */
        public int findSelectedIndex() {
            for (int i = 0, n = getCount(); i < n; i++) {
                if (points.get(i).highlighted)
                    return i;
            }
            return -1;
        }

        /**
         * An index outside the list, such as -1, clears the selection.
         */
        public void selectPoint(int index) {
            for (int i = 0, n = getCount(); i < n; i++) {
                points.get(i).highlighted = (i == index);
            }
        }

        @Override
        public int getCount() {
            int n = 1;
            return points.size() * n;
        }

        @Override
        public Object getItem(int pos) {
            int n = 1;
            return points.get(pos / n);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated each time instead of reusing convertView, so rows that are not
            // selected need no background reset.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_calib_points, null);
            int n = 1;
            CalibPoint point = points.get(position / n);
            if (point.highlighted) {
                convertView.setBackgroundColor(highlightColor);
            }
            TextView value = (TextView) convertView.findViewById(R.id.tvValue);
            value.setTypeface(activity.typeface);
            value.setText(point.valueLabel());
            TextView signal = (TextView) convertView.findViewById(R.id.tvSignal);
            signal.setTypeface(activity.typeface);
            signal.setText(point.intLabel());
            convertView.setTag(point);
            return convertView;
        }
    }

    /**
     * Shows degree + 1 rows labelled A, B, C and so on, reading the coefficients in reverse. For
     * degree 2 with coefficients [c0, c1, c2], row A shows c2 and row C shows c0.
     */
    public class PolynomialAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return degree + 1;
        }

        @Override
        public Object getItem(int pos) {
            // Returns null for every row until the list holds exactly degree + 1 coefficients.
            int end = coefficients.size() - 1;
            Double value = null;
            if (end == degree) {
                value = coefficients.get(end - pos);
            }
            return value;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_polynomial, null);
            TextView xText = (TextView) convertView.findViewById(R.id.tvValue);
            xText.setTypeface(activity.typeface);
            // 65 is the code for 'A', so row 0 is A and row 1 is B.
            xText.setText(Character.toString((char) (65 + pos)));
            TextView yText = (TextView) convertView.findViewById(R.id.tvSignal);
            yText.setTypeface(activity.typeface);
            int end = coefficients.size() - 1;
            if (end == degree) {
                // Uses five decimals in the default locale; an incomplete list gives an empty cell
                // instead.
                yText.setText(String.format("%.5f", coefficients.get(end - pos)));
            } else {
                yText.setText("");
            }
            return convertView;
        }
    }
}
