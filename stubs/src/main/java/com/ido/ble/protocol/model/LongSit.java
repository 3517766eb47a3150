/*
 * Stand-in for the IDO band SDK (com.ido.ble, outside code that can't be had): the sedentary reminder.
 */
package com.ido.ble.protocol.model;

public class LongSit {

    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    private int interval;
    private boolean onOff;
    private boolean[] weeks;

    public void setStartHour(int startHour) { this.startHour = startHour; }
    public void setStartMinute(int startMinute) { this.startMinute = startMinute; }
    public void setEndHour(int endHour) { this.endHour = endHour; }
    public void setEndMinute(int endMinute) { this.endMinute = endMinute; }
    public void setInterval(int interval) { this.interval = interval; }
    public void setOnOff(boolean onOff) { this.onOff = onOff; }
    public void setWeeks(boolean[] weeks) { this.weeks = weeks; }
}
