/*
 * Runs the Holtek two-leg body-fat calculation on one person's data and keeps the latest result so
 * that the getters can read the visceral-fat level and body age from it. setBasicInfo must be
 * called first: until then getBodyFitModel returns null and both string getters return an empty
 * string.
 */
package com.ellelor.communication.manager;

import com.holtek.libHTBodyfat.HTBodyBasicInfo;
import com.holtek.libHTBodyfat.HTBodyResultTwoLegs;

public class BodyFitManager {

    private HTBodyBasicInfo basicInfo;
    private HTBodyResultTwoLegs resultTwoLeg;

    private static BodyFitManager mInstance;

    public static BodyFitManager instance() {
        if (mInstance == null) {
            synchronized (BodyFitManager.class) {
                if (mInstance == null) {
                    mInstance = new BodyFitManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * 获取测量结果
     *
     * @param htSex
     * @param age
     * @param height
     * @param weight
     * @param htCenterImpedance
     * @return
     */
    public int setBasicInfo(int htSex, int age, int height, double weight,
                            int htCenterImpedance) {
        //BasicInfo
        basicInfo =
                new HTBodyBasicInfo(htSex, height, weight, age, htCenterImpedance);

        // Each call replaces the previous result, whatever code the calculation returns; that code
        // is handed back to the caller unchanged.
        resultTwoLeg = new HTBodyResultTwoLegs();
        int rtn = resultTwoLeg.getBodyfatWithBasicInfo(basicInfo);
        return rtn;
    }

    /**
     * 获取模型
     *
     * @return
     */
    public HTBodyResultTwoLegs getBodyFitModel() {
        return resultTwoLeg;
    }

    /**
     * 获取内脏脂肪等级
     *
     * @return
     */
    public String getHtVFAL() {
        if (resultTwoLeg == null) {
            return "";
        }
        // Adding an empty string turns the numeric field into its decimal text.
        return resultTwoLeg.htVFAL + "";
    }

    /**
     * 获取身体年龄
     *
     * @return
     */
    public String getHtBodyAge() {
        if (resultTwoLeg == null) {
            return "";
        }
        return resultTwoLeg.htBodyAge + "";
    }
}
