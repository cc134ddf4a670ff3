/*
 * Holds the device's settings, live readings, peak readings and alarm and jammer state decoded
 * from status and config packets, and rebuilds outgoing packets from the same fields. parseStatus
 * and parseConfig set protocol from the packet header, and the two builders choose their header
 * byte from it, so a packet should be parsed before one is built; while protocol is null the
 * builders use the same header as Old. extendedFormat decides whether settings are overwritten
 * from incoming packets, while readings, peaks and counters update regardless.
 */
package com.melmelin.magnummobile.device;

//Parser and builder of the device's status and config packets; the header byte depends on the protocol version
public class DeviceStatus {

    public enum ProtocolVersion {
        Magnum30(1),
        Old(2);

        private int code;

        ProtocolVersion(int code)
        {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Settings such as threshold, gain, noise, volume and tone round-trip through the packets;
     * readingR to readingW are the latest values from status bytes 15 to 20, and maxR to maxW
     * their running maxima since the last reset.
     */
    public int
            threshold,
            gain,
            txLevel,
            duration,
            jammer,
            inversion,
            ping,

            noise,

            volume,
            tone,

            readingR,
            readingS,
            readingT,
            readingU,
            readingV,
            readingW,

            maxR,
            maxS,
            maxT,
            maxU,
            maxV,
            maxW;

    public boolean alarmActive, jammerActive;

    public int alarmCount, jammerCount;

    /**
     * Null until reset() or the first active flag; parseStatus reads them only while alarmActive
     * or jammerActive is true, which it sets just after storing a time.
     */
    private Long lastAlarmMillis, lastJammerMillis;

    //Values of the config packet after its 4-byte header
    public int[] rawBuffer = new int[136];

    /**
     * Copied raw from status bytes 6 to 8 and written back unchanged at the same offsets by
     * buildStatusPacket.
     */
    private byte
            configA,
            configB,
            configC;


    /**
     * When extendedFormat is false, parseStatus and parseConfig skip the settings bytes and only
     * readings and raw config values change; BleUartConnection sets it back to true when the TCP
     * session closes.
     */
    public boolean
            extendedFormat = true,
            updatingUi = true;

    public ProtocolVersion protocol;

    /**
     * Maps a signed byte to 0..255: -1 becomes 255, -128 becomes 128, 100 stays 100.
     */
    private int toUnsigned(byte data) {
        if (data < 0) return data + 256;
        else return data;
    }

    public void reset() {

        maxR = 0;
        maxS = 0;
        maxT = 0;
        maxU = 0;
        maxV = 0;
        maxW = 0;

        alarmCount = 0;
        jammerCount = 0;

        // Places the last-seen times 4 s back, past the 3 s hold in parseStatus, so a still-active
        // alarm or jammer clears on the next packet without its flag.
        lastAlarmMillis = lastJammerMillis = System.currentTimeMillis() - 4000;
    }

    /**
     * Expects at least 21 bytes, or indexing throws. Header 0x50 marks Old, any other first byte
     * Magnum30; for Old the threshold is read from byte 1 even when extendedFormat is false.
     */
    void parseStatus(byte[] data) {

        if (data[0] == 0x50) {
            protocol = ProtocolVersion.Old;
            threshold = toUnsigned(data[1]);
        }

        else protocol = ProtocolVersion.Magnum30;

        if (extendedFormat) {
            threshold = toUnsigned(data[1]);
            gain = toUnsigned(data[2]);
            txLevel = toUnsigned(data[3]);
            duration = toUnsigned(data[4]);
            jammer = toUnsigned(data[5]);
            configA = data[6];
            configB = data[7];
            configC = data[8];
            // Byte 10 is not read; byte 11 carries the alarm flag and byte 14 the jammer flag.
            noise = toUnsigned(data[9]);
            volume = toUnsigned(data[12]);
            tone = toUnsigned(data[13]);
        }

        readingR = toUnsigned(data[15]);
        readingS = toUnsigned(data[16]);
        readingT = toUnsigned(data[17]);
        readingU = toUnsigned(data[18]);
        readingV = toUnsigned(data[19]);
        readingW = toUnsigned(data[20]);

        // Peaks only grow until reset(): readings of 40 then 25 leave maxR at 40.
        maxR = Math.max(maxR, readingR);
        maxS = Math.max(maxS, readingS);
        maxT = Math.max(maxT, readingT);
        maxU = Math.max(maxU, readingU);
        maxV = Math.max(maxV, readingV);
        maxW = Math.max(maxW, readingW);

        // Each activation counts once: consecutive packets with byte 11 equal to 1 keep a single
        // count, and the flag clears only when a later packet without it arrives more than 3000 ms
        // after the last flagged one.
        if (data[11] == 1) {
            lastAlarmMillis = System.currentTimeMillis();

            if (!alarmActive) {
                alarmCount++;
                alarmActive = true;
            }
        }
        else if (alarmActive && System.currentTimeMillis() - lastAlarmMillis > 3000) {
            alarmActive = false;
        }

        if (data[14] == 1) {
            lastJammerMillis = System.currentTimeMillis();

            if (!jammerActive) {
                jammerCount++;
                jammerActive = true;
            }
        }
        else if (jammerActive && System.currentTimeMillis() - lastJammerMillis > 3000) {
            jammerActive = false;
        }
    }

    void parseConfig(byte[] data) {

        // 0x60 marks Old, any other first byte Magnum30; bytes 2 and 3 of the header hold
        // inversion and ping.
        protocol = data[0] == 0x60 ? ProtocolVersion.Old : ProtocolVersion.Magnum30;

        if (extendedFormat) {
            inversion = toUnsigned(data[2]);
            ping = toUnsigned(data[3]);

        }

        // Copies at most 136 values: a 10-byte packet fills rawBuffer[0..5] and leaves the rest as
        // they were, and a packet shorter than 4 bytes copies nothing.
        int count = Math.min(data.length - 4, rawBuffer.length);
        for (int i = 0; i < count; i++) {
            rawBuffer[i] = toUnsigned(data[i + 4]);
        }
    }


    /**
     * Mirrors the status layout in 20 bytes: header 0x08 for Magnum30, otherwise 0x58, settings
     * cut to their low 8 bits, byte 11 the aux flag, and bytes 14 to 19 left zero.
     */
    public byte[] buildStatusPacket(boolean auxEnabled) {

        byte[] result = new byte[20];

        if (protocol == ProtocolVersion.Magnum30) {
            result[0] = 0x08;
        }
        else {
            result[0] = 0x58;
        }

        result[1] = (byte)threshold;
        result[2] = (byte)gain;
        result[3] = (byte)txLevel;
        result[4] = (byte)duration;
        result[5] = (byte)jammer;
        result[6] = configA;
        result[7] = configB;
        result[8] = configC;
        // Byte 9 is 1 for any positive noise (5 gives 1, 0 gives 0). Byte 10 keeps the low 8
        // bits, so 300 gives 44.
        result[9] = (byte)Math.min(noise, 0x01);
        result[10] = (byte)noise;
        result[12] = (byte)volume;
        result[13] = (byte)tone;


        if (auxEnabled) {
            result[11] = 0x01;
        }
        else {

            result[11] = 0x00;
        }

        return result;
    }

    /**
     * Header 0x18 for Magnum30, otherwise 0x68, then a constant 1, inversion and ping at the same
     * offsets 2 and 3 that parseConfig reads.
     */
    public byte[] buildConfigPacket() {

        byte[] result = new byte[4];
        if (protocol == ProtocolVersion.Magnum30) {
            result[0] = 0x18;
        }
        else {
            result[0] = 0x68;
        }
        result[1] = 0x01;
        result[2] = (byte)inversion;
        result[3] = (byte)ping;

        return result;
    }
}
