/*
 * Keeps the deviceListener socket server in step with a timerEnabled flag in ServiceState.
 * startTimer starts the server only if the activity is active, and onResume starts it again when
 * the flag is set and it is not running.
 */
package com.dev.biorower.activities.base;

public class ServiceActivity extends PermissionActivity {
    protected ServiceState serviceState;

    public void startTimer() {
        serviceState.timerEnabled = true;
        // When inactive, only the flag is set, and onResume starts the server later.
        if (isActive && !app.service.deviceListener.socketServer.isRunning())
            app.service.deviceListener.socketServer.start();
    }

    public void stopTimer() {
        serviceState.timerEnabled = false;
        // Stops the server whether or not it is running.
        app.service.deviceListener.socketServer.stop();
    }



    @Override
    protected ActivityState createState() {
        return new ServiceState();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the server after a pause if the timer was left enabled.
        if(serviceState.timerEnabled && !app.service.deviceListener.socketServer.isRunning())
            app.service.deviceListener.socketServer.start();
    }

    @Override
    protected ActivityState initState() {
        // createState must return a ServiceState subclass, or this cast throws.
        serviceState = (ServiceState) super.initState();
        return serviceState;
    }

    public static class ServiceState extends PermissionActivity.PermissionState {
        public boolean timerEnabled = false;
    }
}
