/*
 * Holds one sampled signal with separate left and right channels, each a float force array and a
 * short angle array, plus an int offset, and moves it between memory, a JSON object and a binary
 * buffer. writeJson and readJson carry each array as a Base64 string of its packed bytes, while
 * writeBinary and readBinary put an int count before each array. In both forms a version or key of
 * 3 or more adds the stored frcMax; below that the readers rebuild it with updateFrcMax. getSize
 * gives the byte count writeBinary will produce, so a buffer can be sized before writing.
 */
package com.dev.biorower.app.workout;

public class DualSignal extends SignalBase {
    /**
     * Written first in both the JSON and the binary form; a new instance starts at 0.
     */
    public int offset;
    /**
     * Left force samples; getCount reports its length, and a null here makes the signal empty for
     * isEmpty and hasData.
     */
    public float[] frcLeft;
    public float[] frcRight;
    /**
     * The angle arrays play no part in hasData or isEmpty, but getSize and writeBinary read their
     * lengths, so they must be set before either call.
     */
    public short[] angleLeft;
    public short[] angleRight;

    public DualSignal() {
        offset = 0;
        frcLeft = null;
        frcRight = null;
        angleLeft = null;
        angleRight = null;
    }

    @Override
    public int getCount() {
        // A new instance, or one whose left force array was never filled, reports zero samples.
        if (frcLeft == null)
            return 0;
        return frcLeft.length;
    }

    @Override
    public int getSize(int i) {
        // Matches writeBinary byte for byte: 20 is the offset plus four int counts, forces take 4
        // bytes each and angles 2. With 100 samples in every array that is 800 + 20 + 400 = 1220
        // bytes, or 1224 when i is 3 or more for the trailing frcMax float. All four arrays must
        // be non-null.
        int size = (frcLeft.length + frcRight.length) * 4;
        size += 20;
        size += (angleLeft.length + angleRight.length) * 2;
        if (i >= 3) {
            size += 4;
        }
        return size;
    }

    @Override
    public void writeJson(int version, java.io.PrintStream out, java.text.DecimalFormat format) {
        out.append("\"signal\":{");
        out.append("\"offset\":");
        out.append(String.valueOf(offset));
        // The shared buffer is sized from the longer force array, with a null array counting as
        // length zero.
        int maxLength = 0;
        if (frcLeft != null && frcRight != null) {
            maxLength = (frcLeft.length >= frcRight.length) ? frcLeft.length : frcRight.length;
        } else if (frcLeft != null) {
            maxLength = frcLeft.length;
        } else if (frcRight != null) {
            maxLength = frcRight.length;
        }
        com.dev.biorower.util.ByteBuffer buf = new com.dev.biorower.util.ByteBuffer(maxLength * 4);
        out.append(",\"frc_l\":\"");
        // A null or empty array leaves an empty string between the quotes, so the key is still
        // present when readJson looks for it.
        if (frcLeft != null && frcLeft.length > 0) {
            for (int i = 0; i < frcLeft.length; i++) {
                com.dev.biorower.util.ByteWriter.writeFloat(buf, frcLeft[i]);
            }
            // Only the bytes just written are encoded, which is why the length is given rather
            // than the whole buffer.
            String b64 = android.util.Base64.encodeToString(buf.bytes, 0, frcLeft.length * 4, android.util.Base64.NO_WRAP);
            out.append(b64);
        }
        // Rewinding lets the next array overwrite the buffer from its start; the explicit encode
        // length keeps bytes left from a longer earlier array out of the output.
        buf.position = 0;
        out.append("\",\"frc_r\":\"");
        if (frcRight != null && frcRight.length > 0) {
            for (int i = 0; i < frcRight.length; i++) {
                com.dev.biorower.util.ByteWriter.writeFloat(buf, frcRight[i]);
            }
            String b64 = android.util.Base64.encodeToString(buf.bytes, 0, frcRight.length * 4, android.util.Base64.NO_WRAP);
            out.append(b64);
        }
        buf.position = 0;
        out.append("\",\"ang_l\":\"");
        if (angleLeft != null && angleLeft.length > 0) {
            for (int i = 0; i < angleLeft.length; i++) {
                com.dev.biorower.util.ByteWriter.writeShort(buf, angleLeft[i]);
            }
            String b64 = android.util.Base64.encodeToString(buf.bytes, 0, angleLeft.length * 2, android.util.Base64.NO_WRAP);
            out.append(b64);
        }
        buf.position = 0;
        out.append("\",\"ang_r\":\"");
        if (angleRight != null && angleRight.length > 0) {
            for (int i = 0; i < angleRight.length; i++) {
                com.dev.biorower.util.ByteWriter.writeShort(buf, angleRight[i]);
            }
            String b64 = android.util.Base64.encodeToString(buf.bytes, 0, angleRight.length * 2, android.util.Base64.NO_WRAP);
            out.append(b64);
        }
        // The version 3 form closes the ang_r string and adds frc_max as a bare number before the
        // closing brace; older forms close only the string and the object.
        if (version >= 3) {
            out.append("\",\"frc_max\":");
            out.append(String.valueOf(frcMax));
            out.append("}");
        }
        else {
            out.append("\"}");
        }
    }

    @Override
    public void readJson(int version, org.json.JSONObject obj) throws org.json.JSONException {
        // Each getInt or getString throws JSONException when its key is missing, and fields
        // already read by then keep their new values.
        offset = obj.getInt("offset");

        // Read left FRC data from Base64 string
        String frcLeftB64 = obj.getString("frc_l");
        byte[] frcLeftBytes = android.util.Base64.decode(frcLeftB64, android.util.Base64.DEFAULT);
        com.dev.biorower.util.ByteBuffer bufLeft = new com.dev.biorower.util.ByteBuffer(frcLeftBytes);
        // Integer division drops a trailing partial value: 10 decoded bytes give 2 floats and the
        // last 2 bytes are ignored. An empty string gives an empty array, not null.
        frcLeft = new float[bufLeft.bytes.length / 4];
        for (int i = 0; i < frcLeft.length; i++) {
            frcLeft[i] = com.dev.biorower.util.ByteUtils.readFloat(bufLeft);
        }

        // Read right FRC data from Base64 string
        String frcRightB64 = obj.getString("frc_r");
        byte[] frcRightBytes = android.util.Base64.decode(frcRightB64, android.util.Base64.DEFAULT);
        com.dev.biorower.util.ByteBuffer bufRight = new com.dev.biorower.util.ByteBuffer(frcRightBytes);
        frcRight = new float[bufRight.bytes.length / 4];
        for (int i = 0; i < frcRight.length; i++) {
            frcRight[i] = com.dev.biorower.util.ByteUtils.readFloat(bufRight);
        }

        // Read left angle data from Base64 string
        String angLeftB64 = obj.getString("ang_l");
        byte[] angLeftBytes = android.util.Base64.decode(angLeftB64, android.util.Base64.DEFAULT);
        com.dev.biorower.util.ByteBuffer bufAngLeft = new com.dev.biorower.util.ByteBuffer(angLeftBytes);
        angleLeft = new short[bufAngLeft.bytes.length / 2];
        for (int i = 0; i < angleLeft.length; i++) {
            angleLeft[i] = (short) com.dev.biorower.util.ByteUtils.readShort(bufAngLeft);
        }

        // Read right angle data from Base64 string
        String angRightB64 = obj.getString("ang_r");
        byte[] angRightBytes = android.util.Base64.decode(angRightB64, android.util.Base64.DEFAULT);
        com.dev.biorower.util.ByteBuffer bufAngRight = new com.dev.biorower.util.ByteBuffer(angRightBytes);
        angleRight = new short[bufAngRight.bytes.length / 2];
        for (int i = 0; i < angleRight.length; i++) {
            angleRight[i] = (short) com.dev.biorower.util.ByteUtils.readShort(bufAngRight);
        }
        // Without a stored frc_max the value is recomputed from the force arrays just read.
        if (version >= 3) {
            frcMax = (float) obj.getDouble("frc_max");
        } else {
            updateFrcMax();
        }
    }

    @Override
    public boolean readBinary(com.dev.biorower.util.KeyedByteBuffer buf) {
        // Fields are read in the order writeBinary writes them; on a false return, fields read
        // before the failing count keep their new values.
        offset = (int) com.dev.biorower.util.ByteUtils.readInt(buf);
        int frcLSize = (int) com.dev.biorower.util.ByteUtils.readInt(buf);
        // A negative count, or one needing more bytes than remain, stops the read before any array
        // is allocated.
        if (!fitsInBuffer(buf, frcLSize, 4)) {
            return false;
        }
        frcLeft = new float[frcLSize];
        for (int i = 0; i < frcLeft.length; i++) {
            frcLeft[i] = com.dev.biorower.util.ByteUtils.readFloat(buf);
        }
        int frcRSize = (int) com.dev.biorower.util.ByteUtils.readInt(buf);
        if (!fitsInBuffer(buf, frcRSize, 4)) {
            return false;
        }
        frcRight = new float[frcRSize];
        for (int i = 0; i < frcRight.length; i++) {
            frcRight[i] = com.dev.biorower.util.ByteUtils.readFloat(buf);
        }
        int anLSize = (int) com.dev.biorower.util.ByteUtils.readInt(buf);
        if (!fitsInBuffer(buf, anLSize, 2)) {
            return false;
        }
        angleLeft = new short[anLSize];
        for (int i = 0; i < angleLeft.length; i++) {
            angleLeft[i] = (short) com.dev.biorower.util.ByteUtils.readShort(buf);
        }
        int anRSize = (int) com.dev.biorower.util.ByteUtils.readInt(buf);
        if (!fitsInBuffer(buf, anRSize, 2)) {
            return false;
        }
        angleRight = new short[anRSize];
        for (int i = 0; i < angleRight.length; i++) {
            angleRight[i] = (short) com.dev.biorower.util.ByteUtils.readShort(buf);
        }
        // The buffer's key takes the place of the JSON version: at 3 or more a stored frcMax
        // follows the angles.
        if (buf.key >= 3) {
            frcMax = com.dev.biorower.util.ByteUtils.readFloat(buf);
        } else {
            updateFrcMax();
        }
        return true;
    }

    private static boolean fitsInBuffer(com.dev.biorower.util.KeyedByteBuffer buf, int count, int width) {
        // The long casts keep the product from overflowing int: a count of 600000000 at width 4
        // needs 2400000000 bytes, beyond the int range. Example: 10 floats need 40 bytes, so 36
        // remaining bytes fail the check and 40 pass.
        return count >= 0 && (long) count * width <= (long) buf.bytes.length - buf.position;
    }

    @Override
    public boolean hasData() {
        // Angle arrays are not checked; isEmpty is the exact negation of this test.
        return frcLeft != null && frcRight != null;
    }

    @Override
    public boolean writeBinary(com.dev.biorower.util.KeyedByteBuffer buf) {
        // All four arrays must be non-null; with the same key the bytes written equal getSize.
        com.dev.biorower.util.ByteWriter.writeInt(buf, offset);
        com.dev.biorower.util.ByteWriter.writeInt(buf, frcLeft.length);
        for (int i = 0; i < frcLeft.length; i++) {
            com.dev.biorower.util.ByteWriter.writeFloat(buf, frcLeft[i]);
        }
        com.dev.biorower.util.ByteWriter.writeInt(buf, frcRight.length);
        for (int i = 0; i < frcRight.length; i++) {
            com.dev.biorower.util.ByteWriter.writeFloat(buf, frcRight[i]);
        }
        com.dev.biorower.util.ByteWriter.writeInt(buf, angleLeft.length);
        for (int i = 0; i < angleLeft.length; i++) {
            com.dev.biorower.util.ByteWriter.writeShort(buf, angleLeft[i]);
        }
        com.dev.biorower.util.ByteWriter.writeInt(buf, angleRight.length);
        for (int i = 0; i < angleRight.length; i++) {
            com.dev.biorower.util.ByteWriter.writeShort(buf, angleRight[i]);
        }
        if (buf.key >= 3) {
            com.dev.biorower.util.ByteWriter.writeFloat(buf, frcMax);
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return (frcLeft == null || frcRight == null);
    }

    @Override
    public void updateFrcMax()
    {
        // Starting from zero means all-negative forces, or either force array being null, leave
        // frcMax at 0. Example: left {1.5, 3.0} and right {2.0} give 3.0.
        frcMax = 0.0f;
        if (frcLeft != null && frcRight != null) {
            for (int i = 0; i < frcLeft.length; i++) {
                if (frcMax < frcLeft[i]) {
                    frcMax = frcLeft[i];
                }
            }
            for (int i = 0; i < frcRight.length; i++) {
                if (frcMax < frcRight[i]) {
                    frcMax = frcRight[i];
                }
            }
        }
    }
}
