/*
 * Holds connection settings for a remote database and builds its URI from a configuration map. The
 * constructor and reloadRemoteDB both run extractDBParams and then setURI. The constructor only
 * logs failures, while reloadRemoteDB also returns false. setURI runs even when extraction failed.
 */
package com.prirorel.fedlib;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;

class RemoteDB {
    private String mDBHost;
    private String mDBPort;
    private String mDBName;

    private String mUser;
    private String mPwd;
    private boolean mDBSecure;



    void setDBHost(String value) {
        mDBHost = value;
    }

    String getDBHost() {
        return (mDBHost);
    }

    void setDBPort(String value) {
        mDBPort = value;
    }

    String getDBPort() {
        return (mDBPort);
    }

    void setDBName(String value) {
        mDBName = value;
    }

    String getDBName() {
        return (mDBName);
    }

    void changeLoginNeededFlag(boolean value) {
        mDBSecure = value;
    }

    boolean isLoginNeeded() {
        return (mDBSecure);
    }

    void setUserName(String value) {
        mUser = value;
    }

    String getUserName() {
        return (mUser);
    }

    void setPassword(String value) {
        mPwd = value;
    }

    String getPassword() {
        return (mPwd);
    }

    /**
     * Built by setURI, and keeps its last value when a later setURI returns false.
     */
    private URI mURI;

    RemoteDB(Map<String, String> mDBConfig) {
        if (!extractDBParams(mDBConfig)) {
            Log.e("Startup error", "Could not read db config");
        }
        if (!setURI()) {
            Log.e("Startup error", "Unable to get the DB URI");
        }
    }

    public boolean reloadRemoteDB(Map<String, String> mDBConfig) {
        boolean dbN = true;
        if (!extractDBParams(mDBConfig)) {
            Log.e("Startup error", "Could not read db config");
            dbN = false;
        }

        if (!setURI()) {
            Log.e("Startup error", "Unable to get the DB URI");
            dbN = false;
        }
        return dbN;
    }
        // Set specific values.
    private boolean extractDBParams(Map<String, String> mDBConfig) {
        // Fields are assigned inside each test, so values read before a missing key stay set even
        // when false is returned. Required keys are host, port, dbName and secureLogin, plus user
        // and password when secureLogin parses as true.
        if ((mDBHost = mDBConfig.get("host")) == null) {
            return (false);
        }
        if ((mDBPort = mDBConfig.get("port")) == null) {
            return (false);
        }
        if ((mDBName = mDBConfig.get("dbName")) == null) {
            return (false);
        }

        String mDBSecureString;
        if ((mDBSecureString = mDBConfig.get("secureLogin")) == null) {
            return (false);
        }
        // parseBoolean accepts "true" in any letter case; anything else, including "yes", means
        // plain http without credentials.
        mDBSecure = Boolean.parseBoolean(mDBSecureString);

        if (mDBSecure) {
            if ((mUser = mDBConfig.get("user")) == null) {
                return (false);
            }
            if ((mPwd = mDBConfig.get("password")) == null) {
                return (false);
            }
        }

        // if we're here, we're okay
        return (true);
    }

    private boolean setURI() {
        String uriString = mDBSecure ? "https://" : "http://";
        if (mDBSecure) {
            try {
                // need to use a URLEncoder here because some user/pwd can have chars
                // that would trip up the URI library(!)
                uriString += URLEncoder.encode(mUser, "UTF-8") + ":" + URLEncoder.encode(mPwd, "UTF-8") + "@";
            } catch (UnsupportedEncodingException e) {
                Log.e("Issue while encoding", e.getMessage());
                return (false);
            }
        }
        // The result is scheme, optional user:password@, then host:port/dbName. URLEncoder turns a
        // space into +, and URI.create throws IllegalArgumentException for a string it cannot
        // parse.
        uriString += mDBHost + ":" + mDBPort + "/" + mDBName;
        mURI = URI.create(uriString);
        return (true);
    }

    public URI getURI() {
        return (mURI);
    }
}
