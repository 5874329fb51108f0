package com.dev.biorower.activities.base;

public class ServiceActivity extends PermissionActivity {
    protected ServiceState serviceState;

    /**
     * Records the request in serviceState. The timer starts now only while the activity is active;
     * otherwise onResume starts it.
     */
    public void startTimer() {
        serviceState.timerEnabled = true;
        if (isActive && !app.service.deviceManager.timer.isRunning())
            app.service.deviceManager.timer.start();
    }

    /**
     * Stops the timer unconditionally and clears the flag so onResume does not restart it.
     */
    public void stopTimer() {
        serviceState.timerEnabled = false;
        app.service.deviceManager.timer.stop();
    }



    @Override
    protected ActivityState createModel() {
        return new ServiceState();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(serviceState.timerEnabled && !app.service.deviceManager.timer.isRunning())
            app.service.deviceManager.timer.start();
    }

    @Override
    protected ActivityState bindModel() {
        // createModel must return a ServiceState subclass, or this cast throws.
        serviceState = (ServiceState) super.bindModel();
        return serviceState;
    }

    public static class ServiceState extends PermissionActivity.PermissionState {
        public boolean timerEnabled = false;
    }
}
