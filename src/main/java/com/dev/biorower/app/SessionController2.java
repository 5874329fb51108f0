/*
 * Runs a rowing session's life cycle: the countdown, recording, pause and suspension, stopping,
 * export and upload, along with browsing splits of a loaded session. The integer state moves from
 * countdown through recording to stopping and ending, and most methods act only in one or a few
 * states. In state 4, stroke events 33 and 34 reach onEvent, are paired into track points, and the
 * new strokes are streamed to jsonWriter as nested split arrays. Work that touches timers and
 * splits takes the deviceListener monitor, and the countdown thread hands off to finalizeSession
 * through pauseLock and resumeSignaled. Each change is announced through app.dispatchEvent as
 * integer message codes.
 */
package com.dev.biorower.app;

import android.os.Build;
import android.view.Gravity;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.workout.DualSignal;
import com.dev.biorower.app.workout.ExtendedMetrics;
import com.dev.biorower.app.workout.DualWorkoutCalculator;
import com.dev.biorower.app.workout.Lap;
import com.dev.biorower.app.workout.PulseTracker;
import com.dev.biorower.app.workout.SampleBuffer;
import com.dev.biorower.app.workout.Session;
import com.dev.biorower.app.workout.SyncAligner;
import com.dev.biorower.app.workout.TrackPoint;
import com.dev.biorower.app.workout.TrackPointFactory;
import com.dev.biorower.app.workout.WindowedPulseTracker;
import com.dev.biorower.app.workout.WorkoutCalculator;
import com.dev.biorower.app.workout.WorkoutStep;
import com.dev.biorower.firmware.HttpRequest;
import com.dev.biorower.firmware.PendingRequest;
import com.dev.biorower.api.request.SessionFileUploadRequest;
import com.dev.biorower.protocol.message.RankMessage;
import com.dev.biorower.protocol.message.ResultMessage;
import com.dev.biorower.protocol.message.SummaryMessage;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.util.PausableThread;
import com.dev.biorower.views.TextViewOffsetTopClock;
import com.dev.biorower.views.util.Chronometer;

import java.io.File;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SessionController2 extends BaseController{

    /**
     * Shared by every instance and by the JSON writers. The English locale gives a '.' decimal
     * separator, and the "#.####" pattern applied in the constructor keeps at most four fraction
     * digits and drops trailing zeros, so 1.23456 becomes "1.2346" and 2.5 stays "2.5".
     */
    public static final DecimalFormat DECIMAL_FORMAT = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);

    public int sessionMode;
    public boolean sessionDirty;

    public SessionController2(BiorowerApp appContext) {
        super(appContext);
        // The pattern is applied again on every construction, and the static instance is reused.
        DECIMAL_FORMAT.applyPattern("#.####");
        this.sessionMode = 1;
        this.state = 1;
        this.historyLimit = 10;
        this.splitHeader = null;
        this.strokeFactory = null;
        // The timers and temp files are created before initTrackers runs, because initTrackers
        // calls resetSession, which resets both timers and deletes both temp files.
        this.primaryTimer = new Stopwatch();
        this.secondaryTimer = new Stopwatch();
        this.isNewSession = true;
        this.isSessionClosed = true;
        this.countdownThread = null;
        this.countdownLock = new Object();

        // Both working files live in the app's private files directory and are deleted by
        // deleteTempFiles on every resetSession.
        File root = app.getFilesDir();
        this.primaryTempFile = new File(root, "temp0.dat");
        this.secondaryTempFile = new File(root, "temp1.dat");

        // initTrackers resets the session before the trackers exist, which is why resetSession
        // null-checks them, and resetSessionState then resets once more with the trackers in
        // place.
        this.initTrackers();
        this.resetSessionState();
        this.resetStatusFlags();
    }

        /**
         * Cleared by initFlags and not otherwise set here.
         */
        public boolean isFinalized;

    /**
     * Clears the flush and waiting-for-save flags, which onStrokeCommitted also clears when a race
     * target is reached.
     */
    public void resetStatusFlags() {
        this.isFlushing = false;
        this.isWaitingSave = false;
    }

    /**
     * Identity tokens passed as the event source with message 51, so listeners can tell a stop for
     * submission from a stop that expects the screen to continue; a plain stop passes null.
     */
    public static final Object STOP_SIGNAL=new Object();
    public static final Object RESUME_SIGNAL = new Object();
    /**
     * Present only for two-sided devices (isLeftSide); it is given the signal values when a stroke
     * pair is started and the offset between the sides when one is completed.
     */
    public SyncAligner sessionMetrics;
    /**
     * Built by startNewSession for the device mode and set to null by resetSession.
     */
    public WorkoutCalculator sessionRecorder;
    /**
     * Read by submitSession: 2 adds message 54, 3 runs uploadSession; reset to 2 after each
     * submit.
     */
    public int nextStage;
    /**
     * The right tracker exists only for two-sided devices; on those both trackers are
     * WindowedPulseTracker instances and are cast as such.
     */
    public PulseTracker leftTracker;
    public PulseTracker rightTracker;
    /**
     * The primary file is handed to the Biorower export and to the upload request.
     */
    public File primaryTempFile;
    public File secondaryTempFile;
    /**
     * Both flags are cleared by resetStatusFlags.
     */
    public boolean isFlushing;
    public boolean isWaitingSave;

    // 1 idle, 2 countdown, 3 resume pending, 4 recording, 5 paused, 6 suspended, 7 stopping, 8 ended
    public int state;
    public int historyLimit;
    public Session currentSession;
    /**
     * Ranges from -1 to splits.size()-1, and -1 means no split is picked by index.
     */
    public int currentIndex;
    /**
     * Rebuilt by loadSplitHeader only when missing or its type differs from the data mode,
     * otherwise just reset.
     */
    public SampleBuffer splitHeader;
    public TrackPointFactory strokeFactory;
    /**
     * primaryTimer times the whole session and secondaryTimer the current split; secondaryTimer is
     * restarted each time updateTimerState closes a split.
     */
    public Stopwatch primaryTimer;
    public Stopwatch secondaryTimer;
    /**
     * Index of the last split whose JSON array has been closed; -1 means none is closed.
     */
    public int flushedIndex;
    /**
     * Stream for the incremental session JSON; every write is guarded by a null check, and
     * resetSession closes it and clears it.
     */
    public PrintStream jsonWriter;
    /**
     * Sent with each SummaryMessage; set to -1 by resetSession.
     */
    public int variantId;
    /**
     * Set on resume and cleared, together with isNewSession, by the first stroke stored
     * afterwards.
     */
    public boolean isSplitPending;
    /**
     * 1 on start, 3 once a race target is reached; shouldSkipUpload also tests 2.
     */
    public int completionState;
    public int resultCode;
    /**
     * Time of the last heart-rate reading on the ParseUtils.getElapsedMillis clock; a stroke takes
     * heartRate only if that reading is under 15000 ms old.
     */
    public long heartRateTime;
    public int heartRate;
    // Session screen state (ActivitySession): a finish waiting for the end message, its reason
    // (1 = cancel), a discarded session, whether real values were shown, and the total-time
    // countdown length in minutes.
    public boolean finishRequested;
    public int finishReason;
    public boolean discarded;
    public boolean valuesShown;
    public int totalMinutes;
    public boolean isRecording;
    public boolean isStopped;
    public boolean isSaving;
    /**
     * Countdown length in milliseconds; zero or less makes beginCountdown start recording at once.
     */
    public long countdownMillis;
    /**
     * When the countdown thread began waiting, on the ParseUtils.getElapsedMillis clock.
     */
    public long pauseStartTime;
    /**
     * Cleared when a session starts or resumes and by the first stroke after a resume.
     */
    public boolean isNewSession;
    public boolean isSessionClosed;
    /**
     * The upload request in flight, matched by identity against the source of message 71 in
     * onEvent.
     */
    public PendingRequest pendingRequest;
    /**
     * Guarded by countdownLock, read and written only under that lock.
     */
    CountdownThread countdownThread;
    Object countdownLock;
    /**
     * The countdown thread waits on this monitor; resumeSignaled set to true tells it the wait was
     * cut short on purpose, so it must not start the session.
     */
    protected final Object pauseLock = new Object();
    protected boolean resumeSignaled = false;

    /**
     * Moves to the following split of the current session and rebuilds the split header; at the
     * last split nothing changes and no event is sent.
     */
    public void selectNextSplit() {
        if (
                this.currentSession != null &&
                        this.currentIndex < (this.currentSession.splits.size() - 1)
        ) {
            // With 3 splits and currentIndex 1, the index becomes 2 and splits[2] becomes
            // currentSplit.
            int index = ++this.currentIndex;
            this.currentSession.currentSplit = this.currentSession.splits.get(index);
            this.resetSplitHeader();
            this.refreshSplitHeader();

            // Message 127 announces that the selected split changed.
            this.app.dispatchEvent(new int[]{
                    127
            });
        }
    }

    /**
     * Steps back down to -1; from 0 the index becomes -1 and currentSplit keeps its previous
     * split, while the header is still rebuilt for index -1.
     */
    public void selectPreviousSplit() {
        if (
                this.currentSession != null &&
                        this.currentIndex > -1
        ) {
            int index = --this.currentIndex;
            // Index -1 has no split entry, so currentSplit is left as it was.
            if( index > -1 ) {
                this.currentSession.currentSplit = this.currentSession.splits.get(index);
            }

            this.resetSplitHeader();
            this.refreshSplitHeader();

            this.app.dispatchEvent(new int[]{
                127
            });
        }
    }

    /**
     * Returns the controller to idle, then gives the sync manager the current device mode; in
     * debug builds the signal test is applied again.
     */
    public void resetForRestart() {

        this.resetSessionState();
        this.resetStatusFlags();

        ServiceApp service = this.app.service;
        service.syncManager.setMode(
                service.database,
                this.app.getDeviceCapabilities().modeIndex
        );

        if( AppUtils.isDebugOnly ) {
            this.app.service.deviceListener.signalTestRunner.applySignalTest();
        }
    }

    /**
     * Drops the current session and resets trackers, JSON stream, temp files, split counters and
     * timers to their idle values; state becomes 1.
     */
    public void resetSession() {
        AppUtils.DeviceModeConfig configuration = this.app.getDeviceCapabilities();

        this.currentSession = null;
        this.state = 1;

        // The trackers can be null during the first call from initTrackers, before they are
        // created.
        if( this.leftTracker != null ) {
            this.leftTracker.reset();
        }

        // The right tracker and the aligner exist only for two-sided devices.
        if( configuration.isLeftSide ) {
            if( this.rightTracker != null ) {
                this.rightTracker.reset();
            }
            if( this.sessionMetrics != null ) {
                this.sessionMetrics.reset();
                this.sessionMetrics.onFinish();
            }
        }

        resetSplitHeader();

        this.currentIndex = -1;
        this.sessionRecorder = null;
        // Any failure on close is ignored, and the reference is cleared either way, so a fresh
        // stream is never written after a failed close.
        if( this.jsonWriter != null ) {
            try {
                this.jsonWriter.close();
            } catch (Exception e) {

            } finally {
                this.jsonWriter = null;
            }
        }

        // The temp files of the dropped session are removed, and flushedIndex -1 means no split
        // JSON has been written yet.
        deleteTempFiles();
        this.flushedIndex = -1;
        this.variantId = -1;
        this.primaryTimer.reset();
        this.secondaryTimer.reset();

        // Modes 2 and 3 run a workout program in sessionB, which is reset together with the
        // session.
        if( this.sessionMode == 2 || this.sessionMode == 3 ) {
            this.app.service.deviceListener.sessionB.reset();
        }
    }

    /**
     * Reads the countdown length, resets the pair counts for two-sided devices, starts the
     * simulated signal source when logging, and begins the countdown; returns the length in
     * milliseconds.
     */
    public long startCountdown() {
        ServiceApp service = this.app.service;
        boolean sessionGame = service.deviceListener.sessionController.paused;

        // In the paused branch "ga_countdown" is in milliseconds with a default of 3000; otherwise
        // "session_countdown" is in seconds, so a setting of 5 gives 5000 ms and the default gives
        // 3000 ms.
        this.countdownMillis = sessionGame ?
                service.settings.getInt2("ga_countdown", 3000) :
                (service.settings.getInt2("session_countdown", 3) * 1000);

        // Two-sided devices restart the alignment counts before each countdown.
        if( this.app.getDeviceCapabilities().isLeftSide ) {
            this.sessionMetrics.resetCounts();
        }
        if( AppUtils.isLogging ) {
            if( AppUtils.isDebugOnly ) {
                this.app.service.deviceListener.signalTestRunner.startPlayback();
            } else {
                this.app.service.deviceListener.resetWaveAndStart();
            }
        }
        this.beginCountdown();
        return this.countdownMillis;
    }

    /**
     * Only during the countdown: wakes the countdown thread with resumeSignaled set, so its wait
     * ends without starting the session, and sets state 3.
     */
    public void signalResume() {
        if( this.state == 2 ) {
            synchronized( this.pauseLock ) {
                this.resumeSignaled = true;
                this.pauseLock.notify();
            }
            this.state = 3;
        }
    }

    /**
     * Only one countdown thread runs at a time: any previous one is stopped and waited for before
     * a new one starts.
     */
    public void beginCountdown() {
        boolean sessionGameMode = this.app.service.deviceListener.sessionController.paused;
        if( this.countdownMillis >  0 ) {
            // Stopping the previous thread sets state 1, so it comes before state 2.
            CountdownThread previous;
            synchronized(this.countdownLock) {
                previous = this.countdownThread;
            }
            // The previous thread is read under the lock but stopped outside it, because the
            // thread takes countdownLock itself at the end of its work.
            if( previous != null ) {
                previous.stopAndWait();
            }
            // State 2 and messages 41 and 46 report the running countdown before the thread
            // starts.
            this.state = 2;
            this.app.dispatchEvent(new int[] {
                41,
                46
            });
            // The new thread is stored and started under the lock, so its own cleanup can see that
            // it is the current thread.
            synchronized(this.countdownLock) {
                this.countdownThread = new CountdownThread();
                this.countdownThread.start();
            }
        } else {
            // With no countdown the session starts at once on the caller's thread.
            this.finalizeSession();
        }
    }

    /**
     * Creates the Session and its calculator for the current device mode, fills in device and app
     * metadata, resets trackers and counters and announces the start with messages 41 and 45.
     */
    public void startNewSession() {
        AppUtils.DeviceModeConfig capabilities = this.app.getDeviceCapabilities();
        this.currentSession = capabilities.createFactory(capabilities.modeIndex);
        this.currentSession.deviceSideLeftNotRight = capabilities.deviceSideLeftNotRight;
        this.sessionRecorder = capabilities.createProtocol(capabilities.modeIndex, this.currentSession);
        // Stroke thresholds come from the connected link's scale factor, or 0.85 with no link;
        // two-sided devices set the right side from the second link the same way.
        this.sessionRecorder.thresholdFactor = this.app.service.deviceListener.primaryLink != null ? this.app.service.deviceListener.primaryLink.scaleFactor : 0.85;
        if( capabilities.isLeftSide ) {
            ((DualWorkoutCalculator)this.sessionRecorder).rightThresholdFactor = this.app.service.deviceListener.secondaryLink != null ? this.app.service.deviceListener.secondaryLink.scaleFactor : 0.85;
        }
        this.currentSession.dataVersion = AppUtils.AppPaths.CodeFour.valueFour;
        // The session name is "Simulated" while logging and empty otherwise.
        this.currentSession.name = !AppUtils.isLogging ? "" :  "Simulated";
        this.currentSession.sessionType = sessionMode;
        this.currentSession.device = app.service.deviceListener.primaryLink != null ? app.service.deviceListener.primaryLink.key : null;
        this.currentSession.firmwareVersion = app.service.deviceListener.primaryLink != null ? app.service.deviceListener.primaryLink.protocolVersion : 0;
        this.currentSession.userAgentType = "onboard";
        this.currentSession.userAgentName = Build.MANUFACTURER+"; "+Build.PRODUCT+"; "+Build.MODEL;
        this.currentSession.userAgentSerialNumber = Build.SERIAL;
        this.currentSession.userAgentApplication = "Rowing performance computer";
        this.currentSession.appVersion = 1;
        this.currentSession.account = app.service.currentUser;
        // The start time is set to now and then restamped by the session.
        this.currentSession.setStartTime(System.currentTimeMillis());
        this.currentSession.restampStart();
        this.heartRate = 0;
        this.heartRateTime = 0L;

        // Trackers and aligner are reset so samples from before the start are not taken as
        // strokes.
        this.leftTracker.reset();
        if( capabilities.isLeftSide ) {
            this.rightTracker.reset();
            this.sessionMetrics.reset();
        }

        this.sessionRecorder.onResume();
        this.isSplitPending = false;
        // completionState 1 marks a normal start; the race branch in onStrokeCommitted changes it
        // to 3.
        this.completionState = 1;
        this.resultCode = 0;
        this.isNewSession = false;
        this.isSessionClosed = false;
        this.primaryTimer.reset();
        this.secondaryTimer.reset();

        // In workout modes sessionB resumes and its program's workout is stored in the session.
        if( sessionMode == 2 || sessionMode == 3 ) {
            this.app.service.deviceListener.sessionB.resume();
            this.currentSession.workout = this.app.service.deviceListener.sessionB.sequence.workout;
        }
        this.app.dispatchEvent(new int[] {
                41,
                45
        });
    }

    /**
     * Closes the current split at the present time, with the split timer started fresh.
     */
    public void requestStop() {
        this.updateTimerState(null);
    }

    /**
     * Under the deviceListener monitor, in states 4, 5 or 6, closes a non-degenerate current split
     * by adding a new split and restarts the split timer to fit the state; clock, when given,
     * supplies the new split's start time.
     */
    public void updateTimerState(Stopwatch clock) {
        synchronized( this.app.service.deviceListener ) {
            // A degenerate split, or no split, is not closed, so this call cannot create empty
            // splits.
            if( this.currentSession != null && ( this.state == 4 || this.state == 5 || this.state == 6 ) && this.currentSession.currentSplit != null && !this.currentSession.currentSplit.isDegenerate() ) {
                // The new split starts at the current wall-clock time, and the calculator is told
                // the previous one finished.
                this.currentSession.addSplit(System.currentTimeMillis());
                if( this.sessionRecorder != null ) {
                    this.sessionRecorder.markFinished();
                }
                // secondaryTimer is reset for the new split before it is restarted or marked
                // paused below.
                this.secondaryTimer.reset();
                // While recording, the split timer copies the given clock or starts fresh; while
                // paused it is only marked paused, so it stays at zero until resumeSession resumes
                // it.
                if( this.state == 4 ) {
                    if( clock != null ) {
                        this.secondaryTimer.copyFrom(clock);
                    } else {
                        this.secondaryTimer.elapsed();
                    }
                } else if( this.state == 5 ) {
                    // Marked paused rather than started, so the new split's timer stays at zero
                    // until resumeSession.
                    this.secondaryTimer.paused = true;
                }
                // A suspended session closes the split without sending message 126.
                if( this.state != 6 ) {
                    this.app.dispatchEvent(new int[] {
                            126
                    });
                }
            }
        }
    }

    /**
     * Only while recording: sets state 5 and pauses both timers under the deviceListener monitor,
     * pauses the workout program in modes 2 and 3, and sends messages 41 and 49.
     */
    public void pauseSession() {
        if( this.state == 4 ) {
            // The same monitor guards updateTimerState and stopSession, so these changes do not
            // interleave with theirs.
            synchronized( this.app.service.deviceListener ) {
                this.state = 5;
                this.primaryTimer.pause();
                this.secondaryTimer.pause();
            }
            if( this.sessionMode == 2 || this.sessionMode == 3 ) {
                this.app.service.deviceListener.sessionB.pause();
            }
            this.app.dispatchEvent(new int[] {
                    41,
                    49
            });
        }
    }

    /**
     * Switches recording to suspended without pausing the timers; stroke events are ignored in
     * state 6 because onEvent handles them only in state 4.
     */
    public void suspendSession() {
        if( this.state == 4 ) {
            this.state = 6;
            this.app.dispatchEvent(new int[] {
                    41,
                    50
            });
        }
    }

    /**
     * The reverse of suspendSession, back to state 4; both send the same messages 41 and 50.
     */
    public void unsuspendSession() {
        if( this.state == 6 ) {
            this.state = 4;
            this.app.dispatchEvent(new int[] {
                    41,
                    50
            });
        }
    }

    /**
     * Only from pause: resets trackers and aligner so samples from the pause are dropped, resumes
     * both timers, restarts the workout program in modes 2 and 3 and sends messages 41 and 48.
     */
    public void resumeSession() {
        if( this.state == 5 ) {
            this.leftTracker.reset();
            if( this.app.getDeviceCapabilities().isLeftSide ) {
                this.rightTracker.reset();
                this.sessionMetrics.reset();
            }
            // The first stroke stored after this clears the flag together with isNewSession.
            this.isSplitPending = true;
            this.primaryTimer.resume();
            this.secondaryTimer.resume();
            this.isNewSession = false;
            this.state = 4;
            if( sessionMode == 2 || sessionMode == 3 ) {
                this.app.service.deviceListener.sessionB.start();
            }
            this.app.dispatchEvent(new int[] {
                    41,
                    48
            });
        }
    }


    /**
     * Ends the session without upload when there is nothing to send, otherwise exports a TCX file
     * and either queues it in the local upload session or sends the session to the server.
     */
    public void uploadSession() {
        // A missing or empty session, a missing account, or an account that is not ready (unless
        // isEnabledByDefault) ends the session at once with message 53.
        if( this.currentSession == null || this.currentSession.isEmpty() || this.currentSession.account == null || !( AppUtils.isEnabledByDefault || this.currentSession.account.isReady() ) ) {
            this.markEnded(true);
            return;
        }

        // The TCX export is made first because both branches below use it.
        File tcxFile = SessionFiles.exportTcx(this.app, this.currentSession);

        // In this branch a Biorower file is built from the primary temp file, the session ends,
        // and the TCX file is queued.
        if( AppUtils.isEnabledByDefault ) {
            File bioFile = SessionFiles.exportBiorower(this.app, this.currentSession, this.primaryTempFile);
            if( bioFile != null ) {
                // completeSession sets state 8 before shouldSkipUpload runs, so only resultCode 2
                // can skip the upload here, not the state-7 clause.
                this.completeSession();
                if( this.app.service.deviceListener.sessionController.paused && this.shouldSkipUpload() ) {
                    return;
                }

                this.uploadFile(tcxFile);
                return;
            } else {
                this.app.dispatchEvent(new int[]{
                        44
                });
                return;
            }

        } else {
            // The server upload needs a ready user and a live server connection; otherwise the
            // session ends without upload.
            boolean shouldUpload = this.app.service.currentUser.isReady() && this.app.service.serverConnection.isConnected();

            if( shouldUpload ) {
                SessionFileUploadRequest request = new SessionFileUploadRequest(
                        this.app,
                        this.primaryTempFile,
                        this.currentSession,
                        tcxFile
                );
                // The answer arrives later as message 71, which onEvent matches against
                // pendingRequest.
                this.pendingRequest = this.app.service.serverConnection.send(
                    request,
                    90000,
                    0
                );
                this.app.dispatchEvent(this.pendingRequest, new int[] {
                    43
                });
                return;
            }
        }
        // Reached only when the server upload was not possible.
        this.markEnded(true);
    }

    /**
     * Handles, in order, the upload answer (71), stroke events while recording (33 left, 34
     * right), the end of the upload queue (141) and a device change (253), adding result codes to
     * the same messages set.
     */
    @Override
    public void onEvent(IntBitSet messages, Object source) {
        // The request must be the exact object stored in pendingRequest and of class
        // SessionFileUploadRequest itself, since getClass() is compared rather than instanceof.
        if( messages.contains(71) && source != null ) {
            PendingRequest request = this.pendingRequest;
            if( request == source && request.request.getClass() == SessionFileUploadRequest.class ) {
                HttpRequest httpRequest = this.pendingRequest.request;
                // States from 3 up count as finished; only state 3 with HTTP 200 counts as
                // success.
                if( ((SessionFileUploadRequest) httpRequest).session == this.currentSession && httpRequest.getState() >= 3 ) {
                    // On success the session ends; unless paused, the TCX file carried by the
                    // request is then queued for upload.
                    if( this.pendingRequest.request.getState() == 3 && this.pendingRequest.request.responseCode == 200 ) {
                        long sessionStart = this.currentSession.startTimeMillis;
                        this.completeSession();
                        if( !this.app.service.deviceListener.sessionController.paused ) {
                            this.uploadFile(((SessionFileUploadRequest) this.pendingRequest.request).extraFile);
                        }
                    } else {
                        // A failed or rejected upload adds message 44 to the set being handled.
                        messages.set(44);
                    }
                }
            }
        }
        // Strokes count only in state 4, so paused, suspended and stopping sessions record none.
        if( this.isInProgress() ) {
            if( messages.contains(33) && this.handleStrokeEvent(0, messages) ) {
                this.onStrokeCommitted(messages);
            }
            if( messages.contains(34) && this.handleStrokeEvent(1, messages) ) {
                this.onStrokeCommitted(messages);
            }
        }
        // Phase 9 of the upload session ends the session without sending message 53.
        if( messages.contains(141) ) {
            if( this.app.service.deviceListener.uploadSession.phase == 9 ) {
                this.markEnded(false);
            }
        }
        // A device change rebuilds the trackers, which also drops the current session through
        // resetSession.
        if( messages.contains(253) ) {
            this.initTrackers();
        }
    }

    /**
     * Runs after each completed stroke: advances the calculator, streams new strokes to JSON,
     * sends the group summary, feeds the workout program or race target and adds message 38.
     */
    protected void onStrokeCommitted(IntBitSet messages) {
        if( this.sessionRecorder != null ) {
            this.sessionRecorder.advanceLap();
        }
        // New strokes are written to the JSON stream right away, so stopSession only has to close
        // the arrays.
        this.appendPendingSplits();
        // While the group session is busy and the socket is up, a summary is sent after each
        // stroke, but only while it is not marked complete.
        if( this.app.service.deviceListener.sessionController.isBusy() && this.app.service.deviceListener.isSocketLinkActive() ) {
            SummaryMessage summary = new SummaryMessage(this.currentSession, this.variantId);
            byte[] data = summary.toBytes();
            if( !summary.complete ) {
                this.app.service.deviceListener.sendSocketBytes(data);
            }
        }
        // Modes 2 and 3 feed the workout program from the current split and its last stroke.
        if( this.sessionMode == 2 || this.sessionMode == 3 ) {
            if( this.currentSession != null ) {
                Lap split = this.currentSession.currentSplit;
                if( split != null && split.strokes.size() > 0 ) {
                    ArrayList strokes = this.currentSession.currentSplit.strokes;
                    TrackPoint last = (TrackPoint) strokes.get(strokes.size() - 1);
                    // Split time in seconds, split distance in metres (kept in km), the last
                    // stroke's speed and pace.
                    this.app.service.deviceListener.sessionB.update(
                            this.currentSession.currentSplit.summary.time,
                            this.currentSession.currentSplit.summary.distance * 1000.0F,
                            last.speed,
                            last.pace500
                    );
                }
            }
        } else if( this.sessionMode == 103 ) {
            if( this.currentSession != null ) {
                Lap split = this.currentSession.currentSplit;
                // The race target is the group host's WorkoutState: it runs while its timer does,
                // and it is reached once remainingTime (the time at the race distance) is set.
                WorkoutState target = this.app.service.deviceListener.sessionController.calibrator;
                // The target is only updated while it runs and has not been reached, and only with
                // at least one stroke in the split.
                if( split != null && split.strokes.size() > 0 && target.isTimerRunning() && !target.hasRemaining() ) {
                    // The session time is scaled by 1000 and back by 1000, so the value passed is
                    // the session time itself.
                    float duration = this.currentSession.summary.time * 1000.0F;
                    ArrayList strokes = this.currentSession.currentSplit.strokes;
                    target.update(
                            duration / 1000.0F,
                            this.currentSession.summary.distance,
                            ((TrackPoint) strokes.get(strokes.size() - 1)).speed
                    );
                    // Once the target is reached, the result goes to the group, and a session not
                    // already stopping ends with completionState 3 and a stop that passes
                    // RESUME_SIGNAL.
                    if( target.hasRemaining() ) {
                        this.app.service.deviceListener.sendMessage(new ResultMessage(target.remainingTime));
                        this.isWaitingSave = false;
                        // States 7 and 8 are already stopping or ended, so the stop is not
                        // repeated.
                        if( this.state < 7 ) {
                            this.completionState = 3;
                            this.stopSession(false, true);
                        }
                    }
                }
            }
        }
        // Message 38 is added for every committed stroke, in every mode.
        messages.set(38);
    }

    /**
     * Called when the countdown runs out, or at once with no countdown: starts the session, opens
     * the JSON stream, sets state 4 and starts both timers, then sends messages 41 and 48.
     */
    public void finalizeSession() {
        this.startNewSession();
        this.openJsonStream();
        this.state = 4;
        this.nextStage = 2;
        // elapsed() starts the session timer from this moment.
        this.primaryTimer.elapsed();
        // In workout modes the split timer copies the workout program's clock, so both show the
        // same time.
        if( sessionMode == 2 || sessionMode == 3 ) {
            this.app.service.deviceListener.sessionB.start();
            this.secondaryTimer.copyFrom(this.app.service.deviceListener.sessionB.handler.clock);
        } else {
            this.secondaryTimer.elapsed();
        }

        this.app.dispatchEvent(new int[] {
                41,
                48
        });
    }

    /**
     * Ends the session with state 8 and message 53.
     */
    public void completeSession() {
        this.markEnded(true);
    }

    public void resetSplitHeader() {
        if( this.splitHeader != null ) {
            this.splitHeader.reset();
        }
    }

    /**
     * Rebuilds the header for the session's data type and fills it from the split context at
     * currentIndex; nothing happens without a current split.
     */
    public void refreshSplitHeader() {
        if( this.currentSession != null && this.currentSession.currentSplit != null ) {
            int dataMode = this.currentSession.deviceTypeMode;
            // loadSplitHeader keeps the existing header if its type already matches.
            this.loadSplitHeader(dataMode);
            this.splitHeader.accumulate(this.currentSession.getSplitContextAt(this.currentIndex));
        }
    }

    /**
     * Shows a stored session: the session type becomes the controller's mode, no split is
     * selected, and a new split header is built; refresh fills it.
     */
    public void loadSession(Session session, boolean refresh) {
        this.currentSession = session;
        // sessionMode now follows the loaded session, which changes how updateClockView and the
        // workout branches behave.
        this.sessionMode = this.currentSession.sessionType;
        this.currentIndex = -1;
        AppUtils.DeviceModeConfig capabilities = this.app.getDeviceCapabilities();
        this.splitHeader = capabilities.createHandlerFor(capabilities.modeIndex);
        this.resetSplitHeader();
        if( refresh ) {
            this.refreshSplitHeader();
        }
    }

    /**
     * Clears the upload session's status and errors before queuing, so earlier failures do not
     * show on the new upload.
     */
    public void uploadFile(File tcxFile) {
        this.app.service.deviceListener.uploadSession.clearStatus();
        this.app.service.deviceListener.uploadSession.clearErrors();
        this.app.service.deviceListener.uploadSession.enqueue(
                3,
                0,
                null,
                tcxFile
        );
    }
    /**
     * Picks a split by index from -1 to size-1; other values do nothing, so with 3 splits index 3
     * is ignored, and -1 keeps the current split.
     */
    public void selectSplit(int index) {
        if(
                this.currentSession != null &&
                        index >= -1 && index < this.currentSession.splits.size()
        ) {
            this.currentIndex = index;
            // Index -1 has no split, so currentSplit stays as it was.
            if( this.currentIndex > -1 ) {
                this.currentSession.currentSplit = this.currentSession.splits.get(this.currentIndex);
            }

            this.resetSplitHeader();
            this.refreshSplitHeader();

            this.app.dispatchEvent(new int[]{
                    127
            });
        }
    }

    /**
     * Sets the view's clock for the current mode; the ticker is halted and reset first, so the
     * previous setup does not keep running.
     */
    public void updateClockView(TextViewOffsetTopClock view) {

        view.clockTicker.halt();
        view.clockTicker.reset();

        if( this.sessionMode == 2 || this.sessionMode == 3) {
            // Mode 3 of sessionB counts as playing, and while playing the next step is shown if
            // there is one.
            boolean playing = this.app.service.deviceListener.sessionB.mode == 3;
            WorkoutStep step = this.app.service.deviceListener.sessionB.currentItem;
            if( playing && this.app.service.deviceListener.sessionB.nextItem != null ) {
                step = this.app.service.deviceListener.sessionB.nextItem;
            }
            // Step type 2 is shown as text rather than a running clock.
            if( step != null && step.type == 2 ) {
                view.clockMode = false;
                view.setGravity(Gravity.CENTER);
                // Not playing: mode 2 shows progress in milliseconds as time, so 90500 shows 90.5
                // s, and mode 3 shows progress as distance rounded up; playing shows the step's
                // value as distance rounded up.
                String text = !playing ?
                        (this.sessionMode == 2 ?
                                ParseUtils.formatTime(this.app.service.deviceListener.sessionB.progress / 1000.0f, (byte) 1, (byte) 3) :
                            ParseUtils.formatDistance((int) Math.ceil(this.app.service.deviceListener.sessionB.progress), false)) :
                        ParseUtils.formatDistance((int) Math.ceil(step.value), false);
                view.setText(text);
            } else {
                view.clockMode = true;
                view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                // While playing, the clock counts up from the step's value rounded up to whole
                // seconds, so 90.2 gives 91000 ms.
                if( playing && step != null ) {
                    view.clockTicker.countdown = false;
                    view.clockTicker.setBaseTime((int) Math.ceil(step.value) * 1000);
                } else {
                    // Otherwise the view copies the program's chronometer: direction, limit and
                    // clock.
                    Chronometer clock = this.app.service.deviceListener.sessionB.handler;
                    view.clockTicker.countdown = clock.countdown;
                    view.clockTicker.limit = clock.limit;
                    view.clockTicker.setClock(clock.clock);
                }
            }
        } else {

            // Outside workout modes the view counts up, without a limit, from the split timer.
            view.clockMode = true;
            view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            view.clockTicker.countdown = false;
            view.clockTicker.limit = 0L;
            view.clockTicker.setClock( this.secondaryTimer );
        }
    }

    /**
     * Sends messages 41 and 52 plus stage-dependent ones for a session that has not ended, with
     * STOP_SIGNAL as the source when stop is true.
     */
    public void submitSession(boolean stop) {
        IntBitSet messages=IntBitSet.of(41, 52);
        Object signal=null;
        if( stop ) {
            signal=STOP_SIGNAL;
        }
        // An ended session (state 8) sends nothing.
        if( this.currentSession != null && this.state <= 7)
        {
            // Stage 2 adds message 54; stage 3 uploads the session first.
            switch(this.nextStage) {
                case 2:
                    messages.set(54);
                    break;
                case 3:
                    this.uploadSession();
                    break;
            }
            // The stage goes back to 2 after every submit.
            this.nextStage = 2;
            // A session not yet stopping also gets message 51.
            if( this.state < 7 ) {
                messages.set(51);
            }
            if( this.nextStage == 1 ) {
                this.markEnded(false);
                messages.set(53);
            }
            // When logging, the simulated signal stops and the primary reset timeout is cancelled.
            if( AppUtils.isLogging ) {
                if( AppUtils.isDebugOnly ) {
                    this.app.service.deviceListener.signalTestRunner.stopPlayback();
                }
                this.app.service.deviceListener.cancelPrimaryResetTimeout();
            }
            this.app.dispatchEvent(signal, messages);
        }

    }

    /**
     * Under the deviceListener monitor: sets state 7, closes the split JSON and the session JSON,
     * restarts the timers and ends the group session when the stop is normal; then stops the
     * workout program and sends message 51 with a signal chosen from submit and resume.
     */
    public void stopSession(boolean submit, boolean resume) {
        Object signal=null;
        synchronized( this.app.service.deviceListener ) {
            // State 7 comes first, so stroke events arriving from now on are ignored by onEvent.
            this.state = 7;

            if( this.sessionRecorder != null ) {
                this.sessionRecorder.onPause();
            }

            if( this.currentSession != null ) {
                // The trailing split is trimmed before the JSON is closed, so the file matches the
                // splits as they stand after trimming.
                this.currentSession.trimTrailingSplit();
            }

            // Order matters: pending strokes are written first, which lets appendLastSplit close
            // the last array, and finishJsonOutput then closes the splits array.
            this.appendPendingSplits();
            this.appendLastSplit();
            this.finishJsonOutput();
            this.isSessionClosed = true;
            // Both timers are restarted as the session closes.
            this.primaryTimer.restart();
            this.secondaryTimer.restart();

            // submit wins over resume; with neither, the source is null.
            if( submit ) {
                signal = STOP_SIGNAL;
            } else if( resume ) {
                signal = RESUME_SIGNAL;
            }

            // Only a normal stop (completionState 1) ends the paused session controller; a race
            // stop has completionState 3 and skips this, and mode 103 also sends a RankMessage.
            if( this.app.service.deviceListener.sessionController.paused && this.completionState == 1 ) {
                this.app.service.deviceListener.sessionController.end();
                switch (this.sessionMode) {
                    case 103:
                        this.app.service.deviceListener.sendMessage(new RankMessage(3));
                        break;
                    default:
                        break;
                }
            }
        }

        if( this.sessionMode == 2 || this.sessionMode == 3 ) {
            this.app.service.deviceListener.sessionB.stop();
        }

        this.app.dispatchEvent(signal, new int[] {
                51
        });
    }

    /**
     * Pairs left and right strokes into DualTrackPoints. If the last point of the current split
     * has no data yet for this side, the stroke fills that side in and no point is added. If the
     * last point already has this side, or the split has no points, a new point is started with
     * only this side. Returns true when an existing point was completed and false when a new one
     * was started. Requires currentSession.currentSplit to exist and every point in it to be a
     * ExtendedMetrics.
     */
    public boolean addStroke(int index) {
        // true when the stroke has to start a new track point
        boolean acceptStroke = false;
        // A split with no points always starts a new point.
        int splitCount = currentSession.currentSplit.strokes.size();
        if( splitCount > 0 ) {
            // The last point is the only candidate for pairing.
            TrackPoint prevPoint = (ExtendedMetrics) currentSession.currentSplit.strokes.get(splitCount - 1);

            DualSignal prev = (DualSignal) prevPoint.signalData;
            // A side that already has force or angle data cannot be filled again, so the stroke
            // starts a new point.
            if (index == 0) {
                acceptStroke = prev.frcLeft != null || prev.angleLeft != null;
                if (!acceptStroke) {
                    final TrackPoint previousPoint = prevPoint;
                    // Takes the force and angle values in the tracker's current range.
                    prev.frcLeft = leftTracker.valuesInRange();
                    prev.angleLeft = leftTracker.codesInRange();
                    // The point was started by the right stroke with offset holding the right
                    // start index, so the offset becomes distance(left start, right start), the
                    // same argument order as the right branch.
                    prev.offset = leftTracker.samples.distance(leftTracker.startIndex, prev.offset);
                    previousPoint.timestampUtc = System.currentTimeMillis();

                    // The point's force maximum is recomputed and passed to the split context and
                    // the split's stroke list.
                    previousPoint.signalData.updateFrcMax();
                    currentSession.splitContext.updateMax(previousPoint.signalData.frcMax);
                    currentSession.currentSplit.strokes.updateMax(previousPoint.signalData.frcMax);
                    // The first stroke stored after a resume clears isSplitPending and
                    // isNewSession.
                    if (isSplitPending) {
                        isSplitPending = false;
                        isNewSession = false;
                    }
                    ParseUtils.sendBroadcastMessage("Stroke Left");
                }
            } else {
                // Same pairing test for the right side.
                acceptStroke = prev.frcRight != null || prev.angleRight != null;
                if (!acceptStroke) {
                    final TrackPoint previousPoint = prevPoint;
                    prev.frcRight = rightTracker.valuesInRange();
                    prev.angleRight = rightTracker.codesInRange();
                    // offset held the left start index, so this again computes distance(left
                    // start, right start) in the left tracker's samples.
                    prev.offset = leftTracker.samples.distance(prev.offset, rightTracker.startIndex);
                    previousPoint.timestampUtc = System.currentTimeMillis();
                    previousPoint.signalData.updateFrcMax();
                    currentSession.splitContext.updateMax(previousPoint.signalData.frcMax);
                    currentSession.currentSplit.strokes.updateMax(previousPoint.signalData.frcMax);
                    if (isSplitPending) {
                        isSplitPending = false;
                        isNewSession = false;
                    }
                }
            }
        } else {
            acceptStroke = true;
        }

        // A new point holds only this side's data, with offset set to this stroke's start index.
        if( acceptStroke ) {

            TrackPoint newPoint = new ExtendedMetrics();
            long ms = System.currentTimeMillis();
            newPoint.timestampUtc = ms;
            DualSignal next = (DualSignal) newPoint.signalData;

            // This stroke's start and end indices are given to the other tracker through
            // setWindow.
            if (index == 0) {
                next.frcLeft = leftTracker.valuesInRange();
                next.angleLeft = leftTracker.codesInRange();
                next.offset = leftTracker.startIndex;
                ((WindowedPulseTracker) rightTracker).setWindow(leftTracker.startIndex, leftTracker.endIndex);
            } else {
                next.frcRight = rightTracker.valuesInRange();
                next.angleRight = rightTracker.codesInRange();
                next.offset = rightTracker.startIndex;
                ((WindowedPulseTracker) leftTracker).setWindow(rightTracker.startIndex, rightTracker.endIndex);
            }
            // The heart rate is attached only if the last reading is under 15 s old: read at
            // 100000 ms, a stroke at 112000 gets it, and one at 116000 does not.
            if( (ParseUtils.getElapsedMillis() - heartRateTime) <  15000) {
                newPoint.heartRate = heartRate;
            }
            // The point goes into both the split context and the current split.
            currentSession.splitContext.add(newPoint);
            currentSession.currentSplit.strokes.add(newPoint);
        }
        // True means an existing point was completed.
        return !acceptStroke;
    }

    /**
     * Checks the tracker for this side for a finished stroke and stores it; returns true when a
     * stroke is committed, that is, when a pair completes on two-sided devices and for every
     * detected stroke on one-sided devices.
     */
    public boolean handleStrokeEvent(int index, IntBitSet into) {
        final boolean left  = index == 0;

        boolean commit = false;
        // Two-sided devices pair the sides through addStroke; one-sided devices use the left
        // tracker and addStrokeFromSource.
        if( this.app.getDeviceCapabilities().isLeftSide ) {
            WindowedPulseTracker primary = (WindowedPulseTracker) (left ? leftTracker : rightTracker);

            // A tracker that already has a range is not checked again until beginAtEnd clears it.
            if (!primary.hasRange() && primary.updateBoundaries() ) {
                if( primary.hasRange() ) {
                    // commit takes addStroke's result, so starting a new point returns false.
                    commit = addStroke(index);
                    // Searching goes on from the end of the stroke just taken, and message 37
                    // reports it.
                    primary.beginAtEnd();

                    into.set(37);

                    // When a new point was started, the current values and times of both signals
                    // go to the aligner; when a pair completed, it gets the distance between the
                    // two trackers' start offsets.
                    if( !commit ) {
                        this.sessionMetrics.onPair(
                                this.app.service.deviceListener.primarySignal.value,
                                this.app.service.deviceListener.primaryTimestamp,
                                this.app.service.deviceListener.secondarySignal.value,
                                this.app.service.deviceListener.secondaryTimestamp
                        );
                    } else {
                        this.sessionMetrics.onStep(leftTracker.samples.distance(((WindowedPulseTracker) leftTracker).startOffset, ((WindowedPulseTracker) rightTracker).startOffset));
                    }
                } else {
                    WindowedPulseTracker other = (WindowedPulseTracker) (left ? rightTracker : leftTracker);

                    // Before the first stroke of a split, a start found on one side anchors the
                    // other side's window at that index, with no end.
                    if( primary.hasStart() && !other.hasStart() && currentSession.currentSplit.strokes.size() == 0 ) {
                        other.setWindow(primary.startIndex, -1);
                    }
                }
            }

        } else {
            // One-sided devices commit every stroke with a full range.
            if( !leftTracker.hasRange() && leftTracker.updateBoundaries() ) {
                if( leftTracker.hasRange() ) {
                    addStrokeFromSource();
                    leftTracker.beginAtEnd();
                    commit = true;
                }
            }
        }

        return commit;
    }

    /**
     * The handler is created only when missing or of another type; a matching one is kept as it
     * is.
     */
    public void loadSplitHeader(int dataMode) {
        if( this.splitHeader == null || this.splitHeader.type != dataMode) {
            this.splitHeader = this.app.getDeviceCapabilities().createHandlerFor(dataMode);
        }
    }

    /**
     * State 8 marks the end; message 53 is sent only if dispatch is true.
     */
    public void markEnded(boolean dispatch) {
        this.state= 8;
        if( dispatch ) {
            this.app.dispatchEvent(new int[]{
                    53
            });
        }
    }

    /**
     * Wakes the countdown thread with resumeSignaled set, so it returns without starting the
     * session, and returns to idle.
     */
    public void cancelCountdown() {
        synchronized( this.pauseLock  ) {
            this.resumeSignaled = true;
            this.pauseLock.notify();
        }
        this.state = 1;
    }

    /**
     * One-sided variant of addStroke: makes a point from the factory, fills it from the left
     * tracker's range and stores it in the split context and the current split.
     */
    public void addStrokeFromSource() {
        try {
            TrackPoint point = this.strokeFactory.createTrackPoint();
            point.timestampUtc = System.currentTimeMillis();
            if( this.isSplitPending ) {
                this.isSplitPending = false;
                this.isNewSession = false;
            }
            // The false flag is passed through to fillRange.
            this.leftTracker.fillRange(point.signalData,false);
            point.signalData.updateFrcMax();
            // Same 15-second rule for the heart rate as in addStroke.
            if( (ParseUtils.getElapsedMillis() - this.heartRateTime) < 15000 ) {
                point.heartRate = this.heartRate;
            }
            this.currentSession.splitContext.add(point);
            this.currentSession.currentSplit.strokes.add(point);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isCountingDown() {
        return this.state == 2;
    }

/**
 * Resets the session-screen flags; sessionDirty is set to true.
 */
public void initFlags() {
    this.isStopped = false;
    this.isSaving = false;
    this.isRecording = false;
    this.sessionDirty = true;
    this.isFinalized = false;
    this.discarded = false;
    this.valuesShown = false;

}

    /**
     * Closes the splits array with "]," and writes the session's own fields, then ends with "}"
     * when isEnabledByDefault or "}]}" otherwise, which matches the wrapper that openJsonStream
     * wrote.
     */
    public void finishJsonOutput() {
        if (this.currentSession != null && this.jsonWriter != null) {
            this.jsonWriter.append("],");

            this.currentSession.writeJson(this.currentSession.dataVersion, this.jsonWriter, DECIMAL_FORMAT);
            // Without isEnabledByDefault the document also closes the sessions array and the
            // account object.
            String cap = AppUtils.isEnabledByDefault ? "}" : "}]}";
            this.jsonWriter.append(cap);
            this.jsonWriter.flush();
            // The stream is closed but the reference is kept; resetSession closes it again and
            // clears it.
            this.jsonWriter.close();
        }

    }

    /**
     * Writes the document opening: {"splits":[ alone when isEnabledByDefault, otherwise inside
     * {"account":"…","sessions":[ with the account's identifier.
     */
    public void openJsonStream() {
        if (this.currentSession != null && this.jsonWriter != null) {
            if( !AppUtils.isEnabledByDefault ) {
                this.jsonWriter.append("{\"account\":\"");
                this.jsonWriter.append(this.currentSession.account.status.getBiorowerIdentifier());
                this.jsonWriter.append("\",\"sessions\":[");
            }
            this.jsonWriter.append("{\"splits\":[");
            this.jsonWriter.flush();
        }
    }

    /**
     * Streams strokes not yet written: splits after flushedIndex are written and closed, and the
     * last split, still open, gets only its new strokes with its array left open; lap.firstIndex
     * is the last stroke already written, -1 for none.
     */
    public void appendPendingSplits() {
        if (this.currentSession != null && this.jsonWriter != null) {
            int maxIndex = this.currentSession.splits.size() - 1;
            // Nothing to do when no split exists or all but the last are closed past it.
            if (this.flushedIndex >= maxIndex || maxIndex < 0) {
                return;
            }
            // Example: splits of 3 and 2 strokes with flushedIndex -1 write "[s0,s1,s2]" then
            // ",[s0,s1", ending with flushedIndex 0 and the last split's firstIndex 1.
            int i = this.flushedIndex;
            while (++i <= maxIndex) {
                Lap lap = this.currentSession.splits.get(i);
                int lastStroke = lap.strokes.size() - 1;
                // Every split before the last is closed here.
                if (i < maxIndex) {
                    // An empty split becomes "[]", with a comma before every split but the first.
                    if (lastStroke == -1) {
                        if( i > 0 ) {
                            this.jsonWriter.append(",");
                        }
                        this.jsonWriter.append("[]");
                        this.jsonWriter.flush();
                    } else if (lap.firstIndex < lastStroke) {
                        // firstIndex -1 means the array was never opened, so the comma and "[" go
                        // before stroke 0; otherwise the rest continue an array already open.
                        int j = lap.firstIndex;
                        if (j == -1) {
                            if( i > 0 ) {
                                this.jsonWriter.append(",");
                            }
                            this.jsonWriter.append("[");
                            lap.strokes.get(0).writeJson(this.currentSession.dataVersion, this.jsonWriter, DECIMAL_FORMAT);
                            j = 0;
                            while (++j <= lastStroke) {
                                this.jsonWriter.append(",");
                                lap.strokes.get(j).writeJson(this.currentSession.dataVersion, this.jsonWriter, DECIMAL_FORMAT);
                            }
                        } else {
                            while (++j <= lastStroke) {
                                this.jsonWriter.append(",");
                                lap.strokes.get(j).writeJson(this.currentSession.dataVersion, this.jsonWriter, DECIMAL_FORMAT);
                            }
                        }

                        jsonWriter.append("]");
                        this.jsonWriter.flush();
                        // The split's strokes are all written through lastStroke.
                        lap.firstIndex = lastStroke;
                    } else {
                        // All strokes were already written while this split was the last, so only
                        // the bracket is missing.
                        this.jsonWriter.append("]");
                        this.jsonWriter.flush();
                    }
                    // The split is now closed.
                    this.flushedIndex = i;
                } else {
                    // The last split is left open for more strokes; an empty last split writes
                    // nothing until appendLastSplit.
                    if (lastStroke > -1 && lap.firstIndex < lastStroke) {
                        int j = lap.firstIndex;
                        if (j == -1) {
                            if( i > 0 ) {
                                this.jsonWriter.append(",");
                            }
                            this.jsonWriter.append("[");
                            lap.strokes.get(0).writeJson(this.currentSession.dataVersion, this.jsonWriter, DECIMAL_FORMAT);
                            j = 0;
                            while (++j <= lastStroke) {
                                this.jsonWriter.append(",");
                                lap.strokes.get(j).writeJson(this.currentSession.dataVersion, this.jsonWriter, DECIMAL_FORMAT);
                            }
                        } else {
                            while (++j <= lastStroke) {
                                this.jsonWriter.append(",");
                                lap.strokes.get(j).writeJson(this.currentSession.dataVersion, this.jsonWriter, DECIMAL_FORMAT);
                            }
                        }

                        this.jsonWriter.flush();
                        lap.firstIndex = lastStroke;
                    }
                }
            }
        }
    }

    /**
     * Closes the last split once all strokes have been written and every earlier split is closed,
     * with "]" for an open array or "[]" for an empty one.
     */
    public void appendLastSplit() {
        if (this.currentSession != null && this.jsonWriter != null) {
            int maxIndex = this.currentSession.splits.size() - 1;
            // Requires exactly the last split to still be open.
            if (this.flushedIndex != maxIndex - 1 || maxIndex < 0) {
                return;
            }
            int i = maxIndex;

            Lap lap = this.currentSession.splits.get(i);
            int lastStroke = lap.strokes.size() - 1;
            // Strokes not yet written mean appendPendingSplits must run first.
            if (lap.firstIndex != lastStroke) {
                return;
            }
            // A non-empty array already wrote its comma when it was opened, so only an empty split
            // needs one here.
            if (lastStroke == -1 && i > 0) {
                this.jsonWriter.append(",");
            }
            // From the earlier example, the open ",[s0,s1" becomes ",[s0,s1]" and flushedIndex
            // becomes 1.
            this.jsonWriter.append(lastStroke == -1 ? "[]" : "]");
            this.jsonWriter.flush();
            this.flushedIndex = maxIndex;
        }
    }

    /**
     * Full reset to idle: session data, screen flags, the next submit stage 2 and no pending
     * upload.
     */
    public void resetSessionState() {
        this.state = 1;
        this.resetSession();
        this.initFlags();
        this.nextStage = 2;
        this.pendingRequest = null;
    }

    /**
     * The results of delete are not checked.
     */
    public void deleteTempFiles() {
        this.primaryTempFile.delete();
        this.secondaryTempFile.delete();
    }

    /**
     * Skips the upload when stopping with completionState 2 or 3, or when ended with resultCode 2.
     */
    public boolean shouldSkipUpload() {
        return (this.isStopping() && (this.completionState == 2 || this.completionState == 3)) || (this.isEnded() && this.resultCode == 2);
    }

    public boolean isResumePending() {
        return this.state == 3;
    }

    /**
     * True with no session or an empty one.
     */
    public boolean isSessionIdle() {
        return this.currentSession == null || this.currentSession.isEmpty();
    }

    /**
     * Modes 101 to 103 count as timed.
     */
    public boolean isTimedMode() {
        return this.sessionMode == 101 || this.sessionMode == 102 || this.sessionMode == 103;
    }

    public boolean isPaused() {
        return this.state == 5;
    }

    public boolean isIdle() {
        return this.state == 1;
    }

    public boolean isPrimaryMode() {
        return this.sessionMode == 103;
    }

    public boolean isSuspended() {
        return this.state == 6;
    }

    public boolean isEnded() {
        return this.state == 8;
    }

    public boolean isInProgress() {
        return this.state == 4;
    }

    public boolean isStopping() {
        return this.state == 7;
    }

    /**
     * Idle, stopping and ended all count here.
     */
    public boolean isStoppedOrIdle() {
        return this.state == 1 || this.state == 7 || this.state == 8;
    }

    /**
     * Resets the session with the old trackers first, then builds new trackers, the split header
     * and the stroke factory for the current device mode.
     */
    public void initTrackers() {
        this.resetSession();
        AppUtils.DeviceModeConfig deviceSession = this.app.getDeviceCapabilities();
        // The right tracker and the aligner are built only for two-sided devices and are null
        // otherwise, so their use is gated on isLeftSide.
        this.leftTracker = deviceSession.createCommand(deviceSession.modeIndex, 0);
        this.rightTracker = deviceSession.isLeftSide ?  deviceSession.createCommand(deviceSession.modeIndex, 1) : null;
        this.sessionMetrics = deviceSession.isLeftSide ? new SyncAligner() : null;

        this.loadSplitHeader(deviceSession.modeIndex);

        this.strokeFactory = deviceSession.createConfig(deviceSession.modeIndex);
    }


    /**
     * Waits out the countdown on pauseLock and starts the session if nothing cut the wait short.
     */
    protected class CountdownThread extends PausableThread {
        @Override
        public void work() {
            // A thread stopped before it runs, or with no countdown, only clears its own
            // reference.
            if( this.running && countdownMillis > 0 ) {
                // The flag is cleared so only a signal during this wait counts.
                resumeSignaled = false;
                synchronized( pauseLock ) {
                    if ( !resumeSignaled ) {
                        try {
                            // Waits at most countdownMillis; signalResume and cancelCountdown set
                            // resumeSignaled and notify to end it early.
                            pauseStartTime = ParseUtils.getElapsedMillis();
                            pauseLock.wait(countdownMillis);
                        } catch (Exception e) {

                        }
                    }
                }
                // A wait ended by timeout starts recording; a signalled one does not.
                if( !resumeSignaled ) {
                    finalizeSession();
                }
            }
            // Clears its own reference whether or not the session was started, under the lock
            // beginCountdown uses.
            synchronized(countdownLock) {
                if( countdownThread == this ) {
                    countdownThread = null;
                }
            }
        }
        @Override
        public void halt() {
            super.halt();
            // Stopping the thread also wakes its wait and sets state 1 through cancelCountdown.
            cancelCountdown();
        }
    }
}
