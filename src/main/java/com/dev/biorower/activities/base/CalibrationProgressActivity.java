/*
 * Shows a ParamsDialog built from the current session's mode, splits, workout and index while
 * calibState.showParams is set, and closes it otherwise. A confirmed choice reaches
 * onParamSelected with the dialog's selectedIndex, and onReady calls showParamsDialog again so the
 * flag is applied.
 */
package com.dev.biorower.activities.base;

import com.dev.biorower.dialogs2.ParamsDialog;

public class CalibrationProgressActivity extends DialogActivity {
    ParamsDialog paramsDialog;
    protected CalibrationState calibState;

    public void showParamsDialog() {
        // Assumes deviceListener.session and its currentSession are set whenever showParams is
        // true.
        if(calibState.showParams) {
            paramsDialog = new ParamsDialog(activity, app.service.deviceListener.session.sessionMode, app.service.deviceListener.session.currentSession.splits, app.service.deviceListener.session.currentSession.workout, app.service.deviceListener.session.currentIndex) {
                @Override
                public void onDismissed() {
                    calibState.showParams = false;
                    paramsDialog = null;
                }

                @Override
                public void onSignInConfirmed() {
                    super.onSignInConfirmed();
                    // Reads selectedIndex through the paramsDialog field, which only onDismissed
                    // clears.
                    onParamSelected(paramsDialog.selectedIndex);
                }
            };
        } else {
            if(paramsDialog != null)
                paramsDialog.dismiss();
        }
    }

    @Override
    protected ActivityState createState() {
        return new CalibrationState();
    }

    /**
     * Does nothing here; subclasses override it to act on the chosen index.
     */
    public void onParamSelected(int index) {

    }

    @Override
    protected ActivityState initState() {
        calibState = (CalibrationState) super.initState();
        return calibState;
    }

    @Override
    protected void onReady() {
        super.onReady();
        showParamsDialog();
    }

    public static class CalibrationState extends DialogState {
        public boolean showParams = false;
    }
}
