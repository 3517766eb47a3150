/*
 * Stand-in for the Holtek body-fat library (com.holtek.libHTBodyfat, a native library that can't
 * be had): the body composition from a two-feet impedance, computed with published formulas.
 * - total body water from the impedance index (Kushner & Schoeller 1986), fat-free mass at a
 *   hydration of 73.2 %, body fat = weight - fat-free mass;
 * - basal metabolic rate from the fat-free mass (Katch-McArdle: 370 + 21.6 FFM);
 * - body age: the age at which the Harris-Benedict equation (Roza & Shizgal revision) gives that
 *   basal metabolic rate for this sex, height and weight;
 * - visceral fat level: there is no published formula for the vendors' 1-59 index; it is taken
 *   as the body fat percentage above the essential fat of the sex (3 % men, 12 % women), counted
 *   in steps of 2 %, at least 1.
 */
package com.holtek.libHTBodyfat;

public class HTBodyResultTwoLegs {

    public static final int ERROR_NONE = 0;
    public static final int ERROR_AGE = 1;
    public static final int ERROR_HEIGHT = 2;
    public static final int ERROR_WEIGHT = 3;
    public static final int ERROR_SEX = 4;
    public static final int ERROR_IMPEDANCE = 5;

    public double htBMI;
    public double htBodyfatPercentage;
    public double htWaterPercentage;
    public int htBMR;
    public int htVFAL;
    public int htBodyAge;

    /**
     * Fills the results from the body data; returns ERROR_NONE, or the error of the first input
     * out of range (the results then stay 0).
     */
    public int getBodyfatWithBasicInfo(HTBodyBasicInfo info) {
        if (info.htAge < 6 || info.htAge > 99) {
            return ERROR_AGE;
        }
        if (info.htHeightCm < 90 || info.htHeightCm > 220) {
            return ERROR_HEIGHT;
        }
        if (info.htWeightKg < 10 || info.htWeightKg > 200) {
            return ERROR_WEIGHT;
        }
        if (info.htSex != 0 && info.htSex != 1) {
            return ERROR_SEX;
        }
        if (info.htZTwoLegs < 200 || info.htZTwoLegs > 1500) {
            return ERROR_IMPEDANCE;
        }
        boolean male = info.htSex == 1;
        double height = info.htHeightCm;
        double weight = info.htWeightKg;
        double index = height * height / info.htZTwoLegs;
        double water = male ? 0.396 * index + 0.143 * weight + 8.399
                : 0.382 * index + 0.105 * weight + 8.315;
        double fatFree = Math.min(water / 0.732, weight);
        htBMI = weight / (height / 100 * height / 100);
        htWaterPercentage = water / weight * 100;
        htBodyfatPercentage = (weight - fatFree) / weight * 100;
        htBMR = (int) Math.round(370 + 21.6 * fatFree);
        double bodyAge = male ? (88.362 + 13.397 * weight + 4.799 * height - htBMR) / 5.677
                : (447.593 + 9.247 * weight + 3.098 * height - htBMR) / 4.330;
        htBodyAge = (int) Math.round(Math.max(18, Math.min(99, bodyAge)));
        double essentialFat = male ? 3 : 12;
        htVFAL = (int) Math.max(1, Math.min(59, Math.round((htBodyfatPercentage - essentialFat) / 2)));
        return ERROR_NONE;
    }
}
