/*
 * Holds the most recently reported exception and passes each report, with a message, to at most
 * one registered listener. setException stores the exception before notifying, so a listener
 * calling isException sees the new value. With no listener set, reports are only stored.
 */
package com.prirorel.federatedid;

public class DriveExceptionHandler {
    private Exception e;

    private ChangeListener listener;

    /**
     * Message texts are instance fields, not static, so each handler has its own copy.
     */
    public final String NO_NETWORK = "No network";
    public final String GOOGLE_DRIVE_PERMISSION = "Google drive permission denied";
    public final String GOOGLE_PERMISSION = "Google login and drive permission denied";
    public final String STORAGE_PERMISSION = "Storage permission denied";
    public final String FILE_NOT_FOUND = "File not found";
    public final String NO_ERROR = "No error";
    public final String NOT_LOGGED_IN = "Not logged in";
    public final String NULL_RESULT_FILE_CREATION="Null result when requesting file creation.";
    public final String ACTIVITY_NOT_FOUND = "Activity not found..";
    public final String FOLDER_CREATE_UNSUCCESSFULL = "Folder Create Unsuccessful";
    public final String FILE_UPLOAD_UNSUCCESSFULL = "File upload Unsuccessful";
    public final String FILE_DOWNLOAD_UNSUCCESSFULL = "File download Unsuccessful";
    public final String FILE_NOT_SELECTED = "File not selected";
    public final String FILE_SEARCH_UNSUCCESSFULL = "File search Unsuccessful";
    public final String OPEN_FILE_USING_STORAGE_ACCESS_FRAMEWORK="Empty cursor returned for file.";

    public DriveExceptionHandler(){
        e=null;
    }

    /**
     * Returns null until setException is first called, because the constructor starts it at null.
     */
    public Exception isException() {
        return e;
    }

    /**
     * Overwrites any earlier exception, so only the latest one is kept.
     */
    public void setException(Exception e, String message) {
        this.e = e;
        if(listener!=null)
            listener.onChange(this.e,message);
    }

    public ChangeListener getListener() {
        return listener;
    }

    /**
     * Replaces any previous listener, and passing null stops notifications.
     */
    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public interface ChangeListener {
        void onChange(Exception e, String message);
    }


}
