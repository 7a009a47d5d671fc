/*
 * Holds the preference file name and the key strings that screens pass to getSharedPreferences and
 * the editor, so every writer and reader of a stored value uses the same spelling.
 */
package com.velbetia.ecgnow;

/**
 * Name of the app's preference file and the keys stored in it.
 */
public class CommonKeys {

    public static final String SHAREDPREF = "EcgNowPref";
    public static final String ISFIRSTTIME = "isFirstTime";
    public static final String ISLOGIN = "isLogin";
    public static final String ISPAID = "isPaid";

    /**
     * Filled from the server's user object by LoginRegisterActivity.storeUser; every value is
     * stored as a string, the id included.
     */
    public static final String PROFILEID = "profileId";
    public static final String PROFILENAME = "profileName";
    public static final String PROFILEEMAIL = "profileEmail";
    public static final String PROFILEPHONE = "profilePhone";
    public static final String PROFILEROLE = "profileRole";
    public static final String PROFILEPRIVACY = "profilePrivacy";
    public static final String PROFILETERRITORY = "profileTerritory";
    public static final String PROFILEPASSWORD = "profilePassword";

    /**
     * Path of the last saved ECG picture; HomeFragment sets it and PatientDetailFragment uploads it.
     */
    public static String IMAGE_PATH = "";
}
