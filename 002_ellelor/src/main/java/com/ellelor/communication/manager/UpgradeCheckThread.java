/*
 * Runs an upgrade check for one device on its own thread and holds the manager's upgradeLock for
 * the whole check. It looks up the device control and reports error 300 when there is none. If the
 * device is not already upgrading, it marks the control current and asks it to judge the upgrade,
 * with results routed back through a DeviceInfoForwarder.
 */
package com.ellelor.communication.manager;

import android.os.SystemClock;

import com.ellelor.communication.utils.Log;

class UpgradeCheckThread extends Thread
{

    final iHealthDevicesUpgradeManager manager;
    final String mac;
    final String type;

    UpgradeCheckThread(iHealthDevicesUpgradeManager upgradeManager, String s, String s1)
    {
        super();
        manager = upgradeManager;
        mac = s;
        type = s1;
    }

    @Override
    public void run()
    {
        synchronized (manager.upgradeLock)
        {
            // The lookup runs under upgradeLock, so no other check replaces the shared field
            // while this one uses it.
            manager.mUpDeviceControl = manager.getUpDeviceControl(mac, type);
            if (manager.mUpDeviceControl == null)
            {
                Log.w(iHealthDevicesUpgradeManager.TAG, (new StringBuilder("mUpDeviceControl is null for mac = ")).append(mac).append("   type = ").append(type).toString());
                manager.notifyError(mac, type, 300);
            } else
            if (!manager.isUpgradeState(mac, type))
            {
                // This half-second pause happens while the lock is still held, so any other check
                // waits as well.
                SystemClock.sleep(500L);
                manager.mUpDeviceControl.setCurrentState(true);
                manager.mUpDeviceControl.judgeUpgrade(new DeviceInfoForwarder(this));
            }
        }
    }
}
