/*
 * Acts as the hub between the device links and the rest of the app: it holds up to four Bluetooth
 * framed links (primary, secondary, active and a raw bt link) plus one socket link. It routes
 * every frame, connect, close and timer callback into the calibration steps, session trackers and
 * group-session controller it owns, and reports each outcome through app.dispatchEvent as an event
 * code or an IntBitSet of flags. Link fields are swapped under the object monitor, while old links
 * are disconnected outside it. Timers are scheduled and cancelled by numeric id through
 * app.service.deviceController, and onTimeout and onFinish map each id back to the step it guards;
 * a built-in generator feeds sine-shaped force and angle samples on timer 1002.
 */
package com.dev.biorower.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.calibration.ConfigExporter;
import com.dev.biorower.app.calibration.GainStep;
import com.dev.biorower.app.calibration.HandshakeStep;
import com.dev.biorower.app.calibration.MeasurementStep;
import com.dev.biorower.app.calibration.OffsetStep;
import com.dev.biorower.app.calibration.ReadbackStep;
import com.dev.biorower.app.calibration.ReportExporter;
import com.dev.biorower.app.calibration.SendStep;
import com.dev.biorower.app.calibration.SpanStep;
import com.dev.biorower.app.calibration.ThresholdStep;
import com.dev.biorower.app.calibration.ZeroPointStep;
import com.dev.biorower.app.workout.TrackPoint;
import com.dev.biorower.comm.BasicLink;
import com.dev.biorower.comm.RawLink;
import com.dev.biorower.comm.DeviceBroadcaster;
import com.dev.biorower.comm.GattConnection;
import com.dev.biorower.comm.SocketConnection;
import com.dev.biorower.comm.SocketServer;
import com.dev.biorower.protocol.message.CountdownMessage;
import com.dev.biorower.protocol.message.CountdownStartMessage;
import com.dev.biorower.protocol.message.Message;
import com.dev.biorower.protocol.message.OpponentMessage;
import com.dev.biorower.protocol.message.RaceInfoMessage;
import com.dev.biorower.protocol.message.RankMessage;
import com.dev.biorower.protocol.message.TypeMessage;
import com.dev.biorower.connection.Connection;
import com.dev.biorower.connection.ConnectionKey;
import com.dev.biorower.connection.DeviceTypes;
import com.dev.biorower.connection.FramedConnection;
import com.dev.biorower.connection.NetworkConnection;
import com.dev.biorower.connection.ProxyConnection;
import com.dev.biorower.connection.ProxyTransport;
import com.dev.biorower.connection.RawFramedConnection;
import com.dev.biorower.connection.RelayConnection;
import com.dev.biorower.firmware.PendingRequest;
import com.dev.biorower.util.ByteBuffer;
import com.dev.biorower.util.ByteUtils;
import com.dev.biorower.util.ByteWriter;
import com.dev.biorower.util.Counter128;
import com.dev.biorower.util.Counter256;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.util.TaskScheduler;
import com.dev.biorower.util.WrappingCounter;

import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Implements the frame, scheduler, socket-server and network listener interfaces, so one object
 * receives every link callback; createTestLink, handleSocket and the proxy built in onConnected
 * all pass this instance as the listener.
 */
public class DeviceController
        implements FramedConnection.FrameListener, TaskScheduler.Listener, SocketServer.ClientHandler,
        NetworkConnection.NetListener {

    /**
     * Single-element static array shared by all instances; every constructor run writes 3 into its
     * only byte.
     */
    public static byte[] sharedBuffer = new byte[1];
    /**
     * Positions in the 150-step simulated wave for the two sides; nextWaveIndex wraps them, and
     * resetWaveIndices starts B five steps ahead of A so the two simulated sides are out of phase.
     */
    int waveIndexA;
    int waveIndexB;
    /**
     * Simulated frame numbers for the two sides, advanced modulo 256 on every 1002 tick and fed to
     * the signal counters exactly as device frame numbers are in onFrame.
     */
    int frameCounterA;
    int frameCounterB;
    public ScreenState screenState;
    /**
     * Direction of the rangeMin sweep in sendSignalFrame; it flips when rangeMin reaches 100 or
     * falls to 0.
     */
    boolean amplitudeRising;
    public BiorowerApp app;
    /**
     * Slots 0, 1 and 2 of assignLink; btLink is set only through attachRawConnection. Changing
     * them through those methods guarantees the previous link is disconnected first.
     */
    public FramedConnection primaryLink;
    public FramedConnection secondaryLink;
    public RawFramedConnection btLink;
    public FramedConnection activeLink;
    /**
     * Frame counters of the two sides. assignLink replaces them with a Counter128 for relay and
     * proxy links and a Counter256 otherwise, both starting at -1. The timestamps hold the time of
     * the last counted frame and are -1 when none has been counted.
     */
    public WrappingCounter primarySignal;
    public WrappingCounter secondarySignal;
    public long primaryTimestamp;
    public long secondaryTimestamp;
    /**
     * The single group-session link; while it is set, handleSocket turns away new clients.
     */
    public NetworkConnection socketLink;
    public SessionController2 session;
    public SequencePlayer sessionB;
    public ListenerHandler sessionC;
    public WorkoutSyncFlow sessionD;
    public BluetoothConnector bluetoothConnector;
    public BluetoothPairer bluetoothPairer;
    public BluetoothConnector2 bluetoothConnector2;
    public DeviceConnector deviceConnector;
    public SyncManager syncManager;
    public BeltConnectionManager beltConnectionManager;
    public SensorCalibration sensorCalibration;
    public OffsetStep offsetStep;
    public GainStep gainStep;
    public ZeroPointStep zeroPointStep;
    public SpanStep spanStep;
    public HandshakeStep handshakeStep;
    public ThresholdStep thresholdStep;
    public GyroCalibration gyroCalibration;
    public ReportExporter deviceReport;
    public ReportExporter calibReport;
    public ConfigExporter configExporter;
    public SendStep sendStep;
    public ReadbackStep readbackStep;
    public SignalTestRunner signalTestRunner;
    public SignalSender signalSender;
    public GraphState graphState;
    public RecordQueue recordQueue;
    public ReportsListState reportsListState;
    public DeleteDialogState deleteDialogState;
    public CalibrationManager calibrationManager;
    public MeasurementStep measurementStep;
    public FirmwareUpdater firmwareUpdater;
    public ControlBase control;
    public UploadSession uploadSession;
    public DeviceBroadcaster deviceBroadcaster;
    public PeerTracker peerTracker;
    public SocketServer socketServer;
    public SessionController sessionController;
    public WorkoutFileManager workoutFileManager;
    public SimpleController simpleController;
    public FileDeleter fileDeleter;
    public RecordingFileManager recordingFileManager;
    public CalibrationFiles calibrationFiles;
    public DeviceLinkManager deviceLinkManager;
    /**
     * The ready flags are cleared when a side link connects. The connected flags are set when that
     * link closes in state 2, or for both sides by timer 1001. checkAllReady needs all four flags
     * true before it tears the links down.
     */
    public boolean primaryReady;
    public boolean secondaryReady;
    public boolean primaryConnected;
    public boolean secondaryConnected;
    /**
     * Run once by resetLinks after every link is dropped, then cleared whether it succeeds or
     * throws.
     */
    public Runnable pendingAction;
    /**
     * Tap counters for the hidden toggles. Each counts taps that arrive within 800 ms of the
     * previous one, and its timer (1005, 1007 and 1008 in field order) clears it after a longer
     * pause.
     */
    public int examClickCounter;
    public int settingsClickCounter;
    public int clickCounter;

    /**
     * The UDP port from ga_udp_port (default 4445) is shared by the broadcaster and the peer
     * tracker. The TCP port from ga_tcp_port (default 4446) goes to the socket server, which
     * receives this object as its client handler. peerTracker.start() is the last step, after
     * every helper exists.
     */
    public DeviceController(BiorowerApp app, PreferencesStore preferencesStore) {
        this.app = app;
        primaryLink = null;
        secondaryLink = null;
        btLink = null;
        activeLink = null;
        // Both counters start at -1 and both timestamps at -1 until a first frame is counted.
        primarySignal = new Counter256(-1);
        secondarySignal = new Counter256(-1);
        primaryTimestamp = -1L;
        secondaryTimestamp = -1L;
        socketLink = null;
        session = new SessionController2(app);
        sessionB = new SequencePlayer(app);
        sessionC = new ListenerHandler(app);
        sessionD = new WorkoutSyncFlow(app);
        new DeviceListHolder(app);
        bluetoothConnector = new BluetoothConnector(app);
        bluetoothPairer = new BluetoothPairer(app);
        bluetoothConnector2 = new BluetoothConnector2(app);
        deviceConnector = new DeviceConnector(app);
        syncManager = new SyncManager(app);
        beltConnectionManager = new BeltConnectionManager(app);
        sensorCalibration = new SensorCalibration(app);
        offsetStep = new OffsetStep(app);
        gainStep = new GainStep(app);
        zeroPointStep = new ZeroPointStep(app);
        spanStep = new SpanStep(app);
        handshakeStep = new HandshakeStep(app);
        thresholdStep = new ThresholdStep(app);
        gyroCalibration = new GyroCalibration(app);
        deviceReport = new ReportExporter(app);
        calibReport = new ReportExporter(app);
        configExporter = new ConfigExporter(app);
        sendStep = new SendStep(app);
        readbackStep = new ReadbackStep(app);
        signalTestRunner = new SignalTestRunner(app);
        signalSender = new SignalSender(app);
        graphState = new GraphState(app);
        // When AppUtils.isEnabledByDefault is set, file-backed subclasses replace the record
        // queue, the reports list state and the delete dialog state; the field types stay the base
        // classes, so callers use them the same way.
        recordQueue = AppUtils.isEnabledByDefault ? new FileRecordQueue(app) : new RecordQueue(app);
        reportsListState = AppUtils.isEnabledByDefault ? new ImportController(app) : new ReportsListState(app);
        deleteDialogState = AppUtils.isEnabledByDefault ? new FileDeleteTask(app) : new DeleteDialogState(app);
        calibrationManager = new CalibrationManager(app);
        measurementStep = new MeasurementStep(app);
        firmwareUpdater = new FirmwareUpdater(app);
        control = new DfuProgressControl(app);
        uploadSession = new UploadSession(app);
        int port = preferencesStore.getInt2("ga_udp_port", 4445);
        deviceBroadcaster = new DeviceBroadcaster(app, port);
        peerTracker = new PeerTracker(app, port);
        socketServer = new SocketServer(app, preferencesStore.getInt2("ga_tcp_port", 4446), this);
        sessionController = new SessionController(app);
        workoutFileManager = new WorkoutFileManager(app);
        simpleController = new SimpleController(app);
        fileDeleter = new FileDeleter(app);
        recordingFileManager = new RecordingFileManager(app);
        calibrationFiles = new CalibrationFiles(app);
        deviceLinkManager = new DeviceLinkManager(app);
        primaryReady = false;
        secondaryReady = false;
        primaryConnected = false;
        secondaryConnected = false;
        pendingAction = null;
        examClickCounter = 0;
        settingsClickCounter = 0;
        clickCounter = 0;
        // The array is static, so a second instance writes the same byte again.
        sharedBuffer[0] = 3;
        peerTracker.start();
    }

    // Simulated angle sample for the demo signal.
    private short sineMillivolts(int index, int timeIndex, int bufferSize) {
        // index and bufferSize are not used. The angle is 75 + 40 times the sine of the wave
        // position with a fixed phase shift, completing one period every 150 indices, so the
        // rounded result always lies between 35 and 115.
        return (short) Math.round(75.0F + 40.0F * (float) Math.sin(timeIndex * 6.283185307179586 / 150.0 - 1.427996660722633));
    }

    // Simulated force sample: a half sine wave during the first half of the period.
    private float sineAmplitude(int index, int timeIndex, int bufferSize) {
        // The force is a half sine over indices 0 to 74 and zero over 75 to 149, so each period
        // has one pull followed by an equal rest. The peak is 885 for side 0 and 155 for side 1,
        // scaled by windowGain: with 0 strokes the gain is 0.8, so side 0 peaks near 708 around
        // index 37.
        if (timeIndex < 75) {
            float amplitude = index == 0 ? 885.0F : 155.0F;
            return 0.0F + windowGain(bufferSize) * (amplitude - 0.0F) * (float) Math.sin(timeIndex * 6.283185307179586 / 150.0);
        }
        return 0.0F;
    }

    /**
     * Drops all three framed slots and the raw link, then runs and clears pendingAction. A failure
     * in the action is swallowed so the caller still dispatches, and the finally block ensures the
     * action cannot run a second time. Flag 23 is then added to the caller's set.
     */
    private void resetLinks(final IntBitSet intBitSet) {
        assignLink(null, 0);
        assignLink(null, 1);
        assignLink(null, 2);
        attachRawConnection(null);
        try {
            if (pendingAction != null) {
                pendingAction.run();
            }
        } catch (Exception ex) {
            // failures of the pending action are ignored
        } finally {
            pendingAction = null;
        }
        intBitSet.add(23);
    }

    /**
     * Wraps at 256: 255 gives 0, matching the range a Counter256 follows.
     */
    private int nextFrameIndex(int value) {
        return (value + 1) % 256;
    }

    /**
     * Wraps at 150, the length of one simulated period: 149 gives 0.
     */
    private int nextWaveIndex(int value) {
        return (value + 1) % 150;
    }

    /**
     * Scales the simulated peak by stroke count. value % 5 picks one of five gains: 0.80, 0.85,
     * 0.90, 0.95 or 1.00. For example, 7 strokes gives 7 % 5 = 2, then (2 + 1) / 5 = 0.6, and 0.6
     * × 0.25 + 0.75 = 0.9.
     */
    private float windowGain(int value) {
        return ((value % 5) + 1) / 5.0F * 0.5F / 2.0F + 0.75F;
    }

    /**
     * Puts both simulated sides back at the start of a period before timer 1002 begins, with side
     * B five indices ahead of A.
     */
    private void resetWaveIndices() {
        waveIndexA = 0;
        waveIndexB = waveIndexA + 5;
        frameCounterA = 0;
        frameCounterB = 0;
    }

    /**
     * True only for an active link in state 3 that reports protocol version 2030 or later; the
     * same threshold selects the longer frame layouts in onFrame and sendSamples.
     */
    public synchronized boolean isActiveLinkV2() {
        return this.activeLink != null && this.activeLink.state == 3 && this.activeLink.protocolVersion >= 2030;
    }

    /**
     * Passes isLeftSide as the flag of isPrimaryReady, so in that mode both side links must be
     * connected unless isRightSide is set.
     */
    public synchronized boolean isSideReady() {
        return this.isPrimaryReady(AppUtils.DeviceModeConfig.isLeftSide);
    }

    /**
     * State 3 is the value every connected check in this class tests, and state 0 is the only
     * state in which a link is told to connect.
     */
    public synchronized boolean isActiveLinkConnected() {
        return this.activeLink != null && this.activeLink.state == 3;
    }

    public synchronized boolean isBtLinkActive() {
        return this.btLink != null && this.btLink.state == 3;
    }

    /**
     * Needs the stored address for the current mode and, only when isLeftSide is set, the stored
     * name as well; empty strings count as missing. It only reads settings and is not
     * synchronized.
     */
    public boolean isDeviceConfigured() {
        return !TextUtils.isEmpty(this.app.service.settings.getString2(AppUtils.DeviceModeConfig.currentAddressKey(), ""))
                && (!AppUtils.DeviceModeConfig.isLeftSide
                        || !TextUtils.isEmpty(this.app.service.settings.getString2(AppUtils.DeviceModeConfig.nameKey(), "")));
    }

    public boolean isCalibSensorAddressSet() {
        return !TextUtils.isEmpty(this.app.service.settings.getString2("curr_sensor_calib_bt_address", ""));
    }

    /**
     * Adds to isDeviceConfigured the rule that the stored current name must map to device type 2
     * or higher through AppUtils.getDeviceType.
     */
    public synchronized boolean isDeviceKeyValid() {
        if (this.isDeviceConfigured()) {
            final String string2 = this.app.service.settings.getString2(AppUtils.DeviceModeConfig.currentNameKey(), "");
            if (!TextUtils.isEmpty(string2) && AppUtils.getDeviceType(string2) >= 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check as isDeviceKeyValid, made on the sensor calibration address and name keys.
     */
    public synchronized boolean isCalibAddressNameValid() {
        if (this.isCalibSensorAddressSet()) {
            final String string2 = this.app.service.settings.getString2("curr_sensor_calib_bt_name", "");
            if (!TextUtils.isEmpty(string2) && AppUtils.getDeviceType(string2) >= 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * The activity that the location permission requests of the belt manager's scan and of the
     * sensor calibration go through; a connection check attaches itself again when a result comes
     * back to it.
     */
    public void attach(Activity activity) {
        beltConnectionManager.scanController.activity = activity;
        sensorCalibration.stateListener.activity = activity;
    }

    public synchronized boolean isSocketLinkActive() {
        return this.socketLink != null && this.socketLink.state == 3;
    }

    /**
     * Counts taps toward ten. Every tap cancels timer 1008, and all but the tenth re-arm it for
     * 800 ms, so a longer pause resets the count to 0. The tenth tap flips
     * manual_frm_update_access in settings and returns true; earlier taps return false.
     */
    public synchronized boolean onFrmUpdateClick() {
        this.cancelClickTimeout();
        ++this.clickCounter;
        boolean b;
        if (this.clickCounter >= 10) {
            this.clickCounter = 0;
            final boolean access = this.app.service.settings.getBoolean2("manual_frm_update_access", false);
            this.app.service.settings.putBoolean("manual_frm_update_access", !access);
            b = true;
        } else {
            this.scheduleFrmUpdateTimeout();
            b = false;
        }
        return b;
    }

    /**
     * The onStopped hook runs first, then event 2 is dispatched.
     */
    public synchronized void resetAndNotify() {
        this.onStopped();
        this.app.dispatchEvent(new int[] { 2 });
    }

    /**
     * These request methods only dispatch an event code; the listeners do the actual work.
     */
    public synchronized void requestStatusUpdate() {
        this.app.dispatchEvent(new int[] { 5 });
    }

    public synchronized void requestListUpdate() {
        this.app.dispatchEvent(new int[] { 4 });
    }

    public synchronized void requestViewUpdate() {
        this.app.dispatchEvent(new int[] { 70 });
    }

    /**
     * Same ten-tap scheme as onFrmUpdateClick, using timer 1007. The tenth tap flips
     * AppUtils.isVerbose, stores it under settings_mode and dispatches 249.
     */
    public synchronized void onSettingsClick() {
        this.cancelSettingsTimeout();
        ++this.settingsClickCounter;
        if (this.settingsClickCounter >= 10) {
            this.settingsClickCounter = 0;
            AppUtils.isVerbose = !AppUtils.isVerbose;
            this.saveSettingsMode();
            this.app.dispatchEvent(new int[] { 249 });
        } else {
            this.scheduleSettingsTimeout();
        }
    }

    public synchronized void saveSettingsMode() {
        this.app.service.settings.putBoolean("settings_mode", AppUtils.isVerbose);
    }

    // Simulated battery level of the current link.
    public synchronized Object sendSignalFrame(final IntBitSet intBitSet) {
        // Uses activeLink when AppUtils.isSimulated is set and primaryLink otherwise; with no link
        // it returns null and adds no flags. For a present link, flag 35 is always added and 36
        // only when AppUtils.AppPaths.isAtMost10 accepts its rangeMin. onFinish dispatches the
        // returned link.
        Object o = null;
        FramedConnection framedConnection;
        if (AppUtils.isSimulated) {
            framedConnection = this.activeLink;
        } else {
            framedConnection = this.primaryLink;
        }
        if (framedConnection != null) {
            // Moves rangeMin by 10 per call between 0 and 100, reversing direction at either end.
            if (this.amplitudeRising) {
                if (framedConnection.rangeMin < 100) {
                    framedConnection.rangeMin += 10;
                }
                if (framedConnection.rangeMin >= 100) {
                    this.amplitudeRising = false;
                }
            } else {
                if (framedConnection.rangeMin > 0) {
                    framedConnection.rangeMin -= 10;
                }
                if (framedConnection.rangeMin <= 0) {
                    this.amplitudeRising = true;
                }
            }
            framedConnection.rangeMin = 7;
            intBitSet.add(35);
            if (AppUtils.AppPaths.isAtMost10(framedConnection.rangeMin)) {
                intBitSet.add(36);
            }
            o = framedConnection;
        }
        return o;
    }

    /**
     * Runs setPort on a new thread, so the caller returns before the server is rebound; the port
     * comes from ga_tcp_port with the same 4446 default as the constructor.
     */
    public void startTcpServer() {
        new Thread() {
            @Override
            public void run() {
                DeviceController.this.socketServer.setPort(DeviceController.this.app.service.settings.getInt2("ga_tcp_port", 4446));
            }
        }.start();
    }

    /**
     * Sends the same payload-less opcode to whichever side links exist; a missing link is skipped.
     */
    public synchronized void broadcastByte(final byte b) {
        if (this.primaryLink != null) {
            this.primaryLink.send(b);
        }
        if (this.secondaryLink != null) {
            this.secondaryLink.send(b);
        }
    }

    public synchronized void sendToPrimary(final byte b, final byte[] array) {
        if (this.primaryLink != null) {
            this.primaryLink.send(b, array);
        }
    }

    /**
     * Handles scheduler ids that finish. 1002 is the simulated signal tick, 1013 refreshes the
     * sendSignalFrame values, 1100 sends one chunk per side and 1102 plays the next test chunk.
     * Every id, known or not, ends in one dispatch with the collected flags.
     */
    @Override
    public synchronized void onFinish(final int n) {
        final IntBitSet intBitSet = IntBitSet.create();
        Object o = null;
        switch (n) {
            case 1002: {
                // One tick stands in for one device frame: the frame number advances and then goes
                // through the same addRecord and counter paths that onFrame uses for real frames.
                frameCounterA = nextFrameIndex(frameCounterA);
                final long elapsedMillis = ParseUtils.getElapsedMillis();
                // Samples are generated only while a session is in progress; otherwise only the
                // frame number advances.
                if (session.isInProgress()) {
                    if (AppUtils.DeviceModeConfig.isLeftSide && session.sessionMetrics != null && session.sessionMetrics.hasPartialData()
                            && session.sessionMetrics.addRecord(frameCounterA, elapsedMillis, 0)) {
                        intBitSet.add(32);
                    }
                    // The stroke count of the current split feeds windowGain, so the simulated
                    // peak changes from one stroke to the next.
                    final int size = session.currentSession.currentSplit.strokes.size();
                    // Six samples per tick matches the six samples in a real 18-byte frame 20.
                    // With the 60 ms period set in resetWaveAndStart, the 150 indices take 25
                    // ticks, or 1.5 s per simulated stroke.
                    for (int i = 0; i < 6; ++i) {
                        waveIndexA = nextWaveIndex(waveIndexA);
                        session.leftTracker.addSample(sineAmplitude(0, waveIndexA, size), sineMillivolts(0, waveIndexA, size));
                    }
                    primarySignal.update(frameCounterA);
                    primaryTimestamp = elapsedMillis;
                    // updateHold receives both counters. This side triggers onSync when it already
                    // has a range and the other side has not started, the same rule onFrame
                    // applies to device samples.
                    if (AppUtils.DeviceModeConfig.isLeftSide && session.sessionMetrics != null) {
                        session.sessionMetrics.updateHold(primarySignal.value, secondarySignal.value);
                        if (session.leftTracker.hasRange() && !session.rightTracker.hasStart()) {
                            session.sessionMetrics.onSync(session.sessionMetrics.holdOffset);
                        }
                    }
                    intBitSet.add(33);
                }
                // The second side is simulated only when isLeftSide is set, matching onFrame,
                // which uses secondary frames only in that mode.
                if (AppUtils.DeviceModeConfig.isLeftSide) {
                    frameCounterB = nextFrameIndex(frameCounterB);
                    final long elapsedMillis2 = ParseUtils.getElapsedMillis();
                    if (session.isInProgress()) {
                        if (session.sessionMetrics != null && session.sessionMetrics.hasPartialData()
                                && session.sessionMetrics.addRecord(frameCounterB, elapsedMillis2, 1)) {
                            intBitSet.add(32);
                        }
                        final int size2 = session.currentSession.currentSplit.strokes.size();
                        for (int j = 0; j < 6; ++j) {
                            waveIndexB = nextWaveIndex(waveIndexB);
                            session.rightTracker.addSample(sineAmplitude(1, waveIndexB, size2), sineMillivolts(1, waveIndexB, size2));
                        }
                        secondarySignal.update(frameCounterB);
                        secondaryTimestamp = elapsedMillis2;
                        if (session.sessionMetrics != null) {
                            session.sessionMetrics.updateHold(primarySignal.value, secondarySignal.value);
                            if (session.rightTracker.hasRange() && !session.leftTracker.hasStart()) {
                                session.sessionMetrics.onSync(session.sessionMetrics.holdOffset);
                            }
                        }
                        intBitSet.add(34);
                    }
                }
                break;
            }
            case 1013:
                o = this.sendSignalFrame(intBitSet);
                break;
            case 1100:
                signalSender.sendChunk(0);
                signalSender.sendChunk(1);
                break;
            case 1102:
                signalTestRunner.playNextChunk();
                break;
            default:
                break;
        }
        this.app.dispatchEvent(o, intBitSet);
    }

    @Override
    public synchronized void onTick(final int n, final int n2) {
    }

    /**
     * Stores the side choice in settings and in DeviceModeConfig. If the mode index is unchanged,
     * the links are dropped on a new thread and the connector is refreshed; otherwise
     * setDeviceMode does both. That thread needs this object's monitor inside assignLink, so it
     * cannot clear a slot until this method returns.
     */
    public synchronized void setSideForDevice(final int n, final boolean b) {
        this.app.service.settings.putBoolean("device_side_l_not_r", b);
        AppUtils.DeviceModeConfig.deviceSideLeftNotRight = b;
        if (AppUtils.DeviceModeConfig.modeIndex == n) {
            new Thread() {
                @Override
                public void run() {
                    DeviceController.this.assignLink(null, 0);
                    DeviceController.this.assignLink(null, 1);
                    DeviceController.this.assignLink(null, 2);
                }
            }.start();
            this.bluetoothConnector.refresh();
        } else {
            this.setDeviceMode(n);
        }
    }

    public synchronized void onDeviceFound(final BluetoothDevice device) {
        this.app.dispatchEvent(device, new int[] { 7 });
    }

    /**
     * The bond state n is not passed on; listeners receive only the device, with event 6.
     */
    public synchronized void onDeviceBondChanged(final BluetoothDevice device, final int n) {
        this.app.dispatchEvent(device, new int[] { 6 });
    }

    /**
     * Hands the change to the first link, in the order primary, secondary, active, bt, whose state
     * is 1 and whose address equals the device's; links in any other state ignore it. A null
     * device matches nothing. Event 8 is dispatched whether or not a link matched.
     */
    public synchronized void onConnectionStateChange(final BluetoothDevice device, final int status, final int newState) {
        FramedConnection target;
        if (this.primaryLink != null && this.primaryLink.state == 1 && device != null && device.getAddress().equals(this.primaryLink.getDeviceAddress())) {
            target = this.primaryLink;
            target.reportDeviceEvent(device, status, newState);
        } else if (this.secondaryLink != null && this.secondaryLink.state == 1 && device != null && device.getAddress().equals(this.secondaryLink.getDeviceAddress())) {
            target = this.secondaryLink;
            target.reportDeviceEvent(device, status, newState);
        } else if (this.activeLink != null && this.activeLink.state == 1 && device != null && device.getAddress().equals(this.activeLink.getDeviceAddress())) {
            target = this.activeLink;
            target.reportDeviceEvent(device, status, newState);
        } else if (this.btLink != null && this.btLink.state == 1 && device != null && device.getAddress().equals(this.btLink.getDeviceAddress())) {
            target = this.btLink;
            target.reportDeviceEvent(device, status, newState);
        }
        this.app.dispatchEvent(device, new int[] { 8 });
    }

    /**
     * Wraps the three arguments in one DeviceData so they travel as a single event object with
     * code 12.
     */
    public synchronized void onDeviceData(final BluetoothDevice device, final int n, final byte[] array) {
        this.app.dispatchEvent(new DeviceData(device, n, array), new int[] { 12 });
    }

    /**
     * Serialises the message and hands the bytes to sendSocketBytes, which sends nothing when no
     * socket link is held.
     */
    public synchronized void sendMessage(final Message message) {
        this.sendSocketBytes(message.toBytes());
    }

    /**
     * First cancels timer 1021 and zeroes the session heart rate, so a reading from the old link
     * does not outlive it. The old link is then disconnected outside the monitor, and the new one
     * is stored and connected only if its state is still 0. Passing null just detaches the current
     * link. Event 25 follows in every case.
     */
    public void attachRawConnection(final RawFramedConnection rawFramedConnection) {
        this.app.service.deviceController.cancel(1021);
        this.session.heartRate = 0;
        final RawFramedConnection btLink;
        synchronized (this) {
            btLink = this.btLink;
        }
        if (btLink != null) {
            btLink.disconnect();
        }
        synchronized (this) {
            this.btLink = rawFramedConnection;
            if (this.btLink != null && this.btLink.state == 0) {
                this.btLink.connect();
            }
        }
        this.app.dispatchEvent(new int[] { 25 });
    }

    /**
     * Runs when a framed link connects. Each side link is sent opcode 13 with no payload and has
     * its ready and connected flags cleared. In isLeftSide mode, a RelayConnection side also gets
     * a ProxyConnection stored as its relay and placed by startHandler into the slot its
     * handlerType names. The active link is sent 13, 26 and 28 and has infoReceived cleared; the
     * bt link only reports event 26.
     */
    @Override
    public synchronized void onConnected(final FramedConnection framedConnection) {
        // With both side links present in isLeftSide mode, a connect of either resets the session
        // metrics and arms timer 1004 for 1500 ms; onTimeout answers that timer with resetCounts
        // once isSideReady holds.
        if (AppUtils.DeviceModeConfig.isLeftSide && this.session.sessionMetrics != null
                && (this.primaryLink == framedConnection || this.secondaryLink == framedConnection)
                && this.primaryLink != null && this.secondaryLink != null) {
            this.session.sessionMetrics.reset();
            this.scheduleDeviceTimeout();
        }
        if (this.primaryLink == framedConnection) {
            framedConnection.send((byte) 13);
            this.primaryReady = false;
            this.primaryConnected = false;
            if (AppUtils.DeviceModeConfig.isLeftSide && framedConnection instanceof RelayConnection) {
                // The primary's proxy gets 1 as its last argument and the secondary's gets 0. Each
                // proxy is keyed by its link's protocol and the version code taken from that
                // link's device name.
                final ProxyConnection proxy = new ProxyConnection(framedConnection,
                        new ConnectionKey(framedConnection.key.protocol, AppUtils.DeviceNames.versionCode(framedConnection.getDeviceName())), new ProxyTransport(framedConnection), this, 1);
                ((RelayConnection) framedConnection).relay = proxy;
                this.startHandler(proxy);
            }
            this.app.dispatchEvent(this.primaryLink, new int[] { 22 });
        } else if (this.secondaryLink == framedConnection) {
            framedConnection.send((byte) 13);
            this.secondaryReady = false;
            this.secondaryConnected = false;
            if (AppUtils.DeviceModeConfig.isLeftSide && framedConnection instanceof RelayConnection) {
                final ProxyConnection proxy = new ProxyConnection(framedConnection,
                        new ConnectionKey(framedConnection.key.protocol, AppUtils.DeviceNames.versionCode(framedConnection.getDeviceName())), new ProxyTransport(framedConnection), this, 0);
                ((RelayConnection) framedConnection).relay = proxy;
                this.startHandler(proxy);
            }
            this.app.dispatchEvent(this.secondaryLink, new int[] { 22 });
        } else if (this.btLink == framedConnection) {
            this.app.dispatchEvent(this.btLink, new int[] { 26 });
        } else if (this.activeLink == framedConnection) {
            this.calibrationManager.infoReceived = false;
            framedConnection.send((byte) 13);
            framedConnection.send((byte) 26);
            framedConnection.send((byte) 28);
            this.app.dispatchEvent(this.activeLink, new int[] { 22 });
        }
    }

    /**
     * Routes each frame first by the link it arrived on, then by opcode b; n is the frame number
     * and n2 its timestamp. Handled frames with valid payloads leave o as the link, so listeners
     * receive it along with the flags; short or unknown frames set o to null. Secondary frames are
     * used only in isLeftSide mode and otherwise fall to the final else. Exactly one dispatch
     * happens per frame, including the early return of opcode 35.
     */
    @Override
    public synchronized void onFrame(final FramedConnection framedConnection, final byte b, final byte[] array, final int n, final long n2) {
        Object o = framedConnection;
        final IntBitSet intBitSet = IntBitSet.create();
        if (framedConnection == this.primaryLink) {
            switch (b) {
                // Opcode 12 has no payload to read; it completes the send step for side 0 and
                // confirms that side's belt.
                case 12:
                    this.sendStep.recordStep(0);
                    this.beltConnectionManager.onBeltConfirmed(0);
                    o = null;
                    break;
                case 13:
                    // The first payload byte is kept as a signed Java byte, so rangeMin lies in
                    // -128..127; a byte 0xC8 arrives as -56.
                    if (array != null && array.length > 0) {
                        framedConnection.rangeMin = array[0];
                        this.offsetStep.recordStep(0);
                        intBitSet.add(35);
                        if (AppUtils.AppPaths.isAtMost10(framedConnection.rangeMin)) {
                            intBitSet.add(36);
                        }
                    } else {
                        o = null;
                    }
                    break;
                case 18:
                    if (array != null && array.length >= 2) {
                        // Reads a little-endian 16-bit version: bytes 0xEE, 0x07 give 238 + 7 ×
                        // 256 = 2030, the value the version checks compare against. The readback
                        // step is recorded only when both bytes are present, but o is cleared
                        // either way.
                        framedConnection.protocolVersion = (array[0] & 0xFF) + ((array[1] & 0xFF) << 8);
                        this.readbackStep.recordStep(0);
                    }
                    o = null;
                    break;
                case 20:
                    // The counter and timestamp are updated for every frame 20, even outside a
                    // session or with a malformed payload, so the counter keeps following the
                    // device's numbering.
                    this.primarySignal.update(n);
                    this.primaryTimestamp = n2;
                    // addRecord receives side index 0 here and 1 on the secondary link; flag 32 is
                    // added only when it returns true.
                    if (AppUtils.DeviceModeConfig.isLeftSide && this.session.sessionMetrics != null && this.session.sessionMetrics.hasPartialData()
                            && this.session.sessionMetrics.addRecord(this.primarySignal.value, this.primaryTimestamp, 0)) {
                        intBitSet.add(32);
                    }
                    // A sample frame is exactly 18 bytes: six 3-byte samples, each a big-endian
                    // 16-bit force followed by an unsigned angle byte. Bytes 0x01, 0x00, 0x2D give
                    // force 256 / 64 = 4.0 and angle 45. Samples are dropped while
                    // AppUtils.isLogging is set or no session is in progress.
                    if (array != null && array.length == 18 && this.session.isInProgress() && !AppUtils.isLogging) {
                        for (int i = 0; i < 6; ++i) {
                            final int offset = i * 3;
                            final int force = (array[offset + 1] & 0xFF) + ((array[offset] & 0xFF) << 8);
                            final int angle = array[offset + 2] & 0xFF;
                            this.session.leftTracker.addSample(force / 64.0F, (short) angle);
                        }
                        if (AppUtils.DeviceModeConfig.isLeftSide && this.session.sessionMetrics != null) {
                            this.session.sessionMetrics.updateHold(this.primarySignal.value, this.secondarySignal.value);
                            if (this.session.leftTracker.hasRange() && !this.session.rightTracker.hasStart()) {
                                this.session.sessionMetrics.onSync(this.session.sessionMetrics.holdOffset);
                            }
                        }
                        intBitSet.add(33);
                    }
                    o = null;
                    break;
                case 24:
                    if (array != null && array.length >= 4) {
                        // A 32-bit integer scaled down by 1000, so 1500 becomes 1.5; shorter
                        // payloads leave scaleFactor untouched.
                        framedConnection.scaleFactor = ByteUtils.readInt(new ByteBuffer(array)) / 1000.0;
                        this.gainStep.recordStep(0);
                        intBitSet.add(77);
                    } else {
                        o = null;
                    }
                    break;
                case 26:
                    if (array != null && array.length >= 4) {
                        // The 32-bit value is narrowed to int with a plain cast.
                        framedConnection.rangeMax = (int) ByteUtils.readInt(new ByteBuffer(array));
                        this.zeroPointStep.recordStep(0);
                        intBitSet.add(80);
                    } else {
                        o = null;
                    }
                    break;
                case 28:
                    // Nine bytes: two floats for the offsets and then one sequence byte, read in
                    // that order from the same buffer.
                    if (array != null && array.length >= 9) {
                        final ByteBuffer byteBuffer = new ByteBuffer(array);
                        framedConnection.offsetX = ByteUtils.readFloat(byteBuffer);
                        framedConnection.offsetY = ByteUtils.readFloat(byteBuffer);
                        framedConnection.sequence = ByteUtils.readByte(byteBuffer);
                        this.spanStep.recordStep(0);
                        intBitSet.add(81);
                    } else {
                        o = null;
                    }
                    break;
                case 32:
                    // Report text is taken only while deviceReport is in state 3; it is read as
                    // US-ASCII and trimmed. Flag 82 is added when recordStep returns false.
                    if (array != null && this.deviceReport.state == 3) {
                        this.deviceReport.leftReport = new String(array, Charset.forName("US-ASCII")).trim();
                        if (!this.deviceReport.recordStep(0)) {
                            intBitSet.add(82);
                        }
                    } else {
                        o = null;
                    }
                    break;
                default:
                    o = null;
                    break;
            }
        } else if (AppUtils.DeviceModeConfig.isLeftSide && framedConnection == this.secondaryLink) {
            switch (b) {
                case 12:
                    this.sendStep.recordStep(1);
                    this.beltConnectionManager.onBeltConfirmed(1);
                    o = null;
                    break;
                case 13:
                    if (array != null && array.length > 0) {
                        framedConnection.rangeMin = array[0];
                        this.offsetStep.recordStep(1);
                        intBitSet.add(35);
                        if (AppUtils.AppPaths.isAtMost10(framedConnection.rangeMin)) {
                            intBitSet.add(36);
                        }
                    } else {
                        o = null;
                    }
                    break;
                case 18:
                    if (array != null && array.length >= 2) {
                        framedConnection.protocolVersion = (array[0] & 0xFF) + ((array[1] & 0xFF) << 8);
                        this.readbackStep.recordStep(1);
                    }
                    o = null;
                    break;
                case 20:
                    this.secondarySignal.update(n);
                    this.secondaryTimestamp = n2;
                    if (this.session.sessionMetrics != null && this.session.sessionMetrics.hasPartialData()
                            && this.session.sessionMetrics.addRecord(this.secondarySignal.value, this.secondaryTimestamp, 1)) {
                        intBitSet.add(32);
                    }
                    if (array != null && array.length == 18 && this.session.isInProgress() && !AppUtils.isLogging) {
                        for (int i = 0; i < 6; ++i) {
                            final int offset = i * 3;
                            final int force = (array[offset + 1] & 0xFF) + ((array[offset] & 0xFF) << 8);
                            final int angle = array[offset + 2] & 0xFF;
                            this.session.rightTracker.addSample(force / 64.0F, (short) angle);
                        }
                        if (this.session.sessionMetrics != null) {
                            this.session.sessionMetrics.updateHold(this.primarySignal.value, this.secondarySignal.value);
                            if (this.session.rightTracker.hasRange() && !this.session.leftTracker.hasStart()) {
                                this.session.sessionMetrics.onSync(this.session.sessionMetrics.holdOffset);
                            }
                        }
                        intBitSet.add(34);
                    }
                    o = null;
                    break;
                case 24:
                    if (array != null && array.length >= 4) {
                        framedConnection.scaleFactor = ByteUtils.readInt(new ByteBuffer(array)) / 1000.0;
                        this.gainStep.recordStep(1);
                        intBitSet.add(77);
                    } else {
                        o = null;
                    }
                    break;
                case 26:
                    if (array != null && array.length >= 4) {
                        framedConnection.rangeMax = (int) ByteUtils.readInt(new ByteBuffer(array));
                        this.zeroPointStep.recordStep(1);
                        intBitSet.add(80);
                    } else {
                        o = null;
                    }
                    break;
                case 28:
                    if (array != null && array.length >= 9) {
                        final ByteBuffer byteBuffer = new ByteBuffer(array);
                        framedConnection.offsetX = ByteUtils.readFloat(byteBuffer);
                        framedConnection.offsetY = ByteUtils.readFloat(byteBuffer);
                        framedConnection.sequence = ByteUtils.readByte(byteBuffer);
                        this.spanStep.recordStep(1);
                        intBitSet.add(81);
                    } else {
                        o = null;
                    }
                    break;
                case 32:
                    if (array != null && this.deviceReport.state == 3) {
                        this.deviceReport.rightReport = new String(array, Charset.forName("US-ASCII")).trim();
                        if (!this.deviceReport.recordStep(1)) {
                            intBitSet.add(82);
                        }
                    } else {
                        o = null;
                    }
                    break;
                default:
                    o = null;
                    break;
            }
        } else if (framedConnection == this.btLink) {
            // Payloads shorter than 2 bytes are ignored. When bit 0 of byte 0 is clear, the value
            // is the unsigned byte 1; otherwise bytes 1 and 2 form a little-endian 16-bit value.
            // So 0x00, 0x48 gives 72, and 0x01, 0x2C, 0x01 gives 44 + 256 = 300. A 16-bit flag
            // with only two bytes leaves -1 for the range check.
            if (array != null && array.length >= 2) {
                // bit 0 of the flags selects an 8-bit or a 16-bit value
                int value = -1;
                if ((array[0] & 0x1) == 0) {
                    value = array[1] & 0xFF;
                } else if (array.length >= 3) {
                    value = (short) (array[1] & 0xFF) + ((short) (array[2] & 0xFF) << 8);
                }
                // Each accepted value restarts the 15 s timer 1021, and onTimeout sets the heart
                // rate back to 0 if no new value arrives in time. The value is also written into
                // the last stroke of the current split, unless the session recorder's
                // selectedIndex has already reached that stroke.
                if (AppUtils.AppPaths.isValidRange((double) value)) {
                    this.app.service.deviceController.cancel(1021);
                    this.session.heartRate = value;
                    this.session.heartRateTime = n2;
                    if (this.session.currentSession != null && this.session.currentSession.currentSplit != null && this.session.isInProgress()) {
                        final int size = this.session.currentSession.currentSplit.strokes.size();
                        if (size > 0) {
                            final int last = size - 1;
                            if (this.session.sessionRecorder == null || this.session.sessionRecorder.selectedIndex < last) {
                                ((TrackPoint) this.session.currentSession.currentSplit.strokes.get(last)).heartRate = this.session.heartRate;
                            }
                        }
                    }
                    this.app.service.deviceController.schedule(1021, 15000L);
                    intBitSet.add(39);
                }
            }
            o = null;
        } else if (framedConnection == this.activeLink) {
            switch (b) {
                case -12:
                    if (array != null && array.length >= 0) {
                        this.calibrationManager.info = new String(array, Charset.forName("US-ASCII")).trim();
                        this.calibrationManager.infoReceived = true;
                    }
                    // tryComplete runs even when the payload is null, leaving info and
                    // infoReceived as they were; only onConnected and assignLink clear them.
                    this.configExporter.tryComplete();
                    intBitSet.add(140);
                    o = null;
                    break;
                case 18:
                    if (array != null && array.length >= 2) {
                        framedConnection.protocolVersion = (array[0] & 0xFF) + ((array[1] & 0xFF) << 8);
                        this.readbackStep.recordStep(0);
                    }
                    o = null;
                    break;
                case 24:
                    if (array != null && array.length >= 4) {
                        framedConnection.scaleFactor = ByteUtils.readInt(new ByteBuffer(array)) / 1000.0;
                        this.gainStep.recordStep(0);
                        intBitSet.add(77);
                    } else {
                        o = null;
                    }
                    break;
                case 26:
                    if (array != null && array.length >= 4) {
                        framedConnection.rangeMax = (int) ByteUtils.readInt(new ByteBuffer(array));
                        this.zeroPointStep.recordStep(0);
                        intBitSet.add(80);
                    } else {
                        o = null;
                    }
                    break;
                case 28:
                    if (array != null && array.length >= 9) {
                        final ByteBuffer byteBuffer = new ByteBuffer(array);
                        framedConnection.offsetX = ByteUtils.readFloat(byteBuffer);
                        framedConnection.offsetY = ByteUtils.readFloat(byteBuffer);
                        framedConnection.sequence = ByteUtils.readByte(byteBuffer);
                        this.spanStep.recordStep(0);
                        intBitSet.add(81);
                    } else {
                        o = null;
                    }
                    break;
                case 32:
                    if (array != null && this.calibReport.state == 3) {
                        this.calibReport.leftReport = new String(array, Charset.forName("US-ASCII")).trim();
                        if (!this.calibReport.recordStep(0)) {
                            intBitSet.add(82);
                        }
                    } else {
                        o = null;
                    }
                    break;
                case 38:
                    // Read only while the handshake step is in state 3; any nonzero first byte
                    // counts as finished.
                    if (array != null && array.length >= 1 && this.handshakeStep.state == 3) {
                        this.handshakeStep.finished = array[0] != 0;
                        this.handshakeStep.handleReply((byte) 38);
                    }
                    o = null;
                    break;
                case 12:
                    this.sendStep.recordStep(0);
                    o = null;
                    break;
                case 13:
                    if (array != null && array.length > 0) {
                        framedConnection.rangeMin = array[0];
                        this.offsetStep.recordStep(0);
                        intBitSet.add(35);
                        if (AppUtils.AppPaths.isAtMost10(framedConnection.rangeMin)) {
                            intBitSet.add(36);
                        }
                    } else {
                        o = null;
                    }
                    break;
                case 21: {
                    // three groups of four packed 10-bit values
                    if (array != null && array.length >= 15) {
                        short x = 0;
                        short y = 0;
                        short z = 0;
                        short w = 0;
                        for (int i = 0; i < 3; ++i) {
                            final int base = i * 5;
                            x = (short) ((array[base] & 0xFF) << 2 | (array[base + 1] & 0xFF) >>> 6);
                            y = (short) ((array[base + 1] & 0x3F) << 4 | (array[base + 2] & 0xFF) >>> 4);
                            z = (short) ((array[base + 2] & 0xF) << 6 | (array[base + 3] & 0xFF) >>> 2);
                            w = (short) ((short) (array[base + 4] & 0xFF | (array[base + 3] & 3) << 8) - 512);
                            this.calibrationManager.data.add(x, y, z, w);
                        }
                        this.calibrationManager.rawX = x;
                        this.calibrationManager.rawY = y;
                        this.calibrationManager.rawZ = z;
                        this.calibrationManager.rawW = w;
                        intBitSet.add(33);
                    }
                    o = null;
                    break;
                }
                case 22: {
                    // isTableFrameComplete checks the length against the announced count before
                    // any entry is read, so the loops below stay inside the array. Byte 0 is the
                    // interval in every layout.
                    if (array != null && array.length >= 2 && this.isTableFrameComplete(framedConnection, array)) {
                        this.calibrationManager.intervalMinutes = array[0] & 0xFF;
                        // For type 3 and above: a little-endian entry count in bytes 1-2, a start
                        // level in bytes 3-4, then two bytes per entry from offset 5. The second
                        // byte of each entry maps 0..255 to currents -255..255 in steps of 2, so
                        // 0x80 gives 1.
                        if (this.isTypeAtLeastThree(framedConnection.getDeviceName())) {
                            final int count = (array[1] & 0xFF) + ((array[2] & 0xFF) << 8);
                            this.calibrationManager.startLevel = (array[3] & 0xFF) + ((array[4] & 0xFF) << 8);
                            if (count > 0) {
                                this.calibrationManager.batteryLevels = new byte[count];
                                this.calibrationManager.currents = new int[count];
                                for (int k = 0; k < count; ++k) {
                                    final int pos = k * 2 + 5;
                                    this.calibrationManager.batteryLevels[k] = array[pos];
                                    this.calibrationManager.currents[k] = (array[pos + 1] & 0xFF) * 2 - 255;
                                }
                            } else {
                                this.calibrationManager.batteryLevels = new byte[0];
                                this.calibrationManager.currents = new int[0];
                            }
                        } else {
                            // Older types use one byte per entry. With version 2030 or later the
                            // count is 16-bit in bytes 1-2 and entries start at 3; before that the
                            // count is a single byte at 1 and entries start at 2. For example, a
                            // count of 3 at version 2000 reads bytes 2, 3 and 4.
                            int count;
                            int start = 3;
                            if (framedConnection.protocolVersion >= 2030) {
                                count = (array[1] & 0xFF) + ((array[2] & 0xFF) << 8);
                            } else {
                                count = array[1] & 0xFF;
                                start = 2;
                            }
                            if (count > 0) {
                                this.calibrationManager.batteryLevels = new byte[count];
                                for (int l = 0; l < count; ++l) {
                                    this.calibrationManager.batteryLevels[l] = array[start + l];
                                }
                            } else {
                                this.calibrationManager.batteryLevels = new byte[0];
                                this.calibrationManager.currents = new int[0];
                            }
                        }
                        // The receive time is wall-clock time, unlike the frame timestamps passed
                        // in as n2.
                        this.calibrationManager.timestamp = System.currentTimeMillis();
                        intBitSet.add(35);
                    }
                    o = null;
                    break;
                }
                case -19:
                    // Byte 0 selects the gyro step. Step 1 starts calibrating, with byte 1, when
                    // present, saying whether calibration is running, and also restarts the
                    // threshold step. Step 2 ends calibrating and step 3 begins a step. Other
                    // values are ignored.
                    if (array != null && array.length >= 1) {
                        final byte step = array[0];
                        if (step == 1) {
                            this.gyroCalibration.calibrating = array.length >= 2 && array[1] != 0;
                            this.gyroCalibration.nextStep(true);
                            this.thresholdStep.reset();
                            this.thresholdStep.start4();
                        } else if (step == 2) {
                            this.gyroCalibration.calibrating = false;
                            this.gyroCalibration.nextStep(true);
                        } else if (step == 3) {
                            this.gyroCalibration.beginStep(true);
                        }
                    }
                    o = null;
                    break;
                case -18:
                    // The threshold offset is read only while that step is in state 3, and
                    // tryComplete is called right after.
                    if (array != null && array.length >= 4 && this.thresholdStep.state == 3) {
                        final ByteBuffer byteBuffer = new ByteBuffer(array);
                        this.thresholdStep.offset = ByteUtils.readFloat(byteBuffer);
                        this.thresholdStep.tryComplete();
                    }
                    o = null;
                    break;
                case -17:
                    if (array != null && array.length >= 4) {
                        final ByteBuffer byteBuffer = new ByteBuffer(array);
                        this.calibrationManager.currentMa = ByteUtils.readFloat(byteBuffer);
                        intBitSet.add(35);
                    }
                    o = null;
                    break;
                case -16: {
                    // Four floats fill bytes 0-15, and the flags are a little-endian 16-bit value
                    // in bytes 16 and 17; bytes 0x01, 0x02 give 0x0201 = 513.
                    if (array != null && array.length >= 18) {
                        final ByteBuffer byteBuffer = new ByteBuffer(array);
                        this.calibrationManager.coeffA = ByteUtils.readFloat(byteBuffer);
                        this.calibrationManager.coeffB = ByteUtils.readFloat(byteBuffer);
                        this.calibrationManager.coeffC = ByteUtils.readFloat(byteBuffer);
                        this.calibrationManager.coeffD = ByteUtils.readFloat(byteBuffer);
                        this.calibrationManager.calibFlags = (array[17] & 0xFF) << 8 | array[16] & 0xFF;
                        intBitSet.add(40);
                    }
                    o = null;
                    break;
                }
                case 34: {
                    // Accepted only while the measurement or handshake step is in state 3; the
                    // measurement step wins when both are. The first byte must be 0, and the three
                    // floats that follow are stored in reverse, so samples holds third, second,
                    // first. sendSamples writes its list from the end, so a stored list goes back
                    // out in the order it arrived.
                    if (array != null && array.length >= 13 && (this.measurementStep.state == 3 || this.handshakeStep.state == 3)) {
                        final ByteBuffer byteBuffer = new ByteBuffer(array);
                        if (ByteUtils.readByte(byteBuffer) == 0) {
                            final double first = ByteUtils.readFloat(byteBuffer);
                            final double second = ByteUtils.readFloat(byteBuffer);
                            final double third = ByteUtils.readFloat(byteBuffer);
                            if (this.measurementStep.state == 3) {
                                this.measurementStep.samples.clear();
                                this.measurementStep.samples.add(Double.valueOf(third));
                                this.measurementStep.samples.add(Double.valueOf(second));
                                this.measurementStep.samples.add(first);
                            } else if (this.handshakeStep.state == 3) {
                                this.handshakeStep.samples.clear();
                                this.handshakeStep.samples.add(Double.valueOf(third));
                                this.handshakeStep.samples.add(Double.valueOf(second));
                                this.handshakeStep.samples.add(first);
                            }
                            // Version 2030 or later appends a 32-bit millisecond count, stored in
                            // seconds (2500 becomes 2.5); it is read only when the frame has at
                            // least 17 bytes.
                            if (framedConnection.protocolVersion >= 2030 && array.length >= 17) {
                                final double elapsed = ByteUtils.readInt(byteBuffer) / 1000.0;
                                if (this.measurementStep.state == 3) {
                                    this.measurementStep.elapsed = elapsed;
                                } else if (this.handshakeStep.state == 3) {
                                    this.handshakeStep.elapsed = elapsed;
                                }
                            }
                            if (this.measurementStep.state == 3) {
                                this.measurementStep.handleReply((byte) 34);
                            } else if (this.handshakeStep.state == 3) {
                                this.handshakeStep.handleReply((byte) 34);
                            }
                        }
                    }
                    o = null;
                    break;
                }
                case 35:
                    // This is the reply to sendSamples: it cancels timer 1009, clears awaitingAck
                    // and dispatches Boolean true with flag 139. It returns at once so the shared
                    // dispatch below does not send a second event. A 35 that arrives while nothing
                    // is pending dispatches only an empty set.
                    if (this.calibrationManager.awaitingAck) {
                        this.cancelCalibTimeout();
                        this.calibrationManager.awaitingAck = false;
                        intBitSet.set(139);
                        o = new Boolean(true);
                        this.app.dispatchEvent(o, intBitSet);
                        return;
                    }
                    o = null;
                    break;
                case 36: {
                    // A 16-bit count, then that many 6-byte entries: a 32-bit value in thousandths
                    // and a 16-bit index in which 65535 becomes -1. This is the reverse of what
                    // sendSamples writes for opcode 37.
                    if (array != null && array.length >= 2 && this.measurementStep.state == 3) {
                        final ByteBuffer byteBuffer = new ByteBuffer(array);
                        this.measurementStep.measurements.clear();
                        final int count = ByteUtils.readShort(byteBuffer);
                        for (int i = 0; i < count; ++i) {
                            final double value = ByteUtils.readInt(byteBuffer) / 1000.0;
                            final int index = ByteUtils.readShort(byteBuffer);
                            this.measurementStep.measurements.add(new CalibPoint(value, index == 65535 ? -1 : index));
                        }
                        this.measurementStep.handleReply((byte) 36);
                    }
                    o = null;
                    break;
                }
                default:
                    o = null;
                    break;
            }
        } else {
            o = null;
        }
        this.app.dispatchEvent(o, intBitSet);
    }

    /**
     * Replaces the link in slot n (0 primary, 1 secondary, 2 active) in three phases. The old link
     * is read under the monitor, its steps are reset and it is disconnected without the monitor,
     * and then the new link is stored and connected under the monitor. Passing null only clears
     * the slot. Any other n disconnects and stores nothing. Event 21 follows every call.
     */
    public void assignLink(final FramedConnection framedConnection, final int n) {
        FramedConnection previous;
        synchronized (this) {
            if (n == 0) {
                previous = this.primaryLink;
            } else if (n == 1) {
                previous = this.secondaryLink;
            } else if (n == 2) {
                previous = this.activeLink;
                this.calibrationManager.info = "";
            } else {
                previous = null;
            }
        }
        if (previous != null) {
            // The handler type of the outgoing link, not n, decides what is reset: types 0 and 1
            // reset the device report, and type 2 resets the measurement step, the calibration
            // report and the calibration manager. readbackStep and timer 1004 are reset for every
            // link.
            final int slot = previous.handlerType;
            if (slot == 0 || slot == 1) {
                this.deviceReport.reset();
            } else if (slot == 2) {
                this.measurementStep.reset();
                this.calibReport.reset();
                this.calibrationManager.reset();
            }
            this.readbackStep.reset();
            this.cancelDeviceTimeout();
            previous.disconnect();
        }
        synchronized (this) {
            FramedConnection link;
            if (n == 0) {
                // Slots 0 and 1 are written only while AppUtils.isLogging is clear.
                if (!AppUtils.isLogging) {
                    this.primaryLink = framedConnection;
                    this.primaryTimestamp = -1L;
                    if (this.primaryLink != null) {
                        // Relay and proxy links count frames with a Counter128, all others with a
                        // Counter256, both starting at -1; the timestamp returns to -1 until the
                        // new link delivers a frame.
                        this.primarySignal = this.primaryLink instanceof RelayConnection || this.primaryLink instanceof ProxyConnection ? new Counter128(-1) : new Counter256(-1);
                        if (this.primaryLink.state == 0) {
                            link = this.primaryLink;
                            link.connect();
                        }
                    }
                }
            } else if (n == 1) {
                if (!AppUtils.isLogging) {
                    this.secondaryLink = framedConnection;
                    this.secondaryTimestamp = -1L;
                    if (this.secondaryLink != null) {
                        this.secondarySignal = this.secondaryLink instanceof RelayConnection || this.secondaryLink instanceof ProxyConnection ? new Counter128(-1) : new Counter256(-1);
                        if (this.secondaryLink.state == 0) {
                            link = this.secondaryLink;
                            link.connect();
                        }
                    }
                }
            } else if (n == 2) {
                // Slot 2 reuses the primary counter and timestamp, and takes a Counter128 only for
                // relay links.
                this.activeLink = framedConnection;
                this.primaryTimestamp = -1L;
                if (this.activeLink != null) {
                    this.primarySignal = this.activeLink instanceof RelayConnection ? new Counter128(-1) : new Counter256(-1);
                    if (this.activeLink.state == 0) {
                        link = this.activeLink;
                        link.connect();
                    }
                }
            }
        }
        this.app.dispatchEvent(new int[] { 21 });
    }

    @Override
    public synchronized void onMessage(final FramedConnection framedConnection, final Object o) {
    }

    /**
     * When the network link is the current socket link and has reached state 2, it is dropped and
     * the session controller is reset. If the controller is paused and the server is not running,
     * the server is started again so a new client can attach. Event 143 follows every call.
     */
    @Override
    public synchronized void onConnected(final NetworkConnection networkConnection) {
        if (this.socketLink == networkConnection && this.socketLink.state == 2) {
            this.socketLink = null;
            this.sessionController.reset();
            if (this.sessionController.paused && !this.socketServer.isRunning()) {
                this.socketServer.start();
            }
        }
        this.app.dispatchEvent(new int[] { 143 });
    }

    @Override
    public synchronized void onMessage(final NetworkConnection networkConnection, final Object o) {
    }

    /**
     * Parses every payload from the current socket link as a Message and acts only on
     * group-activity messages; other links and unparsable payloads are ignored. Commands 50-58
     * drive the session controller's phases, and 100-102 carry race info, opponent and rank data.
     * Each typed message is parsed again from the full payload by its own class. One dispatch with
     * an empty set follows every call.
     */
    @Override
    public synchronized void onData(final NetworkConnection networkConnection, final byte[] array, final long n) {
        final IntBitSet intBitSet = IntBitSet.create();
        if (networkConnection == this.socketLink) {
            final Message message = Message.parse(array, 0, array.length);
            if (message != null && message.isGroupActivity()) {
                final int cmd = message.cmd;
                switch (cmd) {
                    case 50: {
                        this.sessionController.reset();
                        break;
                    }
                    case 51: {
                        final TypeMessage typeMessage = new TypeMessage();
                        typeMessage.tryParse(array, 0, array.length);
                        this.sessionController.setMode(typeMessage.type);
                        break;
                    }
                    case 52: {
                        final CountdownMessage countdownMessage = new CountdownMessage();
                        countdownMessage.tryParse(array, 0, array.length);
                        // The countdown is saved to ga_countdown before confirm runs; command 53
                        // saves it before startPhase, and 54 sets it to 0 before abort.
                        this.app.service.settings.putInt("ga_countdown", countdownMessage.countdown);
                        this.sessionController.confirm();
                        break;
                    }
                    case 53: {
                        final CountdownStartMessage countdownStartMessage = new CountdownStartMessage();
                        countdownStartMessage.tryParse(array, 0, array.length);
                        this.app.service.settings.putInt("ga_countdown", countdownStartMessage.countdown);
                        this.sessionController.startPhase();
                        break;
                    }
                    case 54: {
                        this.app.service.settings.putInt("ga_countdown", 0);
                        this.sessionController.abort();
                        break;
                    }
                    case 55: {
                        this.sessionController.complete();
                        break;
                    }
                    case 56: {
                        this.sessionController.resume();
                        break;
                    }
                    case 57: {
                        this.sessionController.end();
                        break;
                    }
                    case 58: {
                        this.sessionController.stop();
                        break;
                    }
                    default: {
                        switch (cmd) {
                            case 100: {
                                final RaceInfoMessage raceInfoMessage = new RaceInfoMessage();
                                raceInfoMessage.tryParse(array, 0, array.length);
                                this.sessionController.sendFrame(raceInfoMessage.distance, raceInfoMessage.contestants, raceInfoMessage.track, raceInfoMessage.splits);
                                break;
                            }
                            case 101: {
                                final OpponentMessage opponentMessage = new OpponentMessage();
                                opponentMessage.tryParse(array, 0, array.length);
                                this.sessionController.calibrator.applyState(opponentMessage);
                                break;
                            }
                            case 102: {
                                final RankMessage rankMessage = new RankMessage();
                                rankMessage.tryParse(array, 0, array.length);
                                this.sessionController.calibrator.handleEvent(rankMessage);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                }
            }
        }
        this.app.dispatchEvent(null, intBitSet);
    }

    /**
     * Firmware requests pass through unchanged, with event 72 here and event 71 from
     * notifyRequestUpdate.
     */
    public synchronized void notifyRequestDone(final PendingRequest request) {
        this.app.dispatchEvent(request, new int[] { 72 });
    }

    /**
     * Accepts a client only when no socket link is held and the peer tracker knows the client's
     * address. It then wraps the socket in a NetworkConnection and attaches it through
     * attachNetwork, which connects it. Otherwise the call returns without touching the socket.
     */
    @Override
    public synchronized void handleSocket(final Socket socket) {
        if (this.socketLink == null && this.peerTracker.findPeer(socket.getInetAddress()) != null) {
            this.attachNetwork(new NetworkConnection(socket.getInetAddress(),
                    new BasicLink(new SocketConnection(socket), null), this));
        }
        // The accept loop of socketServer goes on with the next client by itself.
    }

    /**
     * Sends calibration samples to the active link and waits for an acknowledgement. Opcode 35
     * carries a zero byte, then the list as floats from last to first and, at version 2030 or
     * later, the duration n in whole milliseconds. At version 2030 or later, opcode 37 follows
     * with the calibration points. Nothing is sent and no timer is armed without an active link.
     */
    public synchronized void sendSamples(final ArrayList<Double> list, final double n, final ArrayList<CalibPoint> list2) {
        if (this.activeLink != null) {
            final boolean b = this.activeLink.protocolVersion >= 2030;
            final int size = list.size();
            // Sized exactly: one lead byte, four bytes per sample and four more for the duration
            // when supported. Three samples on a 2030 link take 1 + 12 + 4 = 17 bytes, the same
            // length onFrame needs before it reads a duration from opcode 34.
            final byte[] array = new byte[size * 4 + 1 + (b ? 4 : 0)];
            final ByteBuffer byteBuffer = new ByteBuffer(array);
            ByteWriter.writeByte(byteBuffer, (byte) 0);
            for (int i = size - 1; i >= 0; --i) {
                ByteWriter.writeFloat(byteBuffer, list.get(i).floatValue());
            }
            if (b) {
                // Rounds half up: 1.2345 s gives 1234.5 + 0.5, truncated to 1235 ms.
                ByteWriter.writeInt(byteBuffer, (long) (n * 1000.0 + 0.5));
            }
            this.activeLink.send((byte) 35, array);
            if (b) {
                final int size2 = list2.size();
                // Two bytes for the count and six per point, the layout onFrame reads for opcode
                // 36; a negative index is written as 65535 and the value is rounded to thousandths
                // half up.
                final byte[] array2 = new byte[size2 * 6 + 2];
                final ByteBuffer byteBuffer2 = new ByteBuffer(array2);
                ByteWriter.writeShort(byteBuffer2, size2);
                for (int j = 0; j < size2; ++j) {
                    final CalibPoint calibPoint = list2.get(j);
                    ByteWriter.writeInt(byteBuffer2, (long) (calibPoint.value * 1000.0 + 0.5));
                    ByteWriter.writeShort(byteBuffer2, calibPoint.intValue >= 0 ? calibPoint.intValue : 65535);
                }
                this.activeLink.send((byte) 37, array2);
            }
            // Restarts the 1000 ms timer 1009 and marks the acknowledgement as pending; a reply 35
            // clears it with true, and the timeout clears it with false.
            this.cancelCalibTimeout();
            this.calibrationManager.awaitingAck = true;
            this.scheduleCalibTimeout();
        }
    }

    /**
     * Stores and announces only an actual change; a repeated call with the same value does
     * nothing.
     */
    public synchronized void setExamAccess(final boolean isDemo) {
        if (AppUtils.isDemo != isDemo) {
            AppUtils.isDemo = isDemo;
            this.app.service.settings.putBoolean("exam_mode_access", AppUtils.isDemo);
            this.app.dispatchEvent(new int[] { 250 });
        }
    }

    /**
     * onClosed passes true, which cancels the 1001 fallback timer; the 1001 timeout itself passes
     * false. resetLinks runs only when all four ready and connected flags hold.
     */
    public synchronized void checkAllReady(final boolean b, final IntBitSet intBitSet) {
        if (b) {
            this.app.service.deviceController.cancel(1001);
        }
        if (this.primaryReady && this.secondaryReady && this.primaryConnected && this.secondaryConnected) {
            this.resetLinks(intBitSet);
        }
    }

    public synchronized void sendSocketBytes(final byte[] array) {
        if (this.socketLink != null) {
            this.socketLink.send(array);
        }
    }

    public synchronized boolean isTypeAtLeastThree(final String s) {
        return AppUtils.getDeviceType(s) >= 3;
    }

    // Checks that a table frame holds all the entries its header announces.
    private boolean isTableFrameComplete(final FramedConnection framedConnection, final byte[] array) {
        // Type 3 and above need a 5-byte header plus two bytes per entry, so a count of 3 needs 11
        // bytes. With version 2030 or later the header is 3 bytes plus one byte per entry, so 3
        // entries need 6. Otherwise the frame needs 2 bytes plus the one-byte count; byte 1 is
        // present because the caller has already required two bytes.
        if (this.isTypeAtLeastThree(framedConnection.getDeviceName())) {
            return array.length >= 5 && array.length >= 5 + ((array[1] & 0xFF) + ((array[2] & 0xFF) << 8)) * 2;
        }
        if (framedConnection.protocolVersion >= 2030) {
            return array.length >= 3 && array.length >= 3 + (array[1] & 0xFF) + ((array[2] & 0xFF) << 8);
        }
        return array.length >= 2 + (array[1] & 0xFF);
    }

    /**
     * Stops only the tracker's polling; the tracker itself was started in the constructor.
     */
    public void stopPeerTracker() {
        this.peerTracker.cancelPoll();
    }

    /**
     * Like startTcpServer, rebinds on a new thread; the broadcaster and the tracker's UDP client
     * always receive the same port from ga_udp_port.
     */
    public void startUdpServer() {
        new Thread() {
            @Override
            public void run() {
                final int port = DeviceController.this.app.service.settings.getInt2("ga_udp_port", 4445);
                DeviceController.this.deviceBroadcaster.setPort(port);
                DeviceController.this.peerTracker.udpClient.setPort(port);
            }
        }.start();
    }

    public synchronized void sendToPrimary(final byte b) {
        if (this.primaryLink != null) {
            this.primaryLink.send(b);
        }
    }

    public synchronized void sendToSecondary(final byte b, final byte[] array) {
        if (this.secondaryLink != null) {
            this.secondaryLink.send(b, array);
        }
    }

    /**
     * Receives scheduler timeouts by id. Most ids fail the step they guard with complete(false),
     * using the ids of the schedule helpers below: 1010 send, 1011 offset, 1012 gain, 1014
     * readback, 1015 zero point, 1016 span, 1017 handshake, 1018 threshold, 1019 both reports and
     * 1020 config export. One dispatch with the collected flags follows every id.
     */
    @Override
    public synchronized void onTimeout(final int n) {
        final IntBitSet intBitSet = IntBitSet.create();
        Object o = null;
        switch (n) {
            // Counts both sides as connected and leaves the decision to checkAllReady, passing
            // false because this timer has already fired.
            case 1001:
                this.primaryConnected = true;
                this.secondaryConnected = true;
                this.checkAllReady(false, intBitSet);
                break;
            case 1004:
                if (AppUtils.DeviceModeConfig.isLeftSide && this.session.sessionMetrics != null && this.isSideReady()) {
                    this.session.sessionMetrics.resetCounts();
                }
                break;
            case 1005:
                this.examClickCounter = 0;
                break;
            case 1007:
                this.settingsClickCounter = 0;
                break;
            case 1008:
                this.clickCounter = 0;
                break;
            case 1009:
                // Dispatches Boolean.FALSE with flag 139 only if the acknowledgement was still
                // pending, so a timer that fires after a reply 35 changes nothing.
                if (this.calibrationManager.awaitingAck) {
                    this.calibrationManager.awaitingAck = false;
                    intBitSet.set(139);
                    o = Boolean.FALSE;
                }
                break;
            case 1010:
                // A failed send step also calls applyZeroOars(false) on the belt manager.
                this.sendStep.complete(false);
                this.beltConnectionManager.applyZeroOars(false);
                break;
            case 1011:
                this.offsetStep.complete(false);
                break;
            case 1012:
                this.gainStep.complete(false);
                break;
            case 1014:
                this.readbackStep.complete(false);
                break;
            case 1015:
                this.zeroPointStep.complete(false);
                break;
            case 1016:
                this.spanStep.complete(false);
                break;
            case 1017:
                this.handshakeStep.complete(false);
                break;
            case 1018:
                this.thresholdStep.complete(false);
                break;
            case 1019:
                this.deviceReport.complete(false);
                this.calibReport.complete(false);
                break;
            case 1020:
                this.configExporter.complete(false);
                break;
            // No heart-rate value for 15 s: the rate is zeroed, and flag 39, the same flag a new
            // value adds, tells listeners.
            case 1021:
                this.session.heartRate = 0;
                intBitSet.add(39);
                break;
            default:
                break;
        }
        this.app.dispatchEvent(o, intBitSet);
    }

    /**
     * Side links report event 22 and the bt link event 26; a disconnect of the active link or of
     * an unknown link dispatches nothing.
     */
    @Override
    public synchronized void onDisconnected(final FramedConnection framedConnection) {
        if (this.primaryLink != framedConnection && this.secondaryLink != framedConnection) {
            if (this.btLink == framedConnection) {
                this.app.dispatchEvent(framedConnection, new int[] { 26 });
            }
        } else {
            this.app.dispatchEvent(framedConnection, new int[] { 22 });
        }
    }

    /**
     * Follows the swap pattern of attachRawConnection: the old socket link is disconnected outside
     * the monitor, the new one is stored and connected only from state 0, and event 143 is
     * dispatched. Passing null detaches.
     */
    public void attachNetwork(final NetworkConnection networkConnection) {
        final Connection previous;
        synchronized (this) {
            previous = this.socketLink;
        }
        if (previous != null) {
            previous.disconnect();
        }
        synchronized (this) {
            this.socketLink = networkConnection;
            if (this.socketLink != null && this.socketLink.state == 0) {
                this.socketLink.connect();
            }
        }
        this.app.dispatchEvent(new int[] { 143 });
    }

    public synchronized void notifyRequestUpdate(final PendingRequest request) {
        this.app.dispatchEvent(request, new int[] { 71 });
    }

    /**
     * Message strings go out as event 1; onClosed uses this for its device error key.
     */
    public synchronized void notifyMessage(final String s) {
        this.app.dispatchEvent(s, new int[] { 1 });
    }

    /**
     * Stores the value first, because applyExamMode reads AppUtils.isLogging to choose its branch.
     */
    public synchronized void setExamMode(final boolean isLogging) {
        AppUtils.isLogging = isLogging;
        this.applyExamMode();
        this.app.dispatchEvent(new int[] { 251 });
    }

    public synchronized void cancelDeviceTimeout() {
        this.app.service.deviceController.cancel(1004);
    }

    public synchronized void sendToSecondary(final byte b) {
        if (this.secondaryLink != null) {
            this.secondaryLink.send(b);
        }
    }

    public synchronized void sendToActive(final byte b, final byte[] array) {
        if (this.activeLink != null) {
            this.activeLink.send(b, array);
        }
    }

    /**
     * Does nothing when the index is already current. Otherwise the links are dropped on a new
     * thread, which waits for this method to release the monitor. The static mode flags are
     * derived from the index before setDeviceType runs, so it and the listeners of 253 see the new
     * mode. Then the mode is persisted and the sync manager, connector and trackers are updated in
     * that order.
     */
    public synchronized void setDeviceMode(final int modeIndex) {
        if (AppUtils.DeviceModeConfig.modeIndex != modeIndex) {
            new Thread() {
                @Override
                public void run() {
                    DeviceController.this.assignLink(null, 0);
                    DeviceController.this.assignLink(null, 1);
                    DeviceController.this.assignLink(null, 2);
                }
            }.start();
            AppUtils.DeviceModeConfig.modeIndex = modeIndex;
            // isRightSide needs mode 0 and a stored current name that AppUtils.isTypeFour accepts.
            // The stored side preference, which defaults to left, is restored only in isLeftSide
            // mode.
            AppUtils.DeviceModeConfig.isLeftSide = AppUtils.DeviceModeConfig.isNotSweepOrScull(AppUtils.DeviceModeConfig.modeIndex);
            AppUtils.DeviceModeConfig.isRightSide = AppUtils.DeviceModeConfig.modeIndex == 0
                    && AppUtils.isTypeFour(this.app.service.settings.getString2(AppUtils.DeviceModeConfig.currentNameKey(), ""));
            AppUtils.DeviceModeConfig.modeSubIndex = AppUtils.DeviceModeConfig.zeroFor(AppUtils.DeviceModeConfig.modeIndex);
            if (AppUtils.DeviceModeConfig.isLeftSide) {
                AppUtils.DeviceModeConfig.deviceSideLeftNotRight = this.app.service.settings.getBoolean2("device_side_l_not_r", true);
            }
            this.setDeviceType((int) AppUtils.DeviceModeConfig.defaultByte(modeIndex));
            this.app.service.settings.putInt("device_type_mode", AppUtils.DeviceModeConfig.modeIndex);
            this.app.service.syncManager.setMode(this.app.service.database, AppUtils.DeviceModeConfig.modeIndex);
            this.bluetoothConnector.refresh();
            this.session.initTrackers();
            this.app.dispatchEvent(new int[] { 253 });
        }
    }

    /**
     * A side link closing in state 2 counts as connected, cancels timer 1004 and calls
     * checkAllReady; in any other state it reports the device error key instead. Each known link
     * adds 22, or 26 for the bt link, and is dispatched with the flags. An unknown link dispatches
     * null with an empty set.
     */
    @Override
    public synchronized void onClosed(final FramedConnection framedConnection) {
        final IntBitSet intBitSet = IntBitSet.create();
        FramedConnection closed = null;
        if (this.primaryLink == framedConnection) {
            if (this.primaryLink.state == 2) {
                this.primaryConnected = true;
                this.cancelDeviceTimeout();
                this.checkAllReady(true, intBitSet);
            } else {
                this.notifyMessage("CtrlerMain.onDeviceError");
            }
            intBitSet.add(22);
            closed = this.primaryLink;
        } else if (this.secondaryLink == framedConnection) {
            if (this.secondaryLink.state == 2) {
                this.secondaryConnected = true;
                this.cancelDeviceTimeout();
                this.checkAllReady(true, intBitSet);
            } else {
                this.notifyMessage("CtrlerMain.onDeviceError");
            }
            intBitSet.add(22);
            closed = this.secondaryLink;
        } else if (this.btLink == framedConnection) {
            intBitSet.add(26);
            closed = this.btLink;
        } else if (this.activeLink == framedConnection) {
            intBitSet.add(22);
            closed = this.activeLink;
        }
        this.app.dispatchEvent(closed, intBitSet);
    }

    /**
     * True when any of the four framed links is in state 1 or 3; the socket link is not
     * considered.
     */
    public synchronized boolean hasActiveLink() {
        return (this.primaryLink != null && (this.primaryLink.state == 1 || this.primaryLink.state == 3))
                || (this.secondaryLink != null && (this.secondaryLink.state == 1 || this.secondaryLink.state == 3))
                || (this.activeLink != null && (this.activeLink.state == 1 || this.activeLink.state == 3))
                || (this.btLink != null && (this.btLink.state == 1 || this.btLink.state == 3));
    }

    /**
     * With b set, both side links must be connected at version 2030 or later; without it, only the
     * primary is checked.
     */
    public synchronized boolean isV2Ready(final boolean b) {
        if (b) {
            return this.primaryLink != null && this.primaryLink.state == 3 && this.primaryLink.protocolVersion >= 2030
                    && this.secondaryLink != null && this.secondaryLink.state == 3 && this.secondaryLink.protocolVersion >= 2030;
        }
        return this.primaryLink != null && this.primaryLink.state == 3 && this.primaryLink.protocolVersion >= 2030;
    }

    /**
     * Arms the 1500 ms timer whose timeout resets the session metric counts in isLeftSide mode.
     */
    public synchronized void scheduleDeviceTimeout() {
        this.app.service.deviceController.schedule(1004, 1500L);
    }

    public synchronized void cancelLinkTimeout() {
        this.app.service.deviceController.cancel(1015);
    }

    public synchronized void sendToActive(final byte b) {
        this.sendToActive(b, null);
    }

    /**
     * Like setDeviceMode, acts only on a change: the links are dropped on a new thread, and the
     * index is stored, persisted and passed to DeviceTypes.findByType as a byte to select the
     * connection descriptor.
     */
    public synchronized void setDeviceType(final int typeIndex) {
        if (AppUtils.DeviceModeConfig.typeIndex != typeIndex) {
            new Thread() {
                @Override
                public void run() {
                    DeviceController.this.assignLink(null, 0);
                    DeviceController.this.assignLink(null, 1);
                    DeviceController.this.assignLink(null, 2);
                }
            }.start();
            AppUtils.DeviceModeConfig.typeIndex = typeIndex;
            this.app.service.settings.putInt("device_type", AppUtils.DeviceModeConfig.typeIndex);
            AppUtils.DeviceModeConfig.connection = DeviceTypes.findByType((byte) AppUtils.DeviceModeConfig.typeIndex);
            this.app.dispatchEvent(new int[] { 254 });
        }
    }

    /**
     * Places the link into the slot named by its own handlerType, which also disconnects whatever
     * held that slot; null is ignored.
     */
    public synchronized void startHandler(final FramedConnection framedConnection) {
        if (framedConnection != null) {
            this.assignLink(framedConnection, framedConnection.handlerType);
        }
    }

    /**
     * With b set, the primary must be connected, and so must the secondary unless isRightSide
     * allows a single link; without b, only the primary counts.
     */
    public synchronized boolean isPrimaryReady(final boolean b) {
        if (b) {
            return this.primaryLink != null && this.primaryLink.state == 3
                    && (AppUtils.DeviceModeConfig.isRightSide || (this.secondaryLink != null && this.secondaryLink.state == 3));
        }
        return this.primaryLink != null && this.primaryLink.state == 3;
    }

    public synchronized void cancelPrimaryResetTimeout() {
        this.app.service.deviceController.cancel(1002);
    }

    /**
     * Timer 1015 is the one onTimeout answers by failing zeroPointStep.
     */
    public synchronized void scheduleLinkTimeout() {
        this.app.service.deviceController.schedule(1015, 3000L);
    }

    /**
     * Builds a FramedConnection over a GATT link to the fixed address and puts it straight into
     * slot 0 or 1, setting its state to 3 without connecting and resetting that side's counter and
     * timestamp. It bypasses assignLink, so the slot's previous link is not disconnected. If
     * building the GATT link throws, the trace is printed and a null raw link is used. Other
     * values of i store nothing, but event 21 is still dispatched.
     */
    public void createTestLink(final int i) {
        RawLink basicLink;
        try {
            basicLink = new RawLink(new GattConnection(app.service, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB")));
        } catch (Exception ex) {
            ex.printStackTrace();
            basicLink = null;
        }
        final FramedConnection framedConnection = new FramedConnection(new ConnectionKey(DeviceTypes.findByType((byte) 50), 1000),
                basicLink, this, -1);
        synchronized (this) {
            Connection link;
            if (i == 0) {
                primaryLink = framedConnection;
                primarySignal.reset(-1);
                primaryTimestamp = -1L;
                if (primaryLink != null) {
                    link = primaryLink;
                    link.state = 3;
                }
            } else if (i == 1) {
                secondaryLink = framedConnection;
                secondarySignal.reset(-1);
                secondaryTimestamp = -1L;
                if (secondaryLink != null) {
                    link = secondaryLink;
                    link.state = 3;
                }
            }
        }
        this.app.dispatchEvent(new int[] { 21 });
    }

    public synchronized void sendBooleanEvent(final boolean b) {
        this.app.dispatchEvent(Boolean.valueOf(b), new int[] { 3 });
    }

    /**
     * Starts the simulated signal. The indices are reset first so the first 1002 tick begins a new
     * period; 1002 then repeats every 60 ms until cancelPrimaryResetTimeout cancels it.
     */
    public synchronized void resetWaveAndStart() {
        resetWaveIndices();
        this.app.service.deviceController.scheduleForever(1002, 60L);
    }

    public synchronized void cancelPrimaryTimeout() {
        this.app.service.deviceController.cancel(1016);
    }

    public synchronized void cancelSendTimeout() {
        this.app.service.deviceController.cancel(1010);
    }

    /**
     * Timer 1016 is the one onTimeout answers by failing spanStep.
     */
    public synchronized void schedulePrimaryTimeout() {
        this.app.service.deviceController.schedule(1016, 3000L);
    }

    /**
     * When timer 1010 fires, the send step and the belt zeroing fail.
     */
    public synchronized void scheduleSendTimeout() {
        this.app.service.deviceController.schedule(1010, 3000L);
    }

    public synchronized void cancelSecondaryTimeout() {
        this.app.service.deviceController.cancel(1011);
    }

    /**
     * Timer 1011 is the one onTimeout answers by failing offsetStep.
     */
    public synchronized void scheduleSecondaryTimeout() {
        this.app.service.deviceController.schedule(1011, 3000L);
    }

    public synchronized void onStopped() {
    }

    public synchronized void cancelCalibTimeout() {
        this.app.service.deviceController.cancel(1009);
    }

    /**
     * The 1000 ms acknowledgement window for sendSamples.
     */
    public synchronized void scheduleCalibTimeout() {
        this.app.service.deviceController.schedule(1009, 1000L);
    }

    public synchronized boolean isCalibSensorNameValid() {
        return this.isTypeAtLeastThree(this.app.service.settings.getString2("curr_sensor_calib_bt_name", ""));
    }

    public synchronized void cancelHandshakeTimeout() {
        this.app.service.deviceController.cancel(1017);
    }

    public synchronized void scheduleHandshakeTimeout() {
        this.app.service.deviceController.schedule(1017, 3000L);
    }

    public synchronized void cancelResetTimeout() {
        this.app.service.deviceController.cancel(1020);
    }

    /**
     * Timer 1020, 15 s, fails configExporter when it fires.
     */
    public synchronized void scheduleResetTimeout() {
        this.app.service.deviceController.schedule(1020, 15000L);
    }

    public synchronized void cancelExamClickTimeout() {
        this.app.service.deviceController.cancel(1005);
    }

    /**
     * Ten taps, each within 800 ms of the previous one, flip exam access through setExamAccess;
     * timer 1005 clears the count after a pause.
     */
    public synchronized void onExamClick() {
        this.cancelExamClickTimeout();
        ++this.examClickCounter;
        if (this.examClickCounter >= 10) {
            this.examClickCounter = 0;
            this.setExamAccess(!AppUtils.isDemo);
        } else {
            this.scheduleExamClickTimeout();
        }
    }

    public synchronized void scheduleExamClickTimeout() {
        this.app.service.deviceController.schedule(1005, 800L);
    }

    /**
     * Persists exam_mode. When logging is on, it drops the two side links on a new thread; when it
     * is off, it cancels timer 1002 and starts test playback. Slot 2 is left as it is.
     */
    public synchronized void applyExamMode() {
        this.app.service.settings.putBoolean("exam_mode", AppUtils.isLogging);
        if (AppUtils.isLogging) {
            new Thread() {
                @Override
                public void run() {
                    DeviceController.this.assignLink(null, 0);
                    DeviceController.this.assignLink(null, 1);
                }
            }.start();
        } else {
            this.cancelPrimaryResetTimeout();
            this.signalTestRunner.startPlayback();
        }
    }

    /**
     * Acts only when logging is on, so a second call dispatches nothing.
     */
    public synchronized void disableExamMode() {
        if (AppUtils.isLogging) {
            AppUtils.isLogging = false;
            this.applyExamMode();
            this.app.dispatchEvent(new int[] { 251 });
        }
    }

    /**
     * Acts only when verbose mode is on, so a second call neither writes settings nor dispatches
     * 249.
     */
    public synchronized void disableSettingsMode() {
        if (AppUtils.isVerbose) {
            AppUtils.isVerbose = false;
            this.saveSettingsMode();
            this.app.dispatchEvent(new int[] { 249 });
        }
    }

    public synchronized void cancelStopTimeout() {
        this.app.service.deviceController.cancel(1014);
    }

    public synchronized void scheduleStopTimeout() {
        // Timer 1014, 4000 ms, fails readbackStep when it fires.
        this.app.service.deviceController.schedule(1014, 4000L);
    }

    /**
     * Needs both sides at version 2030 or later in isLeftSide mode, and only the primary
     * otherwise.
     */
    public synchronized boolean isBothLinksReady() {
        return this.isV2Ready(AppUtils.DeviceModeConfig.isLeftSide);
    }

    public synchronized void cancelClickTimeout() {
        this.app.service.deviceController.cancel(1008);
    }

    public synchronized void scheduleFrmUpdateTimeout() {
        this.app.service.deviceController.schedule(1008, 800L);
    }

    public synchronized void cancelGainTimeout() {
        this.app.service.deviceController.cancel(1012);
    }

    public synchronized void scheduleGainTimeout() {
        this.app.service.deviceController.schedule(1012, 3000L);
    }

    public synchronized void cancelReportTimeout() {
        this.app.service.deviceController.cancel(1019);
    }

    /**
     * Timer 1019, 15 s, fails both report exporters at once.
     */
    public synchronized void scheduleReportTimeout() {
        this.app.service.deviceController.schedule(1019, 15000L);
    }

    public synchronized void cancelSettingsTimeout() {
        this.app.service.deviceController.cancel(1007);
    }

    public synchronized void scheduleSettingsTimeout() {
        this.app.service.deviceController.schedule(1007, 800L);
    }

    public synchronized void cancelThresholdTimeout() {
        this.app.service.deviceController.cancel(1018);
    }

    public synchronized void scheduleThresholdTimeout() {
        this.app.service.deviceController.schedule(1018, 3000L);
    }

    /**
     * Event payload for code 12, built by onDeviceData. As a non-static inner class, each instance
     * also holds a reference to its controller.
     */
    public class DeviceData {
        public BluetoothDevice device;
        public int code;
        public byte[] data;

        public DeviceData(BluetoothDevice device, int code, byte[] data) {
            this.device = device;
            this.code = code;
            this.data = data;
        }
    }
}
