/*
 * Starts the app's long-running service at creation and binds to it through a wrapper connection
 * that sets up the shared ServiceApp under a lock: it initializes the service, starts its UDP and
 * TCP servers and loads the workouts, all before the caller's own callback runs. The service field
 * stays null until that first bind completes, so the notification methods check for null before
 * using it. Events arrive as sets of integer ids and go to every registered ServiceEventListener.
 * The listener list is created in onCreate, so it must exist before any dispatchEvent call.
 */
package com.dev.biorower;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import java.util.HashMap;

import androidx.core.app.NotificationCompat;

import com.dev.biorower.activities.ActivityMain;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.ServiceApp;
import com.dev.biorower.app.workout.WorkoutSetLoader;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.ListenerList;

public class BiorowerApp extends Application {

    private final Object lock = new Object();
    public ServiceApp service;
    public ServiceListenerList listeners;
    /**
     * Screen states by activity class, kept while the app runs (see ActivityContext.initState).
     */
    public final HashMap<Class<?>, ActivityState> states = new HashMap<>();

    /**
     * DeviceModeConfig keeps the device mode in static fields, so this one instance always reads
     * the current values.
     */
    private final AppUtils.DeviceModeConfig deviceCapabilities = new AppUtils.DeviceModeConfig();

    // Wraps the caller's connection so the shared service is set up once on first bind.
    public ServiceConnection connectService(Context context, final ServiceConnection connection) {
        ServiceConnection wrapper = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The lock makes the null check and the setup one step, so two bindings that
                // complete together still initialize the service and start its servers only once.
                synchronized (lock) {
                    if (service == null) {
                        ServiceApp s = ((ServiceApp.LocalBinder) binder).getService();
                        s.init(BiorowerApp.this);
                        // Assigned only after init, so a non-null value seen under the lock means
                        // setup has finished.
                        service = s;
                        service.deviceListener.startUdpServer();
                        service.deviceListener.startTcpServer();
                        // Installs the built-in workouts once per workout set version.
                        WorkoutSetLoader.loadWorkoutSet(BiorowerApp.this);
                    }
                }
                // The caller's callback is forwarded on every connect, including those after the
                // first, and always after the shared setup.
                connection.onServiceConnected(name, binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                connection.onServiceDisconnected(name);
            }
        };
        // BIND_AUTO_CREATE creates the service if it isn't running. The wrapper is returned
        // because unbindService in disconnectService must receive the same object that was bound.
        context.bindService(new Intent(context, (Class<?>) ServiceApp.class), wrapper, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        return wrapper;
    }

    /**
     * NotificationChannel exists only from API 26, so startForegroundNotification calls this only
     * on Oreo and later. Creating a channel again with the same id doesn't add a second channel.
     * An empty id is returned when there is no NotificationManager.
     */
    @TargetApi(26)
    public String ensureNotificationChannel() {
        String channelId = "";
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            channelId = "com.dev.biorower.BiorowerApp";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Biorower Service", NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return channelId;
    }

    public AppUtils.DeviceModeConfig getDeviceCapabilities() {
        return deviceCapabilities;
    }

    public void dispatchEvent(Object data, IntBitSet events) {
        listeners.dispatch(events, data);
    }

    public void dispatchEvent(Object data, int[] ids) {
        // Packs the loose ids into a bit set so all listeners receive one set for the whole call.
        IntBitSet events = IntBitSet.of(ids);
        listeners.dispatch(events, data);
    }

    /**
     * A call with only ids dispatches with null data.
     */
    public void dispatchEvent(int... ids) {
        dispatchEvent(null, ids);
    }


    public void stopForegroundNotification() {

        // Does nothing until the first bind has set service.
        if (service != null) {
            service.stopForeground(true);
        }
    }

    public void disconnectService(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    public void startForegroundNotification() {
        if (service != null) {
            // Below Oreo, NotificationCompat ignores the channel id, so an empty one is passed.
            String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ensureNotificationChannel() : "";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setSmallIcon(R.drawable.png_biorower_24)
                    .setWhen(0L)
                    .setContentTitle(getText(R.string.app_name))
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ActivityMain.class), PendingIntent.FLAG_IMMUTABLE));
            // Every call posts under the same notification id, so a repeated call replaces the
            // earlier notification instead of adding one.
            service.startForeground(1000010, builder.build());
        }
    }

    public void startAppService() {
        startService(new Intent(this, ServiceApp.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        listeners = new ServiceListenerList();
        // Cleared so that the first bind afterwards runs the one-time setup in connectService.
        service = null;
        // A started service keeps running after activities unbind, until it is stopped.
        startAppService();
    }

    public interface ServiceEventListener {
        void onEvent(IntBitSet events, Object data);
    }

    public class ServiceListenerList extends ListenerList<ServiceEventListener> {

        /**
         * An empty set returns at once without taking the lock. Otherwise the list size is read
         * once and each listener is called in index order while the list is held locked.
         */
        protected void dispatch(IntBitSet events, Object data) {
            if (!events.isEmpty()) {
                synchronized (listeners) {
                    int count = listeners.size();
                    for (int i = 0; i < count; i++) {
                        listeners.get(i).onEvent(events, data);
                    }
                }
            }
        }

    }

}
