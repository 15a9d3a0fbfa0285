/*
 * Builds, encodes and decodes device records that carry a profile, flags, a 16-bit attribute and a
 * 32-bit value. The constructors either take those fields and lay them out with buildRecord, or
 * decode a raw array. Each instance fixes its byte layout from the shared Global settings: short,
 * with the type byte inside, or long, with zero escape bytes. For sending, getFullRecord frames
 * long records with a three-byte intro, a CRC from getCrc and a three-byte trailer. For receiving,
 * appendBytes feeds bytes through a state machine that checks intro, escapes, CRC and trailer, and
 * fills the fields once a record completes.
 */
package com.ellelix.profile;

import com.ellelix.application.ApplicationMain;
import com.ellelix.application.Global;
import com.ellelix.util.NiLog;

/**
 * Device record handling
 * Input: bytes from receiver
 * Output: record holder with value, or to be sent to interface
 *
 */

public class DeviceRecord {


    /**
     * Attribute sent by the single-profile constructor to ask for every attribute; it has the
     * ATTRIBUTE_NOT_SET bit (0x8000) set, so hasValue is false for such a record.
     */
    public static final int QUERY_ALL = 65535;
    public static final int BTADAPTER_VERSION = 999;
    public static final int BTDEVICE_VERSION = 2;
    public static final int BTDEVICE_HBREQUEST = 0;
    public static final int BTDEVICE_HBRESPONSE = 1;

    public static final int PROFILE_BTDEVICE = 0xff;
    public static final int PROFILE_STD = 0;
    /**
     * High bit of the 16-bit attribute: getAttributeId strips it and hasValue reports whether it
     * is clear.
     */
    public static final int ATTRIBUTE_NOT_SET = 0x8000;


    /**
     * Intro characters, each repeated three times to open a frame; request and response share
     * 0x3F, so the receiver cannot tell them apart by intro.
     */
    public static final byte RECORD_FIXSETVALUE = 0x21;     // !
    public static final byte RECORD_FIXREQUEST  = 0x3F;     // ?
    public static final byte RECORD_FIXRESPONSE = 0x3F;     // ?
    public static final byte RECORD_VARLEN      = 0x2A;     // *
    /**
     * Repeated three times after the CRC to close a long-format frame.
     */
    public static final byte TRAILER = 0x7E;                // ~

    // Information byte map
    public static final int FLAG_ACKREQUEST = 1;
    public static final int FLAG_ACKRESONSE = 2;
    public static final int FLAG_IGNOREVALUEACK = 4;
    public static final int FLAG_VALUENOTSET = 8;
    public static final int FLAG_OFFLINE = 64;
    public static final int FLAG_READY = 128;
    /**
     * All defined flag bits, 0xCF; isFlagsValid rejects any other bit and the receiver masks them
     * off.
     */
    public static final int FLAG_ALLVALID = (FLAG_READY|FLAG_OFFLINE|FLAG_VALUENOTSET|FLAG_IGNOREVALUEACK|FLAG_ACKRESONSE|FLAG_ACKREQUEST);

    // Record layout (short format)
    private static final int SHORT_OFFS_TYPE = 0;
    /**
     * Short layout is 9 bytes with the type byte at offset 0; attribute and value are stored least
     * significant byte first.
     */
    private static final int SHORT_OFFS_PROFILE = 1;
    private static final int SHORT_OFFS_FLAGS = 2;
    private static final int SHORT_OFFS_ATTRIBUTE_LOW = 3;
    private static final int SHORT_OFFS_ATTRIBUTE_HIGH = 4;
    private static final int SHORT_OFFS_VALUE_BYTE0 = 5;
    private static final int SHORT_OFFS_VALUE_BYTE1 = 6;
    private static final int SHORT_OFFS_VALUE_BYTE2 = 7;
    private static final int SHORT_OFFS_VALUE_BYTE3 = 8;


    // Record layout (long format)
    private static final int LONG_OFFS_PROFILE = 0;
    /**
     * Long layout is 12 bytes with no type byte; offsets 2, 5, 8 and 11 are escape bytes that must
     * be zero on receive, so the value bytes sit at 6, 7, 9 and 10.
     */
    private static final int LONG_OFFS_FLAGS = 1;
    private static final int LONG_OFFS_PROFILE_ESC = 2;
    private static final int LONG_OFFS_ATTRIBUTE_LOW = 3;
    private static final int LONG_OFFS_ATTRIBUTE_HIGH = 4;
    private static final int LONG_OFFS_ATTRIBUTE_ESC = 5;
    private static final int LONG_OFFS_VALUE_BYTE0 = 6;
    private static final int LONG_OFFS_VALUE_BYTE1 = 7;
    private static final int LONG_OFFS_VALUE_ESC1 = 8;
    private static final int LONG_OFFS_VALUE_BYTE2 = 9;
    private static final int LONG_OFFS_VALUE_BYTE3 = 10;
    private static final int LONG_OFFS_VALUE_ESC2 = 11;


    /**
     * A long frame is three intro bytes, 12 data bytes, two CRC bytes and three trailer bytes:
     * 3+12+2+3 = 20 bytes.
     */
    private static final int INTRO_LENGTH = 3;
    private static final int SHORT_DATA_LENGTH = 9;
    private static final int LONG_DATA_LENGTH = 12;
    private static final int TRAILER_LENGTH = 3;

    /**
     * Shared by all instances; each constructor pre-increments it, so the first record gets
     * sequence 1.
     */
    private static int recordSequence = 0;          // initialise

    // State Machine
    private enum RxState {
                /**
                 * Receive path: Idle, Intro, then Data for fixed records or Vlen, Type and vData
                 * (with vDataEsc) for variable ones, then CRC1, CRC2, Trailer and back to Idle.
                 */
                Idle, Intro, Vlen, Type, Data, vData, vDataEsc, CRC0, CRC1, CRC2, Trailer,
    }
    /**
     * runningCrc accumulates over received bytes and is also recomputed by getCrc; recordCrc holds
     * the two CRC bytes read off the wire.
     */
    protected int runningCrc;
    protected int recordCrc;
    private final Global gData = Global.getInstance();
    private int mRecordCounter = 0;                // Running number
    private int mRecordType = RECORD_FIXREQUEST;
    /**
     * Held as a signed byte, so bit 0x80 (FLAG_READY) makes the int returned by getFlags, setFlag
     * and clearFlag negative; mask with 0xff for the raw bits.
     */
    private byte mRecordFlags;
    private int mRecordProfile;
    private int mRecordAttribute;
    private int mRecordValue;
    private int mErrorNumber;
    private String mErrorString;

    private byte[] mRawRecord;

    /**
     * Counts consecutive matching intro or trailer bytes while receiving.
     */
    private int mRecordFrameLength = 0;
    /**
     * Fixed in the constructor; selects the layout for encoding, decoding and byte access.
     */
    private Boolean mLongRecordFormat = false;
    /**
     * Once true, appendBytes consumes no further bytes.
     */
    private Boolean validRecord = false;
    private long queueTime = 0;                     // For time out
    /**
     * Next write index into mRawRecord while receiving data bytes.
     */
    private int receivedLength = 0;
    private RxState rxState = RxState.Idle;

    /**
     * Static and mutable: the constructor sets it from the preferred format and appendBytes
     * overwrites it with 12 or the received length byte, so the last writer wins across all
     * instances.
     */
    public static int RECORD_LENGTH;

    /**
     * Sixteen-entry table indexed by a 4-bit value; crc_update passes each byte through it as two
     * nibbles.
     */
    private static int[] crc_tab = {
            0, 4225, 8450, 12675, 16900, 21125, 25350, 29575,
            33800, 38025, 42250, 46475, 50700, 54925, 59150, 63375,
    };


    /**
     * Assigns the next sequence number and chooses the layout before any encoding or decoding
     * happens.
     */
    public DeviceRecord(){
        // Common initialisation
        mRecordCounter = ++recordSequence;  // New serial number
        mErrorNumber = 0;
        mErrorString = "";
        mRecordFlags = 0;  // default '0', does not request any action

        // Check which record format is preferred
        RECORD_LENGTH = SHORT_DATA_LENGTH;
        // A serial interface uses long format; otherwise a non-BLE btDevice selects long and a BLE
        // or null btDevice keeps short. Only the Bluetooth branch raises RECORD_LENGTH to 12.
        if ( gData.usesSerialInterface) {
            mLongRecordFormat = true;
        }else{
            if ( gData.btDevice !=  null){
                mLongRecordFormat = !gData.btDevice.isBLEDevice;
                if ( mLongRecordFormat) {
                    RECORD_LENGTH = LONG_DATA_LENGTH;
                }
            }
        }
    }

    /**
     * Query record: attribute QUERY_ALL, value 0 and type FIXREQUEST from the field default,
     * encoded immediately.
     */
    public DeviceRecord(int profile) {
        this();                                         // Initialize
        this.mRecordAttribute = QUERY_ALL;
        this.mRecordProfile = profile;
        buildRecord();
    }


    /**
     * Decodes an unframed record in the constructor's layout; the array needs 9 bytes in short
     * format and at least 11 in long format, or an ArrayIndexOutOfBoundsException is thrown. Only
     * the short layout carries a type byte.
     */
    public DeviceRecord(byte[] record) {
        this();                                         // Initialize
        this.mRawRecord = record;                       // Explicitly needed

        if ( mLongRecordFormat) {
            this.mRecordProfile     = (int)(mRawRecord[LONG_OFFS_PROFILE] & 0xff);
            this.mRecordFlags       = mRawRecord[LONG_OFFS_FLAGS];
            // Little-endian fields: attribute low 0x2C, high 0x01 gives 0x01*256+0x2C = 300; value
            // bytes 0x78, 0x56, 0x34, 0x12 at offsets 6, 7, 9, 10 give 0x12345678.
            this.mRecordAttribute   = (int)(mRawRecord[LONG_OFFS_ATTRIBUTE_HIGH]&0xff) * 256 + (int)(mRawRecord[LONG_OFFS_ATTRIBUTE_LOW]&0xff);
            this.mRecordValue       = (((int)mRawRecord[LONG_OFFS_VALUE_BYTE3]&0xff)<<24) + (((int)mRawRecord[LONG_OFFS_VALUE_BYTE2]&0xff)<<16) +
                    (((int)mRawRecord[LONG_OFFS_VALUE_BYTE1]&0xff)<<8) + (int)(mRawRecord[LONG_OFFS_VALUE_BYTE0]&0xff);
        }else{
            this.mRecordType        = mRawRecord[SHORT_OFFS_TYPE];
            this.mRecordProfile     = (int)(mRawRecord[SHORT_OFFS_PROFILE] & 0xff);
            this.mRecordFlags       = mRawRecord[SHORT_OFFS_FLAGS];
            this.mRecordAttribute   = (int)(mRawRecord[SHORT_OFFS_ATTRIBUTE_HIGH]&0xff)*256 + (int)(mRawRecord[SHORT_OFFS_ATTRIBUTE_LOW]&0xff);
            this.mRecordValue       = (((int)mRawRecord[SHORT_OFFS_VALUE_BYTE3]&0xff)<<24) + (((int)mRawRecord[SHORT_OFFS_VALUE_BYTE2]&0xff)<<16) +
                    (((int)mRawRecord[SHORT_OFFS_VALUE_BYTE1]&0xff)<<8) + (int)(mRawRecord[SHORT_OFFS_VALUE_BYTE0]&0xff);
        }

        // Validity here depends only on the profile range checked by validate.
        validRecord = isValidRecord();          // Validate and update
    }


    /**
     * this(profile) already encodes a QUERY_ALL record, so it is rebuilt here with the requested
     * attribute.
     */
    public DeviceRecord(int profile, int attribute) {   // Attribute request
        this(profile);                          // Get Attribute
        this.mRecordAttribute = attribute;
        buildRecord();
    }

    /**
     * Set-value record; flags stay 0 from the base constructor.
     */
    public DeviceRecord(int profile, int attribute, int value) {    // Set Value
        this();                                 // Basic initialization
        this.mRecordProfile = profile;
        this.mRecordAttribute = attribute;
        this.mRecordValue = value;
        this.mRecordType = RECORD_FIXSETVALUE;
        buildRecord();
    }

    /**
     * Only the low 8 bits of flags are kept, and the record is rebuilt again so the flags reach
     * mRawRecord.
     */
    public DeviceRecord(int profile, int attribute, int value, int flags) { // Set Value with options
        this(profile, attribute, value);                                     // Set Value
        this.mRecordFlags = (byte)(flags & 0xff);    // Options
        this.mRecordType = RECORD_FIXSETVALUE;
        buildRecord();
    }

    /**
     * Re-runs validate on the current profile and caches the result in validRecord, which also
     * decides whether appendBytes accepts bytes.
     */
    public Boolean isValidRecord() {
        validRecord = this.validate();              // Update validation
        return this.validRecord;
    }

    public byte[] getRaw() {
        return this.mRawRecord;
    }
    public int getRecordType(){ return mRecordType;}

    /**
     * Accepts only 0x21 or 0x3F and ignores other types; mRawRecord keeps the old type until the
     * next rebuild, such as in getFullRecord.
     */
    public void setRecordType(int type){
        if ( type == RECORD_FIXSETVALUE || type == RECORD_FIXREQUEST) mRecordType = type;   // Only some options
    }

    public int getProfile() { return this.mRecordProfile;}
    /**
     * Strips the 0x8000 bit, so 0x8123 and 0x0123 both give 0x0123.
     */
    public int getAttributeId() { return this.mRecordAttribute & ~ATTRIBUTE_NOT_SET;}
    public boolean hasValue() {
        return (this.mRecordAttribute & ATTRIBUTE_NOT_SET) == 0;
    }
    /**
     * Changes only the field; getRaw and the byte accessors keep reading the old mRawRecord until
     * getFullRecord re-encodes it.
     */
    public void setValue(int value) {
        this.mRecordValue = value;
    }
    public int getValue() {
        return this.mRecordValue;
    }
    /**
     * Returns the four value bytes least significant first, skipping the long-format escape byte
     * at offset 8.
     */
    public byte[] getValueArray(){
        byte[] value = new byte[4];
        if ( mLongRecordFormat) {
            value[0] = mRawRecord[LONG_OFFS_VALUE_BYTE0];
            value[1] = mRawRecord[LONG_OFFS_VALUE_BYTE1];
            value[2] = mRawRecord[LONG_OFFS_VALUE_BYTE2];
            value[3] = mRawRecord[LONG_OFFS_VALUE_BYTE3];
        }else {
            System.arraycopy(mRawRecord, SHORT_OFFS_VALUE_BYTE0, value, 0, 4);
        }
        return value;
    }
    public int getErrorNumber(){ return mErrorNumber;}
    public String getStrError() { return mErrorString;}
    public String getState(){ return rxState.name();}

    public int getSequence(){
        return mRecordCounter;
    }
    public int getFlags() { return mRecordFlags;}

    /**
     * True when any bit of flag is set, so a combined mask passes if just one of its bits is
     * present.
     */
    public boolean isFlagSet(int flag) {
        return (this.mRecordFlags & flag) != 0;                         // Record must have requested flag
    }
    public int clearFlag( int flag){
        mRecordFlags &= ~flag;
        return mRecordFlags;
    }

    public int setFlag( int flag){
        mRecordFlags |= flag;
        return mRecordFlags;
    }

    /**
     * Marks the start for getQueueTimeout; before this is called queueTime is 0 and the timeout
     * equals the current epoch milliseconds.
     */
    public void setQueueTime(){
        this.queueTime = System.currentTimeMillis();
    }
    public long getQueueTimeout() { return (System.currentTimeMillis() - queueTime);}

    /**
     * Checks the in-memory flags, not mRawRecord: for example 0x10 lies outside 0xCF and is logged
     * and rejected.
     */
    public Boolean isFlagsValid(){
        // Test flags for invalid bits
        if (( mRecordFlags & (~FLAG_ALLVALID) & 0xff) != 0){
            NiLog.e("Record", "Invalid flags found: %s", this.toString());
            return false;
        }
        return true;
    }

    /**
     * Accepts profiles 0 to 15 and PROFILE_BTDEVICE (0xFF); anything else, such as 16, is invalid.
     */
    private Boolean validate(){
        return (this.getProfile() >= 0 && this.getProfile() < 16) || (this.getProfile() == PROFILE_BTDEVICE);
    }

    /**
     * Returns value byte num (0 = least significant) as 0..255, or 0 when num is out of range or
     * no raw record exists; in long format num 2 and 3 shift past the escape at offset 8, so num 2
     * reads offset 9.
     */
    public int getByteValue(int num){
        int index = num;

        if ( num >= 0 && num < 4 && mRawRecord != null) {
            if (mLongRecordFormat) {
                if ( num >= 2) index++;                         // Skip the escape byte
                return mRawRecord[LONG_OFFS_VALUE_BYTE0 + index] & 0xff;
            } else {
                return mRawRecord[SHORT_OFFS_VALUE_BYTE0 + index] & 0xff;
            }
        }
        return 0;
    }
    /**
     * Returns the low (num 0) or high (num 1) 16-bit half of the value, little-endian, else 0;
     * long format num 1 starts at offset 6+3 = 9, short format at 5+2 = 7.
     */
    public int getWordValue(int num){
        if ( (num == 0 || num == 1) && mRawRecord != null) {
            if (mLongRecordFormat) {
                int index = num * 2;
                if ( num >= 1) index++;                         // Skip the escape byte
                return (mRawRecord[LONG_OFFS_VALUE_BYTE0 + index + 1] & 0xff) * 256 +
                        (int)(mRawRecord[LONG_OFFS_VALUE_BYTE0 + index] & 0xff);
            } else {
                return (mRawRecord[SHORT_OFFS_VALUE_BYTE0 + (num * 2) + 1] & 0xff) * 256 +
                        (int)(mRawRecord[SHORT_OFFS_VALUE_BYTE0 + (num * 2)] & 0xff);
            }
        }
        return 0;
    }
    /**
     * Three copies of the record type byte for an intro, or of '~' for a trailer.
     */
    protected byte[] getFrame( Boolean trailer){

        byte frame[] = new byte[INTRO_LENGTH];                  // New object
        int type = trailer ? TRAILER:mRecordType;
        for (int i = 0; i < frame.length; i++){
            frame[i] = (byte)(type & 0xff);
        }
        return frame;
    }

    /**
     * Rebuilds from the fields first, so setter and flag changes are sent. Long format yields
     * intro, 12 data bytes, CRC low then high, and trailer; short format returns the 9-byte record
     * alone, without framing or CRC.
     */
    public byte[] getFullRecord(){
        buildRecord();                                         // Always rebuild
        if ( mLongRecordFormat) {
            final int fullLength = INTRO_LENGTH + mRawRecord.length + 2 + TRAILER_LENGTH;
            byte job[] = new byte[fullLength];
            System.arraycopy(getFrame(false), 0, job, 0, INTRO_LENGTH);
            System.arraycopy(mRawRecord, 0, job, INTRO_LENGTH, mRawRecord.length);
            System.arraycopy(getCrc(), 0, job, INTRO_LENGTH + mRawRecord.length, 2);
            System.arraycopy(getFrame(true), 0, job, INTRO_LENGTH + mRawRecord.length + 2, TRAILER_LENGTH);
            return job;

        }else{
            return mRawRecord;
        }
    }

    /**
     * Allocates a fresh array on each call, so long-layout escape bytes stay zero; attribute and
     * value are written least significant byte first, truncated to 16 and 32 bits.
     */
    private void buildRecord(){
        // Create the containing record based on long or short record format

        if ( mLongRecordFormat) {
            mRawRecord = new byte[LONG_DATA_LENGTH];
            mRawRecord[LONG_OFFS_PROFILE] = (byte) mRecordProfile;
            mRawRecord[LONG_OFFS_FLAGS] = mRecordFlags;
            mRawRecord[LONG_OFFS_ATTRIBUTE_LOW] = (byte) (mRecordAttribute & 0xff);
            mRawRecord[LONG_OFFS_ATTRIBUTE_HIGH] = (byte) (mRecordAttribute >> 8);
            mRawRecord[LONG_OFFS_VALUE_BYTE0] = (byte) (mRecordValue & 0xff);
            mRawRecord[LONG_OFFS_VALUE_BYTE1] = (byte) (mRecordValue >> 8);
            mRawRecord[LONG_OFFS_VALUE_BYTE2] = (byte) (mRecordValue >> 16);
            mRawRecord[LONG_OFFS_VALUE_BYTE3] = (byte) (mRecordValue >> 24);
        }else{
            mRawRecord = new byte[SHORT_DATA_LENGTH];
            mRawRecord[SHORT_OFFS_TYPE] = (byte) mRecordType;
            mRawRecord[SHORT_OFFS_PROFILE] = (byte) mRecordProfile;
            mRawRecord[SHORT_OFFS_FLAGS] = mRecordFlags;
            mRawRecord[SHORT_OFFS_ATTRIBUTE_LOW] = (byte) (mRecordAttribute & 0xff);
            mRawRecord[SHORT_OFFS_ATTRIBUTE_HIGH] = (byte) (mRecordAttribute >> 8);
            mRawRecord[SHORT_OFFS_VALUE_BYTE0] = (byte) (mRecordValue & 0xff);
            mRawRecord[SHORT_OFFS_VALUE_BYTE1] = (byte) (mRecordValue >> 8);
            mRawRecord[SHORT_OFFS_VALUE_BYTE2] = (byte) (mRecordValue >> 16);
            mRawRecord[SHORT_OFFS_VALUE_BYTE3] = (byte) (mRecordValue >> 24);
        }
        validRecord = true;                                         // should be ok
    }

    /**
     * Covers only the bytes of mRawRecord, starting from 0, so intro and trailer are excluded; it
     * reuses runningCrc, which the receiver also accumulates in.
     */
    public byte[] getCrc(){
        // CRC is calculated on whole record array.
        byte[] crc_array = new byte[2];
        runningCrc = 0;                                             // Initial value

        for ( int i=0; i<mRawRecord.length; i++){
            runningCrc = crc_update(runningCrc, (int)mRawRecord[i]);
        }

        crc_array[0] = (byte)(runningCrc & 0xff);        // CRC low byte first
        crc_array[1] = (byte)(runningCrc>>8);
        return crc_array;
    }

    /**
     * Takes the low nibble, then the high one: each step shifts the CRC right by four and XORs the
     * table entry picked by the low four bits of CRC XOR nibble, keeping 16 bits.
     */
    private int crc_update(int crc, int data) {
        // data is treated as unsigned byte!
        int tmp, short_c;

        data = data & 0xff;
        short_c = 0x000f & data;
        tmp = (crc >> 4) & 0x0fff;
        crc = tmp ^ crc_tab[(crc ^ short_c) & 0x0f];
        short_c = (0x000f & (data >> 4));

        tmp = (crc >> 4)&0x0fff;
        crc = tmp ^ crc_tab[(crc ^ short_c) & 0x0f];
        return crc & 0xffff;
    }

    /**
     * Stores code and text and drops back to Idle, discarding the partial record; appendBytes then
     * returns the position instead of -1.
     */
    private void receiveError( int code, String strerror){
        mErrorNumber = code;
        mErrorString = strerror;
        rxState = RxState.Idle;
        NiLog.i("REC", "**ERROR** " + strerror);
    }

    /**
     *
     * @param package_buffer holds the received bytes to parse
     * @param package_length gives the number of bytes to take from the array.
     * @param xpos contains the start position. Set to zero to start from index 0.
     * @return new position in package, or -1 if the record is still incomplete or the buffer could not be read
     */
    public int appendBytes(byte[] package_buffer, int package_length, int xpos ){
        int value;

        // Stops when the given count is used up or as soon as a record validates, leaving any
        // remaining bytes for a later call from the returned position.
        while (package_length > 0 && !validRecord) {

            try{
                // An index past the array end is caught here and reported as error 1 with the
                // exception message.
                value = package_buffer[xpos++] & 0xff;
            }catch (Exception ex){
                receiveError(1, ex.getMessage());
                return -1;
            }
            package_length--;

            switch(rxState){
                // Bytes other than the three intro characters are skipped while waiting for a
                // frame.
                case Idle:
                    // Wait for the start of a record
                    switch (value){
                        case RECORD_FIXRESPONSE:                // response
                        case RECORD_FIXSETVALUE:
                        case RECORD_VARLEN:
                            mRecordFrameLength = 1;             // first intro byte received
                            mRecordType = value;                // Save the intro type
                            rxState = RxState.Intro;
                    }
                    continue;

                case Intro:
                    // Needs three equal bytes in a row: '?','?','?' opens a fixed 12-byte record,
                    // '*','*','*' a variable one. A differing byte is error 2 and is consumed, not
                    // re-examined as a new intro.
                    if (  value == mRecordType){
                        mRecordFrameLength++;
                        if ( mRecordFrameLength == INTRO_LENGTH){
                            if (mRecordType != RECORD_VARLEN){
                                rxState = RxState.Data;
                                // Fixed records are read in the 12-byte long layout here, whatever
                                // format the constructor chose.
                                RECORD_LENGTH = LONG_DATA_LENGTH;
                                mRawRecord = new byte[RECORD_LENGTH];                // New record buffer
                            }else{
                                rxState = RxState.Vlen;
                            }
                            receivedLength = 0;
                            runningCrc = 0;  //reset CRC
                        }
                        continue;
                    }
                    receiveError(2, "Expecting Intro");
                    continue;

                case Vlen:
                    // A length byte of 0 leaves the state at Vlen, so zeros are skipped until a
                    // non-zero length arrives; for example 12 allocates a 12-byte buffer.
                    RECORD_LENGTH = value&0xff;
                    if (RECORD_LENGTH > 0){
                        mRawRecord = new byte[RECORD_LENGTH];                       // New package with expected size
                        rxState = RxState.Type;
                        runningCrc = crc_update(runningCrc, value);                 // Length byte is part of the CRC
                    }
                    continue;

                case Type:
                    // The type byte goes into the CRC but is not stored in mRawRecord and does not
                    // change mRecordType.
                    runningCrc = crc_update(runningCrc, value);                     // Type is start of record data.
                    rxState = RxState.vData;
                    continue;

                // '$' followed by 0 stands for a literal '$'; any other follower is error 3.
                case vDataEsc:
                    if ( value == 0){
                        value = '$';            // Simple direct escape
                    }else{
                        receiveError( 3, "$ Escape failure");
                        continue;
                    }
                   // drop through vData

                case vData:                                                         // Variable length record
                    // The state test stops a '$' decoded from an escape from opening another
                    // escape; the byte is stored and CRC-updated as its decoded value.
                    if (rxState == RxState.vData && value == '$'){
                        rxState = RxState.vDataEsc;
                        continue;
                    }
                    mRawRecord[receivedLength++] = ((byte)(value & 0xff));
                    runningCrc = crc_update(runningCrc, value);
                    // After the last byte the receiver moves straight to CRC1; flags cleared here
                    // are reloaded from the data at the trailer.
                    if (receivedLength >= mRawRecord.length){
                        rxState = RxState.CRC1;
                        mRecordFrameLength = 0;
                        mRecordFlags = 0;
                    }else{
                        rxState = RxState.vData;                        // Update again when more available
                    }
                    continue;

                case Data:                                                          // Fixed length data record (Old style)

                    if ( mRecordType != RECORD_VARLEN) {
                        // Offsets 2, 5, 8 and 11 must hold 0; unlike the variable-length escape,
                        // the zero is stored and included in the CRC.
                        if ((receivedLength == LONG_OFFS_PROFILE_ESC ||
                                receivedLength == LONG_OFFS_ATTRIBUTE_ESC ||
                                receivedLength == LONG_OFFS_VALUE_ESC1 ||
                                receivedLength == LONG_OFFS_VALUE_ESC2) && value != 0) {
                            receiveError(4, "ESC Zero expected at" + receivedLength);
                            continue;
                        }
                    }else{
                        receiveError(5, "Unexpected mRawRecord type " + mRecordType);
                        continue;
                    }

                    mRawRecord[receivedLength++] = ((byte)(value & 0xff));
                    runningCrc = crc_update(runningCrc, value);
                    if (receivedLength >= mRawRecord.length){
                        rxState = RxState.CRC1;
                        mRecordFrameLength = 0;
                    }
                    continue;

                case CRC1:
                    // The CRC arrives low byte first: 0x34 then 0x12 gives 0x1234. For variable
                    // records the running CRC also covers the length and type bytes.
                    recordCrc = value;
                    rxState = RxState.CRC2;
                    continue;

                case CRC2:
                    recordCrc += value*256;
                    if ( recordCrc == runningCrc){
                        rxState = RxState.Trailer;
                    }else{
                        receiveError(6, "CRC error. Expecting "+runningCrc);
                    }
                    continue;

                case Trailer:
                    // Fields are decoded only after three '~' bytes.
                    if (value == TRAILER){
                        mRecordFrameLength++;
                        if ( mRecordFrameLength == TRAILER_LENGTH) {
                            // Decoding uses long-layout offsets for both fixed and variable
                            // records, so fewer than 11 received bytes is error 8.
                            if ( mRawRecord == null || mRawRecord.length <= LONG_OFFS_VALUE_BYTE3) {
                                receiveError(8, "Record too short");
                                continue;
                            }
                            this.mRecordProfile     = (int)(mRawRecord[LONG_OFFS_PROFILE] & 0xff);
                            this.mRecordAttribute   = (int)(mRawRecord[LONG_OFFS_ATTRIBUTE_HIGH]&0xff) * 256 + (int)(mRawRecord[LONG_OFFS_ATTRIBUTE_LOW]&0xff);
                            // Bits 0x10 and 0x20 are not in FLAG_ALLVALID and are dropped.
                            this.mRecordFlags       = (byte)(mRawRecord[LONG_OFFS_FLAGS] & FLAG_ALLVALID);       // Clear reserved Flag bits
                            // For Profile_UDL2 every flag but FLAG_READY is cleared: 0xC3 becomes
                            // 0x80.
                            if ( this.mRecordProfile == Profile.Profile_UDL2) this.mRecordFlags &= FLAG_READY;                  // keep only the ready bit
                            this.mRecordValue       = (((int)mRawRecord[LONG_OFFS_VALUE_BYTE3]&0xff)<<24) + (((int)mRawRecord[LONG_OFFS_VALUE_BYTE2]&0xff)<<16) +
                                    (((int)mRawRecord[LONG_OFFS_VALUE_BYTE1]&0xff)<<8) + (int)(mRawRecord[LONG_OFFS_VALUE_BYTE0]&0xff);
                            // On success the loop ends and appendBytes returns the position after
                            // the last trailer byte.
                            this.validRecord = this.validate();
                            rxState = RxState.Idle;
                        }
                        continue;
                    }
                    // A '*' is error 7 and leaves the receiver Idle; any other byte is error 9,
                    // then overrides receiveError's reset and counts as the first intro byte, so
                    // the next bytes must match the previous mRecordType.
                    if ( value == RECORD_VARLEN) {
                        receiveError(7, "Trailer expected");
                    }else{
                        receiveError(9, "More trailer expected");
                        mRecordFrameLength = 1;
                        rxState = RxState.Intro;
                    }
                    continue;
            }
        }

        // Returns -1 only while the record is incomplete and no error is recorded.
        if ( !validRecord && mErrorNumber == 0){
            return -1;
        }else{
            return xpos;
        }
    }


    /**
     * Convert to text for debug only
     * @return String The string as needed
     */
    @Override
    public String toString(){
        // Outside debug mode no attribute lookup is done; in debug mode the label comes from the
        // Global attribute list for the profile, and attribute 0xFF with no listed property shows
        // ADP BUSY or ADP READY from FLAG_READY.
        String txt = " [ !No DEBUG!  ]";
        AttributeProperty attributeProperty = null;

        if ( ApplicationMain.isDebug) {
            txt = " [ !No CONNECT ]";
            if (gData.getAttributeList(mRecordProfile) != null) {
                attributeProperty = gData.getAttributeList(mRecordProfile).getAttributeProperty(mRecordAttribute);
                if (attributeProperty != null){
                    txt = " ["+attributeProperty.getName()+"]";
                }else{
                    if(mRecordAttribute == 0xff){
                        if ((mRecordFlags&FLAG_READY) == 0)txt = " [ !ADP BUSY ! ]";
                        else txt = " [ !ADP READY! ]";
                    }else {
                        txt = " [ !Not KNOWN! ]";
                    }
                }
            }
        }
        // The type prints as a character such as '!' or '?', then the sequence, flags in hex,
        // profile:attribute, the label, the value in hex and its low 16 bits in decimal.
        return String.format("%c #%04d [%02x] %02d:%03d%s = 0x%08x (%04d)",
                mRecordType,
                mRecordCounter,
                mRecordFlags,
                mRecordProfile,
                mRecordAttribute,
                txt,
                mRecordValue, mRecordValue&0xffff);
    }
}
