/*
 * Replays recorded left and right force and angle series as if they came from the sensors. The
 * constructor reads one force and one angle array per side from the signal.txt asset, and each
 * sendChunk call packs the next six samples of one side into an 18-byte frame for
 * deviceListener.onFrame with the primary (channel 0) or secondary link. When a side runs out,
 * sendStopCommands cancels 1100 and 1101 on deviceController.
 */
package com.dev.biorower.app;

import android.text.TextUtils;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.util.ParseUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SignalSender {
    public float[] forceL;
    public float[] forceR;
    public short[] angleL;
    public short[] angleR;
    BiorowerApp app;
    String signalText;
    /**
     * Reused for every chunk and both sides, so onFrame receives this same array on each call.
     */
    byte[] frameBuffer;
    int leftPos;
    int rightPos;
    /**
     * Samples per side, the shortest of the four arrays; stays 0 when the asset is empty or any
     * parse step throws, so sendChunk then only sends stop commands.
     */
    int length;
    public SignalSender(BiorowerApp app) {
        this.frameBuffer = new byte[18];
        this.app = app;
        this.signalText = ParseUtils.readAssetText(this.app, "signal.txt");
        if (!TextUtils.isEmpty(signalText)) {
            try {
                JSONObject root = (JSONObject)(new JSONTokener(signalText).nextValue());
                if (root != null) {
                    int strokeCount = root.getInt("str_cnt");
                    JSONArray arr = root.getJSONArray("force_l");
                    if (arr != null) {
                        forceL = new float[arr.length()];
                        for (int index = 0; index < forceL.length; index++) {
                            forceL[index] = (float)arr.getDouble(index);
                        }
                    }
                    arr = root.getJSONArray("angle_l");
                    if (arr != null) {
                        angleL = new short[arr.length()];
                        for (int index = 0; index < angleL.length; index++) {
                            angleL[index] = (short)arr.getInt(index);
                        }
                    }
                    arr = root.getJSONArray("force_r");
                    if (arr != null) {
                        forceR = new float[arr.length()];
                        for (int index = 0; index < forceR.length; index++) {
                            forceR[index] = (float)arr.getDouble(index);
                        }
                    }
                    arr = root.getJSONArray("angle_r");
                    if (arr != null) {
                        angleR = new short[arr.length()];
                        for (int index = 0; index < angleR.length; index++) {
                            angleR[index] = (short)arr.getInt(index);
                        }
                    }
                    length = Math.min(Math.min(forceL.length, forceR.length),
                            Math.min(angleL.length, angleR.length));
                }
            }
            catch (Exception ex) {

            }
        }
    }
    public void sendStopCommands() {
        app.service.deviceController.cancel(1100);
        app.service.deviceController.cancel(1101);
    }
    public void sendChunk(int channel) {
        int pos = channel == 0 ? leftPos : rightPos;
        // More than six samples must remain: with length 20 the chunks cover 0-5, 6-11 and 12-17,
        // and the next call stops because 18 + 6 is not below 20.
        if (pos + 6 < length) {
            float[] force = channel == 0 ? forceL : forceR;
            short[] angle = channel == 0 ? angleL : angleR;
            for (int frame = 0; frame < 6; frame++) {
                // Each sample takes 3 bytes: force times 64, rounded, as a high then a low byte,
                // then angle plus 90 as one byte; force 2.5 gives 160 (0x00, 0xA0) and angle -30
                // gives 60.
                int offset = frame * 3;
                int forceValue = Math.round(force[pos] * 64);
                int angleValue = angle[pos] + 90;
                frameBuffer[offset] = (byte)((forceValue >> 8) & 0xFF);
                frameBuffer[offset + 1] = (byte)(forceValue & 0xFF);
                frameBuffer[offset + 2] = (byte)(angleValue & 0xFF);
                pos++;
            }
            // The chunk index is pos / 6 after advancing, so the first chunk of a side is 1; any
            // channel other than 0 is treated as the right side.
            app.service.deviceListener.onFrame(channel == 0 ? app.service.deviceListener.primaryLink :
                    app.service.deviceListener.secondaryLink, (byte) 20, frameBuffer, pos / 6,
                    ParseUtils.getLocalTimeMillis());
            if (channel == 0) {
                leftPos = pos;
            } else {
                rightPos = pos;
            }
        } else {
            sendStopCommands();
        }
    }
}
