package com.ellelor.communication.base.ecg;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline ECG algorithm of the ECG3 records synced over USB. A record holds samples of 16 bits,
 * high byte first, at 250 samples per second; 0xFFFF marks a sample the device did not take (lead
 * off, or the gap between spliced files). The filter and the R-peak detector start again after
 * each such gap.
 */
public class ECGOffline {

    private static final int FILL = 0xFFFF;
    private static final int SAMPLES_PER_HOUR = 3600 * EcgFilter.SAMPLE_RATE;

    private byte[] data = new byte[0];
    private int[] heartRates = new int[0];
    private int[] features = new int[0];
    private int[] leadOff = new int[0];

    /**
     * Works through a record whose first sample was taken startSample samples after midnight.
     * Returns 0 without samples; else bit 0 (filtered data), bit 1 (heart rate per clock hour and
     * for the record), bit 2 (R peaks) and bit 3 (lead-off spans), each when it has something.
     */
    public int offlineDataFiltering(byte[] record, int startSample) {
        // An odd trailing byte is dropped, so data always has an even length.
        int n = record.length / 2;
        data = new byte[n * 2];
        List<Integer> beats = new ArrayList<>();
        List<Integer> gaps = new ArrayList<>();
        List<int[]> hours = new ArrayList<>();
        // Layout {sum, max, min, count, hour}. min starts at MAX_VALUE so the first heart rate
        // replaces it. The total's hour slot is unused.
        int[] total = {0, 0, Integer.MAX_VALUE, 0, 0};
        EcgFilter filter = null;
        int segment = 0;
        int lastBeat = -1;
        boolean valid = false;
        for (int i = 0; i < n; i++) {
            int raw = ((record[2 * i] & 0xFF) << 8) | (record[2 * i + 1] & 0xFF);
            if (raw == FILL) {
                // A pair opens on the first fill after valid samples, or at sample 0. Later fills
                // in the same run move its end, which is inclusive. Fills at 0-2 and 10-11 give
                // {0, 2, 10, 11}.
                if (filter != null || i == 0) {
                    gaps.add(i);
                    gaps.add(i);
                }
                gaps.set(gaps.size() - 1, i);
                // Dropping the filter makes the next valid sample start a fresh one, with segment
                // set to that sample.
                filter = null;
                data[2 * i] = (byte) 0xFF;
                data[2 * i + 1] = (byte) 0xFF;
                continue;
            }
            valid = true;
            if (filter == null) {
                filter = new EcgFilter();
                segment = i;
            }
            int filtered = Math.round(filter.next((short) raw));
            data[2 * i] = (byte) (filtered >> 8);
            // Only the low 16 bits are stored, high byte first like the input.
            data[2 * i + 1] = (byte) filtered;
            // A negative lastBeat() counts as no beat yet. Adding segment turns it into a record
            // sample number, and a peak still reported on later samples is counted once.
            if (filter.lastBeat() < 0 || segment + (int) filter.lastBeat() == lastBeat) {
                continue;
            }
            lastBeat = segment + (int) filter.lastBeat();
            beats.add(lastBeat);
            int hr = EcgFilter.heartRate(filter.rr());
            // A beat without a positive heart rate is still listed in features.
            if (hr > 0) {
                // Hours count from midnight of the start day. At 250 samples per second, a beat
                // 900000 samples after midnight falls in hour 1, and a record past midnight
                // reaches hour 24.
                int hour = (startSample + lastBeat) / SAMPLES_PER_HOUR;
                if (hours.isEmpty() || hours.get(hours.size() - 1)[4] != hour) {
                    hours.add(new int[] {0, 0, Integer.MAX_VALUE, 0, hour});
                }
                add(hours.get(hours.size() - 1), hr);
                add(total, hr);
            }
        }
        // All-fill records return 0 with data already replaced, while heartRates, features and
        // leadOff keep the previous call's values.
        if (!valid) {
            return 0;
        }
        // Sized before the total is appended, hence the + 1.
        heartRates = new int[4 * (hours.size() + 1)];
        hours.add(total);
        for (int h = 0; h < hours.size(); h++) {
            int[] group = hours.get(h);
            int count = group[3];
            // With a count of 0 the mean and lowest rate are 0, not a division by zero or
            // MAX_VALUE.
            heartRates[4 * h] = count > 0 ? Math.round((float) group[0] / count) : 0;
            heartRates[4 * h + 1] = group[1];
            heartRates[4 * h + 2] = count > 0 ? group[2] : 0;
            heartRates[4 * h + 3] = count;
        }
        features = toArray(beats);
        leadOff = toArray(gaps);
        // Bit 1 needs at least one hour group besides the total.
        return 1 | (hours.size() > 1 ? 2 : 0) | (features.length > 0 ? 4 : 0) | (leadOff.length > 0 ? 8 : 0);
    }

    private static void add(int[] group, int hr) {
        group[0] += hr;
        group[1] = Math.max(group[1], hr);
        group[2] = Math.min(group[2], hr);
        group[3]++;
    }

    private static int[] toArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /** The filtered record, in the record's format; fill samples stay 0xFFFF. */
    public byte[] getOfflineData() {
        return data;
    }

    /**
     * Groups of four per clock hour with beats, then one for the whole record: mean, highest and
     * lowest heart rate, number of heart rates (one per R-R interval).
     */
    public int[] getOfflineHR() {
        return heartRates;
    }

    /** The sample numbers (in the record) at which R peaks were found. */
    public int[] getOfflineFeature() {
        return features;
    }

    /** Begin and end sample of each span of fill samples, in pairs. */
    public int[] getOfflineLeadoff() {
        return leadOff;
    }
}
