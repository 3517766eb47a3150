package com.ellelor.communication.ins;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.utils.FirmWare;

import java.util.List;

/**
 * 获取认证token
 */
public abstract class IdentifyInterface {

    /**
     * 获取认证token，需重写！！！
     *
     * @param privateType 设备私有类型 主要是为了区分同一个协议
     * @return 返回这个设备的认证token
     */
    byte[] identify(byte privateType) {
        // Default has no token; a subclass must override this, since Po1Prot.identify sends
        // whatever it returns straight to the device.
        return null;
    }

    /**
     * 设置可执行命令集的回调接口
     */
    void setInsSetCallback(InsCallback insSetCallbak, String mac, String type, BaseComm baseComm, BaseCommProtocol baseCommProtocol, Context context) {
    }

    /**
     * 开始计时器
     *
     * @param deltaT   计时时间
     * @param command  当前命令
     * @param deadlock 超时会话
     */
    void startTimeout(int command, long deltaT, int... deadlock) {
    }

    /**
     * 关闭计时器
     *
     * @param deadlock 结束的会话
     */
    void stopTimeout(int deadlock) {
    }

    /**
     * 部分设备的认证算法
     *
     * @param src   认证数据
     * @param type  设备类型
     * @param ctype 设置编号
     *
     * @return 返回算法认证数据
     */
    byte[] deciphering(byte[] src, String type, byte ctype) {
        // Default returns null; Po1Prot sends this result as the reply to the 251 challenge, so a
        // device using that path needs an override.
        return null;
    }

    /**
     * 部分设备在新数据发生时需调用该参数
     *
     * @param what    数据类型
     * @param deadlock    数据结束会话
     * @param deviceNr 收到的数据
     */
    void haveNewDataForUpgrade(int what, int deadlock, byte[] deviceNr) {
    }

    /**
     * Default gives no description for any command code.
     */
    String getCommandDescription(int command) {
        return null;
    }


    /**
     * 设置信息
     */
    public void setInfo(List<Byte> info){

    }

    /**
     * 设置FirmWare
     */
    public void setFirmWare(FirmWare firmWare, List<byte[]> file) {
    }

    /**
     * 开始更新
     */
    public void startUpdate(){

    }
    /**
     * 结束更新
     */
    public void stopUpdate(){

    }

    /**
     * 设置当前固件升级状态
     * @param mac  设备mac
     * @param isUpgrade 当前是否正在升级
     */
    public void setCurrentState(String mac, boolean isUpgrade){}

    /**
     * 查询该设备的固件
     */
    public void queryInformation(DeviceInfoCallback callback){}

    /**
     * 得到当前的状态
     */
    public boolean getCurrentState(String mac){return false;}
}
