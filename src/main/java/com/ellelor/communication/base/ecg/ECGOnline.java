package com.ellelor.communication.base.ecg;

/**
 * The online ECG algorithm of ECG3: each packet of the live stream holds six samples of 16 bits,
 * high byte first, at 250 samples per second. The samples are band-filtered and R peaks are
 * found in them; the heart rate is the mean of the last eight R-R intervals.
 */
public class ECGOnline {

    private static final int INTERVALS = 8;

    private EcgFilter filter;
    private float[] data = new float[0];
    private final int[] intervals = new int[INTERVALS];
    private int intervalCount;
    private int heartRate;

    /** Starts the filter and the heart rate again, e.g. after an electrode was off. */
    public void onlineInit() {
        // intervals is not cleared. intervalCount 0 makes old entries get overwritten before they
        // are averaged.
        filter = new EcgFilter();
        data = new float[0];
        intervalCount = 0;
        heartRate = 0;
    }

    /**
     * Filters one packet. Returns bit 0 when filtered samples are ready (getOnlineData), bit 1 when
     * an R peak gave a new heart rate (getOnlineHR).
     */
    public int onlineDataFiltering(byte[] packet) {
        // Initialises on the first packet when onlineInit was never called.
        if (filter == null) {
            onlineInit();
        }
        data = new float[packet.length / 2];
        int result = 0;
        for (int i = 0; i < data.length; i++) {
            // The high byte is sign-extended by the shift, so the sample is signed. An odd
            // trailing byte is dropped.
            data[i] = filter.next((short) ((packet[2 * i] << 8) | (packet[2 * i + 1] & 0xFF)));
            if (EcgFilter.heartRate(filter.rr()) > 0) {
                // This is a ring of the last eight intervals: the ninth overwrites the first.
                // Until eight exist, only the filled ones are averaged.
                intervals[intervalCount++ % INTERVALS] = filter.rr();
                int sum = 0;
                int n = Math.min(intervalCount, INTERVALS);
                for (int k = 0; k < n; k++) {
                    sum += intervals[k];
                }
                // The mean interval is rounded before it is converted; eight intervals of 250
                // average 250.
                heartRate = EcgFilter.heartRate(Math.round((float) sum / n));
                result |= 2;
            }
        }
        // Bit 0 is set whenever the packet held at least one sample.
        return data.length > 0 ? result | 1 : result;
    }

    /** Beats per minute after the last R peak. */
    public int getOnlineHR() {
        return heartRate;
    }

    /** The filtered samples of the last packet. */
    public float[] getOnlineData() {
        return data;
    }
}
