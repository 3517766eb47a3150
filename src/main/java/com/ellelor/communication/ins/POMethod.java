/*
 * Converts device measurements into JSON: getOnlineData unpacks a live frame into eight ints that
 * changeData2JSON turns into an object with a derived pi, and changeOfflineData2JSON turns stored
 * history records into an offlineData array keyed by an MD5 dataID. Record dates may be rebuilt by
 * changeOfflineData from the later of two static sync times and two fixed 2023 date tables, and
 * dates failing isWrongTime become the current time. setSyncTime fills those times, so it must run
 * before a device's history is converted. syncPotime saves and uploads the current time per MAC
 * address, supplying the values the next setSyncTime reads.
 */
package com.ellelor.communication.ins;

import android.content.Context;
import android.content.SharedPreferences;

import com.ellelor.communication.base.auth.SDKAuthPermissions;
import com.ellelor.communication.base.statistical.StatisticalManager;
import com.ellelor.communication.cloud.CommCloudSyncTime;
import com.ellelor.communication.cloud.tools.AppsDeviceParameters;
import com.ellelor.communication.utils.ByteBufferUtil;
import com.ellelor.communication.utils.Log;
import com.ellelor.communication.utils.MD5;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members, so the sync times, the last accepted pi value and the preferences
 * handles are shared by every caller in the process, whichever device it is handling; nothing here
 * is synchronized.
 */
class POMethod
{
    /**
     * Tag passed to Log.p by each logging call in this class.
     */
    private static final String TAG = "POMethod";
    /**
     * Reassigned on every call to setHistoryTime or getHistoryTime to the historyTime preferences
     * file, which maps each MAC address string to the millisecond time of its last upload.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * Editor taken from sharedPreferences in setHistoryTime, the only method that writes through
     * it.
     */
    private static SharedPreferences.Editor editor;

    /**
     * Last valid pi value of the realtime data
     */

    private static float lastPiValue;

    /**
     * templ1: sync time from the cloud, templ2: sync time saved locally (seconds).
     *
     */
    private static long templ1 = 0;
    /**
     * Both start at 0 and are set only in setSyncTime; because they are static they keep their
     * values for later devices, and templ1 keeps an earlier value whenever the download is
     * skipped. changeOfflineData compares them directly, so both must be in the same unit: templ2
     * is the stored millisecond time divided by 1000.
     */
    private static long templ2 = 0;


    /**
     * Loads the two times that changeOfflineData later reads, so it must run before
     * changeOfflineData2JSON for the same device. A MAC never saved gives a stored time of 0 and
     * so templ2 of 0, and a failed or non-100 download gives templ1 of 0.
     */
    static void setSyncTime(Context con, String mac)
    {
        // The download below is skipped only when the app is third-party, a license model is
        // present and that model disables upload logging; in that case templ1 keeps whatever an
        // earlier call left in it.
        Log.p(TAG, Log.Level.VERBOSE, "setSyncTime",mac);
        //Get the sync time of last sync time from shared preferences.
        templ2 = getHistoryTime(con, mac)/1000;
        //When the APP is a third party, the system checks whether the permissionConfig contains uploadLog
        if (!AppsDeviceParameters.isThirdApp || SDKAuthPermissions.mLicenseModel==null || SDKAuthPermissions.mLicenseModel.isEnableUploadLog()) {
            //or is an iHealth's APP,  try to get the cloud sync time.
            templ1 = downloadSyncTime(con, mac);
        }
    }

    /**
     * Change the time according to firmware version
     *
     * @param con
     * @param mac Device mac address.
     * @param firmware Firmware version.
     * @param date Get the time from historical data.
     * @return the corrected time.
     */
    private static String changeOfflineData(Context con, String mac, String firmware, String date)
    {
        // The date must contain a space between date and time or index 1 throws; getOfflinedate
        // always produces the yyyy-MM-dd HH:mm:ss form. he and ta start as the unchanged parts, so
        // any path below that does not reassign them returns the input date as it came in.
        String he = date.split(" ")[0];
        String ta = date.split(" ")[1];
        String result="";
        /*if the firmware version supports timecorrection.*/
        if (firmware.equals("100")
                || firmware.equals("101")
                || firmware.equals("102")
                || firmware.equals("103")
                || firmware.equals("104"))
        {
            //Use the later of the locally saved and the cloud sync time
            if(templ2>templ1){
                // Only the version strings 100 to 104 reach here, and the caller passes its
                // protocol argument as this parameter, not its firmware argument. The larger
                // seconds value is formatted, and the code below splits it on a space and cuts it
                // at fixed offsets, so it depends on TS2String giving the same yyyy-MM-dd HH:mm:ss
                // layout. If neither time was ever set, both are 0 and templ1 is used.
                result=ByteBufferUtil.TS2String(templ2);
            }else {
                result=ByteBufferUtil.TS2String(templ1);
            }
            String saveTime =result;
            // Both lookups use the table of device-reported dates, whose keys cover 2023-00-00 to
            // 2023-11-30; -1 means the date part is not a key there, as for any December or
            // non-2023 date.
            int wronNumber = getWrongNumberByDate(saveTime.split(" ")[0]);
            int wrongMeasureTime = getWrongNumberByDate(date.split(" ")[0]);

            // Both dates found: the record keeps its time of day, and its date is rebuilt from the
            // sync date's number in the right table plus the gap between the two numbers from the
            // device-reported table.
            if(wronNumber!=-1 && wrongMeasureTime!=-1){
                /*If the measurement time is later than the synchronization time, shift the sync date by the offset*/
                Long longmeasureTime = ByteBufferUtil.String2TS(date);
                Long longsyncTime = ByteBufferUtil.String2TS(saveTime);
                // Example: sync date 2023-01-05 and record 2023-02-03 10:00:00 look up 3656 and
                // 3682, so him is 26; 2023-01-05 has number 3657 in the right table, and 3657 plus
                // 26 is 3683, which maps to 2023-01-31, giving 2023-01-31 10:00:00.
                if (longmeasureTime > longsyncTime){
                    int him = wrongMeasureTime - wronNumber;
                    String rightSaveTime = saveTime.split(" ")[0];
                    // getRightNumberByDate returns -1 when the sync date is not in the right
                    // table, and getRightDateByNumber returns an empty string when the sum is not
                    // a key there; either way he becomes empty, the result starts with a space,
                    // and isWrongTime rejects it, so the caller substitutes the current time.
                    int rightNumber = getRightNumberByDate(rightSaveTime);
                    int rNumer = rightNumber+him;
                    String rightDateByNumber = getRightDateByNumber(rNumer + "");
                    he=rightDateByNumber;
                    ta = date.split(" ")[1];
                }else {
                    // A record not after the sync time takes the sync date outright and keeps only
                    // its own time of day.
                    he= saveTime.split(" ")[0];
                    ta = date.split(" ")[1];
                }
            }else if(wronNumber==-1 && wrongMeasureTime!=-1){
                // Year, month and day are cut from fixed offsets 0 to 4, 5 to 7 and 8 to 10 of the
                // formatted sync time.
                String year = saveTime.substring(0, 4);
                String month = saveTime.substring(5, 7);
                String day=saveTime.substring(8, 10);;
                int yearI = Integer.valueOf(year);
                int monthI = Integer.valueOf(month);
                int dayI= Integer.valueOf(day);
                // For months 3, 5, 8 and 10 the month rises by one and the day by one, with day 30
                // wrapping to 0. Example: 2023-03-15 becomes 2023-04-16, which the table maps to
                // 3756, and 2023-03-30 becomes 2023-04-00, a key the table also holds.
                if(monthI==3 ||monthI==5 ||monthI==8||monthI==10){
                    if(monthI==12){
                        yearI = yearI+1;
                    }
                    monthI = (monthI+1)%12==0?12:(monthI+1)%12;
                    dayI= (dayI+1)%31;

                }else if(monthI==1){
                    if(monthI==12){
                        yearI = yearI+1;
                    }
                    monthI = (monthI+1)%12==0?12:(monthI+1)%12;
                    dayI= (dayI+3)%31;
                }else if(monthI==7){
                    if(monthI==12){
                        yearI = yearI+1;
                    }
                    monthI = (monthI+1)%12==0?12:(monthI+1)%12;
                    dayI= dayI%31;
                }else if(monthI==12){
                    if(monthI==12){
                        yearI = yearI+1;
                    }
                    monthI = dayI<31?0:1;
                    dayI= dayI%31;
                }
                year = String.valueOf(yearI);
                month = String.valueOf(monthI);
                day =String.valueOf(dayI);
                // Month and day are padded to two digits so babytr has the yyyy-MM-dd form of the
                // table keys; a month of 0 becomes 00.
                if(month.length()==1){
                    month = "0"+month;
                }
                if(day.length()==1){
                    day="0"+day;
                }
                String babytr = year + "-" + month + "-" + day;
                int bbtrnumber = getWrongNumberByDate(babytr);
                if(bbtrnumber!=-1){
                    Long longmeasureTime = ByteBufferUtil.String2TS(date);
                    // The shifted date is joined with the sync time's clock part before parsing,
                    // so the comparison uses a full timestamp on the shifted date.
                    Long longsyncTime = ByteBufferUtil.String2TS(babytr+" "+saveTime.split(" ")[1]);
                    if (longmeasureTime > longsyncTime){
                        // Example: sync 2023-03-15 gives babytr 2023-04-16 (3756); a record dated
                        // 2023-05-01 (3772) gives him 16, and the right-table number of the
                        // original sync date, 3726, plus 16 is 3742, which maps to 2023-03-31. The
                        // rebuilt date always starts from the original sync date, not from babytr.
                        int him = wrongMeasureTime - bbtrnumber;
                        String rightSaveTime = saveTime.split(" ")[0];
                        int rightNumber = getRightNumberByDate(rightSaveTime);
                        int rNumer = rightNumber+him;
                        String rightDateByNumber = getRightDateByNumber(rNumer + "");
                        he=rightDateByNumber;
                        ta = date.split(" ")[1];
                    }else {
                        // Record not after the shifted time: the original sync date is used, not
                        // babytr.
                        he= saveTime.split(" ")[0];
                        ta = date.split(" ")[1];
                    }
                }
            }

        }
        else
        {
            //Keep the date unchanged
            result = date;
            // Splitting and rejoining keeps only the text before the first space and the text
            // between the first and second spaces, which for getOfflinedate output is the whole
            // string.
            result =result.split(" ")[0];
            he =result;
            ta = date.split(" ")[1];
        }
        // The time of day always comes from the input date; only the date part can change.
        return he+" "+ta;
    }

    /**
     * Obtaining offline data,
     * Capture the device firmware version, the data time, and transfer it to JSON format storage,
     * in the event of a problem, changing the storage time
     *
     * @param con
     * @param type Device type name.
     *@param mac  Device mac address.
     * @param listHistory    A list of stored history data.
     * @param firmware Device firmware version.
     * @return Data format is JSON
     * @throws JSONException
     */

    static String changeOfflineData2JSON(Context con, String type, String mac, String protocol, List<byte[]> listHistory, String firmware)
            throws JSONException
    {
        // json stays null unless the list holds at least one record, so an empty list returns null
        // rather than an empty array; a null list throws on size(). Output is
        // {"offlineData":[...]} with one object per record in list order.
        JSONObject ob = new JSONObject();
        JSONArray jsonarray = new JSONArray();
        String json = null;
        if (listHistory.size() > 0)
        {
            for (byte[] bytes : listHistory)
            {

                // Record layout as read here: bytes 0 to 5 are the date and time, 7 the oxygen
                // value, 8 the pulse rate, and from 9 on either pi and a calibration byte or
                // pulse-wave pairs, chosen by the firmware version; byte 6 is not read. A record
                // needs at least 9 bytes, and 11 on the pi path, or indexing throws. The date
                // correction is given protocol, while the branch below is chosen from firmware.
                String date = getOfflinedate(bytes);
                //if the firmware version supports changing time, change the time .
                date = changeOfflineData(con, mac, protocol, date);
                //If the time is invalid, use the current time.
                if(isWrongTime(date)){
                    // A date rejected by isWrongTime, including one left empty by a failed table
                    // lookup, is replaced by the current time, so that record carries the
                    // conversion time in place of its measurement time and in its dataID.
                    date = ByteBufferUtil.TS2String(ByteBufferUtil.getTs());
                }
                //Generate offline data dataID
                long measureTime = ByteBufferUtil.BirthdayToLong(date);
                // Masking with 0xff reads each byte as 0 to 255, so 0x9C gives 156 rather than
                // -100.
                int oxygen = bytes[7]&0xff;
                int pulseRate = bytes[8]&0xff;
                // Only the MAC, the oxygen value and the parsed timestamp feed the identifier,
                // which is then hashed with MD5; pulse rate and the later fields do not take part.
                String dataID = ByteBufferUtil.getDataID(mac,String.valueOf(oxygen),measureTime);

                //Generate offline data JSON.
                JSONObject stoneObject = new JSONObject();
                stoneObject.put("dataID", MD5.md5String(dataID));
                stoneObject.put("measureDate",date);
                stoneObject.put("bloodoxygen",oxygen);
                stoneObject.put("heartrate",pulseRate);
                //Firmware 3.2.0 or later, using PI data
                if(checkFirmware(firmware,320)>0) {
                    int pi = bytes[9] & 0xff;
                    // The pi byte holds tenths, so 45 becomes 4.5. Locale.US fixes the decimal
                    // separator as a dot, which Float.valueOf needs whatever the device locale is;
                    // a byte of 5 formats as .5 and still parses to 0.5.
                    DecimalFormat df = new DecimalFormat("#.0", new DecimalFormatSymbols(Locale.US));
                    String piStr = df.format(pi / 10.0f);
                    stoneObject.put("pi", Float.valueOf(piStr));
                    // Byte 10 is stored unchanged; nothing here interprets it.
                    int time = bytes[10] & 0xff;
                    stoneObject.put("po3_time_calibration",time);
                }else {
                    //Older firmware, using pulseWave
                    JSONArray array = new JSONArray();
                    // Pairs from byte 9 on are little-endian 16-bit values and (length - 9) / 2 of
                    // them are read, so an odd trailing byte is dropped. Example: a 15-byte record
                    // gives three values, and bytes 0x10 and 0x02 give 16 + 2 × 256 = 528.
                    for (int i = 0; i < (bytes.length - 9) / 2; i++) {
                        array.put((bytes[9 + 2 * i] & 0xff) + (bytes[9 + 2 * i + 1] & 0xff) * 256);
                    }
                    stoneObject.put("pulseWave",array);
                }

                // One statistics point is recorded per record, using the final date after any
                // correction or current-time substitution.
                StatisticalManager.getInstance().statisticalPoint(2,date,type,mac);
                jsonarray.put(stoneObject);
            }
            ob.put("offlineData",jsonarray);
            json =ob.toString();
        }
        return json;

    }

    /**
     * Check the time of historical data, if wrong show that is true.
     * @param date
     * @return
     */
    private static boolean isWrongTime(String date){
        // Fields are read at fixed offsets 0, 5, 8, 11, 14 and 17, so the text must follow the
        // yyyy-MM-dd HH:mm:ss positions exactly; a shorter string or a non-digit at those places
        // throws and the catch reports the date as wrong. False is returned only when every check
        // below passes.
        try {
            int year = Integer.valueOf((String) date.subSequence(0, 4));
            int month = Integer.valueOf((String) date.subSequence(5, 7));
            int day = Integer.valueOf((String) date.subSequence(8, 10));
            int hour = Integer.valueOf((String) date.subSequence(11, 13));
            int minute = Integer.valueOf((String) date.subSequence(14, 16));
            int second = Integer.valueOf((String) date.subSequence(17, 19));
            // The result is discarded, so this call matters only if it throws, which the catch
            // turns into true.
            ByteBufferUtil.BirthdayToLong(date);
            String yearS = String.valueOf(year);
            // The year text must start with 20, so four-digit years from 2000 to 2099 pass; a
            // month outside 1 to 12 fails at the next test.
            if(yearS.startsWith("20")){
                if(month>0 && month<=12){
                    // Month lengths follow the Gregorian calendar, so 2023-04-31 fails at the
                    // 30-day check below while 2023-05-31 passes.
                    if(month==1 || month==3 || month==5 ||month==7||month==8||month==10||month==12){
                        if(day>0 && day<=31){
                        }else {
                            return true;
                        }
                    }else if(month==4 || month==6 || month==9 || month==11){
                        if(day>0 && day<=30){
                        }else {
                            return true;
                        }
                    }else if(month==2){
                        // Leap years are those divisible by 4 but not by 100, or by 400, so
                        // 2024-02-29 and 2000-02-29 pass while 2023-02-29 fails.
                        if((year%4 == 0 && year%100 != 0) || (year%400 == 0)){
                            if(day>0 && day <= 29){
                            }else {
                                return true;
                            }
                        }else {
                            if(day>0 && day<=28){
                            }else {
                                return true;
                            }
                        }
                    }
                }else {
                    return true;
                }
            }else {
                return true;
            }

            // The upper bounds are inclusive, so an hour of 24 or a minute or second of 60 is
            // accepted.
            if(hour>=0 && hour<=24){
            }else {
                return true;
            }
            if(minute>=0 && minute<=60){
            }else {
                return true;
            }
            if(second>=0 && second<=60){
            }else {
                return true;
            }
        }catch (Exception e){
            // Any exception, such as a NumberFormatException from a non-numeric field or an index
            // error from a short string, is logged and counted as a wrong time.
            Log.p(TAG, Log.Level.WARN, "Exception",e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Obtain historical data time
     * @param bytes
     * @return
     */
    private static String getOfflinedate(byte[] bytes){
        // Byte 0 is the year after 2000, and bytes 1 to 5 are month, day, hour, minute and second,
        // each read unsigned and padded to two digits. Example: 23, 1, 5, 9, 7, 3 gives 2023-01-05
        // 09:07:03. A field of 100 or more prints three digits and moves the offsets that
        // isWrongTime reads.
        String year = String.valueOf((bytes[0] & 0xff) + 2000);
        String month;
        if ((bytes[1]&0xff)<10){
             month ="0"+String.valueOf(bytes[1] & 0xff);
        }else {
             month = String.valueOf(bytes[1] & 0xff);
        }
        String day;
        if ((bytes[2]&0xff)<10){
             day = "0"+String.valueOf(bytes[2] & 0xff);
        }else{
             day = String.valueOf(bytes[2] & 0xff);
        }
        String hour;
        if ((bytes[3]&0xff)<10){
             hour ="0"+String.valueOf(bytes[3] & 0xff);
        }else {
             hour = String.valueOf(bytes[3] & 0xff);
        }
        String min;
        if ((bytes[4]&0xff)<10){
             min ="0"+String.valueOf(bytes[4] & 0xff);
        }else {
             min = String.valueOf(bytes[4] & 0xff);
        }
        String second;
        if ((bytes[5]&0xff)<10){
             second ="0"+String.valueOf(bytes[5] & 0xff);
        }else {
             second = String.valueOf(bytes[5] & 0xff);
        }
        // The single space between date and time is what changeOfflineData splits on.
        String date = year+"-"+month+"-"
                +day+" "
                +hour+":"
                +min+":"
                +second;
        return date;
    }

    /**
     * Saves the time of synchronization
     * @param con   Application context
     * @param mac   Device mac address
     * @param time
     */
    private static void setHistoryTime(Context con, String mac, long time)
    {
        // Save the time of this synchronization.
        sharedPreferences = con.getSharedPreferences("historyTime", 0);
        // The value is keyed by the MAC string, so each device keeps one time and a later save
        // replaces the earlier one; mode 0 is Context.MODE_PRIVATE.
        editor = sharedPreferences.edit();
        editor.putLong(mac, time);
        // apply writes to disk in the background without reporting failure, but the in-memory
        // preferences show the new value at once to later reads in the process.
        editor.apply();
        getHistoryTime(con, mac);
    }

    /**
     * Gets the last time of synchronization
     * @param con   Application context
     * @param mac   Device mac address
     */

    private static long getHistoryTime(Context con, String mac)
    {
        // Reads the file setHistoryTime writes; a MAC never saved gives 0. The value is in
        // milliseconds, as uploadSyncTime stores it.
        sharedPreferences = con.getSharedPreferences("historyTime", 0);
        long time = sharedPreferences.getLong(mac, 0);
        return time;
    }

    /**
     * Upload time
     * @param con
     * @param mac
     */
    static void syncPotime(Context con, String mac)
    {
        // The current time is saved locally before the upload inside uploadSyncTime, so it is kept
        // even when the upload fails; the boolean it returns is not used here.
        Log.p(TAG, Log.Level.VERBOSE, "syncPotime",mac);
        //Upload sync time to the cloud.
       uploadSyncTime(con, mac);
    }

    /**
     * It is used to parse real time data and analyze real time data.
     * @param data  Original data of realtime measurement.
     * @return      Realtime data.
     */

    static int[] getOnlineData(byte[] data)
    {
        Log.p(TAG, Log.Level.VERBOSE, "getOnlineData", ByteBufferUtil.Bytes2HexString(data));
        // Frame layout read here: byte 0 oxygen, byte 1 pulse rate, byte 2 pulse strength, then
        // five little-endian 16-bit values in bytes 3 to 12, so data needs at least 13 bytes or
        // indexing throws. The returned array always has eight entries in that order.
        int[] resultDta = new int[8];
        int oxygen = data[0] & 0xff;
        int pulseRate = data[1] & 0xff;
        int pulseStrength = data[2] & 0xff;
        resultDta[0] = oxygen;
        resultDta[1] = pulseRate;
        resultDta[2] = pulseStrength;

        for (int i = 0; i < 5; i++)
        {
            // Example: bytes 3 and 4 of 0x20 and 0x01 give 32 + 1 × 256 = 288 in entry 3, and the
            // last pair, bytes 11 and 12, fills entry 7.
            resultDta[3 + i] =
                (data[3 + 2 * i] & 0xff) + (data[3 + 2 * i + 1] & 0xff)*256;
        }

        return resultDta;
    }

    /**
     * Builds the realtime JSON from the eight-entry array of getOnlineData: entries 0 to 2 as
     * oxygen, heart rate and pulse strength, a pi derived from entries 3 and 5, and entries 5 to 7
     * as pulseWave. An empty array gives null; a non-empty array shorter than eight throws
     * ArrayIndexOutOfBoundsException, which the JSONException catch does not handle.
     */
    static JSONObject changeData2JSON(int[] data)
    {
        Log.p(TAG, Log.Level.VERBOSE, "changeData2JSON", Arrays.toString(data));
        if (data.length == 0)
        {
            return null;
        }
        JSONObject stoneObject = new JSONObject();

        try
        {
            stoneObject.put("bloodoxygen", data[0]);
            stoneObject.put("heartrate", data[1]);
            stoneObject.put("pulsestrength", data[2]);
            float pi = 0;
            // A zero oxygen value or pulse rate, or a zero divisor in entry 5, gives pi 0, which
            // lies outside the accepted range below, so the remembered value is sent instead.
            if ((data[0] == 0) || (data[1] == 0) || (data[3 + 2]) == 0) {
                pi = 0;
            } else {
                pi = (float) data[3] / (float) (data[3 + 2]);
                // pi is entry 3 over entry 5 as a percentage rounded to one decimal. Example:
                // entries of 30 and 1000 give 0.03, Math.round(30.0) is 30, and 30 / 10 is 3.0.
                pi = (float) (Math.round(pi * 1000)) / 10;
            }

            // Only values from 0.2 to 20.0 inclusive are sent and remembered; otherwise
            // lastPiValue is sent, which is 0 until a value is first accepted and is shared by
            // every caller because it is static.
            if ((pi >= 0.2) && (pi <= 20.0)) {
                stoneObject.put("pi", pi);
                lastPiValue = pi;
            } else {
                stoneObject.put("pi", lastPiValue);
            }

            JSONArray array = new JSONArray();
            // pulseWave takes entries 5, 6 and 7, so entry 5 serves both as the pi divisor and as
            // the first wave value.
            for (int i = 0; i < 3; i++)
            {
                array.put(data[3 + 2 + i]);
            }
            stoneObject.put("pulseWave", array);
        }
        catch (JSONException e)
        {
            // On a JSONException the object built so far is still returned.
            e.printStackTrace();
        }
        return stoneObject;
    }

    /**
     * UpLoad sync time
     *
     * @param con Application context.
     * @param mac Device mac address.
     * @return UpLoad state
     */
    private static boolean uploadSyncTime(Context con, String mac)
    {
        boolean upState =false;
        String host ="https://api.example:443";
        // The local time is saved in milliseconds before the network call, so it is kept even when
        // the upload throws or reports failure.
        setHistoryTime(con, mac, new Date().getTime());
        CommCloudSyncTime comm = new CommCloudSyncTime(con);
        try {
            // The upload sends the MAC, a fixed device type string and ByteBufferUtil.getTs(),
            // while the local copy above comes from Date; a result code of 100 counts as success
            // and any other code as failure.
            int result = comm.uploadSyncTime(mac, "PO3",
                    ByteBufferUtil.getTs());
            if(result== 100){
                upState =true;
            }else {
                upState = false;
            }
        }catch (Exception e){
            // Exceptions from the call are logged and leave upState false.
            Log.p(TAG, Log.Level.WARN, "Exception",e.getMessage());
        }
        return upState;
    }

    /**
     * Download sync time
     *
     * @param con Application context.
     * @param mac Device mac address.
     * @return   Successfully gets the cloud synchronization time.
     */
    private static long downloadSyncTime(Context con, String mac) {
        // Returns 0 unless the download reports code 100, so 0 covers both failure and no stored
        // time; setSyncTime stores it as templ1 either way.
        long time = 0;
        String host = "https://api.example:443";
        CommCloudSyncTime comm = new CommCloudSyncTime(con);
        try {
            int result = comm.downloadSyncTime(mac, "PO3");
            if(result==100){
                 // getSyncTime is read only after a successful download, on the same
                 // CommCloudSyncTime instance.
                 time = comm.getSyncTime();
            }
        } catch (Exception e) {
            // Exceptions are printed and 0 is returned.
            e.printStackTrace();
        }
        return time;

    }

    /**
     * Look up the day number of a date reported by the affected firmware.
     * @param date
     * @return the day number, or -1 if not found
     */
    private static int getWrongNumberByDate(String date){

        // Builds the whole table on each call, scans it for an exactly equal key and returns its
        // number parsed as an int, or -1; 2023-1-5 finds nothing where 2023-01-05 gives 3656.
        Set<Map.Entry<String, String>> set = getWrongMap().entrySet();
        Iterator<Map.Entry<String, String>> it=set.iterator();
        while(it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();
            if (entry.getKey().equals(date))
            {
                return Integer.parseInt(entry.getValue());
            }
        }
        return -1;
    }

    /**
     * Look up the day number of a correct date.
     * @param number the date
     * @return the day number, or -1 if not found
     */
    private static int getRightNumberByDate(String number){

        // Reverse lookup: scans the values for the given date and returns its key as an int, or
        // -1. Each date from 2023-01-01 to 2023-12-31 occurs once in that table, so at most one
        // key matches; 2023-03-15 returns 3726.
        Set<Map.Entry<String, String>> set = getRightMap().entrySet();
        Iterator<Map.Entry<String, String>> it=set.iterator();
        while(it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();
            if (entry.getValue().equals(number))
            {
                return Integer.parseInt(entry.getKey());
            }
        }
        return -1;
    }

    /**
     * Look up the correct date of a day number.
     * @param number
     * @return the date, or an empty string if not found
     */
    private static String getRightDateByNumber(String number){

        // Key lookup in the same table; the number comes as text, as changeOfflineData builds it
        // with rNumer + "", and anything outside 3653 to 4017 gives an empty string. Example: 3683
        // gives 2023-01-31.
        Set<Map.Entry<String, String>> set = getRightMap().entrySet();
        Iterator<Map.Entry<String, String>> it=set.iterator();
        while(it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();
            if (entry.getKey().equals(number))
            {
                return entry.getValue();
            }
        }
        return "";
    }

    /**
     * Dates reported by the affected firmware mapped to day numbers.
     * @return
     */
    private static HashMap<String, String> getWrongMap(){
        // Keys are 2023 dates in yyyy-MM-dd form for months 00 to 11, each month running from day
        // 00 to day 30 or 31; no month 12 key exists. Values are numbers as text that rise by one
        // per day within a month, and the map is rebuilt on each call.
        HashMap<String, String>map =new HashMap<String, String>();
        map.put("2023-00-00","3620");
        map.put("2023-00-01","3621");
        map.put("2023-00-02","3622");
        map.put("2023-00-03","3623");
        map.put("2023-00-04","3624");
        map.put("2023-00-05","3625");
        map.put("2023-00-06","3626");
        map.put("2023-00-07","3627");
        map.put("2023-00-08","3628");
        map.put("2023-00-09","3629");
        map.put("2023-00-10","3630");
        map.put("2023-00-11","3631");
        map.put("2023-00-12","3632");
        map.put("2023-00-13","3633");
        map.put("2023-00-14","3634");
        map.put("2023-00-15","3635");
        map.put("2023-00-16","3636");
        map.put("2023-00-17","3637");
        map.put("2023-00-18","3638");
        map.put("2023-00-19","3639");
        map.put("2023-00-20","3640");
        map.put("2023-00-21","3641");
        map.put("2023-00-22","3642");
        map.put("2023-00-23","3643");
        map.put("2023-00-24","3644");
        map.put("2023-00-25","3645");
        map.put("2023-00-26","3646");
        map.put("2023-00-27","3647");
        map.put("2023-00-28","3648");
        map.put("2023-00-29","3649");
        map.put("2023-00-30","3650");
        map.put("2023-00-31","3651");



        // 2023-01-00 repeats the 3651 given to 2023-00-31, so one number can belong to two keys;
        // lookups go from key to number only, so this does not affect them.
        map.put("2023-01-00","3651");
        map.put("2023-01-01","3652");
        map.put("2023-01-02","3653");
        map.put("2023-01-03","3654");
        map.put("2023-01-04","3655");
        map.put("2023-01-05","3656");
        map.put("2023-01-06","3657");
        map.put("2023-01-07","3658");
        map.put("2023-01-08","3659");
        map.put("2023-01-09","3660");
        map.put("2023-01-10","3661");
        map.put("2023-01-11","3662");
        map.put("2023-01-12","3663");
        map.put("2023-01-13","3664");
        map.put("2023-01-14","3665");
        map.put("2023-01-15","3666");
        map.put("2023-01-16","3667");
        map.put("2023-01-17","3668");
        map.put("2023-01-18","3669");
        map.put("2023-01-19","3670");
        map.put("2023-01-20","3671");
        map.put("2023-01-21","3672");
        map.put("2023-01-22","3673");
        map.put("2023-01-23","3674");
        map.put("2023-01-24","3675");
        map.put("2023-01-25","3676");
        map.put("2023-01-26","3677");
        map.put("2023-01-27","3678");
        map.put("2023-01-28","3679");
        map.put("2023-01-29","3680");
        map.put("2023-01-30","3681");
        map.put("2023-01-31","3682");


        // 2023-02-00 gets 3679, below the 3682 of 2023-01-31, so 3679 to 3682 each belong to two
        // keys across this month boundary.
        map.put("2023-02-00","3679");
        map.put("2023-02-01","3680");
        map.put("2023-02-02","3681");
        map.put("2023-02-03","3682");
        map.put("2023-02-04","3683");
        map.put("2023-02-05","3684");
        map.put("2023-02-06","3685");
        map.put("2023-02-07","3686");
        map.put("2023-02-08","3687");
        map.put("2023-02-09","3688");
        map.put("2023-02-10","3689");
        map.put("2023-02-11","3690");
        map.put("2023-02-12","3691");
        map.put("2023-02-13","3692");
        map.put("2023-02-14","3693");
        map.put("2023-02-15","3694");
        map.put("2023-02-16","3695");
        map.put("2023-02-17","3696");
        map.put("2023-02-18","3697");
        map.put("2023-02-19","3698");
        map.put("2023-02-20","3699");
        map.put("2023-02-21","3700");
        map.put("2023-02-22","3701");
        map.put("2023-02-23","3702");
        map.put("2023-02-24","3703");
        map.put("2023-02-25","3704");
        map.put("2023-02-26","3705");
        map.put("2023-02-27","3706");
        map.put("2023-02-28","3707");
        map.put("2023-02-29","3708");
        map.put("2023-02-30","3709");

        // 2023-03-00 follows 2023-02-30 at the next number, 3710, so no number repeats at this
        // boundary.
        map.put("2023-03-00","3710");
        map.put("2023-03-01","3711");
        map.put("2023-03-02","3712");
        map.put("2023-03-03","3713");
        map.put("2023-03-04","3714");
        map.put("2023-03-05","3715");
        map.put("2023-03-06","3716");
        map.put("2023-03-07","3717");
        map.put("2023-03-08","3718");
        map.put("2023-03-09","3719");
        map.put("2023-03-10","3720");
        map.put("2023-03-11","3721");
        map.put("2023-03-12","3722");
        map.put("2023-03-13","3723");
        map.put("2023-03-14","3724");
        map.put("2023-03-15","3725");
        map.put("2023-03-16","3726");
        map.put("2023-03-17","3727");
        map.put("2023-03-18","3728");
        map.put("2023-03-19","3729");
        map.put("2023-03-20","3730");
        map.put("2023-03-21","3731");
        map.put("2023-03-22","3732");
        map.put("2023-03-23","3733");
        map.put("2023-03-24","3734");
        map.put("2023-03-25","3735");
        map.put("2023-03-26","3736");
        map.put("2023-03-27","3737");
        map.put("2023-03-28","3738");
        map.put("2023-03-29","3739");
        map.put("2023-03-30","3740");
        map.put("2023-03-31","3741");

        map.put("2023-04-00","3740");
        map.put("2023-04-01","3741");
        map.put("2023-04-02","3742");
        map.put("2023-04-03","3743");
        map.put("2023-04-04","3744");
        map.put("2023-04-05","3745");
        map.put("2023-04-06","3746");
        map.put("2023-04-07","3747");
        map.put("2023-04-08","3748");
        map.put("2023-04-09","3749");
        map.put("2023-04-10","3750");
        map.put("2023-04-11","3751");
        map.put("2023-04-12","3752");
        map.put("2023-04-13","3753");
        map.put("2023-04-14","3754");
        map.put("2023-04-15","3755");
        map.put("2023-04-16","3756");
        map.put("2023-04-17","3757");
        map.put("2023-04-18","3758");
        map.put("2023-04-19","3759");
        map.put("2023-04-20","3760");
        map.put("2023-04-21","3761");
        map.put("2023-04-22","3762");
        map.put("2023-04-23","3763");
        map.put("2023-04-24","3764");
        map.put("2023-04-25","3765");
        map.put("2023-04-26","3766");
        map.put("2023-04-27","3767");
        map.put("2023-04-28","3768");
        map.put("2023-04-29","3769");
        map.put("2023-04-30","3770");


        // 2023-05-00 is 3771, one past the 3770 of 2023-04-30.
        map.put("2023-05-00","3771");
        map.put("2023-05-01","3772");
        map.put("2023-05-02","3773");
        map.put("2023-05-03","3774");
        map.put("2023-05-04","3775");
        map.put("2023-05-05","3776");
        map.put("2023-05-06","3777");
        map.put("2023-05-07","3778");
        map.put("2023-05-08","3779");
        map.put("2023-05-09","3780");
        map.put("2023-05-10","3781");
        map.put("2023-05-11","3782");
        map.put("2023-05-12","3783");
        map.put("2023-05-13","3784");
        map.put("2023-05-14","3785");
        map.put("2023-05-15","3786");
        map.put("2023-05-16","3787");
        map.put("2023-05-17","3788");
        map.put("2023-05-18","3789");
        map.put("2023-05-19","3790");
        map.put("2023-05-20","3791");
        map.put("2023-05-21","3792");
        map.put("2023-05-22","3793");
        map.put("2023-05-23","3794");
        map.put("2023-05-24","3795");
        map.put("2023-05-25","3796");
        map.put("2023-05-26","3797");
        map.put("2023-05-27","3798");
        map.put("2023-05-28","3799");
        map.put("2023-05-29","3800");
        map.put("2023-05-30","3801");
        map.put("2023-05-31","3802");


        map.put("2023-06-00","3801");
        map.put("2023-06-01","3802");
        map.put("2023-06-02","3803");
        map.put("2023-06-03","3804");
        map.put("2023-06-04","3805");
        map.put("2023-06-05","3806");
        map.put("2023-06-06","3807");
        map.put("2023-06-07","3808");
        map.put("2023-06-08","3809");
        map.put("2023-06-09","3810");
        map.put("2023-06-10","3811");
        map.put("2023-06-11","3812");
        map.put("2023-06-12","3813");
        map.put("2023-06-13","3814");
        map.put("2023-06-14","3815");
        map.put("2023-06-15","3816");
        map.put("2023-06-16","3817");
        map.put("2023-06-17","3818");
        map.put("2023-06-18","3819");
        map.put("2023-06-19","3820");
        map.put("2023-06-20","3821");
        map.put("2023-06-21","3822");
        map.put("2023-06-22","3823");
        map.put("2023-06-23","3824");
        map.put("2023-06-24","3825");
        map.put("2023-06-25","3826");
        map.put("2023-06-26","3827");
        map.put("2023-06-27","3828");
        map.put("2023-06-28","3829");
        map.put("2023-06-29","3830");
        map.put("2023-06-30","3831");


        map.put("2023-07-00","3832");
        map.put("2023-07-01","3833");
        map.put("2023-07-02","3834");
        map.put("2023-07-03","3835");
        map.put("2023-07-04","3836");
        map.put("2023-07-05","3837");
        map.put("2023-07-06","3838");
        map.put("2023-07-07","3839");
        map.put("2023-07-08","3840");
        map.put("2023-07-09","3841");
        map.put("2023-07-10","3842");
        map.put("2023-07-11","3843");
        map.put("2023-07-12","3844");
        map.put("2023-07-13","3845");
        map.put("2023-07-14","3846");
        map.put("2023-07-15","3847");
        map.put("2023-07-16","3848");
        map.put("2023-07-17","3849");
        map.put("2023-07-18","3850");
        map.put("2023-07-19","3851");
        map.put("2023-07-20","3852");
        map.put("2023-07-21","3853");
        map.put("2023-07-22","3854");
        map.put("2023-07-23","3855");
        map.put("2023-07-24","3856");
        map.put("2023-07-25","3857");
        map.put("2023-07-26","3858");
        map.put("2023-07-27","3859");
        map.put("2023-07-28","3860");
        map.put("2023-07-29","3861");
        map.put("2023-07-30","3862");
        map.put("2023-07-31","3863");


        map.put("2023-08-00","3863");
        map.put("2023-08-01","3864");
        map.put("2023-08-02","3865");
        map.put("2023-08-03","3866");
        map.put("2023-08-04","3867");
        map.put("2023-08-05","3868");
        map.put("2023-08-06","3869");
        map.put("2023-08-07","3870");
        map.put("2023-08-08","3871");
        map.put("2023-08-09","3872");
        map.put("2023-08-10","3873");
        map.put("2023-08-11","3874");
        map.put("2023-08-12","3875");
        map.put("2023-08-13","3876");
        map.put("2023-08-14","3877");
        map.put("2023-08-15","3878");
        map.put("2023-08-16","3879");
        map.put("2023-08-17","3880");
        map.put("2023-08-18","3881");
        map.put("2023-08-19","3882");
        map.put("2023-08-20","3883");
        map.put("2023-08-21","3884");
        map.put("2023-08-22","3885");
        map.put("2023-08-23","3886");
        map.put("2023-08-24","3887");
        map.put("2023-08-25","3888");
        map.put("2023-08-26","3889");
        map.put("2023-08-27","3890");
        map.put("2023-08-28","3891");
        map.put("2023-08-29","3892");
        map.put("2023-08-30","3893");
        map.put("2023-08-31","3894");

        map.put("2023-09-00","3893");
        map.put("2023-09-01","3894");
        map.put("2023-09-02","3895");
        map.put("2023-09-03","3896");
        map.put("2023-09-04","3897");
        map.put("2023-09-05","3898");
        map.put("2023-09-06","3899");
        map.put("2023-09-07","3900");
        map.put("2023-09-08","3901");
        map.put("2023-09-09","3902");
        map.put("2023-09-10","3903");
        map.put("2023-09-11","3904");
        map.put("2023-09-12","3905");
        map.put("2023-09-13","3906");
        map.put("2023-09-14","3907");
        map.put("2023-09-15","3908");
        map.put("2023-09-16","3909");
        map.put("2023-09-17","3910");
        map.put("2023-09-18","3911");
        map.put("2023-09-19","3912");
        map.put("2023-09-20","3913");
        map.put("2023-09-21","3914");
        map.put("2023-09-22","3915");
        map.put("2023-09-23","3916");
        map.put("2023-09-24","3917");
        map.put("2023-09-25","3918");
        map.put("2023-09-26","3919");
        map.put("2023-09-27","3920");
        map.put("2023-09-28","3921");
        map.put("2023-09-29","3922");
        map.put("2023-09-30","3923");


        map.put("2023-10-00","3924");
        map.put("2023-10-01","3925");
        map.put("2023-10-02","3926");
        map.put("2023-10-03","3927");
        map.put("2023-10-04","3928");
        map.put("2023-10-05","3929");
        map.put("2023-10-06","3930");
        map.put("2023-10-07","3931");
        map.put("2023-10-08","3932");
        map.put("2023-10-09","3933");
        map.put("2023-10-10","3934");
        map.put("2023-10-11","3935");
        map.put("2023-10-12","3936");
        map.put("2023-10-13","3937");
        map.put("2023-10-14","3938");
        map.put("2023-10-15","3939");
        map.put("2023-10-16","3940");
        map.put("2023-10-17","3941");
        map.put("2023-10-18","3942");
        map.put("2023-10-19","3943");
        map.put("2023-10-20","3944");
        map.put("2023-10-21","3945");
        map.put("2023-10-22","3946");
        map.put("2023-10-23","3947");
        map.put("2023-10-24","3948");
        map.put("2023-10-25","3949");
        map.put("2023-10-26","3950");
        map.put("2023-10-27","3951");
        map.put("2023-10-28","3952");
        map.put("2023-10-29","3953");
        map.put("2023-10-30","3954");
        map.put("2023-10-31","3955");

        map.put("2023-11-00","3954");
        map.put("2023-11-01","3955");
        map.put("2023-11-02","3956");
        map.put("2023-11-03","3957");
        map.put("2023-11-04","3958");
        map.put("2023-11-05","3959");
        map.put("2023-11-06","3960");
        map.put("2023-11-07","3961");
        map.put("2023-11-08","3962");
        map.put("2023-11-09","3963");
        map.put("2023-11-10","3964");
        map.put("2023-11-11","3965");
        map.put("2023-11-12","3966");
        map.put("2023-11-13","3967");
        map.put("2023-11-14","3968");
        map.put("2023-11-15","3969");
        map.put("2023-11-16","3970");
        map.put("2023-11-17","3971");
        map.put("2023-11-18","3972");
        map.put("2023-11-19","3973");
        map.put("2023-11-20","3974");
        map.put("2023-11-21","3975");
        map.put("2023-11-22","3976");
        map.put("2023-11-23","3977");
        map.put("2023-11-24","3978");
        map.put("2023-11-25","3979");
        map.put("2023-11-26","3980");
        map.put("2023-11-27","3981");
        map.put("2023-11-28","3982");
        map.put("2023-11-29","3983");
        map.put("2023-11-30","3984");
        // A new map is returned on each call, so changing it has no effect on later lookups.
        return map;
    }

    /**
     * Day numbers mapped to correct dates.
     * @return
     */
    private static HashMap<String, String> getRightMap(){
        // Maps each number from 3653 to 4017 to one 2023 date in calendar order, one day per step:
        // 365 entries from January 1 at 3653 to December 31 at 4017. The map is rebuilt on each
        // call.
        HashMap<String, String>map =new HashMap<String, String>();
        map.put("3653","2023-01-01");
        map.put("3654","2023-01-02");
        map.put("3655","2023-01-03");
        map.put("3656","2023-01-04");
        map.put("3657","2023-01-05");
        map.put("3658","2023-01-06");
        map.put("3659","2023-01-07");
        map.put("3660","2023-01-08");
        map.put("3661","2023-01-09");
        map.put("3662","2023-01-10");
        map.put("3663","2023-01-11");
        map.put("3664","2023-01-12");
        map.put("3665","2023-01-13");
        map.put("3666","2023-01-14");
        map.put("3667","2023-01-15");
        map.put("3668","2023-01-16");
        map.put("3669","2023-01-17");
        map.put("3670","2023-01-18");
        map.put("3671","2023-01-19");
        map.put("3672","2023-01-20");
        map.put("3673","2023-01-21");
        map.put("3674","2023-01-22");
        map.put("3675","2023-01-23");
        map.put("3676","2023-01-24");
        map.put("3677","2023-01-25");
        map.put("3678","2023-01-26");
        map.put("3679","2023-01-27");
        map.put("3680","2023-01-28");
        map.put("3681","2023-01-29");
        map.put("3682","2023-01-30");
        map.put("3683","2023-01-31");

        map.put("3684","2023-02-01");
        map.put("3685","2023-02-02");
        map.put("3686","2023-02-03");
        map.put("3687","2023-02-04");
        map.put("3688","2023-02-05");
        map.put("3689","2023-02-06");
        map.put("3690","2023-02-07");
        map.put("3691","2023-02-08");
        map.put("3692","2023-02-09");
        map.put("3693","2023-02-10");
        map.put("3694","2023-02-11");
        map.put("3695","2023-02-12");
        map.put("3696","2023-02-13");
        map.put("3697","2023-02-14");
        map.put("3698","2023-02-15");
        map.put("3699","2023-02-16");
        map.put("3700","2023-02-17");
        map.put("3701","2023-02-18");
        map.put("3702","2023-02-19");
        map.put("3703","2023-02-20");
        map.put("3704","2023-02-21");
        map.put("3705","2023-02-22");
        map.put("3706","2023-02-23");
        map.put("3707","2023-02-24");
        map.put("3708","2023-02-25");
        map.put("3709","2023-02-26");
        map.put("3710","2023-02-27");
        map.put("3711","2023-02-28");

        map.put("3712","2023-03-01");
        map.put("3713","2023-03-02");
        map.put("3714","2023-03-03");
        map.put("3715","2023-03-04");
        map.put("3716","2023-03-05");
        map.put("3717","2023-03-06");
        map.put("3718","2023-03-07");
        map.put("3719","2023-03-08");
        map.put("3720","2023-03-09");
        map.put("3721","2023-03-10");
        map.put("3722","2023-03-11");
        map.put("3723","2023-03-12");
        map.put("3724","2023-03-13");
        map.put("3725","2023-03-14");
        map.put("3726","2023-03-15");
        map.put("3727","2023-03-16");
        map.put("3728","2023-03-17");
        map.put("3729","2023-03-18");
        map.put("3730","2023-03-19");
        map.put("3731","2023-03-20");
        map.put("3732","2023-03-21");
        map.put("3733","2023-03-22");
        map.put("3734","2023-03-23");
        map.put("3735","2023-03-24");
        map.put("3736","2023-03-25");
        map.put("3737","2023-03-26");
        map.put("3738","2023-03-27");
        map.put("3739","2023-03-28");
        map.put("3740","2023-03-29");
        map.put("3741","2023-03-30");
        map.put("3742","2023-03-31");

        map.put("3743","2023-04-01");
        map.put("3744","2023-04-02");
        map.put("3745","2023-04-03");
        map.put("3746","2023-04-04");
        map.put("3747","2023-04-05");
        map.put("3748","2023-04-06");
        map.put("3749","2023-04-07");
        map.put("3750","2023-04-08");
        map.put("3751","2023-04-09");
        map.put("3752","2023-04-10");
        map.put("3753","2023-04-11");
        map.put("3754","2023-04-12");
        map.put("3755","2023-04-13");
        map.put("3756","2023-04-14");
        map.put("3757","2023-04-15");
        map.put("3758","2023-04-16");
        map.put("3759","2023-04-17");
        map.put("3760","2023-04-18");
        map.put("3761","2023-04-19");
        map.put("3762","2023-04-20");
        map.put("3763","2023-04-21");
        map.put("3764","2023-04-22");
        map.put("3765","2023-04-23");
        map.put("3766","2023-04-24");
        map.put("3767","2023-04-25");
        map.put("3768","2023-04-26");
        map.put("3769","2023-04-27");
        map.put("3770","2023-04-28");
        map.put("3771","2023-04-29");
        map.put("3772","2023-04-30");

        map.put("3773","2023-05-01");
        map.put("3774","2023-05-02");
        map.put("3775","2023-05-03");
        map.put("3776","2023-05-04");
        map.put("3777","2023-05-05");
        map.put("3778","2023-05-06");
        map.put("3779","2023-05-07");
        map.put("3780","2023-05-08");
        map.put("3781","2023-05-09");
        map.put("3782","2023-05-10");
        map.put("3783","2023-05-11");
        map.put("3784","2023-05-12");
        map.put("3785","2023-05-13");
        map.put("3786","2023-05-14");
        map.put("3787","2023-05-15");
        map.put("3788","2023-05-16");
        map.put("3789","2023-05-17");
        map.put("3790","2023-05-18");
        map.put("3791","2023-05-19");
        map.put("3792","2023-05-20");
        map.put("3793","2023-05-21");
        map.put("3794","2023-05-22");
        map.put("3795","2023-05-23");
        map.put("3796","2023-05-24");
        map.put("3797","2023-05-25");
        map.put("3798","2023-05-26");
        map.put("3799","2023-05-27");
        map.put("3800","2023-05-28");
        map.put("3801","2023-05-29");
        map.put("3802","2023-05-30");
        map.put("3803","2023-05-31");

        map.put("3804","2023-06-01");
        map.put("3805","2023-06-02");
        map.put("3806","2023-06-03");
        map.put("3807","2023-06-04");
        map.put("3808","2023-06-05");
        map.put("3809","2023-06-06");
        map.put("3810","2023-06-07");
        map.put("3811","2023-06-08");
        map.put("3812","2023-06-09");
        map.put("3813","2023-06-10");
        map.put("3814","2023-06-11");
        map.put("3815","2023-06-12");
        map.put("3816","2023-06-13");
        map.put("3817","2023-06-14");
        map.put("3818","2023-06-15");
        map.put("3819","2023-06-16");
        map.put("3820","2023-06-17");
        map.put("3821","2023-06-18");
        map.put("3822","2023-06-19");
        map.put("3823","2023-06-20");
        map.put("3824","2023-06-21");
        map.put("3825","2023-06-22");
        map.put("3826","2023-06-23");
        map.put("3827","2023-06-24");
        map.put("3828","2023-06-25");
        map.put("3829","2023-06-26");
        map.put("3830","2023-06-27");
        map.put("3831","2023-06-28");
        map.put("3832","2023-06-29");
        map.put("3833","2023-06-30");

        map.put("3834","2023-07-01");
        map.put("3835","2023-07-02");
        map.put("3836","2023-07-03");
        map.put("3837","2023-07-04");
        map.put("3838","2023-07-05");
        map.put("3839","2023-07-06");
        map.put("3840","2023-07-07");
        map.put("3841","2023-07-08");
        map.put("3842","2023-07-09");
        map.put("3843","2023-07-10");
        map.put("3844","2023-07-11");
        map.put("3845","2023-07-12");
        map.put("3846","2023-07-13");
        map.put("3847","2023-07-14");
        map.put("3848","2023-07-15");
        map.put("3849","2023-07-16");
        map.put("3850","2023-07-17");
        map.put("3851","2023-07-18");
        map.put("3852","2023-07-19");
        map.put("3853","2023-07-20");
        map.put("3854","2023-07-21");
        map.put("3855","2023-07-22");
        map.put("3856","2023-07-23");
        map.put("3857","2023-07-24");
        map.put("3858","2023-07-25");
        map.put("3859","2023-07-26");
        map.put("3860","2023-07-27");
        map.put("3861","2023-07-28");
        map.put("3862","2023-07-29");
        map.put("3863","2023-07-30");
        map.put("3864","2023-07-31");


        map.put("3865","2023-08-01");
        map.put("3866","2023-08-02");
        map.put("3867","2023-08-03");
        map.put("3868","2023-08-04");
        map.put("3869","2023-08-05");
        map.put("3870","2023-08-06");
        map.put("3871","2023-08-07");
        map.put("3872","2023-08-08");
        map.put("3873","2023-08-09");
        map.put("3874","2023-08-10");
        map.put("3875","2023-08-11");
        map.put("3876","2023-08-12");
        map.put("3877","2023-08-13");
        map.put("3878","2023-08-14");
        map.put("3879","2023-08-15");
        map.put("3880","2023-08-16");
        map.put("3881","2023-08-17");
        map.put("3882","2023-08-18");
        map.put("3883","2023-08-19");
        map.put("3884","2023-08-20");
        map.put("3885","2023-08-21");
        map.put("3886","2023-08-22");
        map.put("3887","2023-08-23");
        map.put("3888","2023-08-24");
        map.put("3889","2023-08-25");
        map.put("3890","2023-08-26");
        map.put("3891","2023-08-27");
        map.put("3892","2023-08-28");
        map.put("3893","2023-08-29");
        map.put("3894","2023-08-30");
        map.put("3895","2023-08-31");

        map.put("3896","2023-09-01");
        map.put("3897","2023-09-02");
        map.put("3898","2023-09-03");
        map.put("3899","2023-09-04");
        map.put("3900","2023-09-05");
        map.put("3901","2023-09-06");
        map.put("3902","2023-09-07");
        map.put("3903","2023-09-08");
        map.put("3904","2023-09-09");
        map.put("3905","2023-09-10");
        map.put("3906","2023-09-11");
        map.put("3907","2023-09-12");
        map.put("3908","2023-09-13");
        map.put("3909","2023-09-14");
        map.put("3910","2023-09-15");
        map.put("3911","2023-09-16");
        map.put("3912","2023-09-17");
        map.put("3913","2023-09-18");
        map.put("3914","2023-09-19");
        map.put("3915","2023-09-20");
        map.put("3916","2023-09-21");
        map.put("3917","2023-09-22");
        map.put("3918","2023-09-23");
        map.put("3919","2023-09-24");
        map.put("3920","2023-09-25");
        map.put("3921","2023-09-26");
        map.put("3922","2023-09-27");
        map.put("3923","2023-09-28");
        map.put("3924","2023-09-29");
        map.put("3925","2023-09-30");

        map.put("3926","2023-10-01");
        map.put("3927","2023-10-02");
        map.put("3928","2023-10-03");
        map.put("3929","2023-10-04");
        map.put("3930","2023-10-05");
        map.put("3931","2023-10-06");
        map.put("3932","2023-10-07");
        map.put("3933","2023-10-08");
        map.put("3934","2023-10-09");
        map.put("3935","2023-10-10");
        map.put("3936","2023-10-11");
        map.put("3937","2023-10-12");
        map.put("3938","2023-10-13");
        map.put("3939","2023-10-14");
        map.put("3940","2023-10-15");
        map.put("3941","2023-10-16");
        map.put("3942","2023-10-17");
        map.put("3943","2023-10-18");
        map.put("3944","2023-10-19");
        map.put("3945","2023-10-20");
        map.put("3946","2023-10-21");
        map.put("3947","2023-10-22");
        map.put("3948","2023-10-23");
        map.put("3949","2023-10-24");
        map.put("3950","2023-10-25");
        map.put("3951","2023-10-26");
        map.put("3952","2023-10-27");
        map.put("3953","2023-10-28");
        map.put("3954","2023-10-29");
        map.put("3955","2023-10-30");
        map.put("3956","2023-10-31");

        map.put("3957","2023-11-01");
        map.put("3958","2023-11-02");
        map.put("3959","2023-11-03");
        map.put("3960","2023-11-04");
        map.put("3961","2023-11-05");
        map.put("3962","2023-11-06");
        map.put("3963","2023-11-07");
        map.put("3964","2023-11-08");
        map.put("3965","2023-11-09");
        map.put("3966","2023-11-10");
        map.put("3967","2023-11-11");
        map.put("3968","2023-11-12");
        map.put("3969","2023-11-13");
        map.put("3970","2023-11-14");
        map.put("3971","2023-11-15");
        map.put("3972","2023-11-16");
        map.put("3973","2023-11-17");
        map.put("3974","2023-11-18");
        map.put("3975","2023-11-19");
        map.put("3976","2023-11-20");
        map.put("3977","2023-11-21");
        map.put("3978","2023-11-22");
        map.put("3979","2023-11-23");
        map.put("3980","2023-11-24");
        map.put("3981","2023-11-25");
        map.put("3982","2023-11-26");
        map.put("3983","2023-11-27");
        map.put("3984","2023-11-28");
        map.put("3985","2023-11-29");
        map.put("3986","2023-11-30");

        // December dates exist here although the device-reported table has no month 12 keys, so a
        // sum formed in changeOfflineData can still land in December.
        map.put("3987","2023-12-01");
        map.put("3988","2023-12-02");
        map.put("3989","2023-12-03");
        map.put("3990","2023-12-04");
        map.put("3991","2023-12-05");
        map.put("3992","2023-12-06");
        map.put("3993","2023-12-07");
        map.put("3994","2023-12-08");
        map.put("3995","2023-12-09");
        map.put("3996","2023-12-10");
        map.put("3997","2023-12-11");
        map.put("3998","2023-12-12");
        map.put("3999","2023-12-13");
        map.put("4000","2023-12-14");
        map.put("4001","2023-12-15");
        map.put("4002","2023-12-16");
        map.put("4003","2023-12-17");
        map.put("4004","2023-12-18");
        map.put("4005","2023-12-19");
        map.put("4006","2023-12-20");
        map.put("4007","2023-12-21");
        map.put("4008","2023-12-22");
        map.put("4009","2023-12-23");
        map.put("4010","2023-12-24");
        map.put("4011","2023-12-25");
        map.put("4012","2023-12-26");
        map.put("4013","2023-12-27");
        map.put("4014","2023-12-28");
        map.put("4015","2023-12-29");
        map.put("4016","2023-12-30");
        map.put("4017","2023-12-31");

        return map;
    }

    /**
     *
     * @param stand  Firmware version string, e.g. "3.2.0"
     * @param current  Minimum version as a three-digit number
     * @return 1 if the firmware is at least the given version, otherwise -1
     */
    private static int checkFirmware(String stand, int current)
    {
        // The pattern must occur somewhere in the string as digit, dot, digit, dot, digit; a
        // version such as 3.10.0 contains no such run and returns -1.
        String pattern = "\\d\\.\\d\\.\\d";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(stand);
        if (m.find())
        {
            // After a match the whole string is split on dots and its first three parts are
            // parsed, so text like v3.2.0 matches the pattern but makes parseInt throw a
            // NumberFormatException, which is not caught here.
            String[] fws = stand.split("\\.");
            int f0 = Integer.parseInt(fws[0]);
            int f1 = Integer.parseInt(fws[1]);
            int f2 = Integer.parseInt(fws[2]);
            // Example: 3.2.0 gives 3 × 100 + 2 × 10 + 0 = 320, which is not below 320, so 1 is
            // returned; 3.1.9 gives 319 and returns -1.
            int fwInt = f0 * 100 + f1 * 10 + f2;
            if (fwInt < current)
            {
                return -1;
            }
        }
        else
        {
            return -1;
        }
        return 1;
    }
}
