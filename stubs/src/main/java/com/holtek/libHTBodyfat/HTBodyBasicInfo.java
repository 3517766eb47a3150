/*
 * Stand-in for the Holtek body-fat library (com.holtek.libHTBodyfat, a native library that can't
 * be had): the body data one result is computed from. Only the constructor BodyFitManager calls.
 */
package com.holtek.libHTBodyfat;

public class HTBodyBasicInfo {

    /** 1 male, 0 female. */
    public int htSex;
    public int htHeightCm;
    public double htWeightKg;
    public int htAge;
    /** Impedance between the two feet, in ohm. */
    public int htZTwoLegs;

    public HTBodyBasicInfo(int sex, int heightCm, double weightKg, int age, int zTwoLegs) {
        htSex = sex;
        htHeightCm = heightCm;
        htWeightKg = weightKg;
        htAge = age;
        htZTwoLegs = zTwoLegs;
    }
}
