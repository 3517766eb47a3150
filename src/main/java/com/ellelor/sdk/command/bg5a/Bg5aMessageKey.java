/*
 * Holds only constants: string keys for BG5A operations and the values they return, plus integer
 * codes for device errors, strip status and charging status. Each Action_ key names an operation
 * or notification, and the keys declared after it, mostly prefixed with the same operation name,
 * name the values that go with it. The integer groups reuse the same small numbers, so a code can
 * be read only together with the action it came with.
 */
package com.ellelor.sdk.command.bg5a;

public class Bg5aMessageKey {

    /**
     * Every string starts with bg5a_ and keys differ in case as well as spelling, as MCUVersion
     * and BleVersion below show, so comparisons must be exact.
     */
    public static final String Action_GetDeviceInfo                     = "bg5a_action_getDeviceInfo";
    public static final String GetDeviceInfo_LowBattery                 = "bg5a_getDeviceInfo_lowBattery";
    public static final String GetDeviceInfo_Battery                    = "bg5a_getDeviceInfo_battery";

    /**
     * Four separate code keys: blood and uric acid, each with a plain and a CTL variant.
     */
    public static final String GetDeviceInfo_BloodCode                  = "bg5a_getDeviceInfo_bloodCode";
    public static final String GetDeviceInfo_UricAcidCode               = "bg5a_getDeviceInfo_uricAcidCode";
    public static final String GetDeviceInfo_BloodCTLCode               = "bg5a_getDeviceInfo_bloodCTLCode";
    public static final String GetDeviceInfo_UricAcidCTLCode            = "bg5a_getDeviceInfo_uricAcidCTLCode";
    public static final String GetDeviceInfo_Time                       = "bg5a_getDeviceInfo_time";
    public static final String GetDeviceInfo_TimeZone                   = "bg5a_getDeviceInfo_timeZone";
    public static final String GetDeviceInfo_HistoryDataNumber          = "bg5a_getDeviceInfo_historyDataNumber";
    public static final String GetDeviceInfo_Unit                       = "bg5a_getDeviceInfo_unit";
    public static final String GetDeviceInfo_MCUVersion                 = "bg5a_getDeviceInfo_MCUVersion";
    public static final String GetDeviceInfo_BleVersion                 = "bg5a_getDeviceInfo_BleVersion";


    public static final String Action_SetMeasureType = "bg5a_action_setMeasureType";
    public static final String SetMeasureType_Status = "bg5a_setMeasureType_status";


    /**
     * SetTime, SetMeasureUnit, DeleteHistoryData and the later enable and close actions declare an
     * action key only, with no value keys of their own.
     */
    public static final String Action_SetTime = "bg5a_action_setTime";



    public static final String Action_SetMeasureUnit = "bg5a_action_setMeasureUnit";


    public static final String Action_DeleteHistoryData = "bg5a_action_deleteHistoryData";


    /**
     * Keys for one history record; GetHistoryData_MetaData shares its name with the MetaData_
     * group below.
     */
    public static final String Action_GetHistoryData = "bg5a_action_getHistoryData";
    public static final String GetHistoryData_Correction = "bg5a_getHistoryData_correction";
    public static final String GetHistoryData_MeasureTs = "bg5a_getHistoryData_measureTs";
    public static final String GetHistoryData_Timezone = "bg5a_getHistoryData_timezone";
    public static final String GetHistoryData_Result = "bg5a_getHistoryData_result";
    public static final String GetHistoryData_Mode = "bg5a_getHistoryData_mode";
    public static final String GetHistoryData_ErrorCode = "bg5a_getHistoryData_errorCode";
    public static final String GetHistoryData_MetaData = "bg5a_getHistoryData_metaData";


    /**
     * Only MetaData_StripType contains a metaData segment; the rest are bare bg5a_ names, so
     * lookups must use these constants rather than a rebuilt prefix.
     */
    public static final String MetaData_StripType       = "bg5a_metaData_stripType";
    public static final String MetaData_Unit            = "bg5a_unit";
    public static final String MetaData_BatteryVoltage  = "bg5a_batteryVoltage";
    public static final String MetaData_Temperature     = "bg5a_temperature";
    public static final String MetaData_Impedance       = "bg5a_impedance";
    public static final String MetaData_Current0        = "bg5a_current0";
    public static final String MetaData_Current1        = "bg5a_current1";
    public static final String MetaData_Current2        = "bg5a_current2";
    public static final String MetaData_Current3        = "bg5a_current3";
    public static final String MetaData_IsAvg           = "bg5a_isAvg";
    public static final String MetaData_IsCTL           = "bg5a_isCtl";
    public static final String MetaData_xm1             = "bg5a_xm1";
    public static final String MetaData_xm2             = "bg5a_xm2";



    /**
     * Log_ keys cover the MetaData_ fields, with Log_Resistance beside MetaData_Impedance and I0
     * to I3 beside Current0 to Current3, plus Log_Error, all under the getHistoryData prefix so
     * the two sets never share a string.
     */
    public static final String Log_Strip_Type = "bg5a_getHistoryData_stripType";
    public static final String Log_Unit = "bg5a_getHistoryData_unit";
    public static final String Log_BatteryVoltage = "bg5a_getHistoryData_batteryVoltage";
    public static final String Log_Temperature = "bg5a_getHistoryData_temperature";
    public static final String Log_Resistance = "bg5a_getHistoryData_resistance";
    public static final String Log_I0 = "bg5a_getHistoryData_i0";
    public static final String Log_I1 = "bg5a_getHistoryData_i1";
    public static final String Log_I2 = "bg5a_getHistoryData_i2";
    public static final String Log_I3 = "bg5a_getHistoryData_i3";
    public static final String Log_IsAvg = "bg5a_getHistoryData_isAvg";
    public static final String Log_IsCTL = "bg5a_getHistoryData_isCtl";
    public static final String Log_Error = "bg5a_getHistoryData_error";
    public static final String Log_XM1 = "bg5a_getHistoryData_xm1";
    public static final String Log_XM2 = "bg5a_getHistoryData_xm2";


    public static final String Action_EnableOfflineMeasure = "bg5a_action_enableOfflineMeasure";


    public static final String Action_CloseBluetooth = "bg5a_action_closeBluetooth";


    public static final String Action_EnableDisplayMode = "bg5a_action_enableDisplayMode";


    /**
     * GetCode and SetCode each carry a type key and a status key; only GetCode also has a key for
     * the code itself.
     */
    public static final String Action_GetCode = "bg5a_action_getCode";
    public static final String GetCode_Type = "bg5a_getCode_type";
    public static final String GetCode_Status = "bg5a_getCode_status";
    public static final String GetCode_Code = "bg5a_getCode_code";


    public static final String Action_SetCode = "bg5a_action_setCode";
    public static final String SetCode_Type = "bg5a_setCode_type";
    public static final String SetCode_Status = "bg5a_setCode_status";



    /**
     * Unlike most groups here, these notification keys omit the action name after bg5a_.
     */
    public static final String Action_MeasureStatusNotify = "bg5a_action_measureStatusNotify";
    public static final String MeasureStatus            = "bg5a_measureStatus";
    public static final String MeasureStripType         = "bg5a_measureStripType";
    public static final String MeasureDescription       = "bg5a_measureDescription";



    public static final String Action_ResultNotify = "bg5a_action_resultNotify";
    public static final String ResultNotify_Result = "bg5a_resultNotify_result";
    public static final String ResultNotify_Mode = "bg5a_resultNotify_mode";


    public static final String Action_ChargingStatus = "bg5a_action_chargingStatus";
    public static final String ChargingStatus_Status = "bg5a_chargingStatus_status";
    /**
     * Note the capital D in Description; string keys match case-sensitively.
     */
    public static final String ChargingStatus_Description = "bg5a_chargingStatus_Description";


    public static final String Action_Error = "bg5a_action_error";
    public static final String Error_Id = "bg5a_error_id";
    public static final String Error_Message = "bg5a_error_message";




    /**
     * Device error codes run 0x01 to 0x07 and then 0x0A to 0x13; 0x08 and 0x09 are not defined, so
     * any table indexed by these codes has gaps there.
     */
    public static final int BG5ADeviceError_MeasuringRemoveStrip                = 0x01;
    public static final int BG5ADeviceError_SelfCheckError                      = 0x02;
    public static final int BG5ADeviceError_StripUsedError                      = 0x03;
    public static final int BG5ADeviceError_EEPROMError                         = 0x04;
    public static final int BG5ADeviceError_LowTemperature                      = 0x05;
    public static final int BG5ADeviceError_HighTemperature                     = 0x06;
    public static final int BG5ADeviceError_BluetoothModuleError                = 0x07;
    public static final int BG5ADeviceError_NoCheckFlagError1                   = 0x0A;
    public static final int BG5ADeviceError_NoCheckFlagError2                   = 0x0B;
    public static final int BG5ADeviceError_BloodTimeout                        = 0x0C;
    public static final int BG5ADeviceError_XM1Error                            = 0x0D;
    public static final int BG5ADeviceError_StripTypeCannotRecognize            = 0x0E;
    public static final int BG5ADeviceError_ResultIsZero                        = 0x0F;
    public static final int BG5ADeviceError_LowBattery                          = 0x10;
    public static final int BG5ADeviceError_AlgorithmError                      = 0x11;
    public static final int BG5ADeviceError_SampleException                     = 0x12;
    public static final int BG5ADeviceError_LongDurationObtainSample            = 0x13;

    /**
     * 0xF0 is 240 decimal, above the 0x13 range, while 400 to 402 are written in decimal and sit
     * above every other code here, so none of the four clashes with the values above.
     */
    public static final int BG5ADeviceError_RejectChangeMeasureType             = 0xF0;
    public static final int BG5ADeviceError_ParameterError                      = 400;
    public static final int BG5ADeviceError_ResultIsTooLow                      = 401;
    public static final int BG5ADeviceError_ResultIsTooHigh                     = 402;



    /**
     * Strip status values run 0x00 to 0x06 without gaps: strip in, out, blood in, a first
     * insufficient stage, its timeout, a second insufficient stage, then complete.
     */
    public static final int BG5AStripStatus_StripIn                             = 0x00;
    public static final int BG5AStripStatus_StripOut                            = 0x01;
    public static final int BG5AStripStatus_BloodIn                             = 0x02;
    public static final int BG5AStripStatus_BloodInsufficient_1                 = 0x03;
    public static final int BG5AStripStatus_BloodInsufficient_1_Timeout         = 0x04;
    public static final int BG5AStripStatus_BloodInsufficient_2                 = 0x05;
    public static final int BG5AStripStatus_BloodComplete                       = 0x06;


    /**
     * Charging status uses 0x01 to 0x03, the same numbers as StripOut to BloodInsufficient_1 and
     * the first three error codes, so the action the value arrived with decides its meaning.
     */
    public static final int BG5AChargingStatus_EnterCharging                    = 0x01;
    public static final int BG5AChargingStatus_ExitCharging                     = 0x02;
    public static final int BG5AChargingStatus_FullCharge                       = 0x03;

}
