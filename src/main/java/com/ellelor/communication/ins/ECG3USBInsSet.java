/*
 * Drives an ECG recorder over a USB link: it authenticates the device, reads its identity,
 * downloads offline recordings as paired mark (B) and data (A) files, analyses each pair and
 * reports every outcome as JSON through InsCallback.onNotify. Requests go out through
 * ECGUSBCommProtocol, and replies come back through haveNewData, which advances a chain:
 * askFileInfo, the B2 file info reply, askData batches for B and then A, deleteFile, the B7 status
 * reply, and finishSync. Finished file names are queued and persisted per device serial number,
 * and a background thread runs filterData and filterFiles to write result files beside the
 * downloads. The reply handler, the timer task and the filter thread all share the mutable fields
 * below, and resetState restores them after each finished run.
 */
package com.ellelor.communication.ins;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.comm.NewDataCallback;
import com.ellelor.communication.base.ecg.ECGOffline;
import com.ellelor.communication.base.protocol.ECGUSBCommProtocol;
import com.ellelor.communication.cloud.tools.SemaTextHttpsPost;
import com.ellelor.communication.model.ECGFileSplicingModel;
import com.ellelor.communication.utils.AppUtils;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.DateUtils;
import com.ellelor.communication.utils.FileUtils;
import com.ellelor.communication.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Instruction set for ECG3 over USB.
 */
public class ECG3USBInsSet extends IdentifyIns implements NewDataCallback {

    /**
     * Built in the constructor with this instance as its NewDataCallback, so every reply it
     * decodes is routed to haveNewData.
     */
    private ECGUSBCommProtocol protocol; // 协议
    private String mac = ""; // ECG的MAC地址
    private String type = ""; // ECG的type
    private String userName = ""; // 用户名
    private BaseComm comm = null; // 蓝牙连接器
    private InsCallback callback = null; // 回调
    private BaseCommCallback mCommCallback = null; // 蓝牙连接回调
    private Context mContext = null; // 上下文
    private boolean newDataFlag = false; // ECG最新数据标志
    /**
     * Both values are decoded big-endian from bytes 1..4 and 5..8 of the B2 reply. Their
     * difference times 1024 is treated as the byte count still to download, for the phone storage
     * check and for the progress denominator.
     */
    private long totalMem = 0; // ECG内存中总空间
    private long leftMem = 0; // ECG内存中空余空间
    private int fileCount = 0; // ECG内存中离线文件个数
    /**
     * ALength and BLength are accumulated with += while the B2 size fields are decoded, which is
     * why askFileInfo and resetState zero them before each new file. setFileType turns them into
     * packet counts by rounding up to 2048-byte packets.
     */
    private long ALength = 0; // A文件大小
    private long BLength = 0; // B文件大小
    /**
     * Gate for syncData. askFileInfo sets it, and it is cleared on each B2 or B3 error exit, on
     * any B7 status, on the delete timeout and in resetState.
     */
    private boolean ISBusy = false; // 手机端是否正在下载文件 忙：true 闲：false
    /**
     * Set from the first B packet of each file and reused for the A file. It becomes the suffix of
     * the saved ECG_Mark_/ECG_Data_ names, the queue entry and the key in fileNameProgress.
     */
    private String fileName = ""; // 文件名字 是一串String型数字
    private File resultsDir = null; // 文件夹路径


    // data sync
    private long packetOffset = 0; // sync offset
    /**
     * Packet count of the file now being downloaded, i.e. ceil(length / 2048). When
     * currentPackageIndex reaches it, the file is complete.
     */
    private long totalPackets = 0; // total packet count of current file
    /**
     * Set once per run, on the first B2 reply with a non-zero value, to the used device memory in
     * bytes. Later files in the same run share this denominator, so their progress shares add up
     * against one total.
     */
    private long totalMemSaveTimes = 0; // memory size of the data to be synced
    /**
     * One JSON object per analysed file pair. It is recreated at the start of
     * getFilterDataByFileName and getCacheData, set to null by resetState, and lazily rebuilt by
     * addOfflineFileInfo and finishOffline.
     */
    private JSONArray offlineFileArray = null;// offline flag
    /**
     * Set by finishSync once the device has reported real data. filterData uses it to tell "queue
     * drained after work" from "nothing was ever downloaded".
     */
    private boolean hasValidData = false;  // has valid data in one Save times.
    /**
     * 0x0B selects the mark file and 0x0A the data file. It picks the saved file name, the packet
     * count and the type byte sent in askData.
     */
    private byte fileType = 0x0B; // sync file type
    /**
     * Running progress sum. Each received packet adds currentProgress, and each analysed file adds
     * its fileNameProgress share, so download and analysis each account for half of a file's
     * portion.
     */
    private float progressSum = 0;  // accumulated sync progress
    /**
     * Staging area for packet payloads before flushBuffer appends them to disk. It is 2048 bytes
     * larger than the 4096000-byte flush threshold used in appendData.
     */
    private byte[] currentDataBuffer = new byte[4098048]; // data buffer
    private int currentDataBufferIndex = 0; // buffer index
    /**
     * Index the next B3 packet must carry in content[1..2]. It is reset to 0 by setFileType for
     * each B or A file.
     */
    private long currentPackageIndex = 0; // current Package Index
    /**
     * One-shot timer for the delete and format timeouts. scheduleTimeout replaces any existing
     * one, and cancelTimeout (called when B7 arrives) stops it.
     */
    private Timer scheduler = null;
    private TimerTask scheduledTask = null;
    /**
     * Maps a downloaded file name to half of its progress share. filterData refuses to analyse,
     * during a sync, a name missing from this map, and fileProgress reads the share back after
     * analysis.
     */
    private LinkedHashMap fileNameProgress = new LinkedHashMap(); // filter file name and progress relative
    /**
     * Names waiting for analysis. filterData polls one per step, and getCacheData and finishSync
     * feed it.
     */
    private LinkedBlockingQueue blockingQueueFilter = new LinkedBlockingQueue(); // one file filter instruction queue
    /**
     * Names already queued in this run. It is never polled, only checked in finishSync so the same
     * file is not queued twice, and resetState clears it.
     */
    private LinkedBlockingQueue blockingQueueSameFilter = new LinkedBlockingQueue(); // same file filter instruction queue
    /**
     * Static, so one filter thread is shared by all instances. A new thread is started only when
     * none is alive.
     */
    private static Thread syncThread; // filter data thread
    private ECGOffline ecgOfflineData = null; // ECG offline data filter
    /**
     * Same ECGUSB folder as resultsDir but with a trailing separator. Splicing and cache lookups
     * build their paths by plain concatenation with it.
     */
    private String filePathPrefix = "";
    // saved offline time file name
    private List tempCacheList = new ArrayList();
    // cache preferences, created per device serial number
    SharedPreferences prefs;
    /**
     * prefs and prefsEditor stay null until the GetIDPS reply opens the "ECG_Cache_" + serial
     * number file, so the cache methods report error 11 before identification has finished.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Serializes tempCacheList as a JSON string array stored under the key ECG_Cache_Name_List.
     */
    private Gson gson;
    // used to create sharedPreferences name
    private String serialNumber = "";
    // curren File progress
    private float currentProgress = 0;
    // get packet count
    long curentPacketBCount = 0;
    /**
     * Packet counts of the B and A files from the B2 reply, each rounded up to whole 2048-byte
     * packets. Together with totalMemSaveTimes they fix currentProgress.
     */
    long currentPacketACount = 0;
    // last reported progress
    private int lastProgress = -1;


    /**
     * Maps the reply code passed to haveNewData onto a case of its switch. Codes not listed become
     * Unknown and fall through to the upgrade handler.
     */
    private enum Command {
        Unknown(0X00), // 错误的指令
        Verification_Feedback(0XFB), // 验证
        Verification_Success(0xFD), // 验证成功
        Verification_Failed(0xFE), // 验证失败
        GetIDPS_Success(0XB0), // 获取设备信息成功
        AskFileInfo_Success(0xB1), // 获取文件信息命令
        ReceiveFileInfo_Success(0xB2), // 接收到文件信息
        ReceiveData(0xB3), // 接收数据资源包
        ReceiveError(0xB4), // 接收到ECG的错误信息包
        DeleteFile_ACK(0xB5), // 删除数据命令确认
        Device_status(0xB7), // 接收到设备状态信息
        Format_ACK(0xB8), // 安全确认全盘格式化命令
        CRC_ERROR(-1), // CRC check 失败
        ;

        int code;

        Command(int code) {
            this.code = code;
        }

        /**
         * Linear scan over all constants. A code that matches none, for example 0xB6, yields
         * Unknown instead of throwing.
         */
        static Command fromCode(int code) {
            for (Command command : Command.values()) {
                if (command.code == code) {
                    return command;
                }
            }
            return Unknown;
        }

        @Override
        public String toString() {
            // Yields text such as ReceiveData(0xB3). For CRC_ERROR, %02X prints the int -1 as
            // FFFFFFFF.
            return String.format("%s(0x%02X)", name(), code);
        }
    }

    /**
     * Wires the protocol to this callback, registers everything with the base class through
     * setInsSetCallback, and prepares the ECGUSB folder under the app files directory. No request
     * is sent here, and the preferences are only opened after the GetIDPS reply.
     */
    public ECG3USBInsSet(String username, BaseComm comm, Context context, String mac, String type, BaseCommCallback commCallbackCallback, InsCallback callback) {
        this.userName = username;
        this.comm = comm;
        this.protocol = new ECGUSBCommProtocol(comm, this);
        this.mContext = context;
        this.mac = mac;
        this.type = type;
        this.callback = callback;
        this.mCommCallback = commCallbackCallback;
        this.ecgOfflineData = new ECGOffline(); // 创建离线算法对象
        setInsSetCallback(callback, mac, type, comm, protocol, mContext);
        String FilePath = mContext.getFilesDir().getAbsolutePath() + File.separator + "ECGUSB";
        FileUtils.isFileExist(FilePath);
        if (resultsDir == null) {
            resultsDir = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + "ECGUSB");
        }

        // mkdir creates only the last path level; the parent is the app files directory.
        if (!resultsDir.exists()) {
            resultsDir.mkdir();
        }

        // Points at the same folder as resultsDir, so files written through either path style are
        // the same files.
        if (filePathPrefix == null || filePathPrefix.isEmpty()) {
            filePathPrefix = mContext.getFilesDir().getAbsolutePath() + File.separator + "ECGUSB" + File.separator;
        }
        // create gson object to turn to json string|to
        gson = new Gson();
    }

    /**
     * 对设备进行验证 不建议使用 内部进行
     */
    public void identify() {
        // The timeout is armed before the challenge goes out, and it waits for any of the
        // feedback, success or failure codes. The reply is handled in the Verification_Feedback
        // case of haveNewData.
        startTimeout(0xFA, 4000L, Command.Verification_Feedback.code, Command.Verification_Success.code, Command.Verification_Failed.code);
        protocol.packageData(identify((byte) 0xAB));
    }

    /**
     * get idps information
     */
    public void getIdps() {
        Log.p("ECG3USBInsSet", Log.Level.INFO, "getIdps");
        // Sends AB B0. The reply, handled in the GetIDPS_Success case, also opens the per-serial
        // preferences that the cache methods need.
        protocol.packageData(mac, new byte[]{
                (byte) 0xAB, (byte) 0xB0
        });
        startTimeout(Command.GetIDPS_Success.code, 4000L, Command.GetIDPS_Success.code);
    }

    /**
     * delete all local files of the ECG directory
     */
    public void deleteAll() {
        Log.p("ECG3USBInsSet", Log.Level.INFO, "deleteAll");
        // Runs on a new thread, so the onNotify callback with delete_result also arrives on that
        // thread, not on the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("delete_result", FileUtils.deleteDirWihtFile(resultsDir));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onNotify(mac, type, "action_delete_data", jsonObject.toString());
            }
        }).start();
    }

    /**
     * 格式化设备SD卡
     */
    public void formatSDCard() {
        Log.p("ECG3USBInsSet", Log.Level.INFO, "formatSDCard");
        // The B8 acknowledgement is only logged. The real outcome arrives as B7 status 3 or 4, and
        // if nothing arrives within 120000 ms the scheduled task reports connection state 2.
        protocol.packageData(mac, new byte[]{
                (byte) 0xAB, (byte) 0xB8
        });
        startTimeout(Command.Format_ACK.code, 120000L, Command.Device_status.code);
        scheduleTimeout(120000L);
    }

    /*
     * 同步离线数据
     */
    public void syncData() {
        // A call made while a download is active is dropped with only a log line. finishSync also
        // calls this to fetch the next file when the device flagged more data.
        if (!ISBusy) {
            askFileInfo();
        } else {
            Log.w("ECG3USBInsSet", "busy");
            return;
        }

    }

    /**
     * 根据文件名获取离线数据的过滤结果
     */
    public boolean getFilterDataByFileName(String fineName, String fileMarkName) {
        // Cleared first, so the result sent below holds only the entry for this one pair.
        offlineFileArray = new JSONArray();
        if (fineName == null || fineName.isEmpty() || fileMarkName == null || fileMarkName.isEmpty()) {
            notifyError12("filenames is null");
            return false;
        }

        if (!fineName.contains("_") || !fileMarkName.contains("_")) {
            notifyError12("Incorrect file format");
            return false;
        }

        // lastIndexOf removes only the final extension, so "ECG_Data_123.dat" becomes
        // "ECG_Data_123".
        if (fineName.contains(".")) {
            fineName = fineName.substring(0, fineName.lastIndexOf("."));
        }

        if (fileMarkName.contains(".")) {
            fileMarkName = fileMarkName.substring(0, fileMarkName.lastIndexOf("."));
        }

        // Any "_"-separated part that starts with a digit matches, and the last such part wins.
        // For example, "ECG_Data_123456" splits into ECG, Data and 123456, giving "123456".
        String altStr = "^(\\d+)(.*)";
        Pattern pattern = Pattern.compile(altStr);
        // 过滤掉名字不一致的文件
        String dataTime = "";
        String[] dataTimeArray = fineName.split("_");
        for (int i = 0; i < dataTimeArray.length; i++) {
            if (pattern.matcher(dataTimeArray[i]).matches()) {
                dataTime = dataTimeArray[i];
            }
        }

        String markTime = "";
        String[] markTimeArray = fileMarkName.split("_");
        for (int i = 0; i < markTimeArray.length; i++) {
            if (pattern.matcher(markTimeArray[i]).matches()) {
                markTime = markTimeArray[i];
            }
        }

        // if can't get the single file in the ECG,report error ->selected file error
        if (dataTime.isEmpty() || markTime.isEmpty() || !dataTime.equals(markTime)) {
            notifyError12("selected file error");
            return false;
        }

        // Passing true keeps the analysis from touching the sync progress. filterFiles looks in
        // resultsDir and appends the entry to offlineFileArray.
        boolean success = filterFiles(fineName + ".dat", fileMarkName + ".txt", dataTime, true);
        if (!success) {
            notifyError12("get filter files error");
            return false;
        }

        // get all filter files and send H5
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("get_filter_files_result", offlineFileArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        callback.onNotify(mac, type, "action_get_filter_files", jsonObject.toString());
        return true;
    }

    /**
     * 筛选指定文件进行合并
     *
     * @param filenames 文件名集合
     */
    public void spliceWithFileNames(@NonNull String[] filenames) {
        // Each name must be "ECGSDK_" plus a suffix, and maps to ECG_Data_<suffix>.dat and
        // ECG_Mark_<suffix>.txt under filePathPrefix. The pairs are sorted by time and merged into
        // one ECG_Total_Data file and one ECG_Total_Mark file, with 0xFF padding between
        // recordings.
        if (filenames == null || filenames.length == 0) {
            notifyError10("filenames is null");
            return;
        }
        // 是否只有一个文件
        boolean single = false;
        int fileNum = filenames.length;
        if (fileNum == 1) {
            single = true;
        }
        List<ECGFileSplicingModel> splicingModels = new ArrayList<>();
        File fileA, fileB;
        for (int i = 0; i < fileNum; i++) {
            String filename = filenames[i];
            if (!filename.startsWith("ECGSDK_")) {
                notifyError10("The fileName must be start whit 'ECGSDK_' ");
                return;
            }
            // Drops the 7 characters of "ECGSDK_", so "ECGSDK_123" becomes the suffix "123".
            String filename_ = filename.substring(7, filename.length());
            String dataFileName = "ECG_Data_" + filename_ + ".dat";
            String markFileName = "ECG_Mark_" + filename_ + ".txt";
            fileA = new File(filePathPrefix + dataFileName);
            fileB = new File(filePathPrefix + markFileName);
            if (!fileA.exists() || !fileB.exists()) {
                notifyError10("File " + dataFileName + " or File " + markFileName + " is not exists");
                return;
            }

            //得到B文件的byte数组
            byte[] B = FileUtils.getByteArrayFromFile(fileB);

            // A mark file is 7 start-time bytes, then 4-byte entries, then 7 end-time bytes, so
            // its length minus 14 must divide by 4. For example, 22 bytes hold exactly 2 entries.
            if ((B.length - 14) % 4 != 0) {
                notifyError10("The data of file B is wrong");
                return;
            }
            // The year is two bytes read as high*256+low, and month, day, hour, minute and second
            // are one byte each. The zero-padded result is a 14-digit string that matches the
            // yyyyMMddHHmmss pattern used for sorting.
            int startYear0 = B[0] & 0xFF, startYear1 = B[1] & 0xFF;
            int startMonth = B[2] & 0xFF, startDay = B[3] & 0xFF;
            int startHour = B[4] & 0xFF, startMinutes = B[5] & 0xFF;
            int startSecond = B[6] & 0xFF;
            // 获取到 ECG_MARK_ 文件的起始时间
            String startTime = "" + String.format("%04d", startYear0 * 256 + startYear1) + String.format("%02d", startMonth)
                    + String.format("%02d", startDay) + String.format("%02d", startHour)
                    + String.format("%02d", startMinutes) + String.format("%02d", startSecond);

            // The end time is read the same way, but from the last 7 bytes of the file.
            int endYear0 = B[B.length - 7] & 0xFF, endYear1 = B[B.length - 6] & 0xFF;
            int endMonth = B[B.length - 5] & 0xFF, endDay = B[B.length - 4] & 0xFF;
            int endHour = B[B.length - 3] & 0xFF, endMinutes = B[B.length - 2] & 0xFF;
            int endSecond = B[B.length - 1] & 0xFF;
            // 获取到 ECG_MARK_ 文件的结束时间
            String endTime = "" + String.format("%04d", endYear0 * 256 + endYear1) + String.format("%02d", endMonth)
                    + String.format("%02d", endDay) + String.format("%02d", endHour)
                    + String.format("%02d", endMinutes) + String.format("%02d", endSecond);

            // The model keeps the formatted times for sorting and naming, and the raw bytes so the
            // merged mark file can reuse the first header and the last trailer unchanged.
            ECGFileSplicingModel model = new ECGFileSplicingModel();
            model.setFileA(fileA);
            model.setFileB(fileB);
            model.setStartTime(startTime);
            model.setEndTime(endTime);
            model.setStartYear0(B[0]);
            model.setStartYear1(B[1]);
            model.setStartMonth(B[2]);
            model.setStartDay(B[3]);
            model.setStartHour(B[4]);
            model.setStartMinutes(B[5]);
            model.setStartSecond(B[6]);
            model.setEndYear0(B[B.length - 7]);
            model.setEndYear1(B[B.length - 6]);
            model.setEndMonth(B[B.length - 5]);
            model.setEndDay(B[B.length - 4]);
            model.setEndHour(B[B.length - 3]);
            model.setEndMinute(B[B.length - 2]);
            model.setEndSecond(B[B.length - 1]);
            splicingModels.add(model);
        }

        /*
         * 将文件按时间排序
         * 将A文件进行合并 进行合并时 文件之间需要进行填充
         * 将B文件进行合并 生成新的B文件
         */
        if (!single) {
            // 进行排序，按照时间顺序
            try {
                final SimpleDateFormat dfs = new SimpleDateFormat("yyyyMMddHHmmss");
                // Compares one file's end with the next file's start. When the recordings do not
                // overlap, this puts them in chronological order. If parsing fails, both dates
                // fall back to the current time.
                Collections.sort(splicingModels, new Comparator<ECGFileSplicingModel>() {
                    @Override
                    public int compare(ECGFileSplicingModel a, ECGFileSplicingModel b) {
                        Date date_a = new Date();
                        Date date_b = new Date();
                        try {
                            date_a = dfs.parse(a.getEndTime());
                            date_b = dfs.parse(b.getStartTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        return date_a.getTime() < date_b.getTime() ? -1 : 1;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                notifyError10("The fileName must be start whit 'ECGSDK_' ");
            }

        }

        // 选择的文件所计时间不能超过48小时
        long[] distaceTimes = DateUtils.getDistanceTimes(splicingModels.get(0).getStartTime(), splicingModels.get(fileNum - 1).getEndTime(), "yyyyMMddHHmmss");
        if (null == distaceTimes) {
            notifyError10("getDistanceTimes() is wrong");
            return;
        }
        if (distaceTimes[0] > 1) { // 判断时间差
            notifyError10("Time range is out of 48 hours.");
            return;
        }

        // 合并文件的文件名
        String fileNameA = "ECG_Total_Data_" + splicingModels.get(0).getStartTime() + ".dat";
        String fileNameB = "ECG_Total_Mark_" + splicingModels.get(0).getStartTime() + ".txt";
        FileOutputStream outA = null;
        FileOutputStream outB = null;
        long timeSum = 0;
        long eachFileEndTime = 0;
        // One 500-byte block of 0xFF. It is written once for each whole second of gap between
        // consecutive recordings.
        byte[] fillByte = new byte[500];
        for (int i = 0; i < 500; i++) {
            fillByte[i] = (byte) 0xff;
        }
        try {
            outA = new FileOutputStream(filePathPrefix + fileNameA);
            outB = new FileOutputStream(filePathPrefix + fileNameB);
            List packageList = new ArrayList();
            for (int i = 0; i < splicingModels.size(); i++) {
                File fileA_ = splicingModels.get(i).getFileA();
                File fileB_ = splicingModels.get(i).getFileB();
                try {
                    byte[] fileAByte_ = FileUtils.getByteArrayFromFile(fileA_);
                    outA.write(fileAByte_);
                    int lenth = 0;

                    if (!single) {

                        // 每个文件末尾用0xFF补齐
                        lenth = 500 - fileAByte_.length % 500;
                        byte[] fillFileA_ = new byte[lenth];

                        for (int j = 0; j < lenth; j++) {
                            fillFileA_[j] = (byte) 0xff;
                        }
                        outA.write(fillFileA_);

                        // 文件之间按间隔秒数填充0xFF
                        if (i != splicingModels.size() - 1) {
                            // The gap between this file's end and the next file's start, in
                            // seconds minus one. Each of those seconds adds one 500-byte fill
                            // block.
                            eachFileEndTime = DateUtils.getSecondsOfDistanceTimes(splicingModels.get(i).getEndTime(), splicingModels.get(i + 1).getStartTime(), "yyyyMMddHHmmss") - 1;
                            for (int j = 0; j < eachFileEndTime; j++) {
                                outA.write(fillByte);
                            }
                        }
                    }
                    // 进行B文件的获取与合并
                    byte[] B_temp = FileUtils.getByteArrayFromFile(fileB_);
                    // Reads each big-endian 4-byte entry between the header and the trailer and
                    // shifts it by timeSum, so it points into the merged data. For example, entry
                    // 100 of a file that starts at timeSum 750 becomes 850.
                    for (int index = 7; index < (B_temp.length - 7); index += 4) {
                        int packetTotal_ = (B_temp[index] & 0xFF) << 24;
                        packetTotal_ = packetTotal_ + ((B_temp[index + 1] & 0xFF) << 16);
                        packetTotal_ = packetTotal_ + ((B_temp[index + 2] & 0xFF) << 8);
                        packetTotal_ += (B_temp[index + 3] & 0xFF);
                        packageList.add(timeSum + packetTotal_);
                    }
                    // timeSum advances by half the byte count written for this file, its padding
                    // and its gap, matching the half-byte scale used to shift the entries above.
                    long length = (fileAByte_.length + lenth + eachFileEndTime * 500) / 2;
                    timeSum += length;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The merged mark file is the first file's 7 start bytes, all shifted entries in
            // order, and the last file's 7 end bytes. It therefore keeps the same layout that the
            // length check above expects.
            byte[] B_temp = new byte[7 + 4 * packageList.size() + 7];
            B_temp[0] = splicingModels.get(0).getStartYear0();
            B_temp[1] = splicingModels.get(0).getStartYear1();
            B_temp[2] = splicingModels.get(0).getStartMonth();
            B_temp[3] = splicingModels.get(0).getStartDay();
            B_temp[4] = splicingModels.get(0).getStartHour();
            B_temp[5] = splicingModels.get(0).getStartMinutes();
            B_temp[6] = splicingModels.get(0).getStartSecond();
            for (int index = 0; index < packageList.size(); index++) {
                byte[] bytes = ByteBufferUtil.intTo4Byte((Long) packageList.get(index));
                B_temp[7 + 4 * index] = bytes[0];
                B_temp[8 + 4 * index] = bytes[1];
                B_temp[9 + 4 * index] = bytes[2];
                B_temp[10 + 4 * index] = bytes[3];
            }
            B_temp[7 + 4 * packageList.size()] = splicingModels.get(splicingModels.size() - 1).getEndYear0();
            B_temp[7 + 4 * packageList.size() + 1] = splicingModels.get(splicingModels.size() - 1).getEndYear1();
            B_temp[7 + 4 * packageList.size() + 2] = splicingModels.get(splicingModels.size() - 1).getEndMonth();
            B_temp[7 + 4 * packageList.size() + 3] = splicingModels.get(splicingModels.size() - 1).getEndDay();
            B_temp[7 + 4 * packageList.size() + 4] = splicingModels.get(splicingModels.size() - 1).getEndHour();
            B_temp[7 + 4 * packageList.size() + 5] = splicingModels.get(splicingModels.size() - 1).getEndMinute();
            B_temp[7 + 4 * packageList.size() + 6] = splicingModels.get(splicingModels.size() - 1).getEndSecond();
            outB.write(B_temp);
            outA.close();
            outB.close();
            // Reports the two output names, the overall time range and the folder under
            // action_splicing_data.
            JSONObject jsonObject = new JSONObject();
            try {
                JSONObject fileNamePath = new JSONObject();
                fileNamePath.put("DataFileName", fileNameA);
                fileNamePath.put("MarkFileName", fileNameB);
                fileNamePath.put("StartTime", splicingModels.get(0).getStartTime());
                fileNamePath.put("EndTime", splicingModels.get(fileNum - 1).getEndTime());
                fileNamePath.put("FilePath", filePathPrefix);

                jsonObject.put("get_splicing_data", fileNamePath);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onNotify(mac, type, "action_splicing_data", jsonObject.toString());
            Log.i("ECG3USBInsSet", "--ECG Splicing---successful---");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get cache data information
     */
    public void getCacheData() {
        // Reads the persisted name list for this device and analyses every pair still on disk,
        // with onlyHasCache set to true. Results arrive as action_get_cache_data, and an empty
        // list finishes at once with an empty array.
        offlineFileArray = new JSONArray();
        if (prefs == null || prefsEditor == null) {
            notifyError11("no mac to create sharedPreferences,get cache data error");
            return;
        }

        String lastCacheStr = prefs.getString("ECG_Cache_Name_List", "");
        // no last History Cache data
        if (lastCacheStr.isEmpty()) {
            finishOffline(true);
            return;
        } else {
            try {
                // If parsing fails, error 11 is sent and tempCacheList keeps whatever it held
                // before.
                tempCacheList = gson.fromJson(lastCacheStr, new TypeToken<List<String>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                notifyError11("cache data to json is wrong");
                e.printStackTrace();
            }

            for (int i = 0; i < tempCacheList.size(); i++) {
                File fileA_ = new File(filePathPrefix + "ECG_Data_" + tempCacheList.get(i) + ".dat");
                File fileB_ = new File(filePathPrefix + "ECG_Mark_" + tempCacheList.get(i) + ".txt");
                // Names whose files were deleted in the meantime are skipped silently rather than
                // reported.
                if (fileA_.exists() && fileB_.exists()) {
                    blockingQueueFilter.add(tempCacheList.get(i));
                    blockingQueueSameFilter.add(tempCacheList.get(i));
                }
            }

            // create filter histury data thread
            if (syncThread == null || !syncThread.isAlive()) {
                syncThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            filterData(true);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                syncThread.start();

            }
        }
    }

    /**
     * delete all cache data information
     */
    public void deleteCacheData() {
        if (prefs == null || prefsEditor == null) {
            notifyError11("no mac to create sharedPreferences,delete cache data error");
            return;
        }

        // Clears only the persisted name list and its in-memory copy. The downloaded and result
        // files stay on disk.
        prefsEditor.putString("ECG_Cache_Name_List", "");
        prefsEditor.apply();
        tempCacheList.clear();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("delete_result", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onNotify(mac, type, "action_delete_cache_data", jsonObject.toString());
    }

    public void destroy() {
        if (comm != null) {
            comm.disconnect(mac);
        }
    }

    @Override
    public void haveNewDataUuid(String uuid, byte[] data) {
        // 本类中未用到
    }

    /**
     * 数据处理，包括指令型数据和传输数据
     */
    @Override
    public void haveNewData(int what, int result, byte[] content) {
        // Every reply first cancels the pending timeout registered for its code, then is handled
        // by command. Most cases either send the next request or report through onNotify, which is
        // how the sync chain advances.
        Command cmd = Command.fromCode(what);

        stopTimeout(what);

        JSONObject jsonObject = new JSONObject();

        switch (cmd) {
            // Second authentication step: the device's challenge is answered using the "ECG3" key,
            // and a new timeout waits for the success or failure code.
            case Verification_Feedback: {
                // 反馈验证指令 第二次验证
                byte[] verifyData = deciphering(content, "ECG3", (byte) 0xAB);
                startTimeout(0xFC, 4000L, Command.Verification_Success.code, Command.Verification_Failed.code);
                protocol.packageData(verifyData);
            }
            break;
            // On success, connection state 1 is reported and the protocol is marked identified,
            // then the IDPS request goes out right away so the serial-number preferences exist
            // before any cache call.
            case Verification_Success:
                // 验证成功
                mCommCallback.onConnectionStateChange(mac, type, 1, 0, null);
                protocol.setIdentified(true);
                getIdps();
                break;
            // On failure, the link is dropped and the failure is posted as error 1011.
            case Verification_Failed:
                // 验证失败 断开连接
                comm.disconnect(mac);
                reportError(1011, "certification", "FE");
                break;
            // Layout: five zero-padded 16-byte strings, then 3 firmware bytes at offset 80 and 3
            // hardware bytes at offset 83, so the reply must hold at least 86 bytes. Version bytes
            // are printed as characters, so '1','0','2' become "1.0.2".
            case GetIDPS_Success: {
                // 获取设备信息成功

                byte[] ProtocolStirng = new byte[16];
                byte[] AccessoryName = new byte[16];
                byte[] Manufacture = new byte[16];
                byte[] ModeNumber = new byte[16];
                byte[] SerialNumber = new byte[16];
                byte[] FirmareverSion = new byte[3];
                byte[] HardwareVersion = new byte[3];
                System.arraycopy(content, 0, ProtocolStirng, 0, 16);
                System.arraycopy(content, 16, AccessoryName, 0, 16);
                System.arraycopy(content, 32, Manufacture, 0, 16);
                System.arraycopy(content, 48, ModeNumber, 0, 16);
                System.arraycopy(content, 64, SerialNumber, 0, 16);
                System.arraycopy(content, 80, FirmareverSion, 0, 3);
                System.arraycopy(content, 83, HardwareVersion, 0, 3);
                try {
                    jsonObject.put("protocolstring", readString(ProtocolStirng));
                    jsonObject.put("accessoryname", readString(AccessoryName));
                    jsonObject.put("manufacture", readString(Manufacture));
                    jsonObject.put("modenumber", readString(ModeNumber));
                    jsonObject.put("serialnumber", readString(SerialNumber));
                    jsonObject.put("firmwareversion", String.format("%c.%c.%c", FirmareverSion[0], FirmareverSion[1], FirmareverSion[2]));
                    jsonObject.put("hardwareversion", String.format("%c.%c.%c", HardwareVersion[0], HardwareVersion[1], HardwareVersion[2]));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                callback.onNotify(mac, type, "action_get_idps", jsonObject.toString());

                try {
                    serialNumber = readString(SerialNumber);
                    // The preference file name includes the serial number, so each recorder keeps
                    // its own cached file list.
                    prefs = mContext.getSharedPreferences("ECG_Cache_" + serialNumber, Context.MODE_PRIVATE);
                    prefsEditor = prefs.edit();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            break;
            case ReceiveFileInfo_Success:
                // 接收文件信息包
                if (content.length < 11 || (content[9] & 0xFF) != 2) {
                    Log.w("ECG3USBInsSet", "command length error!");
                    reportError(2001, "B2 full data length error", "B2");
                    ISBusy = false;
                    return;
                }
                /*
                 * content[0]: 有新数据标志 0:否
                 * content[1~4]: 设备总内存
                 * content[5~8]: 设备剩余内存
                 * content[10]: fileCount，其后依次为A文件大小和B文件大小，各占fileCount个字节
                 */
                newDataFlag = (content[0] & 0xFF) != 0;
                // Big-endian 4-byte values computed in int arithmetic, then stored in the long
                // fields.
                this.totalMem = ((content[1] & 0xFF) << 24) + ((content[2] & 0xFF) << 16) + ((content[3] & 0xFF) << 8) + (content[4] & 0xFF);
                this.leftMem = ((content[5] & 0xFF) << 24) + ((content[6] & 0xFF) << 16) + ((content[7] & 0xFF) << 8) + (content[8] & 0xFF);
                if (totalMem < leftMem) {
                    notifyErrorCode(2);
                    reportError(2001, "SDCard mem error, totalMem less than leftMem", "B2");
                    ISBusy = false;
                    return;
                }
                // 计算当前手机可用内存，进行下载的预判
                if ((totalMem - leftMem) * 1024 > AppUtils.availMem()) {
                    notifyErrorCode(4);
                    reportError(2001, "phone storage space not enough to sync offline data", "B2");
                    ISBusy = false;
                    return;
                }

                // 文件个数
                fileCount = content[10] & 0xFF;
                if (content.length < 11 + 2 * fileCount) {
                    Log.w("ECG3USBInsSet", "command length error!");
                    reportError(2001, "B2 file size length error", "B2");
                    ISBusy = false;
                    return;
                }
                for (int i = 0; i < fileCount; i++) {
                    ALength += (long) ((content[i + 11] & 0xFF) << (8 * (fileCount - 1 - i)));
                    BLength += (long) ((content[fileCount + 11 + i] & 0xFF) << (8 * (fileCount - 1 - i)));
                }
                // get offline file total count
                if (BLength % 2048 == 0) {
                    curentPacketBCount = BLength / 2048;
                } else {
                    curentPacketBCount = BLength / 2048 + 1;
                }
                if (ALength % 2048 == 0) {
                    currentPacketACount = ALength / 2048;
                } else {
                    currentPacketACount = ALength / 2048 + 1;
                }
                if (totalMemSaveTimes == 0) {
                    // calculate all data length
                    totalMemSaveTimes = (totalMem - leftMem) * 1024;
                }

                // current average file progress
                currentProgress = (BLength + ALength) * 100.0F / ((curentPacketBCount + currentPacketACount) * 2 * totalMemSaveTimes);

                // A、B文件有一个为空时不获取数据，直接删除设备上的文件
                if (BLength == 0 || ALength == 0) {
                    reportError(2001, "BLength = " + BLength + " ALength = " + ALength, "B2");
                    deleteFile();
                    return;
                }

                if ((BLength - 14) % 4 != 0) { // 判断B文件的过程
                    Log.w("ECG3USBInsSet", "File B length error, not full!");
                    reportError(2001, "File B length error", "B2");
                    deleteFile();
                    return;
                }
                // The mark file is always downloaded before the data file. setFileType resets the
                // offsets and computes its packet count.
                setFileType((byte) 0x0B);

                if (totalPackets < 100) {
                    askData(fileType, packetOffset, totalPackets, 0);
                } else {
                    askData(fileType, packetOffset, 100, 0);
                }
                break;
            case ReceiveData:

                // content[0] is the file type and content[1..2] is the big-endian packet index. A
                // gap aborts the file with error 5 for A or error 6 for B, with no retry.
                if (currentPackageIndex != (((content[1] & 0xFF) << 8) + (content[2] & 0xFF))) {
                    // Package Index error!
                    Log.e("ECG3USBInsSet", "Package Index error!  lastIndex = " + currentPackageIndex + " currentPacketIndex = " + (((content[1] & 0xFF) << 8) + (content[2] & 0xFF)));
                    reportError(2001, "Package Index error!  lastIndex = " + currentPackageIndex + " currentPacketIndex = " + ((content[1] & 0xFF) << 8) + (content[2] & 0xFF), "B3");
                    if (content[0] == (byte) 0x0A) {
                        notifyErrorCode(5);
                    } else if (content[0] == (byte) 0x0B) {
                        notifyErrorCode(6);
                    }
                    ISBusy = false;
                    return;
                }

                // 当第一次获取到fileName后 进行文件名字解析 得到新的文件名
                if (currentPackageIndex == 0) {
                    if (content[0] == (byte) 0x0B) {
                        fileName = String.valueOf(((content[3] & 0xFF) << 8) + (content[4] & 0xFF))
                                + ByteBufferUtil.int2String(content[5] & 0xFF)
                                + ByteBufferUtil.int2String(content[6] & 0xFF)
                                + ByteBufferUtil.int2String(content[7] & 0xFF)
                                + ByteBufferUtil.int2String(content[8] & 0xFF)
                                + ByteBufferUtil.int2String(content[9] & 0xFF);
                        Log.v("ECG3USBInsSet", "fileName = " + fileName);
                    }
                }

                // current file progress
                fileNameProgress.put(fileName, (curentPacketBCount + currentPacketACount) * currentProgress);

                currentPackageIndex += 1;
                // 计算总的进度
                progressSum += currentProgress;

                reportProgress(progressSum);

                appendData(content);

                // On the last packet the buffer is flushed. A non-zero index afterwards means the
                // write failed, and the run stops there.
                if (totalPackets == currentPackageIndex) {
                    Log.v("ECG3USBInsSet", "transmit finish " + totalPackets);
                    flushBuffer();
                    if (currentDataBufferIndex != 0) {
                        ISBusy = false;
                        return;
                    }
                    // After the mark file, its trailer is read back. If its end time equals the
                    // start time in fileName, the pair is deleted on the device without fetching
                    // the data file; otherwise the download switches to type 0x0A.
                    if (content[0] == (byte) 0x0B) {
                        // 如果传输的B文件 需要获取A文件
                        File file = new File(resultsDir, currentFileName());
                        String fileNameA_temp = "";
                        try {
                            FileInputStream fin = new FileInputStream(file);
                            long length = file.length();
                            byte[] buffer;
                            buffer = new byte[(int) length];
                            fin.read(buffer);
                            fin.close();
                            fileNameA_temp = String.valueOf((buffer[buffer.length - 7] & 0xFF) * 256 + (buffer[buffer.length - 6] & 0xFF))
                                    + ByteBufferUtil.int2String(buffer[buffer.length - 5] & 0xFF)
                                    + ByteBufferUtil.int2String(buffer[buffer.length - 4] & 0xFF)
                                    + ByteBufferUtil.int2String(buffer[buffer.length - 3] & 0xFF)
                                    + ByteBufferUtil.int2String(buffer[buffer.length - 2] & 0xFF)
                                    + ByteBufferUtil.int2String(buffer[buffer.length - 1] & 0xFF);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (fileName.equals(fileNameA_temp)) {
                            reportError(2001, "file start eq end", "B3");
                            deleteFile();
                            return;
                        }
                        setFileType((byte) 0x0A);
                        if (totalPackets < 100) {
                            askData(fileType, packetOffset, totalPackets, 0);
                        } else {
                            askData(fileType, packetOffset, 100, 0);
                        }
                    } else if (content[0] == (byte) 0x0A) {
                        deleteFile();
                    }
                    return;
                }
                // A batch is complete when the packet at offset+99 arrives; any other packet just
                // waits for more data. For example, with 250 packets, packet 99 moves the offset
                // to 100, and the next request asks for 100 more, since 150 remain.
                if ((packetOffset + 99) == (((content[1] & 0xFF) << 8) + (content[2] & 0xFF))) {
                    packetOffset = packetOffset + 100;
                } else {
                    break;
                }
                if ((totalPackets - packetOffset) < 100) {
                    askData(fileType, packetOffset, totalPackets - packetOffset, 0);
                } else {
                    askData(fileType, packetOffset, 100, 0);
                }
                break;
            case ReceiveError:
                // The device's error byte is passed to the app as the error number, a B6 control
                // byte of 1 is sent, and the error is posted.
                notifyErrorCode(content[0] & 0xFF);
                transmitControl(1);
                reportError(2001, "num" + (content[0] & 0xFF), "B4");
                break;
            case DeleteFile_ACK:
                Log.v("ECG3USBInsSet", "deleting file ...");
                break;
            // Ends a delete or format step. The pending timer is cancelled, the same code is
            // acknowledged, and the persisted name list is reloaded so finishSync appends to it.
            // Status 1 or 2 continues the sync, while 3 or 4 reports the format result.
            case Device_status:
                cancelTimeout();
                sendAck((byte) (what & 0xFF));
                Log.v("ECG3USBInsSet", "Device_status " + (content[0] & 0xFF) + " " + deleteStatusDescription(content[0] & 0xFF));
                ISBusy = false;
                if (prefs != null) {
                    String lastCacheStr = prefs.getString("ECG_Cache_Name_List", "");
                    Log.i("ECG3USBInsSet", "-0xB7-get last History cache data---" + lastCacheStr);

                    if (!lastCacheStr.isEmpty()) {
                        try {
                            tempCacheList = gson.fromJson(lastCacheStr, new TypeToken<List<String>>() {
                            }.getType());
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if ((content[0] & 0xFF) == 1) {
                    //finish file sync action and begin filter file
                    finishSync(false);
                } else if ((content[0] & 0xFF) == 2) {
                    reportError(2001, "delete file failed", "B7");
                    finishSync(false);
                } else if ((content[0] & 0xFF) == 3) {
                    try {
                        jsonObject.put("format_result", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onNotify(mac, type, "action_format_sdcard", jsonObject.toString());
                } else if ((content[0] & 0xFF) == 4) {
                    try {
                        jsonObject.put("format_result", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onNotify(mac, type, "action_format_sdcard", jsonObject.toString());
                    reportError(2001, "format sdcard failed", "B7");
                    notifyErrorCode(9);
                }
                break;
            case Format_ACK:
                Log.v("ECG3USBInsSet", "formatting sdcard ...");
                break;
            case CRC_ERROR:
                // A CRC failure is reported to the connection callback as state 2.
                mCommCallback.onConnectionStateChange(mac, type, 2, 0, null);
                break;
            default:
                // Unknown and any unlisted codes go to the base class's upgrade handling.
                haveNewDataForUpgrade(what, result, content);
                break;
        }
    }

    /**
     * 1.询问设备离线数据 获取设备信息
     */
    private void askFileInfo() {
        // Marks the instance busy and zeros the per-file counters, which the B2 handler
        // accumulates with +=. It then asks for file info and waits for the B2 reply.
        ISBusy = true;
        ALength = 0;
        BLength = 0;
        newDataFlag = false;
        totalMem = 0;
        leftMem = 0;
        fileCount = 0;
        Log.p("ECG3USBInsSet", Log.Level.INFO, "askFileInfo");
        protocol.packageData(mac, new byte[]{
                (byte) 0xAB, (byte) 0xB1
        });
        startTimeout(Command.AskFileInfo_Success.code, 4000L, Command.ReceiveFileInfo_Success.code);
    }

    /*
     * file filtering thread function
     */
    private boolean filterData(boolean onlyHasCache) {
        // Analyses one queued name per call and recurses until the queue is empty, so the
        // recursion depth grows with the queue length. It returns false on the first failure,
        // leaving the remaining names queued, and calls finishOffline once everything has been
        // analysed.
        Log.p("ECG3USBInsSet", Log.Level.INFO, "filterData", blockingQueueFilter.size(), hasValidData);

        if (blockingQueueFilter.size() == 0) {
            // An empty queue during a sync with nothing downloaded returns without any final
            // notification. The cache path always finishes.
            if (!hasValidData && !onlyHasCache) {
                return false;
            }
            // finished filter data
            finishOffline(onlyHasCache);
            return true;
        }

        String filterFileName = (String) blockingQueueFilter.poll();
        if (!onlyHasCache) {
            // During a sync, only names downloaded in this run, which have a progress entry, may
            // be analysed.
            if (TextUtils.isEmpty(filterFileName) || !fileNameProgress.containsKey(filterFileName)) {
                return false;
            }
        }
        // The names follow the ECG_Data_/ECG_Mark_ pattern that the download steps use when saving
        // files.
        boolean filterSuccess = filterFiles("ECG_Data_" + filterFileName + ".dat", "ECG_Mark_" + filterFileName + ".txt", filterFileName, onlyHasCache);
        if (!filterSuccess) {
            if (onlyHasCache) {
                notifyError11("get ECG filter data from cache error，");
            } else {
                notifyError12("get ECG filter data error");
            }
            return false;
        }

        // real time double detect for all file filter is finished
        if (blockingQueueFilter.size() == 0) {
            // no data in queue
            if (!hasValidData && !onlyHasCache) {
                // no data
                syncThread.interrupt();
                return false;
            }

            // finished all file filter
            finishOffline(onlyHasCache);
            return true;
        } else {
            // filter next data
            return filterData(onlyHasCache);
        }
    }

    /**
     * 过滤文件流程包括所有能过滤的点的保存和数据的心率参数获取和下发
     */
    private boolean filterFiles(String ATxtName, String BTxtName, String filterName, boolean isFilterOldCacheData) {

        // Reads the mark file, then the data file, runs the ECGOffline analysis and writes one
        // result file for each flag bit it returns. filterType collects a bit for every file
        // written; for example, mark entries plus bits 1 and 2 give 16|1|2 = 19. It returns false
        // only if a file is missing or the analysis returns 0 or less. An exception while reading
        // the mark file returns true without adding an entry.
        float resampleRate = 0f;

        File fileA = new File(resultsDir, ATxtName);
        File fileB = new File(resultsDir, BTxtName);
        if (!fileA.exists() || !fileB.exists() || filterName.isEmpty()) {
            Log.e("ECG3USBInsSet", "Afile or Bfile or filterFileStartTime is null");
            return false;
        }

        byte[] B = null;
        byte[] A = null;
        String startMarkeTime = filterName;
        String endMarkTime = "";
        // 结束时间
        String endTime = "";
        int filterType = 0;

        FileOutputStream fos;
        try {
            FileInputStream fin = new FileInputStream(fileB);
            // 创建存放文件内容的数组
            byte[] buffer;
            long length = fileB.length();
            buffer = new byte[(int) length];
            // 读取文件内容
            fin.read(buffer);
            B = buffer;
            fin.close();
            // 进行结束时间的赋值
            String fileNameA = String.valueOf((buffer[B.length - 7] & 0xFF) * 256 + (buffer[B.length - 6] & 0xFF))
                    + ByteBufferUtil.int2String(buffer[B.length - 5] & 0xFF)
                    + ByteBufferUtil.int2String(buffer[B.length - 4] & 0xFF)
                    + ByteBufferUtil.int2String(buffer[B.length - 3] & 0xFF)
                    + ByteBufferUtil.int2String(buffer[B.length - 2] & 0xFF)
                    + ByteBufferUtil.int2String(buffer[B.length - 1] & 0xFF);
            endTime = fileNameA;
            endMarkTime = endTime;

            // More than 14 bytes means at least one entry after the 7-byte header.
            if (B.length > 14) {
                // ECG offline data
                File file = new File(resultsDir, "OBData_ECGSDK_" + startMarkeTime + ".xml");
                FileOutputStream fos_temp = new FileOutputStream(file);
                try {
                    XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
                    XmlSerializer xmlSerializer = pullFactory.newSerializer();
                    xmlSerializer.setOutput(fos_temp, "utf-8");
                    xmlSerializer.startDocument("utf-8", true);
                    xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                    // plist
                    xmlSerializer.startTag(null, "plist");
                    xmlSerializer.startTag(null, "array");
                    // Each entry is a big-endian 4-byte value written as one plist integer, and
                    // its presence sets flag 16.
                    for (int index = 7; index < (B.length - 7); index += 4) {
                        long packetTotal_ = (B[index] & 0xFF) << 24;
                        packetTotal_ = packetTotal_ + ((B[index + 1] & 0xFF) << 16);
                        packetTotal_ = packetTotal_ + ((B[index + 2] & 0xFF) << 8);
                        packetTotal_ += (B[index + 3] & 0xFF);
                        xmlSerializer.startTag(null, "integer");
                        xmlSerializer.text(packetTotal_ + "");
                        xmlSerializer.endTag(null, "integer");
                    }
                    xmlSerializer.endTag(null, "array");
                    xmlSerializer.endTag(null, "plist");
                    xmlSerializer.endDocument();
                    xmlSerializer.flush();
                    fos_temp.close();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                filterType = filterType | 16;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

        try {
            FileInputStream fin = new FileInputStream(fileA);
            // 创建存放文件内容的数组
            byte[] buffer;
            long length = fileA.length();
            buffer = new byte[(int) length];
            // 读取文件内容
            fin.read(buffer);
            A = buffer;
            fin.close();

            // Computed from the start time string, half the data byte count and the end time
            // string; it is reported as SampleRate.
            resampleRate = ByteBufferUtil.getSimplingRate(startMarkeTime, A.length / 2, endTime);

            /*
             * ECG offline algorithm
             */
            int ecgResult = ecgOfflineData.offlineDataFiltering(A, ByteBufferUtil.getSimpleNumber(startMarkeTime, 250.0F));

            if (ecgResult <= 0) {
                Log.e("ECG3USBInsSet", "filter result nothing " + ecgResult);
                return false;
            }

            // flag 0x01: analyse result
            if ((ecgResult & 1) != 0) {
                File fileResults = new File(resultsDir, "ECGAnalyseResult_ECGSDK_" + startMarkeTime + ".dat");
                fos = new FileOutputStream(fileResults);
                fos.write(ecgOfflineData.getOfflineData());
                fos.close();
                filterType = filterType | 1;
            }

            // flag 0x02: heart rate every hour and summary
            if ((ecgResult & 2) != 0) {
                int[] dataHR = ecgOfflineData.getOfflineHR();
                // The heart-rate array is read in groups of four values (average, max, min,
                // count). Every group except the last goes to the hourly file, and the last group
                // goes to the detail file. For example, a length of 12 gives hourly groups at
                // indexes 0 and 4 and a summary at 8. Four values or fewer write nothing and leave
                // flag 2 unset.
                if (dataHR.length <= 4) {
                    Log.w("ECG3USBInsSet", "HR length error, less than 4");
                } else {
                    File file = new File(resultsDir, "ECGHREveryHour_ECGSDK_" + startMarkeTime + ".xml");
                    FileOutputStream fos_temp = new FileOutputStream(file);
                    try {
                        XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
                        XmlSerializer xmlSerializer = pullFactory.newSerializer();
                        xmlSerializer.setOutput(fos_temp, "utf-8");
                        xmlSerializer.startDocument("utf-8", true);
                        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                        xmlSerializer.startTag(null, "plist");
                        xmlSerializer.startTag(null, "array");
                        // 每次取值加4 最后一组不用取
                        for (int i = 0; i < (dataHR.length - 4); i = i + 4) {
                            xmlSerializer.startTag(null, "dict");
                            xmlSerializer.startTag(null, "key");
                            xmlSerializer.text("averageHeartRate");
                            xmlSerializer.endTag(null, "key");
                            xmlSerializer.startTag(null, "integer");
                            xmlSerializer.text(dataHR[i] + "");
                            xmlSerializer.endTag(null, "integer");
                            xmlSerializer.startTag(null, "key");
                            xmlSerializer.text("maxHeartRate");
                            xmlSerializer.endTag(null, "key");
                            xmlSerializer.startTag(null, "integer");
                            xmlSerializer.text(dataHR[i + 1] + "");
                            xmlSerializer.endTag(null, "integer");
                            xmlSerializer.startTag(null, "key");
                            xmlSerializer.text("minHeartRate");
                            xmlSerializer.endTag(null, "key");
                            xmlSerializer.startTag(null, "integer");
                            xmlSerializer.text(dataHR[i + 2] + "");
                            xmlSerializer.endTag(null, "integer");
                            xmlSerializer.startTag(null, "key");
                            xmlSerializer.text("totalPulseNum");
                            xmlSerializer.endTag(null, "key");
                            xmlSerializer.startTag(null, "integer");
                            xmlSerializer.text(dataHR[i + 3] + "");
                            xmlSerializer.endTag(null, "integer");
                            // dict
                            xmlSerializer.endTag(null, "dict");
                        }
                        xmlSerializer.endTag(null, "array");
                        xmlSerializer.endTag(null, "plist");
                        xmlSerializer.endDocument();
                        xmlSerializer.flush();
                        fos_temp.close();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    // last group: summary of the whole file
                    FileOutputStream fos_temp_pulse = new FileOutputStream(new File(resultsDir, "ECGDetail_ECGSDK_" + startMarkeTime + ".xml"));
                    try {
                        XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
                        XmlSerializer xmlSerializer = pullFactory.newSerializer();
                        xmlSerializer.setOutput(fos_temp_pulse, "utf-8");
                        xmlSerializer.startDocument("utf-8", true);
                        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                        xmlSerializer.startTag(null, "plist");
                        xmlSerializer.startTag(null, "array");
                        for (int i = dataHR.length - 4; i < dataHR.length; i = i + 4) {
                            xmlSerializer.startTag(null, "dict");
                            xmlSerializer.startTag(null, "key");
                            xmlSerializer.text("averageHR");
                            xmlSerializer.endTag(null, "key");
                            xmlSerializer.startTag(null, "integer");
                            xmlSerializer.text(dataHR[i] + "");
                            xmlSerializer.endTag(null, "integer");
                            xmlSerializer.startTag(null, "key");
                            xmlSerializer.text("maxHR");
                            xmlSerializer.endTag(null, "key");
                            xmlSerializer.startTag(null, "integer");
                            xmlSerializer.text(dataHR[i + 1] + "");
                            xmlSerializer.endTag(null, "integer");
                            xmlSerializer.startTag(null, "key");
                            xmlSerializer.text("minHR");
                            xmlSerializer.endTag(null, "key");
                            xmlSerializer.startTag(null, "integer");
                            xmlSerializer.text(dataHR[i + 2] + "");
                            xmlSerializer.endTag(null, "integer");
                            xmlSerializer.startTag(null, "key");
                            xmlSerializer.text("totalHRNum");
                            xmlSerializer.endTag(null, "key");
                            xmlSerializer.startTag(null, "integer");
                            xmlSerializer.text(dataHR[i + 3] + "");
                            xmlSerializer.endTag(null, "integer");
                            // dict
                            xmlSerializer.endTag(null, "dict");
                        }
                        xmlSerializer.endTag(null, "array");
                        xmlSerializer.endTag(null, "plist");
                        xmlSerializer.endDocument();
                        xmlSerializer.flush();
                        fos_temp_pulse.close();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }

                    filterType = filterType | 2;
                }
            }

            // flag 0x04: feature data
            if ((ecgResult & 4) != 0) {
                // Each feature value becomes one plist integer in the ECGOBbyFilter file.
                File fileOB = new File(resultsDir, "ECGOBbyFilter_ECGSDK_" + startMarkeTime + ".xml");
                FileOutputStream fos_temp = new FileOutputStream(fileOB);
                int[] dataFeature = ecgOfflineData.getOfflineFeature();
                try {
                    XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
                    XmlSerializer xmlSerializer = pullFactory.newSerializer();
                    xmlSerializer.setOutput(fos_temp, "utf-8");
                    xmlSerializer.startDocument("utf-8", true);
                    xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                    xmlSerializer.startTag(null, "plist");
                    xmlSerializer.startTag(null, "array");
                    for (int i = 0; i < dataFeature.length; i++) {
                        xmlSerializer.startTag(null, "integer");
                        xmlSerializer.text(dataFeature[i] + "");
                        xmlSerializer.endTag(null, "integer");
                    }
                    xmlSerializer.endTag(null, "array");
                    xmlSerializer.endTag(null, "plist");
                    xmlSerializer.endDocument();
                    xmlSerializer.flush();
                    fos_temp.close();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                filterType = filterType | 4;
            }

            // flag 0x08: lead off begin/end times
            if ((ecgResult & 8) != 0) {

                // Values alternate begin and end: even indexes go to the begin file and odd
                // indexes to the end file. For example, [10,20,30,40] gives begin 10,30 and end
                // 20,40.
                int[] dataLeadoff = ecgOfflineData.getOfflineLeadoff();
                // 偶数位为脱落的开始时间
                FileOutputStream fos_temp = new FileOutputStream(new File(resultsDir, "ECGLeadOffBegin_ECGSDK_" + startMarkeTime + ".xml"));
                try {
                    XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
                    XmlSerializer xmlSerializer = pullFactory.newSerializer();
                    xmlSerializer.setOutput(fos_temp, "utf-8");
                    xmlSerializer.startDocument("utf-8", true);
                    xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                    xmlSerializer.startTag(null, "plist");
                    xmlSerializer.startTag(null, "array");
                    for (int i = 0; i < dataLeadoff.length; i += 2) {
                        xmlSerializer.startTag(null, "integer");
                        xmlSerializer.text(dataLeadoff[i] + "");
                        xmlSerializer.endTag(null, "integer");
                    }
                    xmlSerializer.endTag(null, "array");
                    xmlSerializer.endTag(null, "plist");
                    xmlSerializer.endDocument();
                    xmlSerializer.flush();
                    fos_temp.close();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                // 奇数位为脱落的结束时间
                FileOutputStream fos_temp_end = new FileOutputStream(new File(resultsDir, "ECGLeadOffEnd_ECGSDK_" + startMarkeTime + ".xml"));
                try {
                    XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
                    XmlSerializer xmlSerializer = pullFactory.newSerializer();
                    xmlSerializer.setOutput(fos_temp_end, "utf-8");
                    xmlSerializer.startDocument("utf-8", true);
                    xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                    xmlSerializer.startTag(null, "plist");
                    xmlSerializer.startTag(null, "array");
                    for (int i = 1; i < dataLeadoff.length; i += 2) {
                        xmlSerializer.startTag(null, "integer");
                        xmlSerializer.text(dataLeadoff[i] + "");
                        xmlSerializer.endTag(null, "integer");
                    }
                    xmlSerializer.endTag(null, "array");
                    xmlSerializer.endTag(null, "plist");
                    xmlSerializer.endDocument();
                    xmlSerializer.flush();
                    fos_temp_end.close();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
                filterType = filterType | 8;
            }

            // sync file process out of calculate process
            if (!isFilterOldCacheData) {
                progressSum += fileProgress(startMarkeTime);
                reportProgress(progressSum);
            }

            // add filter file data to offlineData
            addOfflineFileInfo("ECGSDK_" + startMarkeTime, resampleRate, startMarkeTime, endMarkTime, filterType);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    // 添加同步到的离线文件信息
    private void addOfflineFileInfo(String fileName_, float offlineResampleRate, String startMarkeTime, String endTime, int filterType) {

        try {
            // Creates the array lazily, because resetState sets it to null after every finished
            // run.
            if (offlineFileArray == null) {
                offlineFileArray = new JSONArray();
            }
            JSONObject jsonObjectItem = new JSONObject();
            jsonObjectItem.put("FileName", fileName_);
            jsonObjectItem.put("SampleRate", Float.valueOf(offlineResampleRate));
            jsonObjectItem.put("StartTime", startMarkeTime);
            jsonObjectItem.put("EndTime", endTime);
            jsonObjectItem.put("offline_data_flag", filterType);
            jsonObjectItem.put("FilePath", filePathPrefix);
            offlineFileArray.put(jsonObjectItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置存放数据的文件类型、数据传输起点、数据传输的总包数、数据传输偏移量置零等操作
     */
    private void setFileType(byte fileType) {
        // Called when the download moves to the mark file or the data file. It restarts the
        // offset, the buffer and the packet index, and sets the packet count to ceil(length /
        // 2048); for example, an A length of 4097 gives 3 packets.
        this.fileType = fileType;
        this.packetOffset = 0;
        this.currentDataBufferIndex = 0;
        this.currentPackageIndex = 0;

        if (fileType == 0x0B) {
            totalPackets = BLength % 2048 == 0 ? BLength / 2048 : BLength / 2048 + 1;
        } else if (fileType == 0x0A) {
            totalPackets = ALength % 2048 == 0 ? ALength / 2048 : ALength / 2048 + 1;
        }
    }

    /**
     * 2.发送请求离线数据指令
     */
    private void askData(byte fileType, long packetOffset, long num, long interval) {
        Log.p("ECG3USBInsSet", Log.Level.INFO, "askData", fileType, packetOffset, num, interval);
        // Offset, count and interval are each sent as two big-endian bytes, so only their low 16
        // bits reach the device. For example, an offset of 300 is sent as 0x01, 0x2C.
        byte temp1 = (byte) ((packetOffset >> (8)) & 0xFF);
        byte temp2 = (byte) (packetOffset & 0xFF);
        byte temp3 = (byte) ((num >> (8)) & 0xFF);
        byte temp4 = (byte) (num & 0xFF);
        byte temp5 = (byte) ((interval >> (8)) & 0xFF);
        byte temp6 = (byte) (interval & 0xFF);

        protocol.packageData(mac, new byte[]{
                (byte) 0xAB, (byte) 0xB3, fileType, temp1, temp2, temp3, temp4, temp5, temp6
        });
        startTimeout(Command.ReceiveData.code, 4000L, Command.ReceiveData.code);
    }

    /**
     * 发送删除文件指令
     */
    private void deleteFile() {
        Log.p("ECG3USBInsSet", Log.Level.INFO, "deleteFile --->");

        // Base timeout of 10000 ms for the B5 acknowledgement, plus a scheduled task with the same
        // delay. If no B7 status cancels that task first, it clears ISBusy, calls
        // finishSync(false) and posts a delete timeout.
        protocol.packageData(mac, new byte[]{
                (byte) 0xAB, (byte) 0xB5
        });
        startTimeout(Command.DeleteFile_ACK.code, 10000L, Command.DeleteFile_ACK.code);
        scheduleTimeout(10000);
    }

    /**
     * ACK
     */
    private void sendAck(byte type) {
        Log.p("ECG3USBInsSet", Log.Level.INFO, "ack", type);
        // Acknowledges a device-initiated message by echoing its code after AB. It is sent through
        // packageDataAsk, not packageData.
        protocol.packageDataAsk(new byte[]{
                (byte) 0xAB, type
        });
    }

    // 传输控制指令
    private void transmitControl(int satues) {
        Log.p("ECG3USBInsSet", Log.Level.INFO, "transmitControl");
        // Sends AB B6 with the given status byte. The only caller here passes 1, after a B4 error.
        protocol.packageData(mac, new byte[]{
                (byte) 0xAB, (byte) 0xB6, (byte) (satues & 0xFF)
        });
    }


    /*
     * get Temp file name
     */
    private String currentFileName() {
        // fileType chooses between the mark and data names. Any other type returns the bare
        // fileName.
        if (fileType == 0x0A) {
            return "ECG_Data_" + fileName + ".dat";
        } else if (fileType == 0x0B) {
            return "ECG_Mark_" + fileName + ".txt";
        } else {
            return fileName;
        }
    }

    /*
     * 将缓存中的数据写入当前文件
     */
    private void flushBuffer() {
        Log.e("ECG3USBInsSet", "currentDataBufferIndex = " + currentDataBufferIndex);
        Log.e("ECG3USBInsSet", "resultsDir = " + resultsDir);
        try {
            // The file is opened in append mode, so repeated flushes of one download extend the
            // same file.
            FileOutputStream fos = new FileOutputStream(new File(resultsDir, currentFileName()), true); // arg1 为true表示追加写入
            fos.write(currentDataBuffer, 0, currentDataBufferIndex);
            fos.close();
            // The index is cleared only after a successful write. After a failure it stays
            // non-zero, which the last-packet check in haveNewData treats as a failed save.
            currentDataBufferIndex = 0;
        } catch (Exception e) {
            notifyErrorCode(8);
            e.printStackTrace();
        }
    }

    private void appendData(byte[] content) {
        // The first 3 bytes of each packet (type and index) are header and are not stored.
        int length = content.length - 3;
        if (length <= 0) {
            return;
        }
        // Flushes once the buffer is past 4096000 bytes or the payload would not fit. If it still
        // does not fit afterwards, the flush failed and the packet is dropped with a warning.
        if (currentDataBufferIndex >= 4096000 || length > currentDataBuffer.length - currentDataBufferIndex) {
            flushBuffer();
        }
        if (length > currentDataBuffer.length - currentDataBufferIndex) {
            Log.w("ECG3USBInsSet", "packet length error!");
            return;
        }

        System.arraycopy(content, 3, currentDataBuffer, currentDataBufferIndex, length);
        currentDataBufferIndex += length;
    }

    /**
     * 延时管理
     */
    private void scheduleTimeout(final long action) {
        // The delay also selects the action: 10000 is the delete timeout and 120000 the format
        // timeout, and any other value schedules a task that does nothing. The task runs on the
        // Timer's own thread.
        cancelTimeout();

        scheduler = new Timer();
        scheduledTask = new TimerTask() {
            @Override
            public void run() {
                if (action == 10000) {
                    ISBusy = false;
                    finishSync(false);
                    reportError(2001, "delete", "timeout");
                } else if (action == 120000) {
                    mCommCallback.onConnectionStateChange(mac, type, 2, 0, null);
                    reportError(2001, "format", "timeout");
                }
            }
        };

        try {
            scheduler.schedule(scheduledTask, action);
        } catch (Exception e) {
            // ignore exception
        }
    }

    /**
     * 取消延时处理
     */
    private void cancelTimeout() {
        // Stops both the task and its Timer thread. Both references are cleared so the next
        // scheduleTimeout starts fresh.
        if (scheduledTask != null) {
            scheduledTask.cancel();
            scheduledTask = null;
        }
        if (scheduler != null) {
            scheduler.cancel();
            scheduler.purge();
            scheduler = null;
        }
    }

    /**
     * finish sync and filter
     */
    private void finishSync(boolean filterOldCacheData) {
        // filter single file;only for data sync
        if (!filterOldCacheData) {
            // With the new-data flag set, the next file's download is started first (ISBusy was
            // cleared by B7), and the current file is still queued below. Without it, a run that
            // found no sizes or downloaded nothing finishes at once.
            if (newDataFlag) {
                syncData();
            } else {
                if (BLength == 0 && ALength == 0) {
                    Log.e("ECG3USBInsSet", "no data");
                    finishOffline(filterOldCacheData);
                    return;
                }
                hasValidData = true;
                // no any data in offlinedata
                if (fileNameProgress.size() == 0) {
                    Log.e("ECG3USBInsSet", "no valid data");
                    finishOffline(filterOldCacheData);
                    return;
                }
            }

        }
        // have synced file ,jump it
        if (TextUtils.isEmpty(fileName) || blockingQueueSameFilter.contains(fileName)) {
            Log.w("ECG3USBInsSet", "sync the same file double time " + fileName);
        } else {
            blockingQueueSameFilter.offer(fileName);
            blockingQueueFilter.offer(fileName);
            tempCacheList.add(fileName);

            // save the cached file name list
            String tempStr = gson.toJson(tempCacheList);

            if (prefs != null || prefsEditor != null) {
                prefsEditor.putString("ECG_Cache_Name_List", tempStr);
                prefsEditor.apply();
            }
        }

        // One thread drains the queue. If it is still running, it picks up the name just queued on
        // its next step.
        if (syncThread == null || !syncThread.isAlive()) {
            // create data process tread
            syncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        filterData(filterOldCacheData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            syncThread.start();
        }
    }

    private void reportProgress(float progress) {
        // Only a rise in the whole-number value triggers a notification; for example, 12.7 sends
        // 12 and a later 12.9 sends nothing. Values above 100 are recorded but never sent, and
        // resetState restores -1.
        if ((int) (progress) > lastProgress) {
            lastProgress = (int) progress;
            if (lastProgress > 100) {
                return;
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("offline_data_sync_progress", lastProgress);
                jsonObject.put("offline_data_sync_finish", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onNotify(mac, type, "action_sync_offline_data", jsonObject.toString());
        }
    }


    /**
     * 单个文件下载进度
     *
     * @return float
     */
    private float fileProgress(String fileName) {
        // The stored Float is unboxed to a float, so the name must have been recorded during
        // download.
        return (Float) fileNameProgress.get(fileName);
    }

    /**
     * reset big file sync all status.
     */
    private void resetState() {
        // Returns every per-run field to its initial value after a finished run. tempCacheList,
        // the preferences and the timer are left untouched.
        newDataFlag = false;
        totalMem = 0;
        leftMem = 0;
        fileCount = 0;
        ALength = 0;
        BLength = 0;
        ISBusy = false;
        fileName = "";
        packetOffset = 0;
        totalPackets = 0;

        fileType = 0x0B;
        progressSum = 0;

        currentDataBufferIndex = 0;
        currentPackageIndex = 0;
        totalMemSaveTimes = 0;

        hasValidData = false;
        fileNameProgress.clear();
        blockingQueueFilter.clear();
        blockingQueueSameFilter.clear();

        offlineFileArray = null;
        lastProgress = -1;

        curentPacketBCount = 0;
        currentPacketACount = 0;
    }

    /*
     *  error notification with error number 10
     */
    private void notifyError10(String errorString) {
        // Error 10 is used for splicing failures, error 11 for cache failures and error 12 for
        // single-file analysis failures. All three are sent as action_error.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error_number", 10);
            jsonObject.put("description", errorString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onNotify(mac, type, "action_error", jsonObject.toString());
    }

    private void notifyError12(String errorString) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error_number", 12);
            jsonObject.put("description", errorString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onNotify(mac, type, "action_error", jsonObject.toString());
    }

    private void notifyError11(String errorString) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error_number", 11);
            jsonObject.put("description", errorString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onNotify(mac, type, "action_error", jsonObject.toString());
    }

    /*
     * data sync end, notify H5 end datas
     */
    private void finishOffline(boolean onlyHasCache) {
        // Sends the final notification with progress 100 and finish set to true. The array goes
        // under get_cache_data or offline_datas depending on the path, and resetState then drops
        // the array and the queues.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("offline_data_sync_progress", 100);
            jsonObject.put("offline_data_sync_finish", true);
            if (offlineFileArray == null) {
                offlineFileArray = new JSONArray();
            }

            if (onlyHasCache) {
                jsonObject.put("get_cache_data", offlineFileArray);
            } else {
                jsonObject.put("offline_datas", offlineFileArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (onlyHasCache) {
            callback.onNotify(mac, type, "action_get_cache_data", jsonObject.toString());
        } else {
            callback.onNotify(mac, type, "action_sync_offline_data", jsonObject.toString());
        }

        resetState();
    }

    /**
     * 直接从byte数组中读取字符串，截取到第一个0字节为止
     */
    private String readString(byte[] buf) throws UnsupportedEncodingException {
        // Stops at the first zero byte or at the end of the buffer. For example, 'A','B',0,'C'
        // gives "AB".
        int i = 0;
        for (byte b : buf) {
            if (b == 0) {
                break;
            }
            i++;
        }

        return new String(ByteBufferUtil.bufferCut(buf, 0, i), "UTF-8");
    }

    private void reportError(int mErrorId, String mHappenFunction, String mErrorKeyPath) {
        try {
            // Posts the error through the SemaTextHttpsPost singleton. Any exception is printed
            // and otherwise ignored, so error reporting never interrupts the sync.
            SemaTextHttpsPost.getInstance().postMessage(mac, type, mErrorId + "", mHappenFunction, mErrorKeyPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyErrorCode(int errorCode) {
        // Sends the numeric code together with its text from errorDescription as action_error.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error_number", errorCode);
            jsonObject.put("description", errorDescription(errorCode));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onNotify(mac, type, "action_error", jsonObject.toString());
    }


    private String errorDescription(int errorCode) {
        // Covers codes 1 to 9. Any other code, including a raw B4 device byte outside that range,
        // is described as "Unknown".
        switch (errorCode) {
            case 1:
                return "Query sdcard info timeout";
            case 2:
                return "Received SD card info is wrong";
            case 3:
                return "Receive device's error log: SD card error";
            case 4:
                return "There is not enough space for ECG's offline data.";
            case 5:
                return "Receive wrong data of file A";
            case 6:
                return "Receive wrong data of file B";
            case 7:
                return "Receive data timeout";
            case 8:
                return "Save file error";
            case 9:
                return "Format fail.";
            default:
                return "Unknown";
        }
    }

    private String deleteStatusDescription(int errorCode) {
        // Text for the B7 status byte, used only in the log line. Codes 1 and 2 are delete results
        // and 3 and 4 are format results.
        switch (errorCode) {
            case 1:
                return "delete file success";
            case 2:
                return "delete file failed";
            case 3:
                return "format data success";
            case 4:
                return "format data failed";
            default:
                return "Unknown";
        }
    }

}
