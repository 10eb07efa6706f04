package com.prirorel.federatedid;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.google.api.services.drive.model.FileList;
import com.google.gson.Gson;
import com.prirorel.fedlib.CertificateContext;
import com.prirorel.fedlib.Facility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The app's state shared by its screens: the Drive helper and folder, the click debouncer, the
 * signed-in account's codes, the custodian data and the caches. The "...Cache" data and the
 * short-ID permissions are kept in shared preferences, so they outlive the process; the rest
 * lives as long as the process.
 */
public class ApplicationClass extends Application {
    /**
     * The app's folder on Google Drive.
     */
    public String mFolderName = "HealthJournal";
    public DriveServiceHelper mDriveServiceHelper;
    public DebouncedClickListener mDebouncedClickListener = new DebouncedClickListener();
    public UploadDownload mUploadDownload;
    public FileList mFileList;

    private boolean mValidationFlow;
    private String mGoogleToken;
    private HashMap<String, String> mEmailAuthMap = new HashMap<>();
    private HashMap<String, Boolean> mEmailFaceRegMap = new HashMap<>();
    private Map<String, String> mCustodianData = new HashMap<>();
    private String mCreatorPhone, mCreatorCC, mGranterPhone, mGranterCC;
    private String mFolderNameCache;
    private volatile Activity mActiveActivity;
    private Gson mGson = new Gson();

    @Override
    public void onCreate() {
        super.onCreate();
        mUploadDownload = new UploadDownload(this);
        ScreenFlow.getInstance().setApplicationContext(this);
        // The active activity is the one last resumed, unless a screen sets it.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                mActiveActivity = activity;
            }
            public void onActivityDestroyed(Activity activity) {
                if (mActiveActivity == activity) {
                    mActiveActivity = null;
                }
            }
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });
    }

    /**
     * True while an existing user must validate.
     */
    public void setValidationFlow(boolean validationFlow) {
        mValidationFlow = validationFlow;
    }

    public void setmGoogleToken(String googleToken) {
        mGoogleToken = googleToken;
    }

    public synchronized void addEntryToEmailAuthMap(String email, String serverAuthCode) {
        mEmailAuthMap.put(email, serverAuthCode);
    }

    /**
     * The server auth code last given for this e-mail, or null.
     */
    public synchronized String getServerAuthCode(String email) {
        return mEmailAuthMap.get(email);
    }

    public synchronized void addEmailFaceRegEntry(String email, boolean faceRegistered) {
        mEmailFaceRegMap.put(email, faceRegistered);
    }

    /**
     * The e-mail of the signed-in Google account, or null.
     */
    public String getEmailFromApp() {
        DriveServiceHelper helper = mDriveServiceHelper;
        return helper == null || helper.account == null ? null : helper.account.getEmail();
    }

    /**
     * Replaces the custodian data in memory with the stored copy, and returns it.
     */
    public synchronized Map<String, String> getCustodianDataFromCache() {
        mCustodianData = new HashMap<>((Map<String, String>) getSharedPreferences("CustodianData", MODE_PRIVATE).getAll());
        return mCustodianData;
    }

    /**
     * Stores the custodian data held in memory.
     */
    public synchronized void addCustodianDataToCache() {
        SharedPreferences.Editor editor = getSharedPreferences("CustodianData", MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : mCustodianData.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    public synchronized int getCustodianDataMapSize() {
        return mCustodianData.size();
    }

    public synchronized String getCustodianData(String key) {
        return mCustodianData.get(key);
    }

    public synchronized void addCustodianData(String key, String value) {
        mCustodianData.put(key, value);
    }

    public String getmCreatorPhone() {
        return mCreatorPhone;
    }

    public void setmCreatorPhone(String creatorPhone) {
        mCreatorPhone = creatorPhone;
    }

    /**
     * The country's name code, such as "US".
     */
    public String getmCreatorCC() {
        return mCreatorCC;
    }

    public void setmCreatorCC(String creatorCC) {
        mCreatorCC = creatorCC;
    }

    public String getmGranterPhone() {
        return mGranterPhone;
    }

    public void setmGranterPhone(String granterPhone) {
        mGranterPhone = granterPhone;
    }

    public String getmGranterCC() {
        return mGranterCC;
    }

    public void setmGranterCC(String granterCC) {
        mGranterCC = granterCC;
    }

    /**
     * Numbers are the dialing code followed by the number; creator and granter numbers are kept
     * apart.
     */
    public synchronized void addVerifiedNumToCache(String number, boolean isGranter) {
        SharedPreferences prefs = getSharedPreferences("VerifiedNumbers", MODE_PRIVATE);
        String key = isGranter ? "granter" : "creator";
        HashSet<String> numbers = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
        numbers.add(number);
        prefs.edit().putStringSet(key, numbers).commit();
    }

    public boolean checkIfNumberVerified(String number, boolean isGranter) {
        return getSharedPreferences("VerifiedNumbers", MODE_PRIVATE).getStringSet(isGranter ? "granter" : "creator", new HashSet<>()).contains(number);
    }

    public void addShortIdPermission(String shortId, String permission) {
        getSharedPreferences("ShortIdPermission", MODE_PRIVATE).edit().putString(shortId, permission).commit();
    }

    /**
     * The permission last found for this folder; "NoPermission" when none was.
     */
    public String getPermissionForShortId(String shortId) {
        return getSharedPreferences("ShortIdPermission", MODE_PRIVATE).getString(shortId, "NoPermission");
    }

    public String getmFolderNameCache() {
        return mFolderNameCache;
    }

    public void setmFolderNameCache(String folderNameCache) {
        mFolderNameCache = folderNameCache;
    }

    public void addFacilityDataToCache(Facility facility) {
        getSharedPreferences("CertificateSettings", MODE_PRIVATE).edit().putString("facility", mGson.toJson(facility)).commit();
    }

    /**
     * The stored facility, or null.
     */
    public Facility getFacilityDataFromCache() {
        return mGson.fromJson(getSharedPreferences("CertificateSettings", MODE_PRIVATE).getString("facility", null), Facility.class);
    }

    public void addCertificateSettingToCache(String key, String value) {
        getSharedPreferences("CertificateSettings", MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * The stored setting, or null.
     */
    public String getCertificateSettingFromCache(String key) {
        return getSharedPreferences("CertificateSettings", MODE_PRIVATE).getString(key, null);
    }

    public void addCertificateContextDataToCache(List<CertificateContext> context) {
        getSharedPreferences("CertificateSettings", MODE_PRIVATE).edit().putString("context", mGson.toJson(context)).commit();
    }

    /**
     * The stored contexts in their order, in a list that may be added to; empty when none are
     * stored.
     */
    public List<CertificateContext> getCertificateContextFromCache() {
        String json = getSharedPreferences("CertificateSettings", MODE_PRIVATE).getString("context", "[]");
        return new ArrayList<>(Arrays.asList(mGson.fromJson(json, CertificateContext[].class)));
    }

    public void setmActiveActivity(Activity activity) {
        mActiveActivity = activity;
    }

    /**
     * The activity in the foreground, or null.
     */
    public Activity getActiveActivity() {
        return mActiveActivity;
    }

    /**
     * Shows or hides the bar; callable from any thread.
     */
    public void showProgressBar(boolean show, ProgressBar progressBar) {
        progressBar.post(() -> progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE));
    }
}
