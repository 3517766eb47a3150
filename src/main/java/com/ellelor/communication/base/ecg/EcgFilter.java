package com.ellelor.communication.base.ecg;

/**
 * The signal work shared by the online and the offline ECG algorithm, one sample at a time at
 * 250 samples per second: a band filter (a 5-sample moving average against noise, minus a slow
 * running mean that follows the baseline) and an R-peak detector on the filtered signal (slope
 * energy over a 120 ms window against a threshold that follows the height of the last beats).
 */
class EcgFilter {

    static final int SAMPLE_RATE = 250;

    private static final int SMOOTH = 5;
    private static final int WINDOW = 30;
    /**
     * 250 / 4 truncates to 62 samples; with the strict test below, the next beat may be placed 63
     * samples (252 ms) after the last one at the earliest.
     */
    private static final int REFRACTORY = SAMPLE_RATE / 4;
    /**
     * 500 samples, the first two seconds.
     */
    private static final int LEARN = 2 * SAMPLE_RATE;

    private final int[] smooth = new int[SMOOTH];
    private final float[] energy = new float[WINDOW];
    private int smoothSum;
    private float energySum;
    private float baseline;
    private float previous2;
    private float previous1;
    private long count;

    private float peakLevel;
    private float candidate;
    private long candidateAt = -1;
    private long lastBeat = -1;
    private int rrInterval;

    /**
     * Takes the next raw sample and returns it filtered. After the call, lastBeat() tells where the
     * last R peak was placed, rr() the samples since the beat before it.
     */
    float next(int sample) {
        // The first sample fills the average ring and the baseline, so a constant input filters to
        // 0 from the start instead of ramping up from 0.
        if (count == 0) {
            baseline = sample;
            for (int i = 0; i < SMOOTH; i++) {
                smooth[i] = sample;
            }
            smoothSum = sample * SMOOTH;
        }
        int slot = (int) (count % SMOOTH);
        smoothSum += sample - smooth[slot];
        smooth[slot] = sample;
        // Moves 1/125 of the way toward each sample, so the baseline follows changes over roughly
        // 125 samples (0.5 s).
        baseline += (sample - baseline) / 125f;
        float filtered = (float) smoothSum / SMOOTH - baseline;

        // Slope over two samples (8 ms), filtered[n] minus filtered[n-2].
        float slope = filtered - previous2;
        previous2 = previous1;
        previous1 = filtered;
        int window = (int) (count % WINDOW);
        // energy[window] still holds the square from 30 samples ago, so energySum stays the sum of
        // the last 30 squares.
        energySum += slope * slope - energy[window];
        energy[window] = slope * slope;
        detect(energySum / WINDOW);
        count++;
        return filtered;
    }

    /**
     * The first two seconds only learn the height of the beats; after that a beat is a run of
     * energy above 40 % of that height, placed at its highest point, at least 250 ms after the
     * last one.
     */
    private void detect(float value) {
        // Cleared on every call, so rr() is non-zero only on the call that placed a beat.
        rrInterval = 0;
        if (count < LEARN) {
            peakLevel = Math.max(peakLevel, value);
            return;
        }
        float threshold = 0.4f * peakLevel;
        if (value > threshold && (lastBeat < 0 || count - lastBeat > REFRACTORY)) {
            if (candidateAt < 0 || value > candidate) {
                candidate = value;
                candidateAt = count;
            }
        } else if (candidateAt >= 0 && value <= threshold) {
            if (lastBeat >= 0) {
                rrInterval = (int) (candidateAt - lastBeat);
            }
            lastBeat = candidateAt;
            // The beat height moves 1/8 of the way toward the new peak, e.g. 100 and a peak of 180
            // give 110.
            peakLevel = 0.875f * peakLevel + 0.125f * candidate;
            candidateAt = -1;
        }
    }

    /** The sample number (from 0) of the last R peak, or -1. */
    long lastBeat() {
        return lastBeat;
    }

    /** Samples between the R peak placed by the last call and the one before it, else 0. */
    int rr() {
        return rrInterval;
    }

    /** Beats per minute of an R-R interval in samples; 0 outside 30..250 bpm. */
    static int heartRate(int rr) {
        // For example, rr 250 gives 60 bpm and rr 200 gives 75; rr 0 gives 0.
        int hr = rr > 0 ? Math.round(60f * SAMPLE_RATE / rr) : 0;
        return hr >= 30 && hr <= 250 ? hr : 0;
    }
}
