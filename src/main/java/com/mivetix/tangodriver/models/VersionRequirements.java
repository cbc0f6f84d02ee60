package com.mivetix.tangodriver.models;

import android.content.Context;

import com.mivetix.tangodriver.helper.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the version rules read from the backend's Android JSON object. The constructor never sets
 * the two upgrade flags; callers set them through the setters.
 */
public class VersionRequirements {

    boolean appRecommendsUpgrade;
    boolean appNeedsUpgrade;
    String currentPlaystoreAppVersion;
    String minimumPlaystoreAppVersion;
    String updateAppMessage;
    String playstoreURL;
    String appURL;

    public VersionRequirements(JSONObject androidObject) {
        try {
            this.currentPlaystoreAppVersion = androidObject.getString("current");
            this.minimumPlaystoreAppVersion = androidObject.getString("min");
            this.updateAppMessage = androidObject.getString("message");
            this.playstoreURL = androidObject.getString("playstore_url");
            this.appURL = androidObject.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the installed version is lower than the backend's "current" version. Both
     * strings must have the form major.minor.sub. With only one period the minor part is empty and
     * parseDouble throws. With no period, substring(0, -1) throws.
     */
    public static boolean isUpgradeRecommended(Context context, VersionRequirements requirementsFrombackend) {

        //  Get the "current" value from JSON.  Split out Major, Minor, and Sub.
        String minVersionName = requirementsFrombackend.getCurrentPlaystoreAppVersion();
        // Parts are compared as numbers, not text. For example, "2.10.3" gives 2, 10 and 3, so
        // 2.10.3 counts as newer than 2.9.0.
        int minFirstPeriodPOS = minVersionName.indexOf(".");
        int minLastPeriodPOS = minVersionName.lastIndexOf(".");
        double minVersionMajor = Double.parseDouble(minVersionName.substring(0, minFirstPeriodPOS));
        double minVersionMinor = Double.parseDouble(minVersionName.substring(minFirstPeriodPOS + 1, minLastPeriodPOS));
        double minVersionSub = Double.parseDouble(minVersionName.substring(minLastPeriodPOS + 1));

        //  Get current version of application.
        //  Strip off the first character since it is "v", and Split out Major, Minor, and Sub.
        String myVersionName = Utils.getVersionName(context).substring(1);
        // The name is expected to carry a one-character prefix, so "v2.10.3" becomes "2.10.3"
        // before splitting.
        int myFirstPeriodPOS = myVersionName.indexOf(".");
        int myLastPeriodPOS = myVersionName.lastIndexOf(".");
        double myVersionMajor = Double.parseDouble(myVersionName.substring(0, myFirstPeriodPOS));
        double myVersionMinor = Double.parseDouble(myVersionName.substring(myFirstPeriodPOS + 1, myLastPeriodPOS));
        double myVersionSub = Double.parseDouble(myVersionName.substring(myLastPeriodPOS + 1));


        // Parts are compared from most to least significant, and the first difference decides. For
        // example, 3.0.0 against 2.9.9 returns false without looking at minor or sub.
        if (myVersionMajor > minVersionMajor) {
            //  If the current application has a version number HIGHER than that of the backend's major, then don't recommend an upgrade.
            return false;
        } else if (myVersionMajor == minVersionMajor) {
            if (myVersionMinor > minVersionMinor) {
                //  If the current application has a version number HIGHER than that of the backend's minor, then don't recommend an upgrade.
                return false;
            } else if (myVersionMinor == minVersionMinor) {
                // An equal sub counts as up to date. Only a strictly lower sub asks for an
                // upgrade.
                return !(myVersionSub >= minVersionSub);
            } else {
                //  Current version minor is lower than the backend minor.
                return true;
            }
        } else {
            //  Current app's version major is lower than the backend's version major.
            return true;
        }

    }


    /**
     * Same parsing and comparison as isUpgradeRecommended, but against "min". True means the
     * installed version is below the lowest version the backend allows.
     */
    public static boolean doesAppNeedUpgrade(Context context, VersionRequirements requirementsFrombackend) {

        //  Get for "min" value from JSON.  Split out Major, Minor, and Sub.
        String minVersionName = requirementsFrombackend.getMinimumPlaystoreAppVersion();
        int minFirstPeriodPOS = minVersionName.indexOf(".");
        int minLastPeriodPOS = minVersionName.lastIndexOf(".");
        double minVersionMajor = Double.parseDouble(minVersionName.substring(0, minFirstPeriodPOS));
        double minVersionMinor = Double.parseDouble(minVersionName.substring(minFirstPeriodPOS + 1, minLastPeriodPOS));
        double minVersionSub = Double.parseDouble(minVersionName.substring(minLastPeriodPOS + 1));

        //  Get current version of application.
        //  Strip off the first character since it is "v", and Split out Major, Minor, and Sub.
        String myVersionName = Utils.getVersionName(context).substring(1);
        int myFirstPeriodPOS = myVersionName.indexOf(".");
        int myLastPeriodPOS = myVersionName.lastIndexOf(".");
        double myVersionMajor = Double.parseDouble(myVersionName.substring(0, myFirstPeriodPOS));
        double myVersionMinor = Double.parseDouble(myVersionName.substring(myFirstPeriodPOS + 1, myLastPeriodPOS));
        double myVersionSub = Double.parseDouble(myVersionName.substring(myLastPeriodPOS + 1));


        if (myVersionMajor > minVersionMajor) {
            //  If the current application has a version number HIGHER than that of the backend's major, then don't require an upgrade.
            return false;
        } else if (myVersionMajor == minVersionMajor) {
            if (myVersionMinor > minVersionMinor) {
                //  If the current application has a version number HIGHER than that of the backend's minor, then don't require an upgrade.
                return false;
            } else if (myVersionMinor == minVersionMinor) {
                return !(myVersionSub >= minVersionSub);
            } else {
                //  Current version minor is lower than the backend minor.
                return true;
            }
        } else {
            //  Current app's version major is lower than the backend's version major.
            return true;
        }

    }


    /**
     * Does it recommend an upgrade?
     */
    public boolean isAppRecommendsUpgrade() {
        return appRecommendsUpgrade;
    }

    public void setAppRecommendsUpgrade(boolean appRecommendsUpgrade) {
        this.appRecommendsUpgrade = appRecommendsUpgrade;
    }

    /**
     * Does it require an upgrade?
     */
    public boolean isAppNeedsUpgrade() {
        return appNeedsUpgrade;
    }

    public void setAppNeedsUpgrade(boolean appNeedsUpgrade) {
        this.appNeedsUpgrade = appNeedsUpgrade;
    }

    /**
     * The greatest version that the backend believes is available on the Google Play Store
     */
    public String getCurrentPlaystoreAppVersion() {
        return currentPlaystoreAppVersion;
    }

    /**
     * The oldest version of the Driver app that the backend will allow.
     */
    public String getMinimumPlaystoreAppVersion() {
        return minimumPlaystoreAppVersion;
    }

    /**
     * Message sent to the login screen when an upgrade is suggested.
     */
    public String getUpdateAppMessage() {
        return updateAppMessage;
    }

    /**
     * The URL to go to the Google Play Store page.
     */
    public String getPlaystoreURL() {
        return playstoreURL;
    }

    /**
     * The app URL sent by the backend.
     */
    public String getAppURL() {
        return appURL;
    }


}
