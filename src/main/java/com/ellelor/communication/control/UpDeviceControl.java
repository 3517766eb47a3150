package com.ellelor.communication.control;

import com.ellelor.communication.ins.DeviceInfoCallback;
import com.ellelor.communication.utils.FirmWare;

import java.util.List;

/**
 * 升级设备控制类，包含设备升级所需要的所有方法
 */
public interface UpDeviceControl {
    /**
     * 设备升级文件（判断是否需要升级后返回的设备信息,可通过需要进行判断）
     * @param information 设备原始信息（即通过getUpdateInformation 获取到的字节流）
     */
    void setInformation(List<Byte> information);

    /**
     * 设备升级数据
     * @param firm 升级文件信息，用来区分升级校验规则
     * @param realData 升级数据
     */
    void setData(FirmWare firm, List<byte[]> realData);

    /**
     * 开始升级
     */
    void startUpgrade();

    /**
     * 升级过程中断策略<br>
     * 如果当前还没轮到你升级,可以直接stopUpgrade !!!! 这个方法会触发升级异常<br>
     * 如果当前正在升级中,调用disconnect 这个方法是空实现,但是还是要调用,调用后会触发升级异常<br>
     */
    void stopUpgrade();

    /**
     * 设置当前设备状态,防止协议乱序
     * @param isUpgrade 默认会false
     */
    void setCurrentState(boolean isUpgrade);
    
    /**
     * 在传输中,判断是否需要更新
     * @param callback 设备信息回调
     */
    void judgeUpgrade(DeviceInfoCallback callback);

    /**
     * 判断SDK是否处于升级状态
     *
     */
    boolean isUpgradeState();
    
    /**
     * 当设备处于正在通信序列号时,可能出现并发问题,需要设置当前设备序列号
     * @param mac 设备地址
     */
    void setCurrentMac(String mac);
    
    /**
     * 获取设备地址
     * @return 设备地址
     */
    String getCurrentMac();

}
