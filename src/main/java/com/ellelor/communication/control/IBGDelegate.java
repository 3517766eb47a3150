/*
 * Extends DeviceControl with meter operations: setting time and unit, reading battery, starting
 * measurement, reading and writing bottle information and ids, fetching and deleting offline data,
 * and holding the link.
 */
package com.ellelor.communication.control;

public interface IBGDelegate extends DeviceControl{

	void setTime();

	void setUnit(int unit);

	void getBattery();

	void startMeasure(int mode);

	void setBottleMessage(String BottleName);

	void setBottleMessage(String BottleName, int testTimes, String Ver);

	void getBottleMessage();

	void getOfflineData();

	void deleteOfflineData();

	void holdLink();

	void setBottleId(long bId);

	void getBottleId();

	void setBottleMessageWithInfo(int UserId, int TestTimes, String Info,
								  int TotalTestTimes, String TotalTestInfo);

}
