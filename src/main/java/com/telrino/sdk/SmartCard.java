package com.telrino.sdk;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Public Class SmartCard
 * <p>
 * This is a SmartCard Class, used for all SmartCard Oprations such as Power up, Power down, Get Card Status, Read & Write Memory Card etc..
 */
public class SmartCard {

    /**
     * Copied once when the class loads; later changes to Setup.help do not reach this field.
     */
    private static volatile boolean help = Setup.help;

    /**
     * Per-reader frame header state: NAD stays 0x42, PCB alternates 0x00/0x40 with each frame
     * built.
     */
    private byte curPCB_Pri = 0x0;
    private byte curNAD_Pri = 0x42;
    private byte curPCB_Sec = 0x0;
    private byte curNAD_Sec = 0x42;

    String name;

    private static Timer timer;
    private TimerTask task;
    private long timeOut = 5000;
    private int returnCode = 0;
    /**
     * Raised by the timeout task and polled by sendrecv's wait loop; sendrecv clears it at the
     * start of each exchange.
     */
    private volatile boolean toWaitPriSCStopRecv = false;
    /**
     * Gpsc and Gssc say which reader frames go to; both false means neither smart-card mode, and
     * commands then return NOT_IN_SMARTCARD_MODE or PARAM_ERROR.
     */
    private boolean Gpsc = true;
    private boolean Gssc = false;

    private static final String TAG = "Prowess SDK " + "1.0" + "Smartcard";
    private static final String PARAM_ERR_STR = "SMARTCARD_PARAM_ERROR";
    /**
     * Represents Smart Card Operation successful status
     */
    public static final int SC_SUCCESS = 0;
    /**
     * Represents trying to access the Smart Card when it is not in a Proper Smart Card Mode
     */
    public static final int NOT_IN_SMARTCARD_MODE = -5;
    /**
     * Represents wrong parameters/parameter list passed.
     */
    public static final int PARAM_ERROR = -2;
    /**
     * Represents GBC device read operation in Power up operation etc. have got timed out
     */
    public static final int READ_TIME_OUT = -1;
    /**
     * Represents Unknown Failure
     */
    public static final int SC_FAILURE = -3;
    /**
     * Represents Illegal/Corrupted Library (.jar) files
     */
    public static final int SC_ILLEGAL_LIBRARY = -50;
    /**
     * Represents Application is running on Demo Version
     */
    public static final int SC_DEMO_VERSION = -51;
    /**
     * Represents Sam Card Reader Operation Mode is different, which is requested Operation mode
     */
    public static final int SC_INACTIVE_PERIPHERAL = -52;
    /**
     * Represents Device Register Operation has been Failed
     */
    public static final int SC_INVALID_DEVICE_ID = -53;
    /**
     * Constant specifies the SC Reader Mode to be set as ISO Mode
     */
    public static final int SC_ISO_MODE = 0x15;
    /**
     * Constant specifies the SC Reader Mode to be set as EMV Mode
     */
    public static final int SC_EMV_MODE = 0x16;
    /**
     * Represents Card inserted but it is not powered ON
     */
    public static final int SC_INSERTED_BUT_NOT_POWERED = -11;
    /**
     * Represents Card inserted and powered ON well
     */
    public static final int SC_INSERTED_AND_POWERED = -12;
    /**
     * Represents Command Out of range/Incorrect Length of command block
     */
    public static final int SC_Lc_Length_EXCEEDED = -13;
    /**
     * Smart card Master File
     */
    public static final int SC_MASTER_FILE = 0x01;
    /**
     * Smart card Current File
     */
    public static final int SC_CURRENT_FILE = 0x01;
    /**
     * Smart card DEDICATED FILE NAME
     */
    public static final int SC_DEDICATED_FILE_NAME = 0x02;
    /**
     * Smart card DEDICATED FILE ID
     */
    public static final int SC_DEDICATED_FILE_ID = 0x03;
    /**
     * Smart card ELEMENTARY FILE ID
     */
    public static final int SC_ELEMENTARY_FILE_ID = 0x04;

    private static final byte CMD_SELECT = (byte) 0xA4;
    private static final byte CMD_CREATE = (byte) 0xE0;
    private static final byte CMD_DELETE = (byte) 0xE4;
    private static final byte CMD_ACTIVATE = (byte) 0x44;
    private static final byte CMD_DEACTIVATE = (byte) 0x04;
    private static final byte CMD_READ_BINARY = (byte) 0xB0;
    private static final byte CMD_WRITE_BINARY = (byte) 0xD0;
    private static final byte CMD_UPDATE_BINARY = (byte) 0xD6;
    private static final byte CMD_ERASE_BINARY = (byte) 0x0E;
    private static final byte CMD_READ_RECORD = (byte) 0xB2;
    private static final byte CMD_WRITE_RECORD = (byte) 0xD2;
    private static final byte CMD_UPDATE_RECORD = (byte) 0xDC;
    private static final byte CMD_APPEND_RECORD = (byte) 0xE2;
    private OutputStream outSt;
    private InputStream inSt;

    /**
     * Kept in the same order as GBP_ERROR_CODES, one name per status byte; both arrays hold 28
     * entries, and reordering either breaks the pairing.
     */
    private static final String[] GBP_ERROR_CODES_STRINGS = {
            "SUCCESSFUL_COMMAND",
            "UNKNOWN_DRIVER",
            "IMPOSSIBLE_OP_DRIVER",
            "INCORRECT_ARGUMENTS",
            "UNKNOWN_READER_COMMAND",
            "RESP_BUFFER_OVERFLOW",
            "WRONG_RES_UPON_RESET",
            "MSG_LENGTH_EXCEEDS",
            "BYTE_READING_ERROR",
            "CARD_POWERED_DOWN",
            "CMD_INCORRECT_PARAM",
            "INCORRECT_TCK_BYTE",
            "CARD_RESET_ERROR",
            "PROTOCOL_ERROR",
            "CARD_MALFUNCTION",
            "PARITY_ERROR",
            "CARD_ABORTED",
            "READER_ABORTED",
            "RESYNCH_SUCCESS",
            "PROTOCOL_PARAM_ERROR",
            "ALREADY_CARD_POWERED_DOWN",
            "PCLINK_CMD_NOT_SUPPORTED",
            "INVALID_PROCEDUREBYTE",
            "MORE_DATA_SENT_OR_RECV",
            "CARD_RESPONSE_ERROR",
            "CARD_REMOVED",
            "CARD_CONSUMING_MORE_POWER",
            "ERR_BAD_ARGUMENT"
    };

    // Status byte values; the index of a value gives its error code (-2000 - index)
    private static final byte[] GBP_ERROR_CODES =
            {
                    0x00,
                    0x01,
                    0x02,
                    0x03,
                    0x04,
                    0x05,
                    0x10,
                    0x12,
                    0x13,
                    0x15,
                    0x1B,
                    0x1D,
                    (byte) 0xA0,
                    (byte) 0xA1,
                    (byte) 0xA2,
                    (byte) 0xA3,
                    (byte) 0xA4,
                    (byte) 0xA5,
                    (byte) 0xA6,
                    (byte) 0xA7,
                    (byte) 0xA8,
                    (byte) 0xB0,
                    (byte) 0xE4,
                    (byte) 0xE5,
                    (byte) 0xE7,
                    (byte) 0xF7,
                    (byte) 0xF8,
                    (byte) 0xFB,
            };

    /**
     * Driver not supported
     */
    public static final int UNKNOWN_DRIVER = -2001;
    /**
     * Improper Driver request
     */
    public static final int IMPOSSIBLE_OP_DRIVER = -2002;
    /**
     * Wrong/Insufficient arguments
     */
    public static final int INCORRECT_ARGUMENTS = -2003;
    /**
     * Unknown Reader Command
     */
    public static final int UNKNOWN_READER_CMD = -2004;
    /**
     * Response Buffer Overflow
     */
    public static final int RESP_BUFFER_OVERFLOW = -2005;
    /**
     * The smart card returned a different value from the expected value.
     * If a smart card command was not issued, then the reader driver did not
     * receive the correct response after resetting the smart card.
     */
    public static final int WRONG_RES_UPON_RESET = -2006;
    /**
     * Invalid Card Response value returned by the card
     */
    public static final int MSG_LEN_EXCEEDS = -2007;
    /**
     * Smart Card Reading Error
     */
    public static final int BYTE_READING_ERR = -2008;
    /**
     * Smart Card is not Powered up or the power state is something else than the expected state
     */
    public static final int CARD_POWERED_DOWN = -2009;
    /**
     * One or more parameters got from the card are not correct
     */
    public static final int CMD_INCORRECT_PARAM = -2010;
    /**
     * Smart card TCK byte is wrong
     */
    public static final int INCORRECT_TCK_BYTE = -2011;
    /**
     * Smart card reset error
     */
    public static final int CARD_RESET_ERROR = -2012;
    /**
     * Invalid protocol type in the Answer To Reset (ATR) response of PPDA.
     * Smart Card may be removed before this error has occurred.
     */
    public static final int PROTOCOL_ERROR = -2013;
    /**
     * Invalid Card Response value returned by the card.
     * Smart Card may be removed before this error has occurred
     */
    public static final int CARD_MALFUNCTION = -2014;
    /**
     * Card response not received within the expected time.
     */
    public static final int PARITY_ERROR = -2015;
    /**
     * The smart card is not powered down
     */
    public static final int CARD_ABORTED = -2016;
    /**
     * Smart Card Reader aborted due to smart card no power condition
     */
    public static final int READER_ABORTED = -2017;
    /**
     * Resyunch Successful P2 subcommand is returned in this case.
     */
    public static final int RESYNCH_SUCCESS = -2018;
    /**
     * Protocol Parameter Structure Error
     */
    public static final int PROTOCOL_PARAM_ERR = -2019;
    /**
     * Smart Card is already power down, cannot perform this operation
     */
    public static final int ALREADY_CARD_POWERED_DOWN = -2020;
    /**
     * PC/SC command is not supported
     */
    public static final int PCLINK_CMD_NOT_SUPPORTED = -2021;
    /**
     * Invalid procedure byte received from Smart Card
     */
    public static final int INVALID_PROCEDUREBYTE = -2022;
    /**
     * Trying to transfer more data to the card or the data which has been read is more
     */
    public static final int MORE_DATA_SENT_OR_RECV = -2023;
    /**
     * Card response error
     */
    public static final int CARD_RESP_ERROR = -2024;
    /**
     * Smart card has been removed, cannot perform my operations
     */
    public static final int CARD_REMOVED = -2025;
    /**
     * Returned when the status byte is 0xF8, both through getResultStat and by iSCGetCardStatus.
     */
    public static final int CARD_CONSUMING_MORE_POWER = -2026;
    /**
     * Smart Card Not Inserted
     */
    public static final int SC_NOT_INSERTED = -2027;

    private Setup gSetup;
    /**
     * Represents SAM 1 Card Reader for secondary mode Devices
     */
    public static final int SC_PrimarySCReader = -32;
    /**
     * Represents SAM 2 Card Reader for secondary mode Devices
     */
    public static final int SC_SecondarySCReader = -33;

    /**
     * This constructor of SmartCard class constructs an object to perform all SmartCard operations.
     *
     * @param setup Setup object used for the SmartCard Operating mode and verifying the GBC Device
     * @param os    out Put Stream Object which is to be used for communication with Protocol Stack.
     * @param in    In Put Stream Object which is to be used for communication with Protocol Stack.
     * @throws Exception if any object is null
     */
    public SmartCard(Setup setup, OutputStream os, InputStream in) throws Exception {
        // Starts on the primary reader with changed set, so the first command performs a mode
        // switch.
        super();
        if (setup == null || os == null || in == null)
            throw new Exception("Null Parameters");
        inSt = in;
        outSt = os;
        gSetup = setup;
        Gpsc = true;
        changed = true;
        Gssc = false;
    }

    /**
     * Replaces the streams with Setup's current ones. Only the SmartCard flag is cleared, leaving
     * the global flag for other users of Setup.
     */
    private void InitializeSCrdStreams() {
        inSt = gSetup.getInpStGlb();
        outSt = gSetup.getOutstGlb();
        gSetup.setIOstSmtCrdChanged(false);
        if (help) Setup.Log.d(TAG, "IO streams SmartCard re initialized");
    }

    /**
     * Package-visible so other SDK classes can restore the primary reader's default header.
     */
    void setPriNadPcb() {
        curNAD_Pri = 0x42;
        curPCB_Pri = 0x00;
    }

    void setSecNadPcb() {
        curNAD_Sec = 0x42;
        curPCB_Sec = 0x00;
    }

    /**
     * Runs before every frame is built. It decides which reader the frame goes to from Setup's
     * mode. It restores default NAD/PCB when Setup asks and clears that request so it happens only
     * once.
     */
    private void verifyMode() {
        if (gSetup.isPriMode()) {
            Gpsc = true;
            Gssc = false;
            if (gSetup.isPriNadPcb()) {
                setPriNadPcb();
                gSetup.setPriNadPcb(false);
            }
        } else if (gSetup.isSecMode()) {
            Gpsc = false;
            Gssc = true;
            if (gSetup.isSecNadPcb()) {
                setSecNadPcb();
                gSetup.setSecNadPcb(false);
            }
        } else {
            Gpsc = false;
            Gssc = false;
        }

        // After a reader reset both sequence bits go back to 0x00. When Setup also asks for a
        // toggle, both flip to 0x40, so the next frame on each reader carries the other sequence
        // bit.
        if (gSetup.isScrResetCmdOccoured()) {
            resetPCBs();
            if (help) Setup.Log.d(TAG, "The PCBs are Reset....!");
            if (gSetup.isScrToggleRequired()) {
                togglePCB();
                togglePCB1();
                gSetup.setScrToggleRequired(false);
                if (help) Setup.Log.d(TAG, "The PCBs are Toggled....!");
            }
            gSetup.setScrResetCmdOccoured(false);
        }
    }

    /**
     * Switches the device into mode 3 for the primary reader or 4 for the secondary, matching the
     * values iGetCurrentMode reports. changed is cleared only on success, so a failed switch is
     * retried by the next command.
     */
    private int iResetMode() {
        int ssmode, rtn;

        if (Gpsc) {
            ssmode = 3;
        } else if (Gssc) {
            ssmode = 4;
        } else {
            return SC_INACTIVE_PERIPHERAL;
        }

        rtn = gSetup.iModeChange(ssmode, outSt, inSt);

        if (rtn == 0xA)        // Save mode is set successfully
        {
            changed = false;
            return 0;
        } else // device is not in proper save mode
        {
            return SC_FAILURE;
        }
    }

    /**
     * True means the device must be switched into the chosen reader's mode before the next
     * command; set by construction and by reader selection.
     */
    private boolean changed = false;
    private Timer junktimer;
    private TimerTask junktask;

    /**
     * Runs before every public operation and issues a device reset each time. With a device-list
     * license the device is verified once; only a result of 10 counts as verified. Full and demo
     * licenses pass without verification.
     */
    private synchronized int iDoScVerification() {

        if (!gSetup.isDemoMode()) {
            return SC_ILLEGAL_LIBRARY;
        }

        gSetup.doDeviceReset(outSt, inSt);

        if (gSetup.getCurrLicense() == Setup.LicnseTypes.DEVICE_LIST) {
            if (!gSetup.isDeviceVerified()) {

                int res = gSetup.iVerifyDevice(null, outSt, inSt);
                if (res == 10) {
                    return SC_SUCCESS;
                } else {
                    return SC_INVALID_DEVICE_ID;
                }
            } else {
                return SC_SUCCESS;
            }
        }

        if (gSetup.getCurrLicense() == Setup.LicnseTypes.FULL_VERSION) {
            return SC_SUCCESS;
        }

        if (gSetup.getCurrLicense() == Setup.LicnseTypes.DEMO_MODE) {
            return SC_SUCCESS;
        }
        return SC_ILLEGAL_LIBRARY;
    }

    /**
     * Function To Select the Smart Card Reader, If Available.
     * This Function Will Return The Following Values.
     *
     * @param iReaderType Select the Reader to perform the operation
     * @return returns one of the following values.
     * <ul>
     * <li><p>returns SC_SUCCESS if the reader is selected successfully</p></li>
     * <li><p>returns PARAM_ERROR if any of the parameters are of wrong range or values</p></li>
     * <li><p>returns SC_ILLEGAL_LIBRARY if the library specified license file is corrupted</p></li>
     * <li><p>returns SC_INVALID_DEVICE_ID if the current GBC device is not registered</p></li>
     * <li><p>returns SC_INACTIVE_PERIPHERAL if the requested reader is not available</p></li>
     * </ul>
     * Example 1:
     * <ul>
     * <li><p>iSelectSCReader({@link #SC_PrimarySCReader});</p></li>
     * </ul>
     * Example 2:
     * <ul>
     * <li><p>iSelectSCReader({@link #SC_SecondarySCReader});</p></li>
     * </ul>
     */
    public int iSelectSCReader(int iReaderType) {
        int tmp;

        // Selection only records which reader later commands use and marks changed; nothing is
        // sent to the card here. Like power up, power down and card status, it does not require a
        // full license.
        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }

        switch (iReaderType) {
            case SC_PrimarySCReader:
                if (gSetup.isPRI_SC() == false) {
                    return SC_INACTIVE_PERIPHERAL;
                }
                // Exactly one of Gpsc and Gssc is true once a reader is chosen. changed forces the
                // next command to switch the device mode first.
                Gpsc = true;
                Gssc = false;
                changed = true;
                return SC_SUCCESS;
            case SC_SecondarySCReader:
                if (gSetup.isSEC_SC() == false) {
                    return SC_INACTIVE_PERIPHERAL;
                }
                Gpsc = false;
                Gssc = true;
                changed = true;
                return SC_SUCCESS;
            default:
                return PARAM_ERROR;
        }
    }

    /**
     * Function To power up the Smart Card Reader, after opening the Reader.
     *
     * @param bLevel Voltage to be sent to GBC to make Smart Card's memory controller turn on
     * @param bRespData Response Buffer
     * @return Status of operation
     * <ul>
     * <li><p>returns READ_TIME_OUT if the time out occurred while waiting for the reply</p></li>
     * <li><p>returns PARAM_ERROR if any of the parameters are of wrong range or values</p></li>
     * <li><p>returns SC_FAILURE if there was not any response from GBC</p></li>
     * <li><p>returns SC_ILLEGAL_LIBRARY if the library specified license file is corrupted</p></li>
     * <li><p>returns SC_INVALID_DEVICE_ID if the current GBC device is not registered</p></li>
     * <li><p>returns SC_INACTIVE_PERIPHERAL if the corresponding Card Slot is disabled</p></li>
     * <li><p>returns NOT_IN_SMARTCARD_MODE if this function is executed when GBC is not opened in correct Smart card Mode</p></li>
     * </ul>
     */
    public int iSCPowerUpCommand(byte bLevel, byte[] bRespData) {
        int tmp;

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        // The mode switch happens when a reader was just selected or the device is in neither
        // smart-card mode, so commands always go out in the matching mode.
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }
        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }
        return iSCPowerUpCommand(outSt, inSt, bLevel, bRespData);
    }

    /**
     * Family : Prowess Command : Smart Card Power UP
     * <p>This method is otherwise known as ATR command.
     * This method is used to power up the smart card .
     * This method needs to be executed every time one intends to do operations with smart card reader.</p>
     * <p>Builds command command to do power up the smart card.</p>
     *0x12 [Level]<br><br>
     * Response Code: 0x12 <status> [ATR response data]  <br>
     *
     * @param outSt  Output Stream Object
     * @param inSt   Input Stream Object
     * @param level  it is level for calibration
     * @param responseData byte[]
     * @return Returns the number of bytes of the response of the card or an error status.
     */
    private int iSCPowerUpCommand(OutputStream outSt, InputStream inSt, byte level, byte[] responseData) {
        byte[] cmd = null;
        byte[] cmd1;
        byte[] res;

        // Level 0 sends the single byte 0x12. Any other level is appended as one hex byte, e.g.
        // level 5 gives 12 05.
        if (level == 0) {
            cmd1 = HexString.hexToBuffer("12");
        } else {
            cmd1 = HexString.hexToBuffer("12" + String.format("%02X", level));
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }


        // The ATR is copied into the caller's buffer, which must be at least 256 bytes.
        if (responseData.length < 256) {
            return PARAM_ERROR; // length of buffer error
        }
        res = new byte[300];
        int len = 0;
        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }
        verifyMode();
        if (Gpsc) {
            cmd = makeCommandFormatPri(cmd1);
        } else if (Gssc) {
            cmd = makeCommandFormatSec(cmd1);
        } else {
            return NOT_IN_SMARTCARD_MODE;
        }

        if (help) Setup.Log.d(TAG, "PowerUp Command:\n" + HexString.bufferToHex(cmd));

        startTimer();
        // 0x02 is only tested for being positive; the reply length is whatever arrives in one
        // read.
        len = sendrecv(cmd, (byte) 0x02, outSt, inSt, res);
        cancelTimer();

        // A reply cut short of its status and checksum (under five bytes) is a failure too.
        if (!(len >= 5)) {
            // returnCode is 0x06 only when sendrecv gave up on its wait loop.
            if (returnCode == 0x06) {
                return READ_TIME_OUT;
            }
            return SC_FAILURE;
        }

        if (help) Setup.Log.d(TAG, "PowerUp Respose is: " + res.length + "\n" + HexString.bufferToHex(res, 0, len));


        // The return value must be read with the status in mind. Status 0 returns the ATR length
        // (len - 5), e.g. 15 bytes for a 20-byte reply. A bare 5-byte reply with non-zero status
        // copies only the status byte and returns its error code. A longer reply with non-zero
        // status copies status plus data and returns that positive count (len - 4).
        int resErr = getResultStat(res[3]);
        if (res[3] == 0x00) {
            if (help) Setup.Log.d(TAG, "> Power UP 00 Received");
            System.arraycopy(res, 4, responseData, 0, len - 5);
            return (len - 5);
        } else if (res[3] != 0x00 && len == 0x05) {
            if (help) Setup.Log.d(TAG, "> Power UP 00 NOT Received Only one byte Recd");
            System.arraycopy(res, 3, responseData, 0, len - 4);
            return resErr;
        } else if (res[3] != 0x00) {
            if (help) Setup.Log.d(TAG, "> Power UP 00 NOT Received More than one byte Recd");
            System.arraycopy(res, 3, responseData, 0, len - 4);
            return (len - 4);
        }
        return SC_FAILURE;
    }

    /**
     * Function To power down the smart card reader
     *
     * @return status of operation:<br>
     * <p>Returns SC_SUCCESS in case of successful execution</p>
     * returns READ_TIME_OUT if the time out occurred while waiting for the reply <br>
     * returns SC_FAILURE if there was not any response from GBC<br>
     * returns SC_ILLEGAL_LIBRARY if the library specified license file is corrupted<br>
     * returns SC_INVALID_DEVICE_ID if the current GBC device is not registered<br>
     * returns SC_INACTIVE_PERIPHERAL if the corresponding Card Slot is disabled<br>
     * returns NOT_IN_SMARTCARD_MODE is this function is executed when GBC is not opened in correct Smart card Mode<br>
     */
    public int iSCPowerDown() {
        int tmp;

        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }
        return iSCPowerDown(outSt, inSt);
    }

    /**
     * Family : Prowess Command : Smart Card Power Down
     *
     * <p>This method is also known as Deactivate command. This method is used to power down the card.
     * Once power down is done using this method, another power up needs to be done to proceed further operations with card.</p>
     * <b>{Send APDU}</b> 0x11 <br>
     * <b>{Receive APDU}</b>0x11 <status> (NO additional response data)
     *
     * @param outStglb Output Stream Object
     * @param inStglb Input Stream Object
     * @return returns the status of the current function execution which includes whether the execution is successful, time out error, parameter wrong or any card related errors.
     * <p>In any case if the execution is Successful Function returns SC_SUCCESS</p>
     */
    private int iSCPowerDown(OutputStream outStglb, InputStream inStglb) {
        byte[] cmd;
        byte[] cmd1;
        cmd1 = HexString.hexToBuffer("11");
        byte[] res;
        res = new byte[100];
        int len = 0;
        if (inStglb == null || outStglb == null) {
            return SC_FAILURE;
        }
        verifyMode();
        if (Gpsc) {
            cmd = makeCommandFormatPri(cmd1);
        } else if (Gssc) {
            cmd = makeCommandFormatSec(cmd1);
        } else {
            return NOT_IN_SMARTCARD_MODE;
        }
        if (inStglb == null || outStglb == null) {
            return SC_FAILURE;
        }

        startTimer();
        len = sendrecv(cmd, (byte) 0x02, outStglb, inStglb, res);
        cancelTimer();

        if (len > 0) {
            if (help) Setup.Log.d(TAG, "Respose is: " + res.length + "\n" + HexString.bufferToHex(res));
            // res is always 100 bytes, so only res[3] decides: 0 is success, anything else maps
            // through getResultStat.
            if (!(res.length > 3 && res[3] == 0)) {
                if (!(res[3] == 0)) {
                    int ret = getResultStat(res[3]);
                    return ret;
                } else {
                    return SC_FAILURE;
                }
            } else {
                return SC_SUCCESS;
            }
        } else {
            if (returnCode == 0x06) {
                return READ_TIME_OUT;
            }
        }
        return SC_FAILURE;
    }

    /**
     * This Command is used to Get the Card Status
     * If there is no card inserted it returns SC_NOT_INSERTED
     * If the card is inserted but it is not yet powered up then it returns SC_INSERTED_BUT_NOT_POWERED
     * If the card is inserted and powered up, then it returns SC_INSERTED_AND_POWERED
     *
     * @return status of operation
     * <ul>
     * <li><p>returns SC_NOT_INSERTED if there is no card inserted</p></li>
     * <li><p>returns SC_INSERTED_BUT_NOT_POWERED if the card is inserted but not powered up</p></li>
     * <li><p>returns SC_INSERTED_AND_POWERED if the card is inserted and powered ON well</p></li>
     * <li><p>return READ_TIME_OUT if the time out occurred while waiting for the reply</p></li>
     * <li><p>returns SC_FAILURE if there was not any response from GBC</p></li>
     * <li><p>returns SC_ILLEGAL_LIBRARY if the library specified license file is corrupted</p></li>
     * <li><p>returns SC_INVALID_DEVICE_ID if the current GBC device is not registered</p></li>
     * <li><p>returns SC_INACTIVE_PERIPHERAL if the card is different from the one specified for the operation</p></li>
     * </ul>
     */
    public int iSCGetCardStatus() {
        int tmp;

        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }
        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        return iSCGetCardStatus(outSt, inSt);
    }
//GBP Sc_Get Card Status

    /**
     * Family : Prowess Command : Smart Card Get Card Status
     *
     * @param outStglb Output Stream
     * @param inStglb Input Stream
     * @return status of the operation in this function.
     * <p>If the card is not inserted, then SC_NOT_INSERTED is returned.</p>
     * <p>If the card is inserted and power down, then SC_INSERTED_BUT_NOT_POWERED is returned.</p>
     * <p>If the card is inserted and powered up then SC_INSERTED_AND_POWERED is returned.</p>
     * <p>This is also called Get status command. This method is used to know the status of the card for already inserted card.</p>
     * <b>{Send APDU}</b> 0x17 <br>
     * <b>{Receive APDU}</b> 0x17 <status> <card status> <slot status><br>
     */
    private int iSCGetCardStatus(OutputStream outStglb, InputStream inStglb) {
        byte[] cmd;
        byte[] cmd1;
        cmd1 = HexString.hexToBuffer("17");
        byte[] res;
        res = new byte[100];
        int len = 0;
        if (inStglb == null || outStglb == null) {
            return PARAM_ERROR;
        }

        verifyMode();
        if (Gpsc) {
            cmd = makeCommandFormatPri(cmd1);
        } else if (Gssc) {
            cmd = makeCommandFormatSec(cmd1);
        } else {
            return NOT_IN_SMARTCARD_MODE;
        }

        startTimer();
        len = sendrecv(cmd, (byte) 0x05, outStglb, inStglb, res);
        cancelTimer();

        if (len > 0) {
            if (help)
                Setup.Log.d(TAG, "Respose is: " + res.length + "\n" + HexString.bufferToHex(res));
            // The card state is taken from res[4]; the status byte res[3] is not examined. 0x00
            // means no card, 0x04 inserted but unpowered, 0x06 or 0x07 powered, 0xF8 over-current.
            // Any other value is reported as CARD_MALFUNCTION.
            if (res.length > 4) {
                if (res[4] == 0x00) {
                    return SC_NOT_INSERTED;
                } else if (res[4] == 0x04) {
                    return SC_INSERTED_BUT_NOT_POWERED;
                } else if (res[4] == 0x06 || res[4] == 0x07) {
                    return SC_INSERTED_AND_POWERED;
                } else if (res[4] == (byte) 0xA2) {
                    return CARD_MALFUNCTION;
                } else if (res[4] == (byte) 0xF8) {
                    return CARD_CONSUMING_MORE_POWER;
                } else {
                    return CARD_MALFUNCTION;
                }
            } else {
                return SC_FAILURE;
            }
        } else {
            if (!(returnCode == 0x06)) {
                return SC_FAILURE;
            } else {
                return READ_TIME_OUT;
            }
        }
    }

    /**
     * ****************************************************************
     * ************* List of All SmartCard Commands****************
     * ****************************************************************
     * <li><b> iSCSelectFile (int iTypeFile, String stFileName, byte[] bResponseBuffer) </li>
     * <li><b> iSCActivateFile (int iTypeFile, String stFileName, byte[] bResponseBuffer) </li>
     * <li><b> iSCDeactivateFile (int iTypeFile, String stFileName, byte[] bResponseBuffer) </li>
     * <li><b> iSCReadBinary (boolean blShortFileId, byte P1, byte P2, byte le, byte[] bResponseBuffer) </li>
     * <li><b> iSCReadRecord (byte bRecNo, byte P2, byte le, byte[] bResponseBuffer) </li>
     * <li><b> iSCWriteBinary (boolean blShortFileId, byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) </li>
     * <li><b> iSCWriteRecord (byte bRecNo, byte P2, String stBinaryData, byte[] bResponseBuffer) </li>
     * <li><b> iSCUpdateBinary (boolean blShortFileId, byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) </li>
     * <li><b> iSCUpdateRecord (byte bRecNo, byte P2, String stBinaryData, byte[] bResponseBuffer) </li>
     * <li><b> iSCEraseBinary (boolean blShortFileId, byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) </li>
     * <li><b> iSCAppendRecord (byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) </li>
     * <li><b> iSetOperatingMode (int iMode) </li>
     * <li><b> iSendReceiveApduCommand (String stApduCommand, byte[] bRespData) </li>
     */

    /**
     * <p>"Command : Smart Card Delete File
     * <p>This method is used to delete a file in smart card.
     * <p>This method can delete
     * <ul>
     * <li><b> file </li>
     * <li><b> EF file </li>
     * <li><b> DF file </li>
     * </ul>
     *
     * @param iTypeFile
     * <ul>
     * <li><p>1-select master file (MF-Root)</p></li>
     * <li><p>2-use DF Name (2-16 bytes)</p></li>
     * <li><p>3-select dedicated file ID(2 bytes)</p></li>
     * <li><p>4-select EF by ID (2bytes)</p></li>
     * </ul>
     * @param stFileName File Name can take only the following formats.<br><br>
     * (1) Hex String Started with "84"<br>
     * (2) Hex String Started with "83"
     * @param bResponseBuffer byte[] Response data received from the card <br>
     * Example<br>
     * ---------<br>
     * <ul>
     * <li>Delete File with master file:given file name as ""</li>
     * </ul>
     * @return return response to the protocol stack.
     */
    /*
     *     This Function iSCDeleteFile(int iTypeFile,String stFileName) is used to Delete the File in the GBC
     * iTypeFile -  1- for Master File
    				2- for Dedicated File (2-16bytes)
    				3- for Dedicated File
    				4- for Elementary File

      stFileName - File Name can get only following formats
       				(1) 84 <Hex String>
       				(2) 83 <Hex String>

       Return Values
       SC_Lc_Length_EXCEEDED should be returned if the lc exceeds 249(0xF9) bytes
       returns NOT_IN_SMARTCARD_MODE if this function is executed when GBC is not opened in correct Smart card Mode
       returns SC_FAILURE if there was not any response from GBC
       returns PARAM_ERROR if any of the parameters are of wrong range or values
     */
    public int iSCDeleteFile(int iTypeFile, String stFileName, byte[] bResponseBuffer) {
        int tmp;

        // Commands that change or read card files need a full license. The checks run in a fixed
        // order: license, slot availability, stream refresh, device verification (with reset),
        // mode switch, null streams. The same order appears in every public file and APDU method
        // below.
        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        return iSCDeleteFile(outSt, inSt, iTypeFile, stFileName, bResponseBuffer);
    }

    private int iSCDeleteFile(OutputStream outStglb, InputStream inStglb, int iTypeFile, String stFileName, byte[] bResponseBuffer) {
        byte lc = 0;
        byte le = 0;
        byte P1 = 0x00;
        byte P2 = 0x00;
        byte[] fileNameBytes = new byte[0];
        if (inStglb == null || outStglb == null) {
            return PARAM_ERROR;
        }

        try {
            // A null or empty name sends no data, with Lc 0.
            if ((stFileName == null) || (stFileName.equals(""))) {
                lc = 0x00;
                fileNameBytes = new byte[0];
            } else {
                // Message with fileNameBytes Data Format
                fileNameBytes = HexString.hexToBuffer(stFileName);
                lc = (byte) fileNameBytes.length;

                // lc is computed before this check but is only used once the length is known to be
                // at most 249.
                if (fileNameBytes.length > 249) {
                    if (help)
                        Setup.Log.e(TAG, "The fileNameBytes Length <" + fileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED; // Parameter wrong range
                }
            }

            switch (iTypeFile) {
                // SC_MASTER_FILE and SC_CURRENT_FILE are both 0x01, so either selects this branch.
                // Master file and dedicated-file ID send the same P1/P2 (00 04); only the data
                // differs.
                case SC_MASTER_FILE:
                    P1 = 0x00;
                    P2 = 0x04;
                    return sendCMD(CMD_DELETE, P1, P2, lc, fileNameBytes, le, outStglb, inStglb, bResponseBuffer);
                case SC_ELEMENTARY_FILE_ID:
                    P1 = 0x02;
                    P2 = 0x04;
                    return sendCMD(CMD_DELETE, P1, P2, lc, fileNameBytes, le, outStglb, inStglb, bResponseBuffer);
                case SC_DEDICATED_FILE_ID:
                    P1 = 0x00;
                    P2 = 0x04;
                    return sendCMD(CMD_DELETE, P1, P2, lc, fileNameBytes, le, outStglb, inStglb, bResponseBuffer);
                case SC_DEDICATED_FILE_NAME:
                    P1 = 0x04;
                    P2 = 0x04;
                    return sendCMD(CMD_DELETE, P1, P2, lc, fileNameBytes, le, outStglb, inStglb, bResponseBuffer);
                default:
                    return PARAM_ERROR;
            }
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR; // param error

        }
    }

    /**
     * <p>"iSCSelectFile (int iTypeFile, String stFileName, byte[] bResponseBuffer)
     * This command is used to select a File from the Card
     * ----------------------------------------------------
     * FUNCTION:   ISelectFile
     * ---------------------------------------------------------------------------
     * DESCRIPTION: Procedure to select a FILE
     * INPUT:
     * "iTypeFile -  1- for Current File
     * 2- for Dedicated File (2-16bytes)
     * 3- for Dedicated File (2bytes)
     * 4- for Elementary File (2bytes)
     * stFileName - File Name can get only following formats
     * (1) 84 <Hex String>
     * (2) 83 <Hex String> (2bytes)
     * bResponseBuffer - Response Buffer Array should provide for getting the response.
     * ----------------------------------------------------------------------------
     * Response Code: Resp_buf <br>
     * RETURN: Status
     * return response to the protocol stack
     * returns NOT_IN_SMARTCARD_MODE if this function is executed when GBC is not opened in correct Smart card Mode
     * returns SC_INACTIVE_PERIPHERAL if the card is different from the one specified for the operation
     * returns SC_FAILURE if there was not any response from GBC
     * returns PARAM_ERROR if any of the parameters are of wrong range or values
     * returns SC_Lc_Length_EXCEEDED if the lc exceeds 249(0xF9) bytes
     * ---------------------------------------------------------------------------</p>
     */

    public int iSCSelectFile(int iTypeFile, String stFileName, byte[] bResponseBuffer) {
        int tmp;

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        return iSCSelectFile(outSt, inSt, iTypeFile, stFileName, bResponseBuffer);
    }

    /**
     * Family : iSMART/Prowess/M2P/iSMART
     * SmartCard Command : Smart Card Select File
     * </p>
     * <p/>
     * "This method is used to select a EF/DF file in the smart card.
     * The bRespData contains Response Code, SW1 SW2, Optional Response data <br>
     * <br>
     * <b>{Send APDU}</b> 0xA4 TYPE [lc] [file name/ID]<br>
     *
     * <b>{Receive APDU}</b> 0xA4 <b>status</b> <b>[card response data]</b> <br>
     *
     * @param outSt         OutputStream Object
     * @param inSt          InputStream Object
     * @param typeFile      It specifies what kind of File.It can take only value among 1, 2, 3, and 4. <br>
     * <ul>
     * <li>1 - MF</li><li>2 - DF File name</li><li>3 - DF</li><li>4 - EF</li>
     * </ul>
     * @param fileName      File Name in the  Format of "84 <Hex String>" <br>
     * @param responseData byte[] Response data received from the card <br>
     * @return returns the status of the current function execution which includes whether the execution is successful, time out error, parameter wrong or any card related errors.
     */
    private int iSCSelectFile(OutputStream outSt, InputStream inSt, int typeFile, String fileName, byte[] responseData) {
        byte bLc = 0;
        byte bLe = 0;
        byte P1 = 0x00;
        byte P2 = 0x00;

        byte[] fileNameBytes = new byte[0];
        if (inSt == null || outSt == null) {
            return PARAM_ERROR;
        }
        try {
            // Message with fileNameBytes Data Format
            if ((fileName == null) || (fileName.equals(""))) {
                bLc = 0x00;
                fileNameBytes = new byte[0];
            } else {
                fileNameBytes = HexString.hexToBuffer(fileName);
                bLc = (byte) fileNameBytes.length;

                if (fileNameBytes.length > 249) {
                    if (help) Setup.Log.e(TAG, "The fileNameBytes Length <" + fileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED; // Parameter wrong range
                }
            }
            // typeFile takes the raw values 1 to 4, the same as SC_MASTER_FILE (or
            // SC_CURRENT_FILE), SC_DEDICATED_FILE_NAME, SC_DEDICATED_FILE_ID and
            // SC_ELEMENTARY_FILE_ID. P1 is 0x00 for 1 and 3, 0x04 for 2, and 0x02 for 4; P2 is
            // always 0x04.
            switch (typeFile) {
                case 1: // Command type select master file(MF-Root)
                    P1 = 0x00;
                    P2 = 0x04;
                    return sendCMD(CMD_SELECT, P1, P2, bLc, fileNameBytes, bLe, outSt, inSt, responseData);
                case 2: // Command type select by DF name
                    P1 = 0x04;
                    P2 = 0x04;
                    return sendCMD(CMD_SELECT, P1, P2, bLc, fileNameBytes, bLe, outSt, inSt, responseData);
                case 3: // Command type select dedicated file ID
                    P1 = 0x00;
                    P2 = 0x04;
                    return sendCMD(CMD_SELECT, P1, P2, bLc, fileNameBytes, bLe, outSt, inSt, responseData);
                case 4: // Command type select elementary file ID
                    P1 = 0x02;
                    P2 = 0x04;
                    return sendCMD(CMD_SELECT, P1, P2, bLc, fileNameBytes, bLe, outSt, inSt, responseData);
                default:
                    return PARAM_ERROR;
            }
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR;
        }
    }

    /**
     * <p>"iSCActivateFile (int iTypeFile, String stFileName, byte[] bResponseBuffer)
     * This command is used to Activate the File from the Card
     * ----------------------------------------------------
     * FUNCTION:   iSCActivateFile
     * ---------------------------------------------------------------------------
     * DESCRIPTION: Procedure to Activate a FILE
     * INPUT:
     * "iTypeFile -  1- for Current File
     * 2- for Dedicated File (2-16bytes)
     * 3- for Dedicated File (2bytes)
     * 4- for Elementary File (2bytes)
     * stFileName - File Name can get only following formats
     * (1) 84 <Hex String>
     * (2) 83 <Hex String> (2bytes)
     * bResponseBuffer - Response Buffer Array should provide for getting the response.
     * ----------------------------------------------------------------------------
     * Response Code: Resp_buf <br>
     * RETURN: Status
     * return response to the protocol stack
     * returns NOT_IN_SMARTCARD_MODE if this function is executed when GBC is not opened in correct Smart card Mode
     * returns SC_INACTIVE_PERIPHERAL if the card is different from the one specified for the operation
     * returns SC_FAILURE if there was not any response from GBC
     * returns PARAM_ERROR if any of the parameters are of wrong range or values
     * returns SC_Lc_Length_EXCEEDED if the lc exceeds 249(0xF9) bytes
     * ---------------------------------------------------------------------------</p>
     */

    public int iSCActivateFile(int iTypeFile, String stFileName, byte[] bResponseBuffer) {
        int tmp;

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        return iSCActivateFile(outSt, inSt, iTypeFile, stFileName, bResponseBuffer);
    }

    private int iSCActivateFile(OutputStream outStglb, InputStream inStglb, int iTypeFile, String stFileName, byte[] bResponseBuffer) {
        byte lc = 0;
        byte le = 0;
        byte P1 = 0x00;
        byte P2 = 0x00;
        byte[] fileNameBytes = new byte[0];
        if (inStglb == null || outStglb == null) {
            return PARAM_ERROR;
        }

        try {
            if ((stFileName == null) || (stFileName.equals(""))) {
                lc = 0x00;
                fileNameBytes = new byte[0];
            } else {
                // Message with fileNameBytes Data Format
                fileNameBytes = HexString.hexToBuffer(stFileName);
                lc = (byte) fileNameBytes.length;

                if (fileNameBytes.length > 249) {
                    if (help)
                        Setup.Log.e(TAG, "The fileNameBytes Length <" + fileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED; // Parameter wrong range
                }
            }

            switch (iTypeFile) {
                case SC_MASTER_FILE:
                    P1 = 0x00;
                    P2 = 0x04;
                    return sendCMD(CMD_ACTIVATE, P1, P2, lc, fileNameBytes, le, outStglb, inStglb, bResponseBuffer);
                case SC_ELEMENTARY_FILE_ID:
                    P1 = 0x02;
                    P2 = 0x04;
                    return sendCMD(CMD_ACTIVATE, P1, P2, lc, fileNameBytes, le, outStglb, inStglb, bResponseBuffer);
                case SC_DEDICATED_FILE_ID:
                    P1 = 0x00;
                    P2 = 0x04;
                    return sendCMD(CMD_ACTIVATE, P1, P2, lc, fileNameBytes, le, outStglb, inStglb, bResponseBuffer);
                case SC_DEDICATED_FILE_NAME:
                    P1 = 0x04;
                    P2 = 0x04;
                    return sendCMD(CMD_ACTIVATE, P1, P2, lc, fileNameBytes, le, outStglb, inStglb, bResponseBuffer);
                default:
                    return PARAM_ERROR;
            }
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR;
        }
    }

    /**
     * <p>"iSCDeactivateFile (int iTypeFile, String stFileName, byte[] bResponseBuffer)
     * This command is used to Deactivate the File from the Card
     * ----------------------------------------------------
     * FUNCTION:   iSCDeactivateFile
     * ---------------------------------------------------------------------------
     * DESCRIPTION: Procedure to Deactivate a FILE
     * INPUT:
     * "iTypeFile -  1- for Current File
     * 2- for Dedicated File (2-16bytes)
     * 3- for Dedicated File (2bytes)
     * 4- for Elementary File (2bytes)
     * stFileName - File Name can get only following formats
     * (1) 84 <Hex String>
     * (2) 83 <Hex String> (2bytes)
     * bResponseBuffer - Response Buffer Array should provide for getting the response.
     * ----------------------------------------------------------------------------
     * Response Code: Resp_buf <br>
     * RETURN: Status
     * return response to the protocol stack
     * returns NOT_IN_SMARTCARD_MODE if this function is executed when GBC is not opened in correct Smart card Mode
     * returns SC_INACTIVE_PERIPHERAL if the card is different from the one specified for the operation
     * returns SC_FAILURE if there was not any response from GBC
     * returns PARAM_ERROR if any of the parameters are of wrong range or values
     * returns SC_Lc_Length_EXCEEDED if the lc exceeds 249(0xF9) bytes
     * ---------------------------------------------------------------------------</p>
     */

    public int iSCDeactivateFile(int iTypeFile, String stFileName, byte[] bResponseBuffer) {
        int tmp;

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }

        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        return iSCDeactivateFile(outSt, inSt, iTypeFile, stFileName, bResponseBuffer);
    }

    private int iSCDeactivateFile(OutputStream outStglb, InputStream inStglb, int iTypeFile, String stFileName, byte[] bResponseBuffer) {
        byte lc = 0;
        byte le = 0;
        byte P1 = 0x00;
        byte P2 = 0x00;
        byte[] fileNameBytes = new byte[0];
        if (inStglb == null || outStglb == null) {
            return PARAM_ERROR;
        }

        try {
            if ((stFileName == null) || (stFileName.equals(""))) {
                lc = 0x00;
                fileNameBytes = new byte[0];
            } else {
                // Message with fileNameBytes Data Format
                fileNameBytes = HexString.hexToBuffer(stFileName);
                lc = (byte) fileNameBytes.length;

                if (fileNameBytes.length > 249) {
                    if (help)
                        Setup.Log.e(TAG, "The fileNameBytes Length <" + fileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED; // Parameter wrong range
                }
            }

            switch (iTypeFile) {
                case SC_MASTER_FILE:
                    P1 = 0x00;
                    P2 = 0x04;
                    return sendCMD(CMD_DEACTIVATE, P1, P2, lc, fileNameBytes, le, outStglb, inStglb, bResponseBuffer);
                case SC_ELEMENTARY_FILE_ID:
                    P1 = 0x02;
                    P2 = 0x04;
                    return sendCMD(CMD_DEACTIVATE, P1, P2, lc, fileNameBytes, le, outStglb, inStglb, bResponseBuffer);
                case SC_DEDICATED_FILE_ID:
                    P1 = 0x00;
                    P2 = 0x04;
                    return sendCMD(CMD_DEACTIVATE, P1, P2, lc, fileNameBytes, le, outStglb, inStglb, bResponseBuffer);
                case SC_DEDICATED_FILE_NAME:
                    P1 = 0x04;
                    P2 = 0x04;
                    return sendCMD(CMD_DEACTIVATE, P1, P2, lc, fileNameBytes, le, outStglb, inStglb, bResponseBuffer);
                default:
                    return PARAM_ERROR;
            }
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR;
        }
    }


    /**
     * <p> "
     * iSCCreateFile (String stFileDetails, byte[] bResponseBuffer)
     * This command is used to Create the File from the Card
     * ----------------------------------------------------
     * FUNCTION:   iSCCreateFile
     * ---------------------------------------------------------------------------
     * DESCRIPTION: Procedure to Create a EF/DF/Key Files
     * INPUT:
     * bResponseBuffer - Response Buffer Array should provide for getting the response.
     * stFileDetails - File Details as a Hex String
     * ----------------------------------------------------------------------------
     * RETURN: Status
     * return response to the protocol stack
     * returns NOT_IN_SMARTCARD_MODE if this function is executed when GBC is not opened in correct Smart card Mode
     * returns SC_INACTIVE_PERIPHERAL if the card is different from the one specified for the operation
     * returns SC_FAILURE if there was not any response from GBC
     * returns PARAM_ERROR if any of the parameters are of wrong range or values
     * ---------------------------------------------------------------------------"</p>
     */

    public int iSCCreateFile(String stFileDetails, byte[] bResponseBuffer) {
        int tmp;

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }


        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        return iSCCreateFile(outSt, inSt, stFileDetails, bResponseBuffer);
    }

    private int iSCCreateFile(OutputStream outStglb, InputStream inStglb, String stFileDetails, byte[] bResponseBuffer) {

        byte lc = 0;
        byte le = 0;
        byte[] fileNameBytes = new byte[0];

        if (inStglb == null || outStglb == null) {
            return PARAM_ERROR;
        }

        try {
            if ((stFileDetails == null) || (stFileDetails.equals(""))) {
                lc = 0x00;
                fileNameBytes = new byte[0];
            } else {
                // Message with fileNameBytes Data Format
                fileNameBytes = HexString.hexToBuffer(stFileDetails);
                lc = (byte) fileNameBytes.length;

                if (fileNameBytes.length > 249) {
                    if (help)
                        Setup.Log.e(TAG, "The stFileDetails Length <" + fileNameBytes.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED; // Parameter wrong range
                }
            }
            // P1 and P2 are always 00 for create; the whole file description goes in the data
            // field.
            return sendCMD(CMD_CREATE, (byte) 0x00, (byte) 0x00, lc, fileNameBytes, le, outStglb, inStglb, bResponseBuffer);
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR; // param error

        }
    }

    //Binary
    /*
     * iSCReadBinary (boolean blShortFileId, byte P1, byte P2, byte le, byte[] bResponseBuffer)
     * This command is used to Read the binary Data from the Card
     * ----------------------------------------------------
     * FUNCTION:   iSCReadBinary
     * ---------------------------------------------------------------------------
     * DESCRIPTION: Procedure to Read an Binary Data from the Currently selected File
     * INPUT:
     * "blShortFileId 	- Value of this parameter is true in case Short File Identifier(SFI) has to be included in this command.
     * 					If the value of this parameter is true, a value MUST be assigned to the parameter P1 (parameter dependancy)
     * P1 				- Short file identifier (SFI)
     * 					P1-MSB=1, P1-B8-B4=0, P1-B3-B1=SFI
     * P2 				- Offset bytes low byte
     * le 				- Response buffer length
     * bResponseBuffer 	- Response Buffer Array should provide for getting the response.
     * ----------------------------------------------------------------------------
     * RETURN: Status
     * ---------------------------------------------------------------------------
     * Response Code: 0xB0 <status> <Returned binary data>
     */

    public int iSCReadBinary(boolean blShortFileId, byte P1, byte P2, byte le, byte[] bResponseBuffer) {
        int tmp;

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }


        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        return iSCReadBinary(outSt, inSt, blShortFileId, P1, P2, le, bResponseBuffer);
    }

    private int iSCReadBinary(OutputStream outStglb, InputStream inStglb, boolean bShortFileId, byte P1, byte P2, byte le, byte[] bResponseBuffer) {
        byte lc = 0;
        byte[] emptyDataBytes = new byte[0];

        if (inStglb == null || outStglb == null) {
            return PARAM_ERROR;
        }

        if (bShortFileId == true) {
            // Subtracting 0x80 from a byte flips bit 7 of P1.
            P1 -= 0x80;
        }
        return sendCMD(CMD_READ_BINARY, P1, P2, lc, emptyDataBytes, le, outStglb, inStglb, bResponseBuffer);
    }

    /*
     * 	iSCReadRecord (byte bRecNo, byte P2, byte le, byte[] bResponseBuffer)
     *	This command is used to Read Record Data from the Card
     * ----------------------------------------------------
     * FUNCTION:   iSCReadRecord
     * ---------------------------------------------------------------------------
     * DESCRIPTION: Procedure to Read an Record value from the Currently selected File
     * INPUT:
     * "bRecNo			- Record number
     * P2 				- Reference control
     * 						P2-B8-B4=0, P2-B3-B1,B0=SFI
     * le 				- Response buffer length
     * bResponseBuffer 	- Response Buffer Array should provide for getting the data.
     * ----------------------------------------------------------------------------
     * RETURN: Status
     * ---------------------------------------------------------------------------
     * Response Code: 0xB2 <status> <Record Data>
     */

    public int iSCReadRecord(byte bRecNo, byte P2, byte le, byte[] bResponseBuffer) {
        int tmp;

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }
        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }


        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        return iSCReadRecord(outSt, inSt, bRecNo, P2, le, bResponseBuffer);
    }

    private int iSCReadRecord(OutputStream outStglb, InputStream inStglb, byte recNo, byte P2, byte le, byte[] bResponseBuffer) {
        byte lc = 0;
        byte[] emptyDataBytes = new byte[0];

        if (inStglb == null || outStglb == null) {
            return PARAM_ERROR;
        }
        // The record number is sent as P1.
        return sendCMD(CMD_READ_RECORD, recNo, P2, lc, emptyDataBytes, le, outStglb, inStglb, bResponseBuffer);
    }

    //GBP Binary Data Write Binary Command
    /*
     * iSCWriteBinary (boolean blShortFileId, byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer)
     * This command is used to Write Data in the Binary File on the Card
     * ----------------------------------------------------
     * FUNCTION:   iSCWriteBinary
     * ---------------------------------------------------------------------------
     * DESCRIPTION: Procedure to Write an Binary Data to the Currently selected File
     * INPUT:
     * "blShortFileId 	- Value of this parameter is true in case Short File Identifier(SFI) has to be included in this command. If the value of this parameter is true, a value MUST be assigned to the parameter P1 (parameter dependancy)
     *   				- Value of this parameter is false in case Short File Identifier(SFI) should not be included in this command.
     * P1 				- Short file identifier (SFI)
     * 					P1-MSB=1, P1-B8-B4=0, P1-B3-B1=SFI
     * P2 				- Offset bytes low byte
     * stBinaryData 	- Data to write (Hex String)
     * bResponseBuffer 	- Response Buffer Array should provide for getting the response.
     * ----------------------------------------------------------------------------
     * RETURN: Status
     * ---------------------------------------------------------------------------
     * Response Code: 0xd0 0 status
     */

    public int iSCWriteBinary(boolean blShortFileId, byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) {

        // Sets bit 7 of P1 to mark it as a short file identifier; e.g. SFI 3 becomes 0x83.
        if (blShortFileId == true) {
            P1 |= 0x80;
        }
        return iSCWriteBinary(P1, P2, stBinaryData, bResponseBuffer);
    }

    //GBP Binary Data

    /**
     * <p>"iSCWriteBinary (byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer)
     * This command is used to Write Data in the Binary File on the Card
     * ----------------------------------------------------
     * FUNCTION:   iSCWriteBinary
     * ---------------------------------------------------------------------------
     * DESCRIPTION: Procedure to Write an Binary Data to the Currently selected File
     * INPUT:
     * "P1 - Short file identifier (SFI)
     * P1-MSB=1, P1-B8-B4=0, P1-B3-B1=SFI
     * P2 - Offset bytes low byte
     * stBinaryData - Data to write (Hex String)
     * bResponseBuffer - Response Buffer Array should provide for getting the response.
     * ----------------------------------------------------------------------------
     * RETURN: Status
     * ---------------------------------------------------------------------------"</p>
     */
    public int iSCWriteBinary(byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        int tmp;

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }


        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        return iSCWriteBinary1(outSt, inSt, P1, P2, stBinaryData, bResponseBuffer);
    }

    private int iSCWriteBinary1(OutputStream outStglb, InputStream inStglb, byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        byte lc = 0, le = 0;
        byte[] binDataBytes = new byte[0];

        if (inStglb == null || outStglb == null) {
            return PARAM_ERROR;
        }

        try {
            if ((stBinaryData == null) || (stBinaryData.equals(""))) {
                lc = 0x00;
                binDataBytes = new byte[0];
            } else {
                binDataBytes = HexString.hexToBuffer(stBinaryData);
                if (help)
                    Setup.Log.d(TAG, "The stBinaryData Length is: " + binDataBytes.length);
                // Here the length is checked before lc is computed, unlike the other builders; the
                // limit is the same.
                if (binDataBytes.length > 249) {
                    if (help)
                        Setup.Log.e(TAG, "The Binary Data Length <" + binDataBytes.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED; // Parameter wrong range
                }
                lc = (byte) binDataBytes.length;
                if (help)
                    Setup.Log.d(TAG, "The Lc Length is: " + lc + " : " + String.format("%d - %02X", lc, lc));
            }
            return sendCMD(CMD_WRITE_BINARY, P1, P2, lc, binDataBytes, le, outStglb, inStglb, bResponseBuffer);
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR; // param error
        }
    }


    /*
     * iSCWriteRecord (byte bRecNo, byte P2, String stBinaryData, byte[] bResponseBuffer)
     * This command is used to Write Data in the Record File on the Card
     * ----------------------------------------------------
     * FUNCTION:   iSCWriteRecord
     * ---------------------------------------------------------------------------
     * DESCRIPTION: Procedure to Write an Binary Data to the Currently selected Record File
     * INPUT:
     * bRecNo 			- Record number
     * P2 				- Reference control
     * 						P2-B8-B4=0,P2-B3-B1=SFI
     * stBinaryData 	- Data to write (Hex String)
     * bResponseBuffer 	- Response Buffer Array should provide for getting the response.
     * ----------------------------------------------------------------------------
     * RETURN: Status
     * ---------------------------------------------------------------------------
     * Response Code: 0xd2 0 status
     */

    public int iSCWriteRecord(byte bRecNo, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        int tmp;

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }
        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }


        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        return iSCWriteRecord(outSt, inSt, bRecNo, P2, stBinaryData, bResponseBuffer);
    }

    private int iSCWriteRecord(OutputStream outStglb, InputStream inStglb, byte recNo, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        byte lc = 0, le = 0;
        byte[] binDataBytes = new byte[0];

        if (inStglb == null || outStglb == null) {
            return PARAM_ERROR;
        }

        try {
            if ((stBinaryData == null) || (stBinaryData.equals(""))) {
                lc = 0x00;
                binDataBytes = new byte[0];
            } else {
                binDataBytes = HexString.hexToBuffer(stBinaryData);
                lc = (byte) binDataBytes.length;

                if (binDataBytes.length > 249) {
                    if (help)
                        Setup.Log.e(TAG, "The stBinaryData Length <" + binDataBytes.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED; // Parameter wrong range
                }
            }
            // The record number is sent as P1.
            return sendCMD(CMD_WRITE_RECORD, recNo, P2, lc, binDataBytes, le, outStglb, inStglb, bResponseBuffer);
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR; // param error
        }
    }

    /*
     * iSCUpdateBinary (boolean blShortFileId, byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer)
     * This command is used to Update Data in the Binary File on the Card
     * ----------------------------------------------------
     * FUNCTION:   iSCUpdateBinary
     * ---------------------------------------------------------------------------
     * DESCRIPTION: Procedure to Update an Binary Data to the Currently selected Card File
     * INPUT:
     * "blShortFileId 	- Value of this parameter is true in case Short File Identifier(SFI) has to be included in this command.
     * 					If the value of this parameter is true, a value MUST be assigned to the parameter P1 (parameter dependancy)
     * P1 				- Short file identifier (SFI)
     * 					P1-MSB=1, P1-B8-B4=0, P1-B3-B1=SFI
     * P2 				- Offset bytes low byte
     * stBinaryData 	- Data to write (Hex String)
     * bResponseBuffer 	- Response Buffer Array should provide for getting the response.
     * ----------------------------------------------------------------------------
     * RETURN: Status
     * ---------------------------------------------------------------------------
     * Response Code: 0xd6 0 status
     */

    public int iSCUpdateBinary(boolean blShortFileId, byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        int tmp;

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }


        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        return iSCUpdateBinary(outSt, inSt, blShortFileId, P1, P2, stBinaryData, bResponseBuffer);
    }

    private int iSCUpdateBinary(OutputStream outStglb, InputStream inStglb, boolean bShortFileId, byte P1, byte P2, String binaryData, byte[] bResponseBuffer) {
        byte lc = 0, le = 0;
        byte[] binDataBytes = new byte[0];

        if (inStglb == null || outStglb == null) {
            return PARAM_ERROR;
        }

        try {
            if ((binaryData == null) || (binaryData.equals(""))) {
                lc = 0x00;
                binDataBytes = new byte[0];
            } else {
                binDataBytes = HexString.hexToBuffer(binaryData);
                lc = (byte) binDataBytes.length;

                if (binDataBytes.length > 249) {
                    if (help)
                        Setup.Log.e(TAG, "The stBinaryData Length <" + binDataBytes.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED; // Parameter wrong range
                }
            }
            if (bShortFileId == true) {
                P1 -= 0x80;
            }
            return sendCMD(CMD_UPDATE_BINARY, P1, P2, lc, binDataBytes, le, outStglb, inStglb, bResponseBuffer);
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR; // param error
        }
    }

    /*
     * iSCUpdateRecord (byte bRecNo, byte P2, String stBinaryData, byte[] bResponseBuffer)
     * This command is used to Update Data in the Record File on the Card
     * ----------------------------------------------------
     * FUNCTION:   iSCUpdateRecord
     * ---------------------------------------------------------------------------
     * DESCRIPTION: Procedure to Update an Binary Record on the Record File
     * INPUT:
     * bRecNo			- Record number
     * P2				- Reference control
     * 						P2-B8-B4=0, P2-B3-B1=SFI
     * stBinaryData 	- Data to write (Hex String)
     * bResponseBuffer 	- Response Buffer Array should provide for getting the response.
     * ----------------------------------------------------------------------------
     * RETURN: Status
     * ---------------------------------------------------------------------------
     * Response Code: 0xDC 0 status
     */

    public int iSCUpdateRecord(byte bRecNo, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        int tmp;

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }


        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        return iSCUpdateRecord(outSt, inSt, bRecNo, P2, stBinaryData, bResponseBuffer);
    }

    private int iSCUpdateRecord(OutputStream outStglb, InputStream inStglb, byte recNo, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        byte lc = 0, le = 0;
        byte[] binDataBytes = new byte[0];

        if (inStglb == null || outStglb == null) {
            return PARAM_ERROR;
        }

        try {
            if ((stBinaryData == null) || (stBinaryData.equals(""))) {
                lc = 0x00;
                binDataBytes = new byte[0];
            } else {
                binDataBytes = HexString.hexToBuffer(stBinaryData);
                lc = (byte) binDataBytes.length;

                if (binDataBytes.length > 249) {
                    if (help)
                        Setup.Log.e(TAG, "The stBinaryData Length <" + binDataBytes.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED; // Parameter wrong range
                }
            }
            // The record number is sent as P1.
            return sendCMD(CMD_UPDATE_RECORD, recNo, P2, lc, binDataBytes, le, outStglb, inStglb, bResponseBuffer);
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR; // param error
        }
    }

    /*
     * iSCEraseBinary (boolean blShortFileId, byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer)
     * This command is used to Erase binary from the currently selected Card File
     * ----------------------------------------------------
     * FUNCTION:   iSCEraseBinary
     * ---------------------------------------------------------------------------
     * DESCRIPTION: Procedure to Erase an Binary value of the Currently selected Card File
     * INPUT:
     * "blShortFileId 	- Value of this parameter is true in case Short File Identifier(SFI) has to be included in this command.
     * 					If the value of this parameter is true, a value MUST be assigned to the parameter P1 (parameter dependancy)
     * P1 				- Short file identifier (SFI)
     * 					P1-MSB=1, P1-B8-B4=0, P1-B3-B1=SFI
     * P2 				- Offset bytes low byte
     * stBinaryData 	- Data (Hex String)
     * bResponseBuffer 	- Response Buffer Array should provide for getting the response.
     * ----------------------------------------------------------------------------
     * RETURN: Status
     * ---------------------------------------------------------------------------
     * Response Code: 0x0e 0x00  0x00  status
     */

    public int iSCEraseBinary(boolean blShortFileId, byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        int tmp;

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }


        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        return iSCEraseBinary(outSt, inSt, blShortFileId, P1, P2, stBinaryData, bResponseBuffer);
    }

    private int iSCEraseBinary(OutputStream outStglb, InputStream inStglb, boolean bShortFileId, byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        byte lc = 0, le = 0;
        byte[] binDataBytes = new byte[0];

        if (inStglb == null || outStglb == null) {
            return PARAM_ERROR;
        }

        try {
            if ((stBinaryData == null) || (stBinaryData.equals(""))) {
                lc = 0x00;
                binDataBytes = new byte[0];
            } else {
                binDataBytes = HexString.hexToBuffer(stBinaryData);
                lc = (byte) binDataBytes.length;
                if (binDataBytes.length > 249) {
                    if (help)
                        Setup.Log.e(TAG, "The stBinaryData Length <" + binDataBytes.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED; // Parameter wrong range
                }
            }

            if (bShortFileId == true) {
                P1 -= 0x80;
            }
            return sendCMD(CMD_ERASE_BINARY, P1, P2, lc, binDataBytes, le, outStglb, inStglb, bResponseBuffer);
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR; // param error
        }
    }

    /**
     * <p>"iSCAppendRecord (byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer)
     * This command is used to Append the Data in the Record File on the Card
     * ----------------------------------------------------
     * FUNCTION:   iSCAppendRecord
     * ---------------------------------------------------------------------------
     * DESCRIPTION: Procedure to Append an Binary Data to the Currently selected Card Record File
     * INPUT:
     * "P1 				- Short file identifier (SFI)
     * 					P1-MSB=1, P1-B8-B4=0, P1-B3-B1=SFI
     * P2 				- Reference control
     * stBinaryData 	- Data to write (Hex String)
     * bResponseBuffer 	- Response Buffer Array should provide for getting the response.
     * ----------------------------------------------------------------------------
     * RETURN: Status
     * ---------------------------------------------------------------------------"</p>
     */

    public int iSCAppendRecord(byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        int tmp;

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }


        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        return iSCAppendRecord(outSt, inSt, P1, P2, stBinaryData, bResponseBuffer);
    }

    private int iSCAppendRecord(OutputStream outStglb, InputStream inStglb, byte P1, byte P2, String stBinaryData, byte[] bResponseBuffer) {
        byte lc = 0, le = 0;
        byte[] binDataBytes = new byte[0];

        if (inStglb == null || outStglb == null) {
            return PARAM_ERROR;
        }

        try {
            if ((stBinaryData == null) || (stBinaryData.equals(""))) {
                lc = 0x00;
                binDataBytes = new byte[0];
            } else {
                binDataBytes = HexString.hexToBuffer(stBinaryData);
                lc = (byte) binDataBytes.length;

                if (binDataBytes.length > 249) {
                    if (help)
                        Setup.Log.e(TAG, "The stBinaryData Length <" + binDataBytes.length + "> Exceeded 249(0xF9) bytes ");
                    return SC_Lc_Length_EXCEEDED; // Parameter wrong range
                }
            }
            // P1 and P2 are sent exactly as given.
            return sendCMD(CMD_APPEND_RECORD, P1, P2, lc, binDataBytes, le, outStglb, inStglb, bResponseBuffer);
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR; // param error
        }
    }

    //	Private Method To Send the Described Command to Protocol Stack
    private int sendCMD(byte ins, byte P1, byte P2, byte lc, byte[] data, byte le, OutputStream outStglb, InputStream inStglb, byte[] bResponseBuffer) {
        // CLA is always 0 for every command built here.
        byte cla = (byte) 0;
        ByteBuffer arrCmd = new ByteBuffer();

        byte[] arrAPDU = {
                cla,
                ins,
                P1,
                P2
        };
        int ile = 0;
        int ilc = 0;
        // Masking to 0..255 makes both values non-negative. The command is therefore CLA INS P1 P2
        // followed by Le when lc is 0, or by Lc, data and Le otherwise. Le is always sent, even as
        // 0x00; selecting with an empty name gives 00 A4 00 04 00.
        ilc = lc & (0xFF);
        ile = le & (0xFF);
        if (inStglb == null || outStglb == null) {
            return PARAM_ERROR;
        }
        if ((ilc < 0) && (ile < 0)) {
            arrCmd.appendBytes(arrAPDU);
        } else if ((ilc <= 0) && (ile >= 0)) {
            arrCmd.appendBytes(arrAPDU);
            arrCmd.appendByte(le);
        } else if ((ilc > 0) && (ile < 0)) {
            arrCmd.appendBytes(arrAPDU);
            arrCmd.appendByte(lc);
            arrCmd.appendBytes(data);
        } else if ((ilc > 0) && (ile >= 0)) {
            arrCmd.appendBytes(arrAPDU);
            arrCmd.appendByte(lc);
            arrCmd.appendBytes(data);
            arrCmd.appendByte(le);
        } else {
            return PARAM_ERROR;
        }

        // Converting Array of bytes into Hexa Decimal String.
        byte[] apdu = arrCmd.getBuffer();

        String apduCommand = HexString.bufferToHex(apdu);
        if (help)
            Setup.Log.e(TAG, "APDU Command: <" + apduCommand + ">");
        return iSendReceiveApduCommand(outStglb, inStglb, apduCommand, bResponseBuffer);
    }


    /**
     * iSetOperatingMode (int iMode)
     * <p/>
     * This API used to set the operating Mode
     * <ul>
     * <li><p>ISO mode</p></li>
     * <li><p>EMV Mode</p></li>
     * </ul>
     * <p>"ISO Mode <br><br>
     * Desc: This command is used to set the current operating mode to ISO mode<br>
     * Command: 17 00 47 <br>
     * Response: ISO Mode Selected - 47<br><br>
     * <p>EMV Mode <br><br>
     * Desc: This command is used to set the current operating mode to EMV mode<br>
     * Command: 17 00 45 <br>
     * Response: EMV Mode Selected - 45<br><br>"</p>
     */

    public int iSetOperatingMode(int iMode) {
        int tmp;

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }


        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }

        // Mode is checked after the device checks and the mode switch, so a wrong iMode still
        // costs a device reset.
        if ((iMode != SC_ISO_MODE) && (iMode != SC_EMV_MODE)) {
            return PARAM_ERROR;
        }
        int ret;

        String cmd = "";
        byte[] resp = new byte[270];

        if (iMode == SC_ISO_MODE) {
            cmd = "170047";
        } else if (iMode == SC_EMV_MODE) {
            cmd = "170045";
        }

        // The mode commands bypass sendCMD and are passed raw. resp is 270 bytes to meet the
        // 260-byte minimum there.
        ret = iSendReceiveApduCommand1(outSt, inSt, cmd, resp);
        if (ret < 1) {
            return (ret);
        } else {
            if (help) Setup.Log.d(TAG, "Resp: " + HexString.bufferToHex(resp, 0, 1));
            String st = HexString.bufferToHex(resp, 0, 1);
            // The first data byte of the reply must be 0x47 or 0x45, the mode echo; anything else
            // counts as failure.
            if (!(st.equals("47")) && !(st.equals("45")))
                return SC_FAILURE;
            if (help) Setup.Log.d(TAG, "Resp:.......... " + st);
            return 0;
        }
    }


    /**
     * Sends the given bytes framed but without the 0x15 prefix, so the bytes go to the reader
     * itself rather than as an APDU to the card. It requires a buffer of at least 0x104 (260)
     * bytes and waits 200 ms first. Its reply layout and GET RESPONSE handling match
     * iSendReceiveApduCommand.
     */
    private int iSendReceiveApduCommand1(OutputStream outStglb, InputStream inStglb, String stApduCommand, byte[] bRespData) {
        byte[] cmd1 = HexString.hexToBuffer(stApduCommand);
        byte[] cmd;
        byte[] res;
        int len = 0;
        if (help) Setup.Log.d(TAG, "b " + Gpsc);
        // The command bytes are logged before framing, the frame after.
        if (help) Setup.Log.d(TAG, "b " + HexString.bufferToHex(cmd1));

        verifyMode();
        if (Gpsc) {
            cmd = makeCommandFormatPri(cmd1);
        } else if (Gssc) {
            cmd = makeCommandFormatSec(cmd1);
        } else {
            return PARAM_ERROR;
        }

        if (help) Setup.Log.d(TAG, "b " + HexString.bufferToHex(cmd));

        if (inStglb == null || outStglb == null) {
            return PARAM_ERROR;
        }

        // 0x104 is 260 bytes.
        if (bRespData.length < 0x104) {
            return PARAM_ERROR; // length of buffer error
        }

        if (help) Setup.Log.d(TAG, "d " + cmd);

        // A 200 ms pause before each raw reader command.
        SystemClock.sleep(200);
        res = new byte[300];
        try {
            startTimer();
            len = sendrecv(cmd, (byte) 7, outStglb, inStglb, res);
            cancelTimer();
        } catch (Exception e) {
            if (returnCode == 0x06) {
                return READ_TIME_OUT;
            }
        }

        // A negative length here means the wait timed out or failed after a timeout.
        if (len < 0)
            return READ_TIME_OUT;
        // No reply (a failed stream) or one cut short of its status and checksum.
        if (len < 5)
            return SC_FAILURE;

        if (help) Setup.Log.d(TAG, "Respose is: " + res.length + "\n" + HexString.bufferToHex(res, 0, len));

        int resErr = getResultStat(res[3]);
        if (res[3] == 0x00) {
            System.arraycopy(res, 4, bRespData, 0, len - 5);
            return (len - 5);
        }

        // Status 0xE7 with SW1 0x61: more data is available, fetch it with GET RESPONSE
        if ((res[3] == (byte) 0xE7) && (res[4] == 0x61)) {
            SystemClock.sleep(200);
            String sxle = "FF";
            try {
                sxle = HexString.bufferToHex(res, 5, 1);
                if (help)
                    Setup.Log.d(TAG, "> Ruccursing Get Respose Command : 00C00000<" + sxle + ">");
            } catch (Exception exp1) {
                if (help) Setup.Log.e(TAG, "> Idea didnt work");
                exp1.printStackTrace();
            }
            byte[] databuf = new byte[300];
            int newlen = iSendReceiveApduCommand(outStglb, inStglb, "00C00000" + sxle, databuf);
            if (newlen > 0) {
                System.arraycopy(databuf, 0, bRespData, 0, newlen);
                if (help)
                    Setup.Log.d(TAG, "> Ruccursed Get Respose is : " + HexString.bufferToHex(bRespData, 0, newlen));
            } else {
                if (help) Setup.Log.d(TAG, "> Ruccursed Failed : " + newlen);
            }
            return newlen;
        }
        // For a non-zero status the data is still copied, and the negative error code is returned.
        if (res[3] != 0x00) {
            System.arraycopy(res, 4, bRespData, 0, len - 5);

            return resErr;
        }

        return SC_FAILURE;
    }

    /**
     * iSendReceiveApduCommand (String stApduCommand, byte[] bRespData)
     * <p/>
     * This function is used to send send the given APDU command to Card Contact reader through GBP protocol stack and recive response data to buffer provide as parameter.
     *
     * @param stApduCommand To send APDU command
     * @param bRespData     To recive response data
     * @return returns response to the protocol stack
     * returns NOT_IN_SMARTCARD_MODE if this function is executed when GBC is not opened in correct Smart card Mode
     * returns SC_INACTIVE_PERIPHERAL if the card is different from the one specified for the operation
     * returns SC_FAILURE if there was not any response from GBC
     * returns PARAM_ERROR if any of the parameters are of wrong range or values
     * Example:<br>
     * iSendReceiveApduCommand("00a4040000",responsebuff)
     */

    public int iSendReceiveApduCommand(String stApduCommand, byte[] bRespData) {
        int tmp;

        if (!gSetup.isFullMode()) {
            return SC_DEMO_VERSION;
        }

        if (gSetup.iGetCurrentMode() == 3 && gSetup.isPRI_SC() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }
        if (gSetup.iGetCurrentMode() == 4 && gSetup.isSecMode() == false) {
            return SC_INACTIVE_PERIPHERAL;
        }


        if (gSetup.isIOstGlbChanged() && gSetup.isIOstSmtCrdChanged()) {
            InitializeSCrdStreams();
        }

        tmp = iDoScVerification();
        if (tmp != SC_SUCCESS) {
            return tmp;
        }
        if (changed || (gSetup.iGetCurrentMode() != 3 && gSetup.iGetCurrentMode() != 4)) {
            int i = iResetMode();
            if (i != 0) return SC_INACTIVE_PERIPHERAL;
        }

        if (inSt == null || outSt == null) {
            return SC_FAILURE;
        }
        return iSendReceiveApduCommand(outSt, inSt, stApduCommand, bRespData);
    }

    private int iSendReceiveApduCommand(OutputStream outStglb, InputStream inStglb, String stApduCommand, byte[] bRespData) {
        // Every APDU sent this way is prefixed with the byte 0x15. Through sendCMD the framed
        // payload is data + 7 bytes (0x15, CLA INS P1 P2, Lc, Le), so 10 data bytes give 17.
        // Anything above 255 is rejected before framing.
        byte[] cmd1;
        try {
            cmd1 = HexString.hexToBuffer("15" + stApduCommand);
        } catch (NumberFormatException nfe) {
            return PARAM_ERROR;
        }
        if (cmd1.length > 255) {
            if (help)
                Setup.Log.e(TAG, "The stBinaryData Length <" + cmd1.length + "> Exceeded 249(0xF9)+6 bytes ");
            return SC_Lc_Length_EXCEEDED; // Parameter wrong range
        }
        byte[] cmd = new byte[0];
        byte[] res;
        int len = 0;

        verifyMode();
        if (Gpsc) {
            cmd = makeCommandFormatPri(cmd1);
        } else if (Gssc) {
            cmd = makeCommandFormatSec(cmd1);
        } else {
            return PARAM_ERROR;
        }

        if (inStglb == null || outStglb == null) {
            return PARAM_ERROR;
        }

        // The caller's buffer must hold at least 256 bytes, the largest data a short APDU can
        // return; smaller buffers are refused before anything is sent.
        if (bRespData.length < 256) {
            return PARAM_ERROR; // length of buffer error
        }

        // The short pause before each exchange gives the reader time to settle after the previous
        // one.
        SystemClock.sleep(20);
        res = new byte[300];
        try {
            startTimer();
            len = sendrecv(cmd, (byte) 7, outStglb, inStglb, res);
            cancelTimer();
        } catch (Exception e) {

            if (returnCode == 0x06) {
                return READ_TIME_OUT;
            }
        }

        // Any negative length from sendrecv is reported as a timeout.
        if (len < 0)
            return READ_TIME_OUT;
        // No reply (a failed stream) or one cut short of its status and checksum.
        if (len < 5)
            return SC_FAILURE;

        if (help) Setup.Log.d(TAG, "Respose is: " + res.length + "\n" + HexString.bufferToHex(res, 0, len));

        int resErr = getResultStat(res[3]);
        // The reply is read as three header bytes, the status at index 3, data from index 4 and a
        // trailing byte that is not copied. So the data length is len - 5; a 9-byte reply gives 4
        // data bytes.
        if (res[3] == 0x00) {
            System.arraycopy(res, 4, bRespData, 0, len - 5);
            return (len - 5);
        }

        // Status 0xE7 with SW1 0x61: more data is available, fetch it with GET RESPONSE
        if ((res[3] == (byte) 0xE7) && (res[4] == 0x61)) {
            SystemClock.sleep(200);
            String sxle = "FF";
            try {
                sxle = HexString.bufferToHex(res, 5, 1);
                if (help)
                    Setup.Log.d(TAG, "> Ruccursing Get Respose Command : 00C00000<" + sxle + ">");
            } catch (Exception exp1) {
                if (help) Setup.Log.e(TAG, "> Idea didnt work");
                exp1.printStackTrace();
            }
            byte[] databuf = new byte[300];
            int newlen = iSendReceiveApduCommand(outStglb, inStglb, "00C00000" + sxle, databuf);
            if (newlen > 0) {
                System.arraycopy(databuf, 0, bRespData, 0, newlen);
                if (help)
                    Setup.Log.d(TAG, "> Ruccursed Get Respose is : " + HexString.bufferToHex(bRespData, 0, newlen));
            } else {
                if (help) Setup.Log.d(TAG, "> Ruccursed Failed : " + newlen);
            }
            return newlen;
        }
        // Any other 0xE7 reply is handed back as data, with the card's status words in the buffer
        // and a non-negative length.
        if (res[3] == (byte) 0xE7) {
            System.arraycopy(res, 4, bRespData, 0, len - 5);
            return (len - 5);
        }


        // For any other non-zero status the data is still copied, but the return value is the
        // negative error code from getResultStat.
        if (res[3] != 0x00) {
            System.arraycopy(res, 4, bRespData, 0, len - 5);

            return resErr;
        }

        return SC_FAILURE;
    }

    /**
     * Turns a device status byte into -(2000 + its index in GBP_ERROR_CODES). Examples: 0xA2 at
     * index 14 gives -2014 (CARD_MALFUNCTION), 0xF8 at index 26 gives -2026, and 0xFB at index 27
     * gives -2027 (SC_NOT_INSERTED). 0x00 gives -2000, and a byte not in the table gives
     * SC_FAILURE.
     */
    private int getResultStat(byte res) {
        for (int i = 0; i < GBP_ERROR_CODES.length; i++) {
            if (GBP_ERROR_CODES[i] == res)
                return -1 * (2000 + i);
        }
        return SC_FAILURE;
    }

    /**
     * Length of each pre-command drain, in milliseconds.
     */
    private long junktimeOut = 300;
    /**
     * Volatile because it is written by the timer and drain threads and polled by the calling
     * thread.
     */
    private volatile boolean toWaitForJunkAvailability = false;
    private AvailabilityJunkThread checkJunkDataIsAvailabe;

    // Reads and discards any bytes pending on the input stream until told to stop
    private class AvailabilityJunkThread extends Thread {
        @Override
        public void run() {
            try {
                int readnow;
                int avi = 0;
                do {
                    readnow = 0;
                    avi = 0;
                    do {
                        synchronized (inSt) {
                            avi = inSt.available();
                        }
                        SystemClock.sleep(10);
                    } while (avi == 0 && !toWaitForJunkAvailability);
                    SystemClock.sleep(15);
                    if (toWaitForJunkAvailability) {
                        break;
                    }
                    if (avi > 0 && !toWaitForJunkAvailability) {
                        byte[] junkData = new byte[avi];
                        readnow = inSt.read(junkData);
                    }
                    SystemClock.sleep(15);
                } while (true);
            } catch (Exception e) {
                if (help)
                    Setup.Log.e(TAG, "SUCCESSFULLY FLUSHED JUNK DATA AND INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
                toWaitForJunkAvailability = true;
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Fires once junktimeOut has passed to end the drain: it interrupts the drain thread and
     * raises the stop flag that vFlushJunkData waits on.
     */
    private TimerTask timeOutJunkTask() {
        TimerTask timer = new TimerTask() {
            @Override
            public void run() {
                checkJunkDataIsAvailabe.setUncaughtExceptionHandler(null);
                checkJunkDataIsAvailabe.interrupt();
                checkJunkDataIsAvailabe = null;
                toWaitForJunkAvailability = true;
            }
        };
        return timer;
    }

    /**
     * Starts the drain thread and schedules its stop after junktimeOut ms. A failure here sets
     * returnCode to SC_FAILURE; no exception is thrown.
     */
    private void startJunkTimer() {
        try {
            checkJunkDataIsAvailabe = new AvailabilityJunkThread();
            checkJunkDataIsAvailabe.start();
            junktimer = new Timer();
            junktask = timeOutJunkTask();
            junktimer.schedule(junktask, junktimeOut);
        } catch (Exception exec) {
            returnCode = SC_FAILURE;
        }
    }

    /**
     * Stops the drain thread and timer and raises the stop flag. Errors only set returnCode to
     * SC_FAILURE, and sendrecv resets returnCode before the flush.
     */
    private void cancelJunkTimer() {

        try {
            // The junk timer task may already have ended the drain thread and nulled the field.
            if (checkJunkDataIsAvailabe != null)
                checkJunkDataIsAvailabe.interrupt();
            checkJunkDataIsAvailabe = null;
            junktimer.cancel();
            junktask = null;
            junktimer = null;
            checkJunkDataIsAvailabe = null;
            toWaitForJunkAvailability = true;
        } catch (Exception exec) {
            returnCode = SC_FAILURE;
        }
    }

    /**
     * Blocks in 15 ms steps until the drain is stopped by the junk timer or by an error in the
     * drain thread, then settles for 70 ms before the caller writes.
     */
    private void vFlushJunkData() {
        try {
            if (help)
                Setup.Log.i(TAG, "FlushJunkData");

            toWaitForJunkAvailability = false;
            startJunkTimer();
            do {
                SystemClock.sleep(15);
            } while (!toWaitForJunkAvailability);

            cancelJunkTimer();
            cancelJunkTimer();
            SystemClock.sleep(70);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Every exchange flushes stale input, writes the frame, then busy-waits until a byte is
     * available or the timeout task raises toWaitPriSCStopRecv. On timeout it returns -1 and sets
     * returnCode to 0x06, which callers test to report READ_TIME_OUT. An exception after a timeout
     * gives -2. Any other exception, or a null stream, gives 0.
     */
    private int sendrecv(byte[] data, byte resLen, OutputStream outStglb, InputStream inStglb, byte[] resp) {
        int len;
        toWaitPriSCStopRecv = false;
        returnCode = 0;
        len = 0;
        if (inStglb == null || outStglb == null) {
            return 0;
        }
        try {
            // Draining leftovers first keeps an earlier late reply from being read as this
            // command's answer. It costs at least junktimeOut (300 ms) plus a 70 ms settle before
            // the write, so with the 25 ms and 50 ms sleeps an exchange takes about 445 ms or
            // more.
            vFlushJunkData();
            outStglb.flush();
            outStglb.write(data);
            SystemClock.sleep(25);
            if (help)
                Setup.Log.d(TAG, "Sent Data:" + HexString.bufferToHex(data));
            synchronized (inStglb) {

                do {
                    if (toWaitPriSCStopRecv) {
                        if (help) Setup.Log.d(TAG, "Timeout Occourred");
                        returnCode = 0x06;
                        return READ_TIME_OUT;
                    }
                } while (!(inStglb.available() > 0));


                // Only one read is made, 50 ms after the first byte shows up, so the whole reply
                // must arrive within that window. Bytes arriving later stay on the stream and are
                // discarded by the next call's flush. resLen is only tested for being positive.
                if (resLen > 0) {
                    SystemClock.sleep(50);

                    len = inStglb.read(resp);
                }
            }
        } catch (Exception e) {
            if (help)
                Setup.Log.d(TAG, "Send Exception generated");
            if (returnCode == 0x06) {
                return -2;
            }
            return 0;
        }
        return len;
    }

    /**
     * Back to the state after construction: NAD 0x42 and sequence bit 0x00 on both readers.
     */
    private void resetPCBs() {
        curPCB_Pri = 0x0;
        curNAD_Pri = 0x42;
        curPCB_Sec = 0x0;
        curNAD_Sec = 0x42;
    }

    /**
     * Flips the primary sequence bit without building a frame.
     */
    private void togglePCB() {
        if (curPCB_Pri == 0x0) { // changed to sequence number as 1 in request
            // block.
            curPCB_Pri = 0x40;
        } else {
            curPCB_Pri = 0x0; // if sequence number is 1, change back to 0 for
            // request.
        }
    }

    /**
     * Flips the secondary sequence bit without building a frame.
     */
    private void togglePCB1() {
        if (curPCB_Sec == 0x0) { // changed to sequence number as 1 in request
            // block.
            curPCB_Sec = 0x40;
        } else {
            curPCB_Sec = 0x0; // if sequence number is 1, change back to 0 for
            // request.
        }
    }

    /**
     * Frames a command as NAD, PCB, length, payload, XOR checksum, so the frame is 4 bytes longer
     * than the payload; a 1-byte payload gives a 5-byte frame. The length field holds at most 255,
     * so a 256-byte input is framed as 255 bytes.
     */
    private byte[] makeCommandFormatPri(byte[] command) {
        byte[] bGbpProtocolData;
        byte[] temp = new byte[256];
        int len = command.length;
        int size;
        if (len == 256)
            len = len - 1;

        size = (0xFF & len);

        if (help) {
            int ipLen = command.length;
            Setup.Log.d(TAG, "makeCmdFmtPri Gbp i/p Size of Command : " + size + ", ipLen: " + ipLen + ", crLen: " + len);
        }

        bGbpProtocolData = new byte[size + 4];

        bGbpProtocolData[0] = curNAD_Pri;
        bGbpProtocolData[1] = curPCB_Pri;

        bGbpProtocolData[2] = HexString.hexToBuffer(Integer.toHexString(len))[0];

        for (int i = 0; i < size; i++) {
            bGbpProtocolData[i + 3] = command[i];
        }
        bGbpProtocolData = findExOr(bGbpProtocolData, size + 3);

        // The PCB flips between 0x00 and 0x40 after every frame built, so consecutive frames carry
        // alternating sequence bits. Building a frame that is never sent still advances the
        // sequence.
        if (curPCB_Pri == 0x0) { // changed to sequence number as 1 in request block.
            curPCB_Pri = 0x40;
        } else {
            curPCB_Pri = 0x0; // if sequence number is 1, change back to 0 for request.
        }
        int outGngDataLen = size + 4;

        temp = new byte[outGngDataLen];
        System.arraycopy(bGbpProtocolData, 0, temp, 0, outGngDataLen);
        return (temp);
    }

    /**
     * Same framing as makeCommandFormatPri but uses the secondary reader's NAD and PCB, which
     * advance independently of the primary's.
     */
    private byte[] makeCommandFormatSec(byte[] command) {
        byte[] bGbpProtocolData;
        byte[] temp = new byte[256];
        int len = command.length;
        int size;
        if (len == 256)
            len = len - 1;

        size = (0xFF & len);

        if (help) {
            int ipLen = command.length;
            Setup.Log.d(TAG, "makeCmdFmtSec Gbp i/p Size of Command : " + size + ", ipLen: " + ipLen + ", crLen: " + len);
        }

        bGbpProtocolData = new byte[size + 4];

        bGbpProtocolData[0] = curNAD_Sec;
        bGbpProtocolData[1] = curPCB_Sec;

        bGbpProtocolData[2] = HexString.hexToBuffer(Integer.toHexString(len))[0];

        for (int i = 0; i < size; i++) {
            bGbpProtocolData[i + 3] = command[i];
        }
        bGbpProtocolData = findExOr(bGbpProtocolData, size + 3);

        if (curPCB_Sec == 0x0) { // changed to sequence number as 1 in request block.
            curPCB_Sec = 0x40;
        } else {
            curPCB_Sec = 0x0; // if sequence number is 1, change back to 0 for request.
        }
        int outGngDataLen = size + 4;

        temp = new byte[outGngDataLen];
        System.arraycopy(bGbpProtocolData, 0, temp, 0, outGngDataLen);
        return (temp);
    }

    // Stores the XOR of the first len bytes at index len
    private static byte[] findExOr(byte[] data, int len) {
        int exOr = 0;
        for (int i = 0; i < len; i++) {
            exOr = (exOr ^ data[i]);
        }
        data[len] = (byte) exOr;
        return data;
    }

    /**
     * On expiry this only raises toWaitPriSCStopRecv; sendrecv then replaces returnCode with 0x06
     * when it sees the flag.
     */
    private TimerTask timeOutTask() {
        TimerTask timer = new TimerTask() {
            @Override
            public void run() {
                if (help)
                    Setup.Log.d(TAG, "Timeout Happened..........!");
                toWaitPriSCStopRecv = true;
                returnCode = READ_TIME_OUT;
            }
        };
        return timer;
    }


    /**
     * Every exchange is bounded by a 10-second timeout, set here rather than from timeOut.
     */
    private void startTimer() {
        try {
            if (help)
                Setup.Log.d(TAG, "Start the Timeout Timer");
            timer = new Timer();
            task = timeOutTask();
            timer.schedule(task, 10000);
        } catch (Exception exec) {
            returnCode = 10;
        }
    }

    /**
     * Must follow every sendrecv. Otherwise the pending task can later raise the stop flag,
     * although sendrecv clears it at its start.
     */
    private void cancelTimer() {

        try {
            if (help)
                Setup.Log.d(TAG, "Cancel the Timeout Timer");
            timer.cancel();
            task = null;
            timer = null;
        } catch (Exception exec) {
            returnCode = 10;
        }

    }

}
