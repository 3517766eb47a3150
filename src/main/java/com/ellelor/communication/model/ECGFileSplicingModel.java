package com.ellelor.communication.model;

import java.io.File;

/**
 * 
 * @description 这个类的作用 "心电数据拼接"
 *
 */
public class ECGFileSplicingModel {
	
	private String startTime;
	private String endTime;
	private File fileB;
	private File fileA;
	/**
	 * The getter and setter hand over this array reference without copying, so changes made by a
	 * caller are visible here.
	 */
	private int[] markArray;
	private byte startMonth;
	private byte startDay;
	private byte startHour;
	private byte startMinutes;
	private byte startSecond;
	private byte endMonth;
	private byte endDay;
	private byte endHour;
	private byte endMinute;
	private byte endSecond;
    /**
     * The year is split across two bytes, Year0 and Year1. They are stored and returned exactly as
     * set, with no checking or combining.
     */
    private byte startYear0;
    private byte startYear1;
    private byte endYear0;
    private byte endYear1;

	/**
	 * 
	 * getStartTime  这个方法的作用"获取开始时间"
	 * @return 开始时间 
	 */
	public String getStartTime() {
		return startTime;
	}

	/**
	 * 
	 * setStartTime  这个方法的作用"设置开始时间"
	 * @param startTime 开始时间
	 */
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	/**
	 * 
	 * getEndTime  这个方法的作用"获取结束时间"
	 * @return 结束时间
	 */
	public String getEndTime() {
		return endTime;
	}

	/**
	 * 
	 * setEndTime  这个方法的作用"设置结束时间"
	 * @param endTime  结束时间
	 */
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * 
	 * getFileB  这个方法的作用"获取B文件"
	 * @return  文件B 
	 */
	public File getFileB() {
		return fileB;
	}

	/**
	 * 
	 * setFileB  这个方法的作用"设置文件B"
	 * @param fileB 文件B
	 */
	public void setFileB(File fileB) {
		this.fileB = fileB;
	}

	/**
	 * 
	 * getFileA  这个方法的作用"获取文件A"
	 * @return  文件A
	 */
	public File getFileA() {
		return fileA;
	}

	/**
	 * 
	 * setFileA  这个方法的作用"设置文件A"
	 * @param fileA 文件A
	 */
	public void setFileA(File fileA) {
		this.fileA = fileA;
	}

	/**
	 * 
	 * getMarkArray  这个方法的作用"获取 mark数组"
	 * @return  mark数组
	 */
	public int[] getMarkArray() {
		return markArray;
	}

	/**
	 * 
	 * setMarkArray  这个方法的作用"设置mark数组"
	 * @param markArray mark数组
	 */
	public void setMarkArray(int[] markArray) {
		this.markArray = markArray;
	}

	/**
	 * 
	 * getStartMonth  这个方法的作用"获取开始月"
	 * @return  开始月
	 */
	public byte getStartMonth() {
		return startMonth;
	}

	/**
	 * 
	 * setStartMonth  这个方法的作用"设置开始月"
	 * @param startMonth  开始月
	 */
	public void setStartMonth(byte startMonth) {
		this.startMonth = startMonth;
	}

	/**
	 * 
	 * getStartDay  这个方法的作用 "获取开始日期"
	 * @return 开始日期 
	 */
	public byte getStartDay() {
		return startDay;
	}

	/**
	 * 
	 * setStartDay  这个方法的作用"设置开始日期"
	 * @param startDay 开始日期
	 */
	public void setStartDay(byte startDay) {
		this.startDay = startDay;
	}

	/**
	 * 
	 * getStartHour  这个方法的作用"获取开始小时"
	 * @return  开始小时
	 */
	public byte getStartHour() {
		return startHour;
	}

	/**
	 * 
	 * setStartHour  这个方法的作用 "设置开始小时"
	 * @param startHour 开始小时
	 */
	public void setStartHour(byte startHour) {
		this.startHour = startHour;
	}

	/**
	 * 
	 * getStartMinutes  这个方法的作用  "获取开始分钟"
	 * @return  开始分钟
	 */
	public byte getStartMinutes() {
		return startMinutes;
	}

	/**
	 * 
	 * setStartMinutes  这个方法的作用 "设置开始分钟"
	 * @param startMinutes 开始分钟
	 */
	public void setStartMinutes(byte startMinutes) {
		this.startMinutes = startMinutes;
	}

	/**
	 * 
	 * getStartSecond  这个方法的作用"获取开始秒数"
	 * @return  开始秒数
	 */
	public byte getStartSecond() {
		return startSecond;
	}

	/**
	 * 
	 * setStartSecond  这个方法的作用 "设置开始秒数"
	 * @param startSecond 开始秒数
	 */
	public void setStartSecond(byte startSecond) {
		this.startSecond = startSecond;
	}

	/**
	 * 
	 * getEndMonth  这个方法的作用 "获取结束月份"
	 * @return 结束月份 
	 */
	public byte getEndMonth() {
		return endMonth;
	}

	/**
	 * 
	 * setEndMonth  这个方法的作用"设置结束月份"
	 * @param endMonth 结束月份
	 */
	public void setEndMonth(byte endMonth) {
		this.endMonth = endMonth;
	}

	/**
	 * 
	 * getEndDay  这个方法的作用"获取结束日期"
	 * @return  结束日期
	 */
	public byte getEndDay() {
		return endDay;
	}

	/**
	 * 
	 * setEndDay  这个方法的作用"设置结束日期"
	 * @param endDay 结束日期
	 */
	public void setEndDay(byte endDay) {
		this.endDay = endDay;
	}

	/**
	 * 
	 * getEndHour  这个方法的作用"获取结束小时"
	 * @return 结束小时 
	 */
	public byte getEndHour() {
		return endHour;
	}

	/**
	 * 
	 * setEndHour  这个方法的作用"设置结束小时"
	 * @param endHour 结束小时
	 */
	public void setEndHour(byte endHour) {
		this.endHour = endHour;
	}

	/**
	 * 
	 * getEndMinute  这个方法的作用"获取结束分钟"
	 * @return  结束分钟
	 */
	public byte getEndMinute() {
		return endMinute;
	}

	/**
	 * 
	 * setEndMinute  这个方法的作用 "设置结束分钟"
	 * @param endMinute 结束分钟 
	 */
	public void setEndMinute(byte endMinute) {
		this.endMinute = endMinute;
	}

	/**
	 * 
	 * getEndSecond  这个方法的作用"获取结束秒数"
	 * @return 结束秒数 
	 */
	public byte getEndSecond() {
		return endSecond;
	}

	/**
	 * 
	 * setEndSecond  这个方法的作用 "设置结束秒数"
	 * @param endSecond 结束秒数
	 */
	public void setEndSecond(byte endSecond) {
		this.endSecond = endSecond;
	}

    /**
     * Returns the first of the two start-year bytes as stored.
     */
    public byte getStartYear0() {
        return startYear0;
    }

    /**
     * Stores the first start-year byte without range checks.
     */
    public void setStartYear0(byte startYear0) {
        this.startYear0 = startYear0;
    }

    /**
     * Returns the second of the two start-year bytes as stored.
     */
    public byte getStartYear1() {
        return startYear1;
    }

    /**
     * Stores the second start-year byte without range checks.
     */
    public void setStartYear1(byte startYear1) {
        this.startYear1 = startYear1;
    }

    /**
     * Returns the first of the two end-year bytes as stored.
     */
    public byte getEndYear0() {
        return endYear0;
    }

    /**
     * Stores the first end-year byte without range checks.
     */
    public void setEndYear0(byte endYear0) {
        this.endYear0 = endYear0;
    }

    /**
	 * 
	 * getEndYear1  这个方法的作用"获取结束年"
	 * @return  结束年
	 */
	public byte getEndYear1() {
		return endYear1;
	}

	/**
	 * 
	 * setEndYear1  这个方法的作用 "设置结束年"
	 * @param endYear1  结束年
	 */
	public void setEndYear1(byte endYear1) {
		this.endYear1 = endYear1;
	}
	

}
