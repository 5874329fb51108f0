/*
 * requestSession records the request and sends it through the server connection; onEvent waits for
 * event 71 carrying that same PendingRequest and, once it has finished, loads the session for the
 * recall screen or marks failure. After state 3 or 4 the caller must call reset before another
 * request is accepted.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.api.request.SessionGetRequest;
import com.dev.biorower.api.request.WorkoutFileInfo;
import com.dev.biorower.app.workout.Session;
import com.dev.biorower.firmware.PendingRequest;
import com.dev.biorower.util.IntBitSet;

/**
 * Opens one session of the reports list, fetched from the server by its id. State 1 is idle, 2
 * running, 3 loaded and 4 failed; event 123 is dispatched when a request starts and when it ends,
 * with the list entry of the session (or null) as data. ready and localMode are kept for the
 * caller: ready asks for the loaded session to be uploaded rather than shown, and localMode picks
 * the upload target (true Strava, false TrainingPeaks).
 */
public class ReportsListState extends BaseController {
    public int state;
    public boolean ready;
    public boolean localMode;
    /**
     * -1 when no session is requested; compared with the list entries' fileHash.
     */
    public long sessionId;
    PendingRequest request;

    public ReportsListState(BiorowerApp app) {
        super(app);
        reset();
    }

    public void reset() {
        state = 1;
        ready = false;
        localMode = false;
        sessionId = -1;
        request = null;
    }

    /**
     * Ignored unless idle. Fails at once (state 4) when nobody is signed in or there is no
     * network.
     */
    public void requestSession(long sessionId, boolean ready, boolean localMode) {
        // Covers state 2 and also 3 and 4, so a finished request blocks new ones until reset.
        if (state != 1)
            return;
        this.sessionId = sessionId;
        this.ready = ready;
        this.localMode = localMode;
        DeviceStatusChecker user = app.service.currentUser;
        // The request is sent only with a ready user and a live connection; otherwise request
        // stays null.
        if (user != null && user.isReady() && app.service.serverConnection.isConnected()) {
            request = app.service.serverConnection.send(new SessionGetRequest(app, user.status.getIdentifier(), sessionId));
        }
        // A null returned by send also counts as failure.
        state = request != null ? 2 : 4;
        // The start event goes out even on immediate failure, so listeners learn every outcome
        // through event 123.
        app.dispatchEvent(findEntry(), new int[]{123});
    }

    @Override
    public void onEvent(IntBitSet events, Object data) {
        // The identity check skips completions of other requests; request states of 3 and above
        // are taken as finished.
        if (state == 2 && events.contains(71) && data != null && data == request && request.request.getState() >= 3) {
            // Only state 3 with priority 1 counts as success; state 3 with any other priority
            // still ends in state 4.
            Session session = request.request.getState() == 3 && request.request.priority == 1 ? ((SessionGetRequest) request.request).session : null;
            WorkoutFileInfo info = findEntry();
            if (session != null) {
                showSession(session, info);
                state = 3;
            } else {
                state = 4;
            }
            // Dropped so the finished PendingRequest is never matched again.
            request = null;
            app.dispatchEvent(info, new int[]{123});
        }
    }

    /**
     * Makes the session the one the recall screen shows, in its device mode; the list entry, if
     * any, takes its Strava and TrainingPeaks upload marks.
     */
    protected void showSession(Session session, WorkoutFileInfo info) {
        app.service.syncManager.setMode(app.service.database, session.deviceTypeMode);
        // The session is reset before loading, so nothing from the previous session is merged in.
        app.service.deviceListener.session.resetSession();
        app.service.deviceListener.session.loadSession(session, true);
        if (info != null) {
            info.uploadedToStrava = session.uploadedToStrava;
            info.uploadedToTrainingPeaks = session.uploadedToTrainingPeaks;
        }
    }

    /**
     * The entry of the loaded reports list that holds the requested session, or null.
     */
    protected WorkoutFileInfo findEntry() {
        for (WorkoutFileInfo info : app.service.deviceListener.recordQueue.items) {
            // The first entry whose fileHash equals the session id wins.
            if (info.fileHash == sessionId)
                return info;
        }
        return null;
    }
}
