package com.prirorel.federatedid;

/**
 * Id and name of a file created on Google Drive.
 */
public class GoogleDriveFileHolder {
    private String mId;
    private String mName;

    public void setId(String id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }
}
