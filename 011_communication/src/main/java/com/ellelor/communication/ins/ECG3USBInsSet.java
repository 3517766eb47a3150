/*
 * Drives a USB-connected ECG recorder through a request/reply byte protocol. It runs the
 * identification handshake, reads device information, and pulls each recorded file off the device
 * as two parts. Each file is saved in the app's ECGUSB folder and run through offline analysis
 * before results go to the app. Requests are framed as 0xAB plus a command byte and sent through
 * the protocol object; replies arrive in haveNewData, which dispatches on the reply code and
 * usually sends the next request. A sync therefore chains askFileInfo, askData windows for the
 * .txt part and then the .DAT part, deleteFile, and a status reply that either loops back to
 * askFileInfo or ends the device phase. Finished names go into a queue that a background thread
 * drains through filterNextFile, which sends the finish notice and resets all sync fields once the
 * device has no more files; those fields are read and written from the reply callback, the timer
 * thread and that filter thread.
 */
package com.ellelor.communication.ins;

import android.content.Context;
import android.text.TextUtils;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.ecg.ECGOffline;
import com.ellelor.communication.base.protocol.ECGUSBCommProtocol;
import com.ellelor.communication.cloud.report.ErrorReporter;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the NewDataCallback of its own protocol object, so parsed device replies come back into
 * haveNewData on this instance.
 */
public class ECG3USBInsSet extends IdentifyIns implements NewDataCallback {
    /**
     * Device type string from the constructor; it is echoed in every callback, connection-state
     * change and error report this class sends.
     */
    private String type = "";
    private String userName = "";
    // 以下变量为文件同步时所用到的变量
    // 设备端是否还有待同步的文件
    private boolean lastFile = false;
    // SDCard总内存
    private long totalMem = 0;
    // SDCard剩余内存
    private long leftMem = 0;
    // 文件长度字段的字节数
    private int fileCount = 0;
    // A类型文件的长度
    private long fileLengthA = 0;
    // B类型文件的长度
    private long fileLengthB = 0;
    // 滤波线程
    private static Thread syncThread = null;
    // 应用与单片机之间的通讯对象
    private ECGUSBCommProtocol protocol;
    // 应用的上下文环境
    private Context context;
    // 设备的MAC地址
    String mac = "";
    // 连接状态回调对象
    BaseCommCallback baseCallback;
    /**
     * App-facing callback; every progress, error, IDPS and result notice in this class goes
     * through its onNotify.
     */
    private InsCallback insCallback;
    /**
     * Transport handed to the protocol at construction; this class uses it directly only to
     * disconnect when certification fails.
     */
    private BaseComm comm;
    // 单片机是否处于忙状态
    private boolean busy = false;
    // 文件名称
    private String fileName = "";
    // 已发送的偏移量
    private long sentOffset = 0;
    // 文件的总包数
    private long totalPackets = 0;
    // 文件类型，目前包括A类型和B类型
    private byte fileType = 0xB;
    // 同步进度
    private float syncProgress = 0.0f;
    // 存放文件的缓存区
    private byte[] dataBuffer = new byte[50000000]; // 文件的缓冲区
    // 缓存区中已有数据长度的游标
    private int bufferLength = 0; // 已经放入的数据长度
    // 上个数据包的编号
    private long lastPacketIndex = 0;
    // 删除文件/格式化SDCard的超时定时器
    private Timer timer;
    // 超时定时器任务
    private TimerTask timerTask;
    // 本次请求的包数
    private long requestedLength = 0;
    // SDCard已用容量的一半
    private long halfCapacity = 0;
    // 设备端文件已同步完，等待滤波完成
    private boolean waitingSync = false;
    /**
     * Share of overall progress each file contributes, keyed by the file's start name; stored when
     * the .txt part finishes and added to syncProgress by addProgress after that file is filtered.
     */
    private LinkedHashMap<String, Float> progressMap = new LinkedHashMap<String, Float>();
    // 存放等待滤波程序运行的文件名
    private LinkedBlockingQueue<String> pendingFiles = new LinkedBlockingQueue<String>();
    /**
     * Every name queued in the current sync; queueFileAndSync checks it so a name is offered to
     * pendingFiles at most once until resetState clears both queues.
     */
    private LinkedBlockingQueue<String> syncedFiles = new LinkedBlockingQueue<String>();
    /**
     * Offline ECG analysis library; filterNextFile feeds it each .DAT buffer and reads its result
     * arrays back.
     */
    private ECGOffline offlineAnalyser;
    /**
     * One entry per filtered file, added by recordOfflineFile; null until the first file is
     * recorded, sent as offline_datas by finishSync, then set back to null by resetState.
     */
    private JSONArray offlineJson = null;

    /**
     * 构造函数
     * 
     * @param userName
     *            用户名
     * @param com
     *            通讯对象Communication
     * @param con
     *            应用的上下文环境
     * @param m
     *            设备的Mac地址
     * @param t
     *            设备类型
     * @param bc
     *            连接状态回调对象
     * @param ic
     *            回调的对象实例
     */
    public ECG3USBInsSet(String userName, BaseComm com, Context con, String m, String t, BaseCommCallback bc,
            InsCallback ic) {
        this.userName = userName;
        comm = com;
        // The protocol is created with this instance as its data callback before super.initInsSet,
        // so the parent receives the live protocol object.
        protocol = new ECGUSBCommProtocol(comm, this);
        context = con;
        mac = m;
        type = t;
        insCallback = ic;
        baseCallback = bc;
        offlineAnalyser = new ECGOffline(); // ECG离线数据分析库
        super.initInsSet(ic, m, t, com, protocol, context);
    }

    public void identify() {
        // The reply timeout is armed before the request goes out, so even a fast reply finds it
        // pending; 0xFB, 0xFD and 0xFE are the reply codes that haveNewData handles and passes to
        // stopCommandTimeout.
        startCommandTimeout(0xFA, 4000L, 0xFB, 0xFD, 0xFE);

        byte[] data = buildIdentifyRequest((byte) 0xAB);
        protocol.packageData(data);
    }

    // 得到设备基本信息IDPS的请求
    public void getIdps() {
        Log.p(ECG3USBInsSet.class.getSimpleName(), Log.Level.INFO, "getIdps");
        byte[] data = new byte[2];
        data[0] = (byte) 0xAB;
        data[1] = (byte) 0xB0; // ECG_REQ_IDPS
        protocol.packageData(mac, data);
        // Unlike identify, the timeout is armed after the request; the 0xB0 reply is parsed into
        // the action_get_idps notice.
        startCommandTimeout(ECG3USBInsSet.Command.GetIDPS_Success.code, 4000L, ECG3USBInsSet.Command.GetIDPS_Success.code);
    }

    // syncData()方法与askFileInfo()方法
    // 在askFileInfo得到单片机的回复后，启动了同步数据的过程，askData()方法为接收数据请求
    // 单片机回复后，直到同步过程完成
    /**
     * Synchronous data the first step time to get file information only need
     * actively call
     *
     */
    public void syncData() {
        // busy stays true from askFileInfo until a status reply, a delete timeout or an aborting
        // error clears it, so a call during that span only logs.
        if (!busy) {
            askFileInfo();
        }
        else {
            Log.w(ECG3USBInsSet.class.getSimpleName(), "busy");
        }
    }

    /**
     * Set the file type
     *
     * @param type
     */
    private void setFileType(byte type) {
        // Switching parts resets the send window, buffer cursor and expected packet index, then
        // recomputes totalPackets as a ceiling division of that part's length by 2048; a type
        // other than 0xA or 0xB keeps the previous totalPackets.
        fileType = type;
        sentOffset = 0;
        bufferLength = 0;
        lastPacketIndex = 0;

        if (type == 0xB) {
            // Example: fileLengthB 5000 gives 5000 / 2048 = 2 with remainder 904, so 3 packets,
            // while 4096 gives exactly 2.
            if (fileLengthB % 2048 == 0) {
                totalPackets = fileLengthB / 2048;
            }
            else {
                totalPackets = fileLengthB / 2048 + 1;
            }
        }
        else if (type == 0xA) {
            if (fileLengthA % 2048 == 0) {
                totalPackets = fileLengthA / 2048;
            }
            else {
                totalPackets = fileLengthA / 2048 + 1;
            }
        }
    }

    private void askFileInfo() {
        // busy is set before the request, and the previous file's sizes are cleared so a short or
        // rejected reply cannot reuse them; fileName is left as is, so queueFileAndSync still sees
        // the name of the file just finished.
        busy = true;
        lastFile = false;
        totalMem = 0;
        leftMem = 0;
        fileCount = 0;
        fileLengthA = 0;
        fileLengthB = 0;

        Log.p(ECG3USBInsSet.class.getSimpleName(), Log.Level.INFO, "askFileInfo");
        byte[] data = new byte[2];
        data[0] = (byte) 0xAB;
        data[1] = (byte) 0xB1; // ECG_REQ_ASK_FILE_INFO
        protocol.packageData(mac, data);
        // Keyed on the 0xB1 request and cleared by the 0xB2 file-info reply.
        startCommandTimeout(Command.AskFileInfo_Success.code, 4000L, Command.ReceiveFileInfo_Success.code);
    }

    private void askData(byte type, long offset, long length, long offest2) {
        Log.p(ECG3USBInsSet.class.getSimpleName(), Log.Level.INFO, "askData", type, offset, length, offest2);
        requestedLength = length;
        byte[] data = new byte[9];
        data[0] = (byte) 0xAB;
        data[1] = (byte) 0xB3; // ECG_REQ_ASK_DATA
        data[2] = type;
        // Offset, length and the second offset each go out as two big-endian bytes, so only their
        // low 16 bits reach the device: offset 300 is sent as 0x01 0x2C, and 70000 would arrive as
        // 4464.
        data[3] =(byte)((offset >> 8) & 0xFF); //提取出高8位
        data[4] = (byte) (offset & 0xFF);
        data[5] = (byte)((length>> 8) & 0xFF); 
        data[6] = (byte) (length & 0xFF);
        data[7] = (byte)((offest2 >> 8) & 0xFF); 
        data[8] = (byte) (offest2 & 0xFF);
        protocol.packageData(mac, data);
        // Every packet of a window is a 0xB3 reply, so the same code arms and clears this timeout.
        startCommandTimeout(Command.ReceiveData.code, 4000L, Command.ReceiveData.code);
    }

    /**
     * command:AB B5
     */
    private void deleteFile() {
        Log.p(ECG3USBInsSet.class.getSimpleName(), Log.Level.INFO, "deleteFile");
        byte[] data = new byte[2];
        data[0] = (byte) 0xAB;
        data[1] = (byte) 0xB5; // ECG_REQ_DELETE_FILE
        protocol.packageData(mac, data);
        // A delete runs two timeouts: the shared command timeout and this class's own Timer, whose
        // task treats a 10000 ms duration as a delete timeout and moves on to the next file.
        startCommandTimeout(Command.DeleteFile_ACK.code, 10000L, Command.DeleteFile_ACK.code);
        startTimeout(10000L);
    }

    /**
     * command：AB + type
     */
    private void sendAck(byte type) {
        Log.p(ECG3USBInsSet.class.getSimpleName(), Log.Level.INFO, "ack", type);
        byte[] data = new byte[2];
        data[0] = (byte) 0xAB;
        data[1] = type;
        // Acknowledgements go through packageDataAsk without the MAC argument and arm no timeout.
        protocol.packageDataAsk(data);
    }

    /**
     * send transmit control command
     */
    private void transmitControl(int controlType) {
        Log.p(ECG3USBInsSet.class.getSimpleName(), Log.Level.INFO, "transmitControl");
        byte[] data = new byte[3];
        data[0] = (byte) 0xAB;
        data[1] = (byte) 0xB6; // ECG_REQ_TRANSMIT_CONTROL
        // Only the low byte of controlType is sent; the 0xB4 error handler sends 0x01.
        data[2] = (byte) (controlType & 0xFF);
        protocol.packageData(mac, data);
    }

    /**
     * 删除目录及其下的所有文件
     * 
     * @param file
     */
    private boolean deleteDirectory(File file) {
        // recursive deletion
        boolean success = false;
        // Each subdirectory is emptied through recursion and each file deleted; the first failure
        // returns false at once. Otherwise the result is that of the last deletion, so a directory
        // with no entries returns false.
        for (File f : file.listFiles()) {
            if (f.isDirectory()) {
                success = deleteDirectory(f); // recursive deletion
                if (!success) return success;
            }
            else {
                success = f.delete();
                if (!success) return success;
            }
        }
        return success;
    }

    public void deleteAll() {
        Log.p(ECG3USBInsSet.class.getSimpleName(), Log.Level.INFO, "deleteAll");
        // Deletion runs on a new thread and its result is reported as delete_result under
        // action_delete_data; no request is sent to the device.
        new Thread(new Runnable() {

            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("delete_result", deleteDirectory(getDataDirectory()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                insCallback.onNotify(mac, type, "action_delete_data", json.toString());
            }
        }).start();
    }

    public void formatSDCard() {
        Log.p(ECG3USBInsSet.class.getSimpleName(), Log.Level.INFO, "formatSDCard");
        byte[] data = new byte[2];
        data[0] = (byte) 0xAB;
        data[1] = (byte) 0xB8; // ECG_REQ_FORMAT_SDCARD
        protocol.packageData(mac, data);
        // Keyed on the 0xB8 request and cleared by the 0xB7 status reply; the local Timer's 120000
        // ms task reports a format timeout as connection state 2.
        startCommandTimeout(Command.Format_ACK.code, 120000L, Command.Device_status.code);
        startTimeout(120000L);
    }

    public void destroy() {
        // The local timer is cancelled first so its task cannot fire into the cleared callbacks;
        // the protocol is destroyed before its reference is dropped.
        cancelTimeout();
        baseCallback = null;
        insCallback = null;
        context = null;
        if (protocol != null) {
            protocol.destroy();
        }
        protocol = null;
    }

    @Override
    public void haveNewDataUuid(String UUIDString, byte[] data) {
    }

    @Override
    public void haveNewData(int tableIndex, int tableValue, byte[] data) {
        // tableIndex is the reply code; a code with no Command entry maps to Unknown.
        ECG3USBInsSet.Command command = ECG3USBInsSet.Command.fromCode(tableIndex);
        // The pending timeout for this code is stopped before dispatch, including for replies that
        // then fail validation.
        stopCommandTimeout(tableIndex);
        JSONObject json = new JSONObject();
        switch (command) {
        case Verification_Feedback:
            // 添加密钥部分
            byte dataFinalKey[] = buildCertificationResponse(data, "ECG3", (byte) 0xAB);

            // The certification answer gets its own timeout, code 0xFC, cleared by the success or
            // failure reply.
            startCommandTimeout(0xFC, 4000L, 0xFD, 0xFE);

            protocol.packageData(dataFinalKey);
            break;
        case Verification_Success:
            // State 1 reports the link as connected, and only then is the protocol marked as
            // identified.
            baseCallback.onConnectionStateChange(mac, type, 1, 0, null);
            protocol.setIdentified(true);
            break;
        case Verification_Failed:
            comm.disconnect(mac);
            reportError(1011, "certification", "FE");
            break;
        case GetIDPS_Success:
            // Reply layout: five 16-byte text fields at offsets 0, 16, 32, 48 and 64, then three
            // firmware bytes at 80 and three hardware bytes at 83, so at least 86 bytes are read.
            byte[] protocolStringBytes = new byte[16];
            byte[] accessoryNameBytes = new byte[16];
            byte[] accessoryManufactureBytes = new byte[16];
            byte[] accessoryModeBytes = new byte[16];
            byte[] accessorySerialNumberBytes = new byte[16];
            byte[] accessoryFirmwareVersionBytes = new byte[3];
            byte[] accessoryHardwareVersionBytes = new byte[3];
            System.arraycopy(data, 0, protocolStringBytes, 0, protocolStringBytes.length);
            System.arraycopy(data, 16, accessoryNameBytes, 0, accessoryNameBytes.length);
            System.arraycopy(data, 32, accessoryManufactureBytes, 0, accessoryManufactureBytes.length);
            System.arraycopy(data, 48, accessoryModeBytes, 0, accessoryModeBytes.length);
            System.arraycopy(data, 64, accessorySerialNumberBytes, 0, accessorySerialNumberBytes.length);
            System.arraycopy(data, 80, accessoryFirmwareVersionBytes, 0, accessoryFirmwareVersionBytes.length);
            System.arraycopy(data, 83, accessoryHardwareVersionBytes, 0, accessoryHardwareVersionBytes.length);

            String protocolString = "";
            String accessoryName = "";
            String manufactureString = "";
            String modeString = "";
            String serial = "";
            String firmware = "";
            String hardware = "";
            try {
                protocolString = bytesToString(protocolStringBytes);
                accessoryName = bytesToString(accessoryNameBytes);
                manufactureString = bytesToString(accessoryManufactureBytes);
                modeString = bytesToString(accessoryModeBytes);
                serial = bytesToString(accessorySerialNumberBytes);
                // Each version byte is printed as a character, so the bytes '1', '0', '2' give
                // 1.0.2.
                firmware = String.format("%c.%c.%c", accessoryFirmwareVersionBytes[0],
                        accessoryFirmwareVersionBytes[1], accessoryFirmwareVersionBytes[2]);
                hardware = String.format("%c.%c.%c", accessoryHardwareVersionBytes[0],
                        accessoryHardwareVersionBytes[1], accessoryHardwareVersionBytes[2]);

                json.put("protocolstring", protocolString);
                json.put("accessoryname", accessoryName);
                json.put("manufacture", manufactureString);
                json.put("modenumber", modeString);
                json.put("serialnumber", serial);
                json.put("firmwareversion", firmware);
                json.put("hardwareversion", hardware);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            insCallback.onNotify(mac, type, "action_get_idps", json.toString());
            break;
        case ReceiveFileInfo_Success:
            // At least 11 bytes must arrive and byte 9 must be 0x02, otherwise the sync stops with
            // error 505 and busy is cleared so syncData can be called again.
            if (data.length < 11 || (data[9] & 0xFF) != 0x02) {
                notifyError(505);
                reportError(2001, "B2 full data length error", "B2");
                busy = false;
                return;
            }
            // A non-zero byte 0 means the device holds another file after this one;
            // queueFileAndSync uses it to decide whether to loop.
            lastFile = (data[0] & 0xFF) != 0 ? true : false;
            // Bytes 1 to 4 and 5 to 8 are big-endian 32-bit values for the card's total and free
            // space; free space above total is rejected with 506.
            totalMem = ((data[1] & 0xFF) << 24) + ((data[2] & 0xFF) << 16) + ((data[3] & 0xFF) << 8) + (data[4] & 0xFF);
            leftMem = ((data[5] & 0xFF) << 24) + ((data[6] & 0xFF) << 16) + ((data[7] & 0xFF) << 8) + (data[8] & 0xFF);

            if (totalMem < leftMem) {
                notifyError(506);
                reportError(2001, "totalMem less than leftMem", "B2");
                busy = false;
                return;
            }

            // Byte 10 is the width in bytes of each length field; the A length starts at byte 11
            // and the B length right after it, so both fit only if the reply holds 11 + 2 *
            // fileCount bytes.
            fileCount = data[10] & 0xFF;

            if (data.length < 11 + 2 * fileCount) {
                notifyError(505);
                reportError(2001, "B2 file length field error", "B2");
                busy = false;
                return;
            }

            // Lengths are assembled big-endian: with fileCount 2 and bytes 0x01 0x00 the A length
            // is 256, and the B bytes start at index 13.
            for (int i = 0; i < fileCount; i++) {
                fileLengthA += (data[11 + i] & 0xFF) << (8 * (fileCount - 1 - i));
                fileLengthB += (data[11 + fileCount + i] & 0xFF) << (8 * (fileCount - 1 - i));
            }

            // halfCapacity is fixed by the first file-info reply of a sync and only cleared by
            // resetState; with 1000 total and 400 free it is 300.
            if (halfCapacity == 0)
                halfCapacity = (totalMem - leftMem) / 2;

            // A file with an empty part, or a .txt part shorter than the 7 bytes read for its
            // start name plus the 7 read for its end name, is not fetched; it is deleted on the
            // device and the status reply moves the sync on.
            if ((fileLengthB == 0) || (fileLengthA == 0)) {
                reportError(2001, "BLength = " + fileLengthB + " ALength = " + fileLengthA, "B2");
                deleteFile();
                return;
            }
            else if (fileLengthB < 14) {
                Log.w(ECG3USBInsSet.class.getSimpleName(), "File B length error, not full!");
                reportError(2001, "File B length less than 14", "B2");
                deleteFile();
                return;
            }

            // Transfer starts with the 0xB part because buildFileName sets fileName only while
            // saving that part and the 0xA part reuses it; the first window asks for at most 100
            // packets.
            setFileType((byte) 0xB);
            if (totalPackets < 100) {
                askData(fileType, sentOffset, totalPackets, 0);
            }
            else {
                askData(fileType, sentOffset, 100, 0);
            }
            break;
        case ReceiveData:
            // Reply layout: byte 0 is the part type, bytes 1 and 2 the big-endian packet index,
            // the rest payload.
            if (data.length < 3) {
                reportError(2001, "B3 data length error", "B3");
                return;
            }
            // Packets must arrive in order from index 0; any gap or repeat clears busy and sends
            // no further request.
            if (lastPacketIndex != ((data[1] & 0xFF) << 8) + (data[2] & 0xFF)) {
                Log.e(ECG3USBInsSet.class.getSimpleName(),
                        "Package Index error!  lastIndex = " + lastPacketIndex + " currentPacketIndex = "
                        + (((data[1] & 0xFF) << 8) + (data[2] & 0xFF)));
                reportError(2001, "Package Index error!  lastIndex = " + lastPacketIndex + " currentPacketIndex = "
                        + ((data[1] & 0xFF) << 8) + (data[2] & 0xFF), "B3");
                busy = false;
                return;
            }
            else {
                lastPacketIndex++;
            }
            // Each accepted packet adds 50 / halfCapacity to the progress value; with halfCapacity
            // 300 that is about 0.167 per packet.
            syncProgress += (float) 50 / (float) halfCapacity;
            notifyProgress(syncProgress);

            // The three header bytes are dropped; a payload that would run past the end of the
            // 50,000,000-byte buffer reports 505 and is discarded without requesting more.
            byte[] targetData = ByteBufferUtil.bufferCut(data, 3, data.length - 3);
            if (targetData.length > dataBuffer.length - bufferLength) {
                notifyError(505);
                reportError(2001, "B3 data exceeds buffer", "B3");
                return;
            }
            appendData(targetData);
            // lastPacketIndex now counts packets received, so equality with totalPackets means the
            // whole part is in the buffer.
            if (totalPackets == lastPacketIndex) {
                Log.v(ECG3USBInsSet.class.getSimpleName(), "transmit finish " + totalPackets);
                // saveDataToFile swallows write errors, so comparing the saved file's size with
                // bufferLength is what catches a failed or short write, reported as error 1.
                saveDataToFile();
                if (new File(getDataDirectory(), buildFileName(dataBuffer)).length() != bufferLength) {
                    notifyError(0x0001);
                    busy = false;
                    return;
                }
                // After the .txt part, its last 7 bytes are turned into a name the way
                // buildFileName uses the first 7: two big-endian bytes written in decimal, then
                // five bytes through int2String.
                if (data[0] == 0xB) {
                    File file = new File(getDataDirectory(), buildFileName(dataBuffer));
                    String AFileName = "";
                    try {
                        InputStream is = new FileInputStream(file);
                        // A read or format failure is swallowed and leaves AFileName empty.
                        byte[] fileBuffer = new byte[(int) file.length()];
                        is.read(fileBuffer);
                        is.close();
                        AFileName = String.format("%s%s%s%s%s%s",
                                String.valueOf(((fileBuffer[fileBuffer.length - 7] & 0xFF) * 256
                                        + (fileBuffer[fileBuffer.length - 6] & 0xFF))),
                                ByteBufferUtil.int2String(fileBuffer[fileBuffer.length - 5] & 0xFF),
                                ByteBufferUtil.int2String(fileBuffer[fileBuffer.length - 4] & 0xFF),
                                ByteBufferUtil.int2String(fileBuffer[fileBuffer.length - 3] & 0xFF),
                                ByteBufferUtil.int2String(fileBuffer[fileBuffer.length - 2] & 0xFF),
                                ByteBufferUtil.int2String(fileBuffer[fileBuffer.length - 1] & 0xFF));
                        System.gc();
                    } catch (Exception e) {
                    }
                    // When the end name equals the start name, the .DAT part is not fetched and
                    // the file is deleted on the device.
                    if (fileName.equals(AFileName)) {
                        reportError(2001, "file start eq end", "B3");
                        deleteFile();
                        return;
                    }
                    // This file's share is 50 * (lengthB + lengthA) / (halfCapacity * 2048);
                    // lengths 4096 and 204800 with halfCapacity 300 give 17, which addProgress
                    // adds after filtering.
                    float progress = (float) (50 * (fileLengthB + fileLengthA) / (double) (halfCapacity * 2048));
                    Log.e(ECG3USBInsSet.class.getSimpleName(),
                            "fileName ---> " + fileName + " progress ----->" + progress);
                    progressMap.put(fileName, progress);
                    // Switching to 0xA resets the window and packet index, so the .DAT request
                    // starts again at offset 0.
                    setFileType((byte) 0xA);
                    if (totalPackets < 100) {
                        askData(fileType, sentOffset, totalPackets, 0);
                    }
                    else {
                        askData(fileType, sentOffset, 100, 0);
                    }
                }
                else if (data[0] == 0xA) {
                    // Once the .DAT part is saved the device is told to delete the file; its 0xB7
                    // status reply then queues the file for filtering.
                    deleteFile();
                }
            }
            else if (sentOffset + 100 - 1 == ((data[1] & 0xFF) << 8) + (data[2] & 0xFF)) { // 可以继续发送
                sentOffset += 100;
                if (totalPackets - sentOffset < 100) { // 剩余数据小于100个包
                    askData(fileType, sentOffset, totalPackets - sentOffset, 0);
                }
                else {
                    askData(fileType, sentOffset, 100, 0);
                }
            }
            break;
        case ReceiveError:
            // Byte 0 is the device's error number, passed to the app as is before control code
            // 0x01 is sent.
            notifyError((data[0] & 0xFF));
            transmitControl(0x01);
            reportError(2001, "num" + (data[0] & 0xFF), "B4");
            break;
        case DeleteFile_ACK:
            Log.v(ECG3USBInsSet.class.getSimpleName(), "deleting file ...");
            break;
        case Device_status:
            // The status reply ends any pending local delete or format timer and is acknowledged
            // with its own code 0xB7.
            cancelTimeout();
            sendAck((byte) (tableIndex & 0xFF));

            Log.v(ECG3USBInsSet.class.getSimpleName(),
                    "Device_status " + (data[0] & 0xFF) + " " + getStatusDescription(data[0] & 0xFF));
            // busy is cleared before queueFileAndSync so that its syncData call can start the next
            // file.
            busy = false;
            if ((data[0] & 0xFF) == 0x01) {
                /**
                 * successfully deleted file, if hasn't finished synchronize
                 * data file, continue ask
                 */
                queueFileAndSync();
            }
            else if ((data[0] & 0xFF) == 0x02) {
                /** failed to delete file */
                reportError(2001, "delete file failed", "B7");
                // A failed delete still queues the file, so the parts already saved locally are
                // filtered.
                queueFileAndSync();
            }
            else if ((data[0] & 0xFF) == 0x03) {
                /** format success notify */
                try {
                    json.put("format_result", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Format results go straight to the app and leave the sync queue untouched.
                insCallback.onNotify(mac, type, "action_format_sdcard", json.toString());
            }
            else if ((data[0] & 0xFF) == 0x04) {
                /** format fail notify */
                try {
                    json.put("format_result", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                insCallback.onNotify(mac, type, "action_format_sdcard", json.toString());
                reportError(2001, "format sdcard failed", "B7");
            }
            break;
        case Format_ACK:
            Log.v(ECG3USBInsSet.class.getSimpleName(), "formatting sdcard ...");
            break;
        case CRC_ERROR:
            notifyError(-1);
            baseCallback.onConnectionStateChange(mac, type, 2, 0, null);
            break;
        default:
            // Replies with no case here, including Unknown, go to the parent's common handler.
            super.handleCommonCommand(tableIndex, tableValue, data);
            break;
        }
    }

    @Override
    public String getCommandDescription(int tableIndex) {
        // Maps a request code to the public method that sends it, falling back to the parent for
        // other codes.
        switch (tableIndex) {
        case 0xB0: // 176 ECG_RET_IDPS
            return "getIdps()";
        case 0xB1: // 177 ECG_REQ_ASK_FILE_INFO
        case 0xB3: // 179 ECG_REQ_ASK_DATA
        case 0xB5: // 181 ECG_REQ_DELETE_FILE
            return "syncData()";
        case 0xB8: // 184 ECG_REQ_FORMAT_SDCARD
            return "deleteAll()";
        default:
            return super.getCommandDescription(tableIndex);
        }
    }

    /**
     * Reply codes from the device; CRC_ERROR uses -1, outside the byte range, so it cannot match a
     * device code.
     */
    enum Command {
        /** the received data is null or a unknown data */
        Unknown(0x00),
        /** device status: delete file / format sdcard result */
        Device_status(0xB7),
        /** Format_RET_ACK */
        Format_ACK(0xB8),
        /** 3. ECG_RET_DELETE_FILE_ACK */
        DeleteFile_ACK(0xB5),
        /** ECG_RET_ACK_TO_APP */
        Verification_Feedback(0xFB),
        /** the certification has finished */
        Verification_Success(0xFD),
        /** the certification is failed */
        Verification_Failed(0xFE),
        /** ECG_RET_IDPS */
        GetIDPS_Success(0xB0),
        /** ECG_RET_SENT_FILE_INFO */
        AskFileInfo_Success(0xB1),
        /** ECG_REQ_ASK_FILE_INFO */
        ReceiveFileInfo_Success(0xB2),
        /** ECG_REQ_ASK_DATA */
        ReceiveData(0xB3),
        /** data transmit error */
        ReceiveError(0xB4),
        /** crc error */
        CRC_ERROR(-1);

        int code;

        Command(int c) {
            code = c;
        }

        /**
         * Linear search over the values; an unmatched code returns Unknown rather than null, so
         * the switch in haveNewData always gets a constant.
         */
        static ECG3USBInsSet.Command fromCode(int c) {
            for (ECG3USBInsSet.Command command : ECG3USBInsSet.Command.values()) {
                if (command.code == c)
                    return command;
            }
            return ECG3USBInsSet.Command.Unknown;
        }

        @Override
        public String toString() {
            // Prints the name with the code in hex, such as ReceiveData(0xB3); CRC_ERROR prints as
            // FFFFFFFF because -1 is formatted as an int.
            return String.format("%s(0x%02X)", name(), code);
        }
    }

    private String bytesToString(byte[] data) throws UnsupportedEncodingException {
        // 找到第一个0的位置
        int length = 0;
        // Text fields are zero-padded: the string ends at the first zero byte, so
        // 'E','C','G',0,... gives ECG, and an array with no zero is used whole.
        for (byte be : data) {
            if (be != 0)
                length++;
            else
                break;
        }
        return new String(ByteBufferUtil.bufferCut(data, 0, length), "UTF-8");
    }

    /**
     * Text for the numbers passed to notifyError; device numbers forwarded from a 0xB4 reply that
     * are not listed come out as Unknown.
     */
    private String getErrorDescription(int type) {
        switch (type) {
        case 0x0001: // transmit file error
            return "transmit file error";
        case 0x0002: // ECG SDCard state error
            return "ECG SDCard state error";
        case -1: // crc error
            return "crc error";
        case 505: // command length error
            return "command length error";
        case 506: // ECG SDCard memory error
            return "ECG SDCard memory error";
        case 502: // 无可用数据 应提示用户
            return "there is no offline data";
        default:
            return "Unknown";
        }
    }

    private String getStatusDescription(int type) {
        switch (type) {
        case 0x01: // success
            return "delete file success";
        case 0x02: // delete failed
            return "delete file failed";
        case 0x03: // format success
            return "format data success";
        case 0x04: // format fail
            return "format data failed";
        default:
            return "Unknown";
        }
    }

    /**
     * Build file name
     *
     * @param data
     * @return
     */
    private String buildFileName(byte[] data) {
        // For the 0xB part the name is built from the buffer's first 7 bytes and stored in
        // fileName; the 0xA part reuses that stored name with .DAT, so the 0xB part must be saved
        // first. Any other type returns the bare name.
        if (fileType == 0xA) {
            return fileName + ".DAT";
        }
        else if (fileType == 0xB) {
            // Two big-endian bytes are written in decimal, then each of the next five goes through
            // int2String.
            fileName = String.format("%s%s%s%s%s%s",
                    String.valueOf(((data[0] & 0xFF) << 8) + (data[1] & 0xFF)),
                    ByteBufferUtil.int2String(data[2] & 0xFF),
                    ByteBufferUtil.int2String(data[3] & 0xFF),
                    ByteBufferUtil.int2String(data[4] & 0xFF),
                    ByteBufferUtil.int2String(data[5] & 0xFF),
                    ByteBufferUtil.int2String(data[6] & 0xFF));
            return fileName + ".txt";
        }
        return fileName;
    }

    /**
     * 获取存放文件的路径
     * 
     * @return
     */
    private File getDataDirectory() {
        // Files live under ECGUSB inside the app's private files directory; mkdir creates only
        // that last level.
        File dir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "ECGUSB");
        if (!dir.exists())
            dir.mkdir();
        return dir;
    }

    /**
     * Save data to a file
     */
    private void saveDataToFile() {
        try {
            // Append is false, so a repeated name overwrites the earlier file; only the first
            // bufferLength bytes of the buffer are written.
            FileOutputStream fos = new FileOutputStream(new File(getDataDirectory(), buildFileName(dataBuffer)), false);
            fos.write(dataBuffer, 0, bufferLength);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 将收到的数据放置入dataBuffer内
     * 
     * @param data
     */
    private void appendData(byte[] data) {
        // The caller must first check that data fits; the ReceiveData branch does this before
        // calling.
        System.arraycopy(data, 0, dataBuffer, bufferLength, data.length);
        bufferLength += data.length;
    }

    /**
     * Start Timer
     *
     */
    private void startTimeout(final long timeoutMillis ) {
        // Any earlier timer is cancelled so only one local timeout is pending at a time.
        cancelTimeout();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task tells its two uses apart by duration alone, 10000 ms for a delete and
                // 120000 ms for a format, and does nothing for any other value; it runs on the
                // Timer's own thread.
                if (timeoutMillis  == 10000L) { // 删除文件超时
                    busy = false;
                    // A delete with no status reply is handled like one that got one: busy is
                    // cleared and the file is queued, so the sync continues.
                    queueFileAndSync();
                    reportError(2001, "delete", "timeout");
                }
                else if (timeoutMillis  == 120000L) { // 格式化SDCard超时
                    baseCallback.onConnectionStateChange(mac, type, 2, 0, null);
                    reportError(2001, "format", "timeout");
                }
            }
        };
        try {
            timer.schedule(timerTask, timeoutMillis);
        } catch (Exception e) {
        }
    }

    /**
     * cancel the timer
     *
     */
    private void cancelTimeout() {
        // Task and timer are both cancelled and nulled, and purge drops the cancelled task from
        // the timer queue.
        if (null != timerTask) {
            timerTask.cancel();
            timerTask = null;
        }
        if (null != timer) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * continue sync if the device has more files, add filename into the
     * filter queue, and start the filtering thread if it is not running
     */
    private void queueFileAndSync() {
        // If the device reported another file, the next file-info request is sent at once while
        // this file is still queued below; fileName keeps the finished name because askFileInfo
        // does not clear it.
        if (lastFile) {
            syncData();
        }
        else {
            // Both lengths zero means the last file-info reply had nothing to fetch, reported as
            // 502; otherwise waitingSync tells the filter thread to finish the sync when its queue
            // empties.
            if (fileLengthA == 0 && fileLengthB == 0) {
                Log.e(ECG3USBInsSet.class.getSimpleName(), "no data");
                notifyError(502);
            }
            else {
                waitingSync = true;
            }
        }
        // An empty fileName can be queued here; filterNextFile returns false when it polls one.
        if (!syncedFiles.contains(fileName)) {
            syncedFiles.offer(fileName);
            pendingFiles.offer(fileName);
        }
        else {
            Log.w(ECG3USBInsSet.class.getSimpleName(), "sync the same file double time " + fileName);
        }

        // syncThread is static, so one filter thread is shared by every instance; a thread already
        // running picks up new names when it next checks the queue.
        if (syncThread != null && syncThread.isAlive()) {
            return;
        }
        syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    filterNextFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        syncThread.start();
    }

    /**
     * notify progress
     * 
     * @param progress
     */
    private void notifyProgress(float progress) {
        // Progress is capped at 100; the finish flag here is false, and only finishSync sends
        // true.
        if (progress > 100)
            progress = 100;
        JSONObject json = new JSONObject();
        try {
            json.put("offline_data_sync_progress", Float.valueOf(progress));
            json.put("offline_data_sync_finish", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(mac, type, "action_sync_offline_data", json.toString());
    }

    /**
     * filter data though ecg offline library， save filtered data, record
     * filtered result, and notice progress;
     * 
     * @return
     */
    private boolean filterNextFile() {
        Log.p(ECG3USBInsSet.class.getSimpleName(), Log.Level.INFO, "filterData", pendingFiles.size(), waitingSync);
        // With an empty queue the sync finishes if the device side is done; otherwise this returns
        // false and the thread ends.
        if (pendingFiles.size() == 0) {
            if (waitingSync) {
                finishSync();
                return true;
            }
            else {
                return false;
            }
        }
        String fileStartName = pendingFiles.poll();
        // An empty name stops this pass and returns false without looking at later names.
        if (TextUtils.isEmpty(fileStartName)) {
            return false;
        }

        // Each start name maps to two saved parts, start name plus .DAT and start name plus .txt.
        File fileA = new File(getDataDirectory(), fileStartName + ".DAT");
        File fileB = new File(getDataDirectory(), fileStartName + ".txt");

        int framework = 0;
        float simpligRate = 0f;
        String fileEndName = "";
        try {
            // fileABuffer is filled from the .txt part and fileBBuffer from the .DAT part; the end
            // name comes from the last 7 bytes of the .txt part, built as in the ReceiveData
            // branch.
            InputStream isA = new FileInputStream(fileB);
            byte[] fileABuffer = new byte[(int) fileB.length()];
            isA.read(fileABuffer);
            isA.close();
            fileEndName = String.format("%s%s%s%s%s%s",
                    String.valueOf(((fileABuffer[fileABuffer.length - 7] & 0xFF) * 256
                            + (fileABuffer[fileABuffer.length - 6] & 0xFF))),
                    ByteBufferUtil.int2String(fileABuffer[fileABuffer.length - 5] & 0xFF),
                    ByteBufferUtil.int2String(fileABuffer[fileABuffer.length - 4] & 0xFF),
                    ByteBufferUtil.int2String(fileABuffer[fileABuffer.length - 3] & 0xFF),
                    ByteBufferUtil.int2String(fileABuffer[fileABuffer.length - 2] & 0xFF),
                    ByteBufferUtil.int2String(fileABuffer[fileABuffer.length - 1] & 0xFF));

            InputStream isB = new FileInputStream(fileA);
            byte[] fileBBuffer = new byte[(int) fileA.length()];
            isB.read(fileBBuffer);
            isB.close();

            // The sample count passed is half the .DAT byte count, so two bytes per sample; the
            // returned rate and the start name then give the sample number for the filter.
            simpligRate = ByteBufferUtil.getSimplingRate(fileStartName, fileBBuffer.length / 2, fileEndName);
            framework = offlineAnalyser.offlineDataFiltering(fileBBuffer,
                    ByteBufferUtil.getSimpleNumber(fileStartName, simpligRate));
            int realResult = 0;

            // A negative result skips this file without recording it or adding its progress, and
            // recursion moves to the next name.
            if (framework < 0) {
                Log.e(ECG3USBInsSet.class.getSimpleName(), "filter result nothing " + framework);
                return filterNextFile();
            }
            // The result is a bit mask; realResult keeps only the bits whose files were actually
            // written, plus 0x10 for OB data.
            if ((framework & 0x01) != 0) {
                FileOutputStream fos = new FileOutputStream(
                        new File(getDataDirectory(), "ECGAnalyseResult_" + fileStartName + ".txt"));
                fos.write(offlineAnalyser.getOfflineData());
                fos.close();
                realResult |= 0x01;
            }

            if ((framework & 0x02) != 0) {
                int[] hrDetails = offlineAnalyser.getOfflineHR();
                Log.e(ECG3USBInsSet.class.getSimpleName(), "HR length = " + hrDetails.length);
                int count = 0;
                for (int hr : hrDetails) {
                    count++;
                    if (count / 4 == 0)
                        Log.e(ECG3USBInsSet.class.getSimpleName(), "--------------------------");
                    Log.e(ECG3USBInsSet.class.getSimpleName(), "HR:" + hr);
                }
                // The last four HR values go to ECGDetail and the rest to ECGHREveryHour; 10
                // values split as 6 and 4, while four or fewer write neither file and leave 0x02
                // unset.
                if (hrDetails.length > 4) { // 至少要有一个记录点
                    FileOutputStream fos = new FileOutputStream(
                            new File(getDataDirectory(), "ECGHREveryHour_" + fileStartName + ".txt"));
                    fos.write(ByteBufferUtil.getAPBytes(
                            ByteBufferUtil.intBufferCut(hrDetails, 0, hrDetails.length - 4)));
                    fos.close();
                    fos = new FileOutputStream(new File(getDataDirectory(), "ECGDetail_" + fileStartName + ".txt"));
                    fos.write(ByteBufferUtil
                            .getAPBytes(ByteBufferUtil.intBufferCut(hrDetails, hrDetails.length - 4, 4)));
                    fos.close();
                    realResult |= 0x02;
                }
                else
                    Log.w(ECG3USBInsSet.class.getSimpleName(), "HR length error, less than 4");
            }

            if ((framework & 0x04) != 0) {
                FileOutputStream fos = new FileOutputStream(
                        new File(getDataDirectory(), "ECGOBByFilter_" + fileStartName + ".txt"));
                fos.write(ByteBufferUtil.getAPBytes(offlineAnalyser.getOfflineFeature()));
                fos.close();
                realResult |= 0x04;
            }

            // Independent of the filter, a .txt part longer than 14 bytes has the bytes between
            // its first 7 and last 7 written to OBData; 30 bytes yield 16.
            if (fileABuffer.length > 14) { // 有新的OB数据
                FileOutputStream fos = new FileOutputStream(new File(getDataDirectory(), "OBData_" + fileStartName + ".txt"));
                byte[] obData = new byte[fileABuffer.length - 14];
                System.arraycopy(fileABuffer, 7, obData, 0, obData.length);
                fos.write(obData);
                fos.close();
                realResult |= 0x10;
            }

            if ((framework & 0x08) != 0) {
                FileOutputStream fos = new FileOutputStream(
                        new File(getDataDirectory(), "ECGLeadOffBegin_" + fileStartName + ".txt"));
                fos.write(ByteBufferUtil
                        .getAPBytes(ByteBufferUtil.getLeadOffBeginPoints(offlineAnalyser.getOfflineLeadoff())));
                fos.close();
                fos = new FileOutputStream(new File(getDataDirectory(), "ECGLeadOffEnd_" + fileStartName + ".txt"));
                fos.write(ByteBufferUtil
                        .getAPBytes(ByteBufferUtil.getLeadOffEndPoints(offlineAnalyser.getOfflineLeadoff())));
                fos.close();
                realResult |= 0x08;
            }
            Log.p(ECG3USBInsSet.class.getSimpleName(), Log.Level.ERROR, "debug", fileStartName, simpligRate, fileEndName,
                    addProgress(fileStartName));
            recordOfflineFile(fileStartName, simpligRate, fileEndName, realResult);
            // addProgress adds this file's stored share to syncProgress before it is sent.
            notifyProgress(addProgress(fileStartName));
            System.gc();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Empty queue with the device side done ends the sync; empty without it interrupts the
        // static filter thread and returns false; otherwise recursion takes the next name, so
        // stack depth grows by one per file in a pass.
        if (pendingFiles.size() == 0) {
            if (waitingSync) {
                finishSync();
                return true;
            }
            else {
                syncThread.interrupt();
            }
        }
        else {
            return filterNextFile();
        }

        return false;
    }

    /**
     * record offline data to JSONArray
     * 
     * @param fileName
     * @param simplingRate
     * @param startTime
     * @param compeleteBits
     */
    private void recordOfflineFile(String fileName, float simplingRate, String startTime, int compeleteBits) {
        // The array is created on first use and both branches add the same entry; fileName is
        // stored as both file name and start time, and the argument passed as startTime, which
        // filterNextFile fills with the end name, goes under finish time.
        if (offlineJson == null) {
            try {
                offlineJson = new JSONArray();
                JSONObject json = new JSONObject();
                json.put("offline_data_file_name", fileName);
                json.put("offline_data_simpling_rate", Float.valueOf(simplingRate));
                json.put("offline_data_start_time", fileName);
                json.put("offline_data_finish_time", startTime);
                json.put("offline_data_flag", compeleteBits);
                offlineJson.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                JSONObject json = new JSONObject();
                json.put("offline_data_file_name", fileName);
                json.put("offline_data_simpling_rate", Float.valueOf(simplingRate));
                json.put("offline_data_start_time", fileName);
                json.put("offline_data_finish_time", startTime);
                json.put("offline_data_flag", compeleteBits);
                offlineJson.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * add progress to progress map
     * 
     * @param fileName
     * @return
     */
    private float addProgress(String fileName) {
        // Adds the share the ReceiveData branch stored for this name; a name with no stored share
        // makes get return null, and unboxing throws a NullPointerException.
        syncProgress += progressMap.get(fileName);
        return syncProgress;
    }

    /**
     * report error
     * 
     * @param errorNo
     * @param description
     * @param code
     */
    private void reportError(int errorNo, String description, String code) {
        // Reporting failures are caught and printed so an error report never interrupts reply
        // handling or filtering.
        try {
            ErrorReporter.getInstance().report(mac, type, "" + errorNo, description, code);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * notify error to App
     * 
     * @param errorNo
     */
    private void notifyError(int errorNo) {
        // The notice carries the number and its text from getErrorDescription under action_error.
        JSONObject json = new JSONObject();
        try {
            json.put("error_number", errorNo);
            json.put("description", getErrorDescription(errorNo));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(mac, type, "action_error", json.toString());
    }

    /**
     * 重置所有状态
     *
     */
    private void resetState() {
        // Every sync field returns to its starting value, including both queues and halfCapacity,
        // so the next syncData starts a fresh progress scale; the buffer itself is kept and only
        // its cursor reset.
        lastFile = false;
        totalMem = 0;
        leftMem = 0;
        fileCount = 0;
        fileLengthA = 0;
        fileLengthB = 0;
        busy = false;
        fileName = "";
        sentOffset = 0;
        totalPackets = 0;
        fileType = 0xB;
        syncProgress = 0.0f;
        bufferLength = 0;
        lastPacketIndex = 0;
        halfCapacity = 0;
        waitingSync = false;
        progressMap.clear();
        pendingFiles.clear();
        syncedFiles.clear();
        offlineJson = null;
    }

    /**
     * finish sync and notify to app
     * 
     */
    private void finishSync() {
        // Sends progress 100 and finish true together with the collected offline_datas, then
        // resets all sync state.
        JSONObject json = new JSONObject();
        try {
            json.put("offline_data_sync_progress", 100);
            json.put("offline_data_sync_finish", true);
            json.put("offline_datas", offlineJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        insCallback.onNotify(mac, type, "action_sync_offline_data", json.toString());
        resetState();
    }
}
