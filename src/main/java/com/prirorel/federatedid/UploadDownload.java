/*
 * Syncs documents between the phone and a Google Drive folder by comparing maps of name to MD5
 * sum. startProcess lists the Drive folder and diffs it against FedLibController's document
 * checksums. It then downloads names found only on Drive, pushing each into the phone store, and
 * uploads names found only on the phone. Each step runs asynchronously through DriveServiceHelper
 * callbacks, and the calling thread waits for them by polling flags in 100 ms sleeps, so the
 * callbacks must arrive on another thread. Static flags keep a second run from starting while one
 * is busy.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.UtilsIPRD;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

public class UploadDownload {
    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    String TAG = UploadDownload.class.getSimpleName();;
    boolean mError=false;
    Context mContext;

    /**
     * The Context must be the ApplicationClass instance: the constructor, ToastMessage and
     * startProcess all cast it, and any other Context throws ClassCastException.
     */
    UploadDownload(Context cont){
        mUploadStarted=false; mDownloadStarted=false;mListingFiles=false;
        mContext = cont;
        final ApplicationClass app = (ApplicationClass)mContext;
        // Any exception passed to this listener sets mError, which ends the upload wait in
        // startProcess. Its flag is also shown as a toast on the UI thread of the foreground
        // activity, if there is one.
        mDriveChangeListner = new DriveExceptionHandler.ChangeListener() {
            @Override
            public void onChange(Exception ex, String exFlag) {

                if (ex != null) {
                    mError=true;
                    LOG.info(ex.toString());
                final String toastMessage = "Debug Message : " + exFlag;
                final Activity activity = app.getActiveActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, toastMessage,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                }
            }
        };

    }

    DriveExceptionHandler.ChangeListener mDriveChangeListner;

    /**
     * Can be called from any thread because it posts to the active activity's UI thread; when no
     * activity is active, the message is dropped.
     */
    void ToastMessage(final String msg){
        final Activity activity = ((ApplicationClass)mContext).getActiveActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, msg,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

    }


    /**
     * Static, so the busy state is shared by every instance; volatile, so the waiting thread sees
     * the changes made by callback threads.
     */
    static volatile boolean mUploadStarted, mDownloadStarted, mListingFiles;
    static int mUploadFileCount, mDownloadFileCount;

    public boolean startProcess(){
        // Returns false without doing anything while an earlier run is still listing, downloading
        // or uploading.
        if ((mUploadStarted || mDownloadStarted || mListingFiles) )
            return false;

        mDownloadStarted =true; mUploadStarted = true;mListingFiles = true;
        mUploadFileCount = 0; mDownloadFileCount = 0;

        final ApplicationClass app = (ApplicationClass)mContext;
        final Map<String, String> driveMd5Sums = new HashMap<>();

        app.mDriveServiceHelper.listFiles(app.mFolderName,"*/*", new DriveServiceHelper.ListFilesCallback() {
            @Override
            public void onFileListed(String folderName, int errorCode, FileList fileList) {
                ToastMessage("File listing done");
                if (fileList != null) {
                    int i = 0;
                    for (File file : fileList.getFiles()) {
                        System.out.println(Integer.toString(i) + " " + file);
                        ++i;
                    }

                    app.mFileList = fileList;
                    if (app.mFileList != null) {
                        for (File file : app.mFileList.getFiles()) {
                            driveMd5Sums.put(file.getName(), file.getMd5Checksum());
                        }
                    }
                }
                // Cleared even when fileList is null, so the wait below ends. In that case
                // driveMd5Sums stays empty and every phone document counts as upload-only.
                mListingFiles = false;
            }
        });

        // Blocks until onFileListed clears mListingFiles; an interrupt is only logged, and the
        // wait goes on.
        while(mListingFiles){
            try {
                // thread to sleep for 100 milliseconds
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
                LOG.info(e.toString());
            }
        }

        // Difference of two maps
        MapDifference<String, String> diff = Maps.difference(FedLibController.getInstance().getDocumentsMd5Sum(), driveMd5Sums);
        // keys present only on the phone and only on the drive
        Set<String> keysOnlyInSource = diff.entriesOnlyOnLeft().keySet();
        // Example: phone {a: x, b: y} and Drive {b: z, c: w} give upload key a and download key c;
        // b is on both sides with different sums, so it is neither uploaded nor downloaded.
        Set<String> keysOnlyInTarget = diff.entriesOnlyOnRight().keySet();

        LOG.info("Diff " + diff.toString());
        LOG.info("keysOnlyInSource " + keysOnlyInSource.toString());
        LOG.info("keysOnlyInTarget" + keysOnlyInTarget.toString());
        // When there is nothing to download, the count keeps the 0 set at the start.
        if(keysOnlyInTarget.size() > 0){
            mDownloadFileCount = keysOnlyInTarget.size();
        }
        // File ids are looked up in app.mFileList, which is replaced only when the listing
        // returned files; when it did not, driveMd5Sums is empty and this loop has no keys.
        for(String downloadName : keysOnlyInTarget){

            final boolean[] mDownloadPerfile = {false};
            String fileId = null;
            // Find the drive id of the file with this name.
            for(File file : app.mFileList.getFiles()){
               // The loop does not stop at a match, so if several Drive files share a name, the
               // last one's id is used.
               if(Objects.equals(file.getName(), downloadName)) {
                   fileId = file.getId();
               }
            }
            // With no id, no download starts, the wait below is skipped, and mDownloadFileCount is
            // not lowered for this name.
            if(fileId != null) {
                mDownloadPerfile[0] = true;
                app.mDriveServiceHelper.downloadFile(downloadName, fileId, new DriveServiceHelper.DownloadFileCallback() {
                    @Override
                    public void onFileDownloadedListed(String fName, int errorCode, String fPath) {

                        ToastMessage(fName+ " " + fPath);
                        LOG.info(fName+ " " + fPath+ " " + errorCode);
                        // The count drops after every callback, failed or not; only a successful
                        // download's bytes are read from fPath and handed to FedLibController.
                        if (errorCode == DriveServiceHelper.RESULT_SUCCESS) {
                            byte [] fileBytes = UtilsIPRD.getbytesFromFile(fPath);
                            FedLibController.getInstance().pushEncountertoPhone(fileBytes);
                        }
                        --mDownloadFileCount;

                        mDownloadPerfile[0] = false;
                    }

                });
            }

            // Downloads run one at a time. Unlike the upload wait, this one does not end on
            // mError, only when the callback arrives.
            while(mDownloadPerfile[0]){
                try {
                    // thread to sleep for 100 milliseconds
                    Thread.currentThread().sleep(100);
                } catch (InterruptedException e) {
                    LOG.info(e.toString());
                }
            }

        }

        // Cleared before the uploads start; mUploadStarted stays set, so startProcess still
        // refuses a new run.
        mDownloadStarted =false;

        if(keysOnlyInSource.size() > 0){
            mUploadFileCount = keysOnlyInSource.size();
        }
        for(String uploadName : keysOnlyInSource){

            // The uploads of this file still running: each upload callback counts one down, and
            // it is cleared at once when there are no bytes to upload.
            final int[] mUploadPerfile = {2};
            final byte[] documentBytes = FedLibController.getInstance().getDocumentsToUpload(uploadName);

            // Reset for each file, so an error from an earlier upload does not end this file's
            // wait.
            mError = false;
            if (documentBytes != null) {
                // Two transfers start for each file: one into "HealthJournal/test" after
                // createFolder, and one into app.mFolderName. The loop ends when both have
                // finished, and the file is counted once, by the upload into app.mFolderName.
                app.mDriveServiceHelper.createFolder("HealthJournal/test", new DriveServiceHelper.FolderCreateCallback() {
                    @Override
                    public void onFolderCreated(File fileCreated) {
                        // This upload starts only after onFolderCreated runs, so its decrement
                        // also depends on the folder callback arriving.
                        app.mDriveServiceHelper.uploadFile(documentBytes, uploadName, "*/*", "HealthJournal/test",  new DriveServiceHelper.UploadFileCallback() {
                            @Override
                            public void onfileUploaded(String returnString, int errorCode) {
                                ToastMessage(returnString + " " + errorCode);
                                Log.d(TAG, returnString + "  " + errorCode);
                                --mUploadPerfile[0];
                            }
                        });                    }
                });


                app.mDriveServiceHelper.uploadFile(documentBytes, uploadName, "*/*", app.mFolderName, new DriveServiceHelper.UploadFileCallback() {
                    @Override
                    public void onfileUploaded(String returnString, int errorCode) {
                            ToastMessage(returnString + " " + errorCode);
                            LOG.info(returnString + "  " + errorCode);
                            --mUploadPerfile[0];
                            --mUploadFileCount;
                    }

                });
            }else
                mUploadPerfile[0] = 0;

            // Ends when both upload callbacks have come, or when the Drive change listener reports
            // an exception.
            while(mUploadPerfile[0] > 0 && !mError){
                try {
                    // thread to sleep for 100 milliseconds
                    Thread.currentThread().sleep(100);
                } catch (InterruptedException e) {
                    LOG.info(e.toString());
                }
            }
        }
        // True means a whole run was carried out, not that each transfer succeeded.
        mUploadStarted =false;
        return true;

    }

}
