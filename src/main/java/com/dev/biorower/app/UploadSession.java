/*
 * Runs the upload chain startStrava then startTp, where each step uploads, stops at a question by
 * reporting a phase, or passes on to the next. The activity reads the public fields after each
 * event 141: phase, each target's step, and the queued flags that mark a target as answered.
 * stravaDone and tpDone, seeded from the list entry, keep a target that already succeeded from
 * being sent again across retries. upload gzips the TCX into the file part as the request writes
 * it.
 */
package com.dev.biorower.app;

import android.text.TextUtils;
import android.util.Pair;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.api.request.SessionStravaUploadRequest;
import com.dev.biorower.api.request.SessionTpUploadRequest;
import com.dev.biorower.api.request.WorkoutFileInfo;
import com.dev.biorower.app.workout.Session;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.http.MultipartFileRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * Uploads one session as a gzipped TCX to Strava and then to TrainingPeaks, one state machine per
 * target. Every stop the user has to answer is reported with event 141 and the phase:
 * 2 Strava not linked, 4 Strava result (stravaStep), 6 TrainingPeaks not linked, 8 TrainingPeaks
 * result (tpStep), 9 done. Steps: 1 no network, 2 not linked, 3 uploaded, 4 refused by the host,
 * 5 not sent (no session or an I/O error), 6 skipped. The activity answers with
 * startStrava()/startTp() (move on; with stravaQueued/tpQueued set the target counts as handled),
 * retryStrava()/retryTp()/retryBoth() or onStravaConnected()/onTpConnected(). The calls block
 * while an upload runs, so they are made off the UI thread.
 */
public class UploadSession extends BaseController {
    // 1 idle, 3 uploading to Strava, 7 uploading to TrainingPeaks, else the phases listed above
    public int phase;
    /**
     * 0 until tried, then one of the steps listed above.
     */
    public int stravaStep;
    public int tpStep;
    /**
     * Set when the user declines to link, so the next start call passes that target by.
     */
    public boolean stravaQueued;
    public boolean tpQueued;
    /**
     * Read by the activity; true when the matching bit was set in alwaysShow.
     */
    public boolean stravaSuppressed;
    public boolean tpSuppressed;
    /** A user is signed in, so the link screens can be offered. */
    public boolean loginValid;
    /** May be null. */
    public WorkoutFileInfo fileInfo;
    public Session session;
    /** A TCX file to send instead of the session's own TCX, or null. */
    public File file;
    // 1 Strava, 2 TrainingPeaks
    public int targets;
    /**
     * Seeded from the list entry and set on success; needsStrava and needsTp then stop the target
     * from being uploaded again.
     */
    boolean stravaDone;
    boolean tpDone;

    public UploadSession(BiorowerApp app) {
        super(app);
        clearStatus();
        clearErrors();
    }

    @Override
    public void onEvent(IntBitSet events, Object data) {

    }

    /**
     * Steps and loginValid are left as they were; clearErrors resets the steps.
     */
    public void clearStatus() {
        phase = 1;
        targets = 0;
        stravaQueued = false;
        tpQueued = false;
        stravaSuppressed = false;
        tpSuppressed = false;
        stravaDone = false;
        tpDone = false;
        fileInfo = null;
        session = null;
        file = null;
    }

    public void clearErrors() {
        stravaStep = 0;
        tpStep = 0;
    }

    /**
     * targets: 1 Strava, 2 TrainingPeaks. A target outside alwaysShow has its success message
     * governed by the "show_msg_*_upload" settings (stravaSuppressed/tpSuppressed false); one
     * inside it is always confirmed. source is the Session to upload, a TCX File, or null for the
     * loaded session.
     */
    public void startUpload(int targets, int alwaysShow, WorkoutFileInfo info, Object source) {
        this.targets = targets;
        this.fileInfo = info;
        // Without a Session source the loaded session is used, even when source is a File, so that
        // session's upload marks are updated too.
        this.session = source instanceof Session ? (Session) source : app.service.deviceListener.session.currentSession;
        this.file = source instanceof File ? (File) source : null;
        // For example alwaysShow 2 sets only tpSuppressed; 3 sets both.
        stravaSuppressed = (alwaysShow & 1) != 0;
        tpSuppressed = (alwaysShow & 2) != 0;
        // A target the list entry already marks as uploaded is not sent again.
        stravaDone = info != null && info.uploadedToStrava;
        tpDone = info != null && info.uploadedToTrainingPeaks;
        DeviceStatusChecker user = app.service.currentUser;
        // With AppUtils.isEnabledByDefault a present user is enough; otherwise the user must also
        // be ready.
        loginValid = user != null && (AppUtils.isEnabledByDefault || user.isReady());
        retryBoth();
    }

    /**
     * Background upload after a session (SessionController2.uploadFile): startUpload on a worker
     * thread, limited to the targets the user has linked, so no link screen is asked for.
     */
    public void enqueue(final int targets, final int alwaysShow, final WorkoutFileInfo info, final Object source) {
        DeviceStatusChecker user = app.service.currentUser;
        // For example targets 3 with only hasName true gives linked 1, so only Strava is
        // attempted; with no user, linked is 0 and the chain goes straight to phase 9.
        final int linked = user == null ? 0 : (user.hasName() ? 1 : 0) | (user.hasAddress() ? 2 : 0);
        // Each call gets its own thread because startUpload blocks while the uploads run.
        new Thread() {
            @Override
            public void run() {
                startUpload(targets & linked, alwaysShow, info, source);
            }
        }.start();
    }

    public boolean needsStrava() {
        return (targets & 1) != 0 && !stravaDone;
    }

    public boolean needsTp() {
        return (targets & 2) != 0 && !tpDone;
    }

    /**
     * Starts over from Strava. Without a network nothing is tried: both needed targets get step 1
     * and phase 8 is reported.
     */
    public void retryBoth() {
        clearErrors();
        stravaQueued = false;
        tpQueued = false;
        // The network is checked once, before any upload; a connection lost later shows up as step
        // 4 or 5 from upload.
        if ((needsStrava() || needsTp()) && !app.service.serverConnection.isConnected()) {
            if (needsStrava()) stravaStep = 1;
            tpStep = 1;
            // Phase 8 is reported straight away, skipping the Strava question and its result.
            report(8);
            return;
        }
        startStrava();
    }

    /**
     * Uploads to Strava unless it is handled (queued), not asked for or done; then goes on to
     * TrainingPeaks.
     */
    public void startStrava() {
        // For example targets 2 makes needsStrava false, so control passes straight to startTp.
        if (stravaQueued || !needsStrava()) {
            startTp();
            return;
        }
        DeviceStatusChecker user = app.service.currentUser;
        // hasName is the Strava link test; without it the chain stops at phase 2 until the
        // activity answers.
        if (user == null || !user.hasName()) {
            stravaStep = 2;
            report(2);
            return;
        }
        // Set without a dispatch; listeners see phase 3 only if they read it during the upload.
        phase = 3;
        stravaStep = upload(StravaApi.uploadUrl(), user.status.stravaToken);
        if (stravaStep == 3) {
            stravaDone = true;
            if (fileInfo != null) fileInfo.uploadedToStrava = true;
            if (session != null) session.uploadedToStrava = true;
            // The server is told only when isEnabledByDefault is off and the list entry is known,
            // without waiting for its reply.
            if (!AppUtils.isEnabledByDefault && fileInfo != null)
                app.service.serverConnection.send(new SessionStravaUploadRequest(app, user.status.getIdentifier(), fileInfo.fileHash, true));
        }
        // After a failure stravaDone stays false, so a later startStrava without stravaQueued
        // uploads again.
        report(4);
    }

    public void retryStrava() {
        stravaStep = 0;
        stravaQueued = false;
        startStrava();
    }

    public void onStravaConnected(boolean connected) {
        if (connected) {
            retryStrava();
        } else {
            // Step 6 with queued set makes startStrava pass straight on to TrainingPeaks.
            stravaStep = 6;
            stravaQueued = true;
            startStrava();
        }
    }

    /**
     * Uploads to TrainingPeaks unless it is handled (queued), not asked for or done; then reports
     * the end (phase 9).
     */
    public void startTp() {
        if (tpQueued || !needsTp()) {
            report(9);
            return;
        }
        DeviceStatusChecker user = app.service.currentUser;
        // hasAddress is the TrainingPeaks link test, the same one enqueue uses for bit 2.
        if (user == null || !user.hasAddress()) {
            tpStep = 2;
            report(6);
            return;
        }
        phase = 7;
        tpStep = upload(TrainingPeaksApi.uploadUrl(), user.status.tpToken);
        if (tpStep == 3) {
            tpDone = true;
            if (fileInfo != null) fileInfo.uploadedToTrainingPeaks = true;
            if (session != null) session.uploadedToTrainingPeaks = true;
            if (!AppUtils.isEnabledByDefault && fileInfo != null)
                app.service.serverConnection.send(new SessionTpUploadRequest(app, user.status.getIdentifier(), fileInfo.fileHash, true));
        }
        // Reported after success or failure; the chain goes on only when the activity calls again.
        report(8);
    }

    public void retryTp() {
        tpStep = 0;
        tpQueued = false;
        startTp();
    }

    public void onTpConnected(boolean connected) {
        if (connected) {
            retryTp();
        } else {
            tpStep = 6;
            tpQueued = true;
            startTp();
        }
    }

    protected void report(int phase) {
        this.phase = phase;
        // phase is set before the dispatch so listeners read the phase being reported; the event
        // carries no data.
        app.dispatchEvent(new int[]{141});
    }

    /**
     * POSTs the session as multipart form data (data_type "tcx.gz", file part "file") with the
     * token as a Bearer header. Returns the step: 3 on HTTP 200/201, 4 on another status, 5 when
     * nothing could be sent.
     */
    protected int upload(String url, String token) {
        // Captured as finals for the anonymous writer below.
        final Session source = session;
        final File tcx = file;
        // A session or a file is needed, and an empty URL setting returns 5 before any connection.
        if ((source == null && tcx == null) || TextUtils.isEmpty(url))
            return 5;
        try {
            ArrayList<Pair<String, String>> headers = new ArrayList<>();
            headers.add(new Pair<>("Authorization", "Bearer " + token));
            MultipartFileRequest request = new MultipartFileRequest(url, headers, "UTF-8");
            request.addField("data_type", "tcx.gz");
            request.addFile("file", "session.tcx", new MultipartFileRequest.ContentWriter() {
                @Override
                public void writeTo(OutputStream out) throws IOException {
                    // Compresses only the file part as it is written into out; the data_type field
                    // stays plain.
                    GZIPOutputStream zip = new GZIPOutputStream(out);
                    // A given file takes precedence over the session and is copied in 8 KB chunks.
                    if (tcx != null) {
                        FileInputStream in = new FileInputStream(tcx);
                        try {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) > 0)
                                zip.write(buffer, 0, n);
                        } finally {
                            in.close();
                        }
                    } else {
                        // Neither ps nor zip is closed, so out stays open for the request; the
                        // flush pushes the text into zip.
                        PrintStream ps = new PrintStream(zip, false, "UTF-8");
                        source.writeTcx(ps);
                        ps.flush();
                    }
                    // finish writes the gzip trailer without closing out.
                    zip.finish();
                    zip.flush();
                }
            });
            int status = request.execute().first;
            // For example 201 counts as uploaded, while 400 gives 4.
            return status == 200 || status == 201 ? 3 : 4;
        } catch (IOException e) {
            // A refused reply (4xx/5xx) also lands here, from reading its body; an unreachable
            // host means nothing was sent.
            return e instanceof java.net.ConnectException || e instanceof java.net.UnknownHostException
                    || e instanceof java.net.SocketTimeoutException ? 5 : 4;
        } catch (RuntimeException e) {
            // A runtime failure while building or sending is reported as not sent.
            return 5;
        }
    }
}
