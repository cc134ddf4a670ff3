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

    public int
            levelA,
            levelB,
            levelC,
            levelD,
            levelE,
            limitA,
            limitB,

            intensity,

            auxA,
            auxB,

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

    public boolean flag1Active, flag2Active;

    public int flag1Count, flag2Count;

    private Long lastFlag1Millis, lastFlag2Millis;

    //Values of the config packet after its 4-byte header
    public int[] rawBuffer = new int[136];

    private byte
            configA,
            configB,
            configC;


    public boolean
            extendedFormat = true,
            extraEnabled = true;

    public ProtocolVersion protocol;

    /**
     * This maps -128..-1 to 128..255; for example (byte)0xC8 = -56 gives 200.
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

        flag1Count = 0;
        flag2Count = 0;

        // Four seconds back is past the 3000 ms hold, so an active flag clears on the first status
        // packet without its bit.
        lastFlag1Millis = lastFlag2Millis = System.currentTimeMillis() - 4000;
    }

    /**
     * A status packet needs at least 21 bytes. Header 0x50 selects Old, and any other header
     * selects Magnum30.
     */
    void parseStatus(byte[] data) {

        if (data[0] == 0x50) {
            protocol = ProtocolVersion.Old;
            levelA = toUnsigned(data[1]);
        }

        else protocol = ProtocolVersion.Magnum30;

        // Without extendedFormat these fields keep their previous values, while the readings at
        // bytes 15..20 are always updated.
        if (extendedFormat) {
            levelA = toUnsigned(data[1]);
            levelB = toUnsigned(data[2]);
            levelC = toUnsigned(data[3]);
            levelD = toUnsigned(data[4]);
            levelE = toUnsigned(data[5]);
            configA = data[6];
            configB = data[7];
            configC = data[8];
            intensity = toUnsigned(data[9]);
            auxA = toUnsigned(data[12]);
            auxB = toUnsigned(data[13]);
        }

        readingR = toUnsigned(data[15]);
        readingS = toUnsigned(data[16]);
        readingT = toUnsigned(data[17]);
        readingU = toUnsigned(data[18]);
        readingV = toUnsigned(data[19]);
        readingW = toUnsigned(data[20]);

        // The maxima only grow until reset().
        maxR = Math.max(maxR, readingR);
        maxS = Math.max(maxS, readingS);
        maxT = Math.max(maxT, readingT);
        maxU = Math.max(maxU, readingU);
        maxV = Math.max(maxV, readingV);
        maxW = Math.max(maxW, readingW);

        // A flag is counted once per rising edge. It stays active until its bit has been absent
        // for more than 3000 ms, so repeats within that time count once.
        if (data[11] == 1) {
            lastFlag1Millis = System.currentTimeMillis();

            if (!flag1Active) {
                flag1Count++;
                flag1Active = true;
            }
        }
        else if (flag1Active && System.currentTimeMillis() - lastFlag1Millis > 3000) {
            flag1Active = false;
        }

        if (data[14] == 1) {
            lastFlag2Millis = System.currentTimeMillis();

            if (!flag2Active) {
                flag2Count++;
                flag2Active = true;
            }
        }
        else if (flag2Active && System.currentTimeMillis() - lastFlag2Millis > 3000) {
            flag2Active = false;
        }
    }

    void parseConfig(byte[] data) {

        // Header 0x60 selects Old, and any other header selects Magnum30.
        protocol = data[0] == 0x60 ? ProtocolVersion.Old : ProtocolVersion.Magnum30;

        if (extendedFormat) {
            limitA = toUnsigned(data[2]);
            limitB = toUnsigned(data[3]);

        }

        // At most 136 bytes are copied, starting at byte 4. A shorter packet leaves the tail of
        // rawBuffer unchanged; one under 4 bytes copies nothing.
        int count = Math.min(data.length - 4, rawBuffer.length);
        for (int i = 0; i < count; i++) {
            rawBuffer[i] = toUnsigned(data[i + 4]);
        }
    }


    public byte[] buildStatusPacket(boolean auxEnabled) {

        byte[] result = new byte[20];

        // Any protocol other than Magnum30, including null, gets 0x58. Bytes 14..19 stay zero.
        if (protocol == ProtocolVersion.Magnum30) {
            result[0] = 0x08;
        }
        else {
            result[0] = 0x58;
        }

        result[1] = (byte)levelA;
        result[2] = (byte)levelB;
        result[3] = (byte)levelC;
        result[4] = (byte)levelD;
        result[5] = (byte)levelE;
        result[6] = configA;
        result[7] = configB;
        result[8] = configC;
        // Byte 9 is 1 for any positive intensity (5 gives 1, 0 gives 0). Byte 10 keeps the low 8
        // bits, so 300 gives 44.
        result[9] = (byte)Math.min(intensity, 0x01);
        result[10] = (byte)intensity;
        result[12] = (byte)auxA;
        result[13] = (byte)auxB;


        if (auxEnabled) {
            result[11] = 0x01;
        }
        else {

            result[11] = 0x00;
        }

        return result;
    }

    public byte[] buildConfigPacket() {

        byte[] result = new byte[4];
        // Magnum30 uses header 0x18, others 0x68. Byte 1 is always 1.
        if (protocol == ProtocolVersion.Magnum30) {
            result[0] = 0x18;
        }
        else {
            result[0] = 0x68;
        }
        result[1] = 0x01;
        result[2] = (byte)limitA;
        result[3] = (byte)limitB;

        return result;
    }
}
