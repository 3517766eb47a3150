/*
 * Holds one alarm's settings. The constructor sets them once and the getters read them back, with
 * nothing computed or checked in between.
 */
package com.ellelor.communication.model;

/**
 * One alarm of an AM5 band, as the host hands it to Am5Control.setAlarm.
 */
public class AM5Alarm {

    private final int alarmId;
    private final int alarmHour;
    private final int alarmMinute;
    private final int alarmType;
    private final boolean on_off;
    /** One flag per day of the week. */
    private final boolean[] weekRepeat;

    /**
     * No range is checked: the id, hour, minute and type are stored exactly as passed.
     */
    public AM5Alarm(int alarmId, int alarmHour, int alarmMinute, int alarmType, boolean on_off, boolean[] weekRepeat) {
        this.alarmId = alarmId;
        this.alarmHour = alarmHour;
        this.alarmMinute = alarmMinute;
        this.alarmType = alarmType;
        this.on_off = on_off;
        // The array is kept as given, not copied, so getWeekRepeat returns this same array and
        // later writes to it are seen through either reference.
        this.weekRepeat = weekRepeat;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public int getAlarmHour() {
        return alarmHour;
    }

    public int getAlarmMinute() {
        return alarmMinute;
    }

    public int getAlarmType() {
        return alarmType;
    }

    public boolean getOn_off() {
        return on_off;
    }

    public boolean[] getWeekRepeat() {
        return weekRepeat;
    }
}
