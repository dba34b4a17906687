/*
 * Talks to a camera device over one TCP connection with a small framed command protocol, and turns
 * calls from app code into blocking request/reply exchanges. Each request method builds a frame
 * with createCmd, sends it while holding mLockObj, then waits on that monitor with a timeout.
 * onDataReceived, called by TCPClient for incoming bytes, parses the reply under the same lock,
 * stores the result in a field (strVersion, strVSSID, mUploadRet, mUploadResendPkgId) and wakes
 * the waiter. uploadFile drives a start step followed by numbered data packages, resending
 * whatever the device asks for, and sendUploadFinished sends the end step. getInstance and init
 * must run before any command, and menu values come back only through the listener.
 */
package com.solbetro.roprocam.wifidevice;

import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * TCPClient reports connection state and received frames through the three overridden callbacks at
 * the end, which take mLockObj so they can wake a blocked request.
 */
public class LuWiFiDataCenter implements TCPClient.TCPClientListener {
    private static final String TAG = "LuWiFiDataCenter";
    private static LuWiFiDataCenter g_wifiDataCenter;
    /**
     * Device host and port are read from the camera.wifi.host and camera.wifi.port system
     * properties, with built-in fallbacks; init passes them to the TCPClient, so a change takes
     * effect only on the next init.
     */
    public static String DEFAULTE_IP = System.getProperty("camera.wifi.host", "192.168.253.99");
    public static int DEFAULTE_port = Integer.getInteger("camera.wifi.port", 8080);

    /**
     * Frame type bytes (byte 4 of a frame) for writing and reading menu settings.
     */
    public static byte g_set_menu = 0x01;
    public static byte g_get_menu = 0x02;

    public static byte g_version = (byte)0x88;
    public static short g_version_subtype = (short)0x2001;

    public static byte g_get_devinfo = (byte)0x99;
    public static short g_subtype_get_devinfo = (short)0x3001;

    /**
     * Upload type bytes are sent as the frame type of upload commands: uploadFile picks one of the
     * first four from the file name prefix, and sendUploadFinished uses g_update_finished. The
     * three subtypes mark the start, data and end steps, and onDataReceived matches upload replies
     * by these subtypes alone.
     */
    public static byte g_data_update = 0x11;
    public static byte g_firmware_update = 0x22;
    public static byte g_audio_update = 0x33;
    public static byte g_radar_update = 0x55;
    public static byte g_update_finished = 0x66;
    public static short g_data_update_start = (short)0x5101;
    public static short g_data_update_doing = (short)0x5102;
    public static short g_data_update_end = (short)0x5103;

    /**
     * g_reset_default has the same value as g_get_menu_all_value; only the frame type (g_set_menu
     * versus g_get_menu) tells the two commands apart.
     */
    public static short g_get_menu_all_value = (short)0x100e;
    public static short g_get_menu_icon_level = (short)0x1001;
    public static short g_get_menu_auto_highway = (short)0x1002;
    public static short g_get_menu_kban_in_city = (short)0x1003;
    public static short g_get_menu_radar_speed_limit = (short)0x1004;
    public static short g_get_menu_gps_speed_limit = (short)0x1005;
    public static short g_get_menu_osl = (short)0x1006;
    public static short g_get_menu_over_speed = (short)0x1007;
    public static short g_get_menu_over_speed_tip = (short)0x1008;
    public static short g_get_menu_cat_but_line = (short)0x1009;
    public static short g_get_menu_cat_red_light = (short)0x100a;
    public static short g_get_menu_cat_camera10 = (short)0x100b;
    public static short g_get_menu_cat_mobile_camera = (short)0x100c;
    public static short g_get_menu_auto_mute = (short)0x100d;
    public static short g_reset_default = (short)0x100e;

    /**
     * Stays null until init runs; every command method except disconnect uses it without a check.
     */
    private TCPClient mTcpClient = null;
    /**
     * Monitor shared by the calling thread and the TCP callbacks: a request sends and waits on it,
     * and onDataReceived or onDeviceConnected fills a result field and calls notifyAll.
     */
    private Object mLockObj = new Object();
    /**
     * Outcome of the latest upload step, one of the LuUploadResult values. It is reset to timeout
     * before each send, so no reply, or a status byte other than 0 or 1, reads as a timeout.
     */
    private int mUploadRet = -1;
    /**
     * Package id that the device asked to receive again in its last resend reply to a data
     * package.
     */
    private short mUploadResendPkgId = 0;
    private boolean isConnected = false;

    /**
     * Cached replies from getVersion and getDeviceInfo. They keep an earlier reply when a later
     * request gets none, and disconnect clears them.
     */
    public String strVersion = null;
    public String strVSSID = null;


    //add for notify ui
    private LuWiFiDataCenterListener mListener = null;
    /**
     * Callbacks to the UI. Upload callbacks run on the thread that calls uploadFile or
     * sendUploadFinished; didLoadAllParam runs on whatever thread calls onDataReceived, while
     * mLockObj is held.
     */
    public interface LuWiFiDataCenterListener {
        public void wifiFirmwareUploadFailed(String failInfo);
        public void wifiFirmwareUploadProgress(long current_size, long total_size, boolean is_audio);
        public void wifiFirmwareUploadSucceed();
        public void didLoadAllParam(Map<String, Integer> mapParams);
    }

    /**
     * Return codes of the three upload step methods and the values held in mUploadRet.
     */
    private final int LuUploadResult_ok = 0;
    private final int LuUploadResult_timeout = -1;
    private final int LuUploadResult_resend = -2;

    /**
     * Creates the single shared instance on the first call; callers still need init before sending
     * anything.
     */
    public static LuWiFiDataCenter getInstance() {
        if (g_wifiDataCenter == null) {
            g_wifiDataCenter = new LuWiFiDataCenter();
        }
        return g_wifiDataCenter;
    }

    /**
     * Registers this object as the client's listener, so replies and connection changes come back
     * through onDataReceived and onDeviceConnected.
     */
    public void init() {
        mTcpClient  = new TCPClient("wifideviceid", DEFAULTE_IP, DEFAULTE_port, this);
    }

    public void setInterface(LuWiFiDataCenterListener lu_listener) {
        mListener = lu_listener;
    }

    /**
     * Clears isConnected, asks the client to connect, and waits up to 3 s for onDeviceConnected to
     * set the flag. After a successful connect it blocks a further 5 s before returning, so the
     * call can take about 8 s in total.
     */
    public boolean connectDevice() {
        Log.d(TAG, "try to connect wifi device");
        isConnected = false;
        synchronized (mLockObj) {
            mTcpClient.doConnect();
            try {
                mLockObj.wait(1000*3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "connect result " + isConnected);
        if (isConnected) {
            try {
                Thread.sleep(1000*5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "did sleep 5 second after connected");
        }
        return isConnected;
    }

    /**
     * Closes the socket under the lock and resets the cached replies and upload state, so a later
     * getVersion returns null until a new reply arrives. onDisconnect runs this too.
     */
    public void disconnect() {
        Log.d(TAG, "will disconnect wifi device");
        if (mTcpClient == null) {
            return;
        }
        synchronized (mLockObj) {
            mTcpClient.closeTCPSocket();
        }
        strVersion = null;
        strVSSID   = null;
        mUploadRet = -1;
        isConnected = false;
    }

    /**
     * Reads the first two bytes as a big-endian signed short; an array shorter than two bytes
     * makes ByteBuffer throw BufferUnderflowException.
     */
    public short bytesToShort(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).getShort();
    }

    /**
     * Big-endian inverse of bytesToShort: 0x1234 becomes {0x12, 0x34}.
     */
    public byte[] shortToBytes(short data) {
        return ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(data).array();
    }

    /**
     * Builds one frame: 0x40 0x40, the total length (2 bytes, big-endian), type, subtype (2 bytes,
     * big-endian), data, an XOR of every earlier byte, then CR LF. Null data is sent as a single
     * zero byte. Example: null data gives pkgSize 7+1+1+2 = 11, with bytes 0..6 as header, byte 7
     * = 0, byte 8 = XOR of bytes 0..7, and bytes 9 and 10 = 0x0d 0x0a.
     */
    public byte[] createCmd(byte type, short subType, byte data[]) {
        int dataLen = 1;
        short pkgSize;
        //data can be null...
        if (data != null) {
            dataLen = data.length;
        }
        // The length counts the whole frame, including header, checksum and tail; the (short) cast
        // limits frames to 32767 bytes, which the 1024-byte upload packages stay well under.
        pkgSize = (short) (7 + dataLen + 1 + 2); // 2 is the lenth of tailer
        byte[] pkg = new byte[pkgSize];
        pkg[0] = 0x40;
        pkg[1] = 0x40;
        pkg[2] = (byte) (pkgSize >> 8);
        pkg[3] = (byte) (pkgSize >> 0);
        pkg[4] = type;
        pkg[5] = (byte)(subType >> 8);
        pkg[6] = (byte)(subType >> 0);
        if (data == null) {
            pkg[7] = 0;
        } else {
            System.arraycopy(data, 0, pkg, 7, data.length);
        }
        byte sum = 0;
        // pkgSize - 3 is the checksum position, so the XOR covers the header and data but not the
        // tail.
        for (int i = 0; i < pkgSize - 3; i++) {
            sum ^= pkg[i];
        }
        pkg[pkgSize - 3] = sum;
        pkg[pkgSize - 2] = 0x0d;
        pkg[pkgSize - 1] = 0x0a;
        return pkg;
    }

    /**
     * Sends the version request and waits up to 1.5 s. Any notifyAll ends the wait, and on a
     * timeout the method returns whatever strVersion already held, which is null before any reply
     * and after a disconnect.
     */
    public String getVersion() {
        Log.d(TAG, "try to get device version");
        synchronized (mLockObj) {
            byte[] getVersionCmd = createCmd(g_version, g_version_subtype, null);
            mTcpClient.sendHexText(getVersionCmd);
            try {
                mLockObj.wait(1000*1+500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return strVersion;
    }

    /**
     * Same pattern for the device info reply, whose payload is stored in strVSSID; an interrupted
     * wait returns an empty string instead.
     */
    public String getDeviceInfo() {
        Log.d(TAG, "try to get device info");
        synchronized (mLockObj) {
            byte[] getDevInfoCmd = createCmd(g_get_devinfo, g_subtype_get_devinfo, null);
            mTcpClient.sendHexText(getDevInfoCmd);
            try {
                mLockObj.wait(1000*1+500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                strVSSID = "";
            }
        }
        return strVSSID;
    }

    /**
     * Sends the reset command with payload 0xAA and waits up to 3 s. It returns false only when
     * the wait is interrupted; a device that does not answer still yields true.
     */
    public boolean resetDefault() {
        boolean isok = true;
        synchronized (mLockObj) {
            byte[] payload = new byte[1];
            payload[0] = (byte)0xAA;
            byte[] resetCmd = createCmd(g_set_menu, g_reset_default, payload);
            mTcpClient.sendHexText(resetCmd);
            try {
                mLockObj.wait(1000 * 3);
            } catch (InterruptedException e) {
                e.printStackTrace();
                isok = false;
            }
            return isok;
        }
    }

    /**
     * Writes one menu setting, where subtype is one of the g_get_menu_* values. It waits up to 1 s
     * and reports no result; any frame that onDataReceived accepts ends the wait early, even
     * though no branch there reads set replies.
     */
    public void setMenuParam(short subtype, byte value) {
        synchronized (mLockObj) {
            byte[] payload = new byte[1];
            payload[0] = value;
            byte[] setCmd = createCmd(g_set_menu, subtype, payload);
            mTcpClient.sendHexText(setCmd);
            try {
                mLockObj.wait(1000*1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only sends the request and returns at once; the 13 values arrive later through
     * didLoadAllParam.
     */
    public void getMenuValues() {
        synchronized (mLockObj) {
            byte[] getMenuCmd = createCmd(g_get_menu, g_get_menu_all_value, null);
            mTcpClient.sendHexText(getMenuCmd);
        }
    }

    /**
     * First upload step. The 11-byte payload is pkgNum (2 bytes, big-endian), the 8-byte name
     * field and a flag byte; uploadFile passes 0 for the flag first and 1 on a resend. It waits up
     * to 30 s and returns ok, resend or timeout as left by onDataReceived. A fileName longer than
     * 8 bytes makes arraycopy throw.
     */
    public int startUploadContent(byte type, short pkgNum, byte[] fileName, byte fileType) {
        int ret = LuUploadResult_timeout;
        byte[] payload = new byte[2+8+1];
        payload[0] = (byte)(pkgNum >> 8);
        payload[1] = (byte)(pkgNum >> 0);
        System.arraycopy(fileName, 0, payload, 2, fileName.length);
        payload[10] = fileType;
        mUploadRet = LuUploadResult_timeout;
        synchronized (mLockObj) {
            byte[] uploadCmd = createCmd(type, g_data_update_start, payload);
            mTcpClient.sendHexText(uploadCmd);
            try {
                mLockObj.wait(1000 * 30);
            } catch (InterruptedException e) {
                e.printStackTrace();
                mUploadRet = LuUploadResult_timeout;
            }
            ret = mUploadRet;
        }
        return ret;
    }

    /**
     * Sends one data package: pkgNum and pkgId (each 2 bytes, big-endian) followed by the content,
     * then waits up to 30 s for the reply. On a resend, the device's requested id is left in
     * mUploadResendPkgId for the caller.
     */
    public int uploadContent(byte type, short pkgNum, short pkgId, byte[] fileContent) {
        int ret = LuUploadResult_timeout;
        byte[] payload = new byte[2+2+fileContent.length];
        payload[0] = (byte)(pkgNum >> 8);
        payload[1] = (byte)(pkgNum >> 0);
        payload[2] = (byte)(pkgId >> 8);
        payload[3] = (byte)(pkgId >> 0);
        System.arraycopy(fileContent, 0, payload, 2+2, fileContent.length);
        mUploadRet = LuUploadResult_timeout;
        synchronized (mLockObj) {
            byte[] uploadCmd = createCmd(type, g_data_update_doing, payload);
            mTcpClient.sendHexText(uploadCmd);
            try {
                mLockObj.wait(1000 * 30);
            } catch (InterruptedException e) {
                e.printStackTrace();
                mUploadRet = LuUploadResult_timeout;
            }
            ret = mUploadRet;
        }
        return ret;
    }

    /**
     * Sends the end step with a one-byte result and waits up to 30 s; sendUploadFinished passes 0
     * first and 1 when resending.
     */
    public int endUploadContent(byte type, byte result) {
        int ret = LuUploadResult_timeout;
        mUploadRet = LuUploadResult_timeout;
        synchronized (mLockObj) {
            byte[] payload = new byte[1];
            payload[0] = result;
            byte[] uploadCmd = createCmd(type, g_data_update_end, payload);
            mTcpClient.sendHexText(uploadCmd);
            try {
                mLockObj.wait(1000 * 30);
            } catch (InterruptedException e) {
                e.printStackTrace();
                mUploadRet = LuUploadResult_timeout;
            }
            ret = mUploadRet;
        }
        return ret;
    }

    /**
     * Sends one file as 1024-byte packages after a start command, reporting progress and outcome
     * through the listener. It returns 0 on success and -1 on a rejected path or any failure. It
     * never sends the end step; sendUploadFinished does that.
     */
    public int uploadFile(String filePath) {
        Log.d(TAG, "will upload file " + filePath);
        // Trailing slashes are stripped so that the last split segment is the file name; a path
        // without any slash is rejected.
        while (filePath.endsWith("/")) {
            filePath = filePath.substring(0, filePath.length()-1);
        }
        if (!filePath.contains("/")) {
            return -1;
        }
        File file = new File(filePath);
        if (file.isDirectory()) {
            return -1;
        }
        String[] fileNames = filePath.split("/");
        String fileNameWithTimeStamp = fileNames[fileNames.length - 1];
        // The name must be prefix_timestamp with exactly one underscore, as in data_12345678.
        if (!fileNameWithTimeStamp.contains("_")) {
            return -1;
        }
        String[] nameParts = fileNameWithTimeStamp.split("_");
        if (nameParts.length > 2) {
            return -1;
        }
        String fileName = nameParts[0];
        String timeStamp = nameParts[1];
        long totalSize = 0;
        byte[] fileNameArray = new byte[8];
        // Each of the first eight timestamp characters is sent as its digit value, so 12345678
        // becomes bytes {1,2,3,4,5,6,7,8}. A shorter timestamp or a non-digit character throws
        // from here, before the try block.
        for (int i = 0; i < 8; i++) {
            fileNameArray[i] = (byte) Integer.parseInt(timeStamp.substring(i, i+1));
        }

        long filelength = file.length();
        // Ceiling division into 1024-byte packages: 2500 bytes gives 2, and because 2*1024 = 2048
        // < 2500 the count becomes 3.
        short pkgNum = (short)(filelength/1024);
        if (pkgNum * 1024 < filelength) {
            pkgNum += 1;
        }
        //judge type
        byte fileType = g_data_update;
        // A name without one of these prefixes keeps the g_data_update default.
        if (fileNameWithTimeStamp.startsWith("data_")) {
            fileType = g_data_update;
        } else if (fileNameWithTimeStamp.startsWith("prog_")) {
            fileType = g_firmware_update;
        } else if (fileNameWithTimeStamp.startsWith("audio_")) {
            fileType = g_audio_update;
        } else if (fileNameWithTimeStamp.startsWith("radar_")) {
            fileType = g_radar_update;
        }
        //start to upload
        Log.d(TAG, "will start upload with pkgnum " + pkgNum + " pkgType " + fileType);
        int ret = startUploadContent(fileType, pkgNum, fileNameArray, (byte)0);
        // The device may ask for the start command again any number of times; each retry sets the
        // flag byte to 1.
        while (ret == LuUploadResult_resend) {
            Log.d(TAG, "重发 0x5101");
            ret = startUploadContent(fileType, pkgNum, fileNameArray, (byte)1);
        }
        if (ret == LuUploadResult_timeout) {
            Log.d(TAG, "upload failed...");
            //did send faile;
            if (mListener != null) {
                mListener.wifiFirmwareUploadFailed("发送 0x5101 指令超时");
            }
            return -1;
        }
        //表示起始命令发送成功了, 开始发送数据包
        long packageBodySize = 1024;
        RandomAccessFile randomFile = null;
        // The progress callback always passes is_audio as false here, including for audio files.
        if (mListener != null) {
            mListener.wifiFirmwareUploadProgress(0, filelength, false);
        }
        try {
            randomFile = new RandomAccessFile(file, "r");
            byte[] byteArray = new byte[(int) packageBodySize];
            int i = 0;
            // Each package carries the bytes just read: 1024, or fewer for the last one.
            int readLen;
            // i is the id of the package held in byteArray and always matches the file offset
            // i*1024, which the resend path depends on.
            while ((readLen = randomFile.read(byteArray)) != -1) {
                byte[] d = java.util.Arrays.copyOf(byteArray, readLen);
                short pkgId = (short)i;
                ret = uploadContent(fileType, pkgNum, pkgId, d);
                if (ret == LuUploadResult_resend) {
                    Log.d(TAG, "重发 0x5102 pkgId = " + i + " resend pkgId = " + mUploadResendPkgId);
                    // continue reading from the package the device asked for
                    i = mUploadResendPkgId;
                    // A request for id 5 seeks to byte 5120, so the next read returns that
                    // package, and i is not incremented, so it goes out again as id 5.
                    randomFile.seek(i * packageBodySize);
                    continue;
                }
                if (ret == LuUploadResult_timeout) {
                    Log.d(TAG, "upload failed...");
                    //did send faile;
                    if (mListener != null) {
                        mListener.wifiFirmwareUploadFailed(String.format("发送 0x5102 pkgId %d 指令超时", pkgId));
                    }
                    randomFile.close();
                    return -1;
                }
                Log.d(TAG, "did upload pkgid " + i + " pkgNum " + pkgNum);
                i++;
                // Keeps i in short range so it matches the (short) pkgId sent on the wire.
                i = (short)i;
                // totalSize adds every acknowledged package, including packages reread after a
                // resend.
                totalSize += d.length;
                if (mListener != null) {
                    mListener.wifiFirmwareUploadProgress(totalSize, filelength, false);
                }
            }
            randomFile.close();
        } catch (Exception e) {
            // a missing file or a failed read or seek ends the upload as failed
            e.printStackTrace();
            if (randomFile != null) {
                try {
                    randomFile.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if (mListener != null) {
                mListener.wifiFirmwareUploadFailed(e.toString());
            }
            return -1;
        }
        if (mListener != null) {
            mListener.wifiFirmwareUploadSucceed();
        }
        return 0;
    }

    /**
     * Ends an upload session with type g_update_finished, retrying with result 1 while the device
     * asks for a resend, and reports a timeout through the listener. Returns 0 or -1.
     */
    public int sendUploadFinished() {
        int ret = endUploadContent(g_update_finished, (byte)0x00);
        while (ret == LuUploadResult_resend) {
            Log.d(TAG, "重发 0x5103");
            ret = endUploadContent(g_update_finished, (byte)0x01);
        }
        if (ret == LuUploadResult_timeout) {
            Log.d(TAG, "upload failed...");
            //did send faile;
            if (mListener != null) {
                mListener.wifiFirmwareUploadFailed("发送 0x5103 指令超时");
            }
            return -1;
        }
        return 0;
    }

    /**
     * Parses one received frame under mLockObj, stores its result for the waiting request and
     * wakes it. A frame that fails a length, header or tail check, or whose payload is too short
     * for its branch, returns before notifyAll, so the waiter runs into its timeout.
     */
    @Override
    public void onDataReceived(byte data[]) {
        synchronized (mLockObj) {
            // Seven bytes cover the header fields read below.
            if (data == null || data.length < 2+2+2+1) {
                return;
            }
            // The two 0x40 marker bytes and the 0x0d before the last byte must match what
            // createCmd writes.
            boolean isWrong = (data[0] != 0x40)
                         || (data[1] != 0x40)
                         || (data[data.length-2] != 0x0d);
            if (isWrong) {
                //invalid
                return;
            }
            int pkgLen;
            int pkgType;
            int pkgSubType;
            //sumpkglenth;
            byte[] pkg_len = new byte[2];
            pkg_len[0] = data[2];
            pkg_len[1] = data[3];
            pkgLen = ByteBuffer.wrap(pkg_len).order(ByteOrder.BIG_ENDIAN).getShort();

            //type;
            pkgType = data[4];
            byte[] t_sub = new byte[2];
            t_sub[0] = data[5];
            t_sub[1] = data[6];
            pkgSubType = ByteBuffer.wrap(t_sub).order(ByteOrder.BIG_ENDIAN).getShort();

            // The payload length is the frame length minus 7 header, 1 checksum and 2 tail bytes:
            // a 5-character version reply has pkgLen 15 and dataLen 5. A negative length, or one
            // running past the received bytes, drops the frame.
            int dataLen = pkgLen - 10;
            if (dataLen < 0 || 7 + dataLen > data.length) {
                //invalid
                return;
            }
            byte[] pkgData = new byte[dataLen];
            System.arraycopy(data, 7, pkgData, 0, pkgData.length);

            Log.d(TAG, String.format("data lenth %d type 0x%x subtype 0x%x", pkgLen, (byte) pkgType, (short) pkgSubType));

            // Version and device info replies are matched by both type and subtype, and their
            // payload is decoded as UTF-8.
            if (pkgType == g_version && pkgSubType == g_version_subtype) {
                // did recieved get version..
                // full version ....
                try {
                    strVersion = new String(pkgData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    strVersion = null;
                }
                Log.d(TAG, "is version cmd " + strVersion);
            } else if (pkgType == g_get_devinfo && pkgSubType == g_subtype_get_devinfo) {
                //wifi Name
                try {
                    strVSSID = new String(pkgData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    strVSSID = "";
                }
                Log.d(TAG, "is devinfo cmd " + strVSSID);
            } else if (pkgType == g_get_menu && pkgSubType == g_get_menu_all_value) {
                //got all value
                if (pkgData.length < 13) {
                    return;
                }
                // The 13 payload bytes map in order to the LuRTSPParamModel keys, each
                // sign-extended to int, so a byte 0xFF arrives as -1.
                Map<String, Integer> tmpMap = new HashMap<String, Integer>();
                tmpMap.put(LuRTSPParamModel.g_wifi_icon_level, (int)pkgData[0]);
                tmpMap.put(LuRTSPParamModel.g_wifi_auto_highway, (int)pkgData[1]);
                tmpMap.put(LuRTSPParamModel.g_wifi_kban_in_city, (int)pkgData[2]);
                tmpMap.put(LuRTSPParamModel.g_wifi_radar_speed_limit, (int)pkgData[3]);
                tmpMap.put(LuRTSPParamModel.g_wifi_gps_speed_limit, (int)pkgData[4]);
                tmpMap.put(LuRTSPParamModel.g_wifi_osl, (int)pkgData[5]);
                tmpMap.put(LuRTSPParamModel.g_wifi_over_speed, (int)pkgData[6]);
                tmpMap.put(LuRTSPParamModel.g_wifi_over_speed_tip, (int)pkgData[7]);
                tmpMap.put(LuRTSPParamModel.g_wifi_cat_but_line, (int)pkgData[8]);
                tmpMap.put(LuRTSPParamModel.g_wifi_cat_red_light, (int)pkgData[9]);
                tmpMap.put(LuRTSPParamModel.g_wifi_cat_camera10, (int)pkgData[10]);
                tmpMap.put(LuRTSPParamModel.g_wifi_cat_mobile_camera, (int)pkgData[11]);
                tmpMap.put(LuRTSPParamModel.g_wifi_auto_mute, (int)pkgData[12]);

                //notify
                if (mListener != null) {
                    mListener.didLoadAllParam(tmpMap);
                }
            } else if (pkgSubType == g_data_update_start) {
                if (pkgData.length < 3) {
                    return;
                }
                // Upload replies are matched by subtype only, whatever their type. In a start
                // reply, byte 2 is the status: 0 sets ok, 1 sets resend, and any other value
                // leaves the timeout value set before sending.
                if (pkgData[2] == 0x00) {
                    mUploadRet = LuUploadResult_ok;
                } else if (pkgData[2] == 0x01) {
                    mUploadRet = LuUploadResult_resend;
                }
            } else if (pkgSubType == g_data_update_doing) {
                if (pkgData.length < 3) {
                    return;
                }
                // Bytes 0-1 name the package the device refers to; the id is kept only when the
                // status asks for a resend.
                byte[] idBytes = new byte[2];
                idBytes[0] = pkgData[0];
                idBytes[1] = pkgData[1];
                short sContentId = ByteBuffer.wrap(idBytes).order(ByteOrder.BIG_ENDIAN).getShort();
                if (pkgData[2] == 0x00) {
                    mUploadRet = LuUploadResult_ok;
                } else if (pkgData[2] == 0x01) {
                    mUploadRet = LuUploadResult_resend;
                    mUploadResendPkgId = sContentId;
                }
            } else if (pkgSubType == g_data_update_end) {
                if (pkgData.length < 1) {
                    return;
                }
                // The end reply carries its status in byte 0.
                if (pkgData[0] == 0x00) {
                    mUploadRet = LuUploadResult_ok;
                } else if (pkgData[0] == 0x01) {
                    mUploadRet = LuUploadResult_resend;
                }
            }
            // Reached for every accepted frame, including ones no branch handled, so it can also
            // end a wait that belongs to a different request.
            mLockObj.notifyAll();
        }
    }

    /**
     * Records the connect outcome and wakes connectDevice, which reads isConnected after its wait.
     */
    @Override
    public void onDeviceConnected(boolean connected) {
        synchronized (mLockObj) {
            isConnected = connected;
            mLockObj.notifyAll();
        }
    }

    /**
     * A disconnect reported by TCPClient resets the same state as an explicit disconnect call.
     */
    @Override
    public void onDisconnect() {
        disconnect();
    }
}
