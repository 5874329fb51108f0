/*
 * Holds one channel of force samples as floats and angle samples as shorts, and converts it to and
 * from JSON, where each array is a Base64 string of its packed bytes, and a binary buffer, where
 * each array follows its int count. At version or key 3 and above the stored frcMax is carried as
 * well; otherwise the readers recompute it with updateFrcMax. getSize predicts the length
 * writeBinary will produce.
 */
package com.dev.biorower.app.workout;

public class SingleSignal extends SignalBase {
    /**
     * A null here makes the signal empty; getCount reports its length.
     */
    public float[] frc;
    public short[] angle;

    public SingleSignal() {
        frc = null;
        angle = null;
    }

    @Override
    public int getCount() {
        if (frc == null)
            return 0;
        return frc.length;
    }

    @Override
    public int getSize(int i) {
        // 8 is the two int counts. Example: 50 forces and 50 angles give 200 + 8 + 100 = 308
        // bytes, or 312 with the frcMax float when i is 3 or more. Both arrays must be non-null.
        int size = frc.length * 4 + 8;
        size += angle.length * 2;
        if (i >= 3)
        {
            size += 4;
        }
        return size;
    }

    @Override
    public void writeJson(int version, java.io.PrintStream out, java.text.DecimalFormat format) {
        out.append("\"signal\":{");
        // The buffer is sized for the larger of the force bytes and the angle bytes (2 each), and
        // reused for both. Either array may be null.
        int bufSize = Math.max(frc != null ? frc.length * 4 : 0, angle != null ? angle.length * 2 : 0);
        com.dev.biorower.util.ByteBuffer buf = new com.dev.biorower.util.ByteBuffer(bufSize);
        out.append("\"frc\":\"");
        // A null or empty array leaves the quoted value empty, so the key is still present for
        // readJson.
        if (frc != null && frc.length > 0) {
            for (int i = 0; i < frc.length; i++) {
                com.dev.biorower.util.ByteWriter.writeFloat(buf, frc[i]);
            }
            String b64 = android.util.Base64.encodeToString(buf.bytes, 0, frc.length * 4, android.util.Base64.NO_WRAP);
            out.append(b64);
        }

        // Rewinding lets the angle bytes overwrite the force bytes; encoding only angle.length * 2
        // bytes keeps leftover force bytes out of the output.
        buf.position = 0;
        out.append("\",\"ang\":\"");
        if (angle != null && angle.length > 0) {
            for (int i = 0; i < angle.length; i++) {
                com.dev.biorower.util.ByteWriter.writeShort(buf, angle[i]);
            }
            String b64 = android.util.Base64.encodeToString(buf.bytes, 0, angle.length * 2, android.util.Base64.NO_WRAP);
            out.append(b64);
        }
        // Version 3 and above closes the ang string and appends frc_max as a number; older
        // versions close only the string and the object.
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
        // Read FRC data from Base64 string
        String frcB64 = obj.getString("frc");
        byte[] frcBytes = android.util.Base64.decode(frcB64, android.util.Base64.DEFAULT);
        com.dev.biorower.util.ByteBuffer frcBuf = new com.dev.biorower.util.ByteBuffer(frcBytes);
        // Integer division drops any trailing partial float, and an empty string yields an empty
        // array.
        frc = new float[frcBuf.bytes.length / 4];
        for (int i = 0; i < frc.length; i++) {
            frc[i] = com.dev.biorower.util.ByteUtils.readFloat(frcBuf);
        }
        // Read angle data from Base64 string
        String angB64 = obj.getString("ang");
        byte[] angBytes = android.util.Base64.decode(angB64, android.util.Base64.DEFAULT);
        com.dev.biorower.util.ByteBuffer angBuf = new com.dev.biorower.util.ByteBuffer(angBytes);
        angle = new short[angBuf.bytes.length / 2];
        for (int i = 0; i < angle.length; i++) {
            angle[i] = (short) com.dev.biorower.util.ByteUtils.readShort(angBuf);
        }
        // Without a stored frc_max the value is rebuilt from the force array just read.
        if (version >= 3) {
            frcMax = (float) obj.getDouble("frc_max");
        } else {
            updateFrcMax();
        }
    }

    @Override
    public boolean readBinary(com.dev.biorower.util.KeyedByteBuffer buf) {
        // On a false return frc may already hold the new array while angle keeps its old one.
        int frcSize = (int) com.dev.biorower.util.ByteUtils.readInt(buf);
        // A negative count, or one needing more bytes than remain, stops the read before any array
        // is allocated.
        if (!fitsInBuffer(buf, frcSize, 4)) {
            return false;
        }
        frc = new float[frcSize];
        for (int i = 0; i < frc.length; i++) {
            frc[i] = com.dev.biorower.util.ByteUtils.readFloat(buf);
        }
        int angleSize = (int) com.dev.biorower.util.ByteUtils.readInt(buf);
        if (!fitsInBuffer(buf, angleSize, 2)) {
            return false;
        }
        angle = new short[angleSize];
        for (int i = 0; i < angle.length; i++) {
            angle[i] = (short) com.dev.biorower.util.ByteUtils.readShort(buf);
        }
        if (buf.key >= 3) {
            frcMax = com.dev.biorower.util.ByteUtils.readFloat(buf);
        } else {
            updateFrcMax();
        }
        return true;
    }

    private static boolean fitsInBuffer(com.dev.biorower.util.KeyedByteBuffer buf, int count, int width) {
        // Long arithmetic keeps count * width from overflowing int before the comparison. Example:
        // 3 shorts need 6 bytes, so 6 remaining bytes pass and 5 fail.
        return count >= 0 && (long) count * width <= (long) buf.bytes.length - buf.position;
    }

    @Override
    public boolean hasData() {
        // Only the force array counts; isEmpty is the exact negation of this test.
        return frc != null;
    }

    @Override
    public boolean writeBinary(com.dev.biorower.util.KeyedByteBuffer buf) {
        com.dev.biorower.util.ByteWriter.writeInt(buf, frc.length);
        for (int i = 0; i < frc.length; i++) {
            com.dev.biorower.util.ByteWriter.writeFloat(buf, frc[i]);
        }
        com.dev.biorower.util.ByteWriter.writeInt(buf, angle.length);
        for (int i = 0; i < angle.length; i++) {
            com.dev.biorower.util.ByteWriter.writeShort(buf, angle[i]);
        }
        // Written only when the key is 3 or more, which is when readBinary expects it.
        if (buf.key >= 3) {
            com.dev.biorower.util.ByteWriter.writeFloat(buf, frcMax);
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return (frc == null);
    }

    @Override
    public void updateFrcMax()
    {
        // Starting from zero means all-negative forces, or a null array, leave frcMax at 0.
        // Example: {0.5, 2.5, 1.0} gives 2.5.
        frcMax = 0.0f;
        if (frc != null) {
            for (int i = 0; i < frc.length; i++) {
                if (frcMax < frc[i]) {
                    frcMax = frc[i];
                }
            }
        }
    }
}
