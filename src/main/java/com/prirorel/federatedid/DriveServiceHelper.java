/*
 * Wraps Google Sign-In and the Drive v3 REST client so that an Activity can sign a user in and
 * then create, search and list folders and upload, download and update files in that user's Drive.
 * The constructors build a sign-in client, and they build a Drive service only when an account is
 * already signed in. Otherwise the service is built in onActivityResult once the sign-in intent
 * returns, so the host Activity must forward its results there. Drive requests run as Tasks on one
 * single-thread executor, which also runs the download, upload, folder and listing listeners.
 * Results therefore reach the replaceable callback fields on that background thread. IDs of
 * folders created here are cached in folderNameFolderID, which later "parent/child" lookups and
 * listFiles read.
 */
package com.prirorel.federatedid;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * The sign-in, file chooser, permission and authorization-recovery paths cast mCtx to Activity, so
 * those paths need an Activity context rather than an application context.
 */
public class DriveServiceHelper {
    /**
     * Every Tasks.call in this class and every listener attached with this executor runs on this
     * one thread, so Drive requests execute one at a time in the order they were submitted. Nested
     * submissions, such as an upload queuing createFolder, which queues searchFolder, only enqueue
     * further work and never wait for it, so the thread cannot block on itself.
     */
    final Executor mExecutor = Executors.newSingleThreadExecutor();
    //Standards mime types
    public static String TYPE_3_RD_PARTY_SHORTCUT = "application/vnd.google-apps.drive-sdk";
    public static String TYPE_AUDIO = "application/vnd.google-apps.audio";
    public static String TYPE_GOOGLE_DOCS = "application/vnd.google-apps.document";
    public static String TYPE_GOOGLE_DRIVE_FILE = "application/vnd.google-apps.file";
    public static String TYPE_GOOGLE_DRAWING = "application/vnd.google-apps.drawing";
    public static String TYPE_GOOGLE_FORMS = "application/vnd.google-apps.form";
    public static String TYPE_GOOGLE_FUSION_TABLES = "application/vnd.google-apps.fusiontable";
    public static String TYPE_GOOGLE_MY_MAPS = "application/vnd.google-apps.map";
    public static String TYPE_GOOGLE_SHEETS = "application/vnd.google-apps.spreadsheet";
    public static String TYPE_GOOGLE_SITES = "application/vnd.google-apps.site";
    public static String TYPE_GOOGLE_SLIDES = "application/vnd.google-apps.presentation";
    public static String TYPE_GOOGLE_APPS_SCRIPTS = "application/vnd.google-apps.script";
    public static String TYPE_PNG = "image/png";
    public static String TYPE_JPEG = "image/jpeg";
    public static String TYPE_VIDEO = "application/vnd.google-apps.video" ;
    public static String TYPE_UNKNOWN = "application/vnd.google-apps.unknown";
    //fields
    private static final Logger LOG = Logger.getLogger("global");
    private static final String TAG = "DriveServiceHelper";
    /**
     * Request codes handed to startActivityForResult: 0 for the file chooser, 2 for sign-in and 5
     * for the Drive authorization screen. onActivityResult switches on them, so they must stay
     * distinct.
     */
    private static final int FILE_SELECT_CODE = 0;
    private static final int REQUEST_AUTHORIZATION = 5;
    /**
     * Callbacks receive this value on success. Every failure path passes RESULT_SUCCESS - 2, which
     * is 1 - 2 = -1, so changing this constant also changes the failure code callers see.
     */
    public static final int RESULT_SUCCESS = 1;
    static final int RC_SIGN_IN = 2;
    /**
     * Null until a constructor finds a signed-in account or a sign-in result is handled. The
     * default sign-out and revoke callbacks set it back to null. A Drive call made while it is
     * null throws a NullPointerException inside its Task, which createFolder reports as "Not
     * logged in".
     */
    Drive mDriveService;
    /**
     * Filled by onActivityResult with the local path resolved for the file picked in the chooser;
     * null means no path could be resolved.
     */
    private String path = null;
    private String currentFolderName;
    private FileUtils fileUtils;
    private Context mCtx;
    /**
     * Failures are passed to it through setException(exception, message), and it forwards them to
     * the listener given to the constructor.
     */
    public   DriveExceptionHandler driveExceptionHandler;
    /**
     * When true, signIn(callback) reports an account that is already signed in to the callback.
     * When false, that case produces no callback at all.
     */
    public  boolean DEBUG = true;

    /**
     * Maps a folder name, exactly as it was passed to createFolder (for example "photos/raw"), to
     * the Drive ID of the folder createFolder created. Folders found by a search are not added, so
     * the map holds only folders this instance created. searchFolder reads it to resolve the
     * parent of a "parent/child" name, and listFiles reads it to skip the folder search.
     */
    protected HashMap<String,String> folderNameFolderID = new HashMap<>();

    // Callbacks interfaces
    private  UploadFileCallback mUploadFileCallback;
    /**
     * Refreshed from GoogleSignIn's last signed-in account by the constructors and by signIn, and
     * from the sign-in result by handleSignInResult. The default sign-in callback reads its
     * display name.
     */
    public  GoogleSignInAccount account;
    private   SignOutCallback signOutCallback;
    private SignInCallback signInCallback;
    private DownloadFileCallback downloadFileCallback;
    private ListFilesCallback listFilesCallback;
    private RevokeAccessCallback revokeAccessCallback;
    private GoogleSignInClient mGoogleSignInClient;


    /**
     * Constructor of drive service helper
     *
     * @param context application context or activity context
     * @param currentFolderName
     */

    public DriveServiceHelper(Context context, String currentFolderName, DriveExceptionHandler.ChangeListener listener) {
        // The default callbacks are installed first so that every callback field is non-null; the
        // public methods overwrite a field only when they are given a non-null callback.
        initDefaultCallbacks();
        this.currentFolderName = currentFolderName;
        this.mCtx = context;
        driveExceptionHandler = new DriveExceptionHandler();
        driveExceptionHandler.setListener(listener);
        // The options ask for profile, email, an ID token and a server auth code, together with
        // the Drive app-data and email scopes, so the consent screen opened by signIn covers Drive
        // access.
        mGoogleSignInClient = GoogleSignIn.getClient(mCtx, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile().requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestServerAuthCode("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").requestScopes(new Scope(DriveScopes.DRIVE_APPDATA),new Scope(Scopes.EMAIL))
                .requestEmail().build());

        // A cached account lets the Drive service be built at once without showing any UI. With no
        // cached account, mDriveService stays null until onActivityResult handles RC_SIGN_IN.
        account = GoogleSignIn.getLastSignedInAccount(mCtx);
        if (account != null) {

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(mCtx, Collections.singleton(DriveScopes.DRIVE_APPDATA));
            credential.setSelectedAccount(account.getAccount());
            // The root URL can be overridden through the drive.rootUrl system property; without
            // that property the standard Drive endpoint is used.
            mDriveService = new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(),new GsonFactory(),credential)
                    .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL)).setApplicationName("federatedid").build();
        }
        // Used only by onActivityResult, to turn the Uri returned by the file chooser into a local
        // path.
        fileUtils = new FileUtils(context);
    }

    /**
     *
     * Constructor of drive service helper
     * @param forceCodeForRefreshToken force refresh token
     * @param context is either application context or activity context
     * @param currentFolderName folder used for uploads picked with the file chooser
     * @param listener Notifies exception  with a listener class for exception handling
     */
    public DriveServiceHelper(boolean forceCodeForRefreshToken, Context context, String currentFolderName, DriveExceptionHandler.ChangeListener listener) {
        initDefaultCallbacks();
        this.currentFolderName = currentFolderName;
        this.mCtx = context;
        driveExceptionHandler = new DriveExceptionHandler();
        driveExceptionHandler.setListener(listener);
        // This constructor differs from the other one only here: forceCodeForRefreshToken is
        // passed on to requestServerAuthCode.
        mGoogleSignInClient = GoogleSignIn.getClient(mCtx, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile().requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestServerAuthCode("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", forceCodeForRefreshToken).requestScopes(new Scope(DriveScopes.DRIVE_APPDATA),new Scope(Scopes.EMAIL))
                .requestEmail().build());

        account = GoogleSignIn.getLastSignedInAccount(mCtx);
        if (account != null) {

            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(mCtx, Collections.singleton(DriveScopes.DRIVE_APPDATA));
            credential.setSelectedAccount(account.getAccount());
            mDriveService = new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(),new GsonFactory(),credential)
                    .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL)).setApplicationName("federatedid").build();
        }
        fileUtils = new FileUtils(context);
    }


    /**
     * Creates an empty file on the user's Drive
     */
    public Task<String> createFile() {
        // Runs on mExecutor, and the returned Task completes with the new file's Drive ID or fails
        // with the exception thrown by the request. Only metadata is sent, so the Drive file has
        // no content: it is named "Untitled file", typed text/plain and given the single parent ID
        // set here.
        return Tasks.call(mExecutor, () -> {
            File metadata = new File()
                    .setParents(Collections.singletonList("report_accordian_card"))
                    .setMimeType("text/plain")
                    .setName("Untitled file");

            File googleFile = mDriveService.files().create(metadata).execute();

            if (googleFile == null) {
                driveExceptionHandler.setException(new IOException(), "Null result when requesting file creation.");
            }

            return googleFile.getId();
        });
    }

    /**
     * Each default logs its message and shows a toast only when isSuccess equals RESULT_SUCCESS.
     * The sign-in and sign-out defaults show their toasts directly, because they are invoked from
     * onActivityResult, from signIn on the caller's thread, or from a Play services listener with
     * no executor. The list and download defaults are invoked on mExecutor instead.
     */
    public void initDefaultCallbacks() {
        signInCallback = new SignInCallback() {
            @Override
            public void onSignedIn(String message, int isSuccess) {
                LOG.info(message);
                if (isSuccess == RESULT_SUCCESS) {
                    Toast.makeText(mCtx, "Signed in as " + account.getDisplayName(), Toast.LENGTH_LONG).show();
                }
            }
        };

        signOutCallback = new SignOutCallback() {
            @Override
            public void onSignedOut(String message, int isSuccess) {
                LOG.info(message);
                if (isSuccess == RESULT_SUCCESS) {
                    Toast.makeText(mCtx, "Sign out successful ", Toast.LENGTH_LONG).show();
                    // Clearing the service makes later Drive calls fail until a new sign-in
                    // rebuilds it. A sign-out callback supplied by the caller replaces this one,
                    // and in that case the service is not cleared.
                    mDriveService = null;

                }
            }
        };

        revokeAccessCallback = new RevokeAccessCallback() {
            @Override
            public void onAccessRevoked(String message, int isSuccess) {
                LOG.info(message);
                if (isSuccess == RESULT_SUCCESS) {
                    Toast.makeText(mCtx, "Drive Access revoked successful ", Toast.LENGTH_LONG).show();

                }
                // Unlike the sign-out default, this clears the service whether or not the revoke
                // succeeded.
                mDriveService = null;
            }

        };

        listFilesCallback = new ListFilesCallback() {
            @Override
            public void onFileListed(String message, int isSuccess, FileList fileList) {
                LOG.info(message);
                if (isSuccess == RESULT_SUCCESS) {
                    // Called on mExecutor, so the toast is posted to the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mCtx, "Number of files to list " + fileList.getFiles().size(), Toast.LENGTH_LONG).show());

                }
            }
        };

        downloadFileCallback = new DownloadFileCallback() {
            @Override
            public void onFileDownloadedListed(String message, int isSuccess, String localFilePath) {
                LOG.info(message);
                if (isSuccess == RESULT_SUCCESS) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mCtx, localFilePath, Toast.LENGTH_LONG).show());

                }
            }
        };

        mUploadFileCallback = new UploadFileCallback() {
            @Override
            public void onfileUploaded(String message, int isSuccess) {
                LOG.info(message);
            }
        };
    }

    /**
     * On success the listener receives the listing gathered across every page; on failure fileList
     * is null. isSuccess is 1 or -1.
     */
    public interface ListFilesCallback {

        void onFileListed(String message, int isSuccess, FileList fileList);
    }

    /**
     * localFIlePath is the saved file's path on success and an empty string on every failure.
     */
    public interface DownloadFileCallback {

        void onFileDownloadedListed(String message, int isSuccess, String localFIlePath);
    }

    /**
     * Fetches the Drive file's name and content stream through readFile, then on mExecutor writes
     * the stream to a file with that name under the app-specific external files directory. The
     * name is first checked with isInsideFolder, so a Drive name such as "../x", which would land
     * outside that directory, is rejected before any file is opened. Outcomes go to the stored
     * download callback: the local path on success, -1 and an empty path on failure.
     */
    public void downloadFile(String fileName,String googleFileId, DownloadFileCallback downloadFileCallback) {

        if (downloadFileCallback != null) {
            this.downloadFileCallback = downloadFileCallback;
        }

        readFile(googleFileId)
                .addOnCompleteListener(mExecutor, new OnCompleteListener<Pair<String, InputStream>>() {
                    @Override
                    public void onComplete(@NonNull Task<Pair<String, InputStream>> task) {
                        if (task.isSuccessful()) {
                            Pair<String, InputStream> result = task.getResult();

                            // getExternalFilesDir returns null when external storage is
                            // unavailable. new File(null, name) is then just the relative name, so
                            // the containment check falls back to the process's current directory
                            // as its root.
                            java.io.File baseDir = mCtx.getExternalFilesDir(null);
                            java.io.File outputFile = new java.io.File(baseDir, result.first);
                            java.io.File rootDir = baseDir != null ? baseDir : new java.io.File("").getAbsoluteFile();
                            try {
                                // Canonical paths resolve ".." and links, so the check compares
                                // where the file would really be written rather than how its name
                                // reads.
                                if (!isInsideFolder(rootDir, outputFile)) {
                                    driveExceptionHandler.setException(new IOException("Invalid file name: " + result.first), "File download Unsuccessful");
                                    DriveServiceHelper.this.downloadFileCallback.onFileDownloadedListed("File saving failed", RESULT_SUCCESS - 2, "");
                                    return;
                                }
                            } catch (IOException e) {
                                driveExceptionHandler.setException(e, "File download Unsuccessful");
                                DriveServiceHelper.this.downloadFileCallback.onFileDownloadedListed("File saving failed", RESULT_SUCCESS - 2, "");
                                return;
                            }
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(outputFile);
                            } catch (FileNotFoundException e) {
                                driveExceptionHandler.setException(e, "File not found");
                                DriveServiceHelper.this.downloadFileCallback.onFileDownloadedListed("File saving failed", RESULT_SUCCESS - 2, "");
                                return;
                            } catch (NullPointerException e) {
                                if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.CAMERA)
                                        != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions((Activity) mCtx, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                                }
                                DriveServiceHelper.this.downloadFileCallback.onFileDownloadedListed("File saving failed", RESULT_SUCCESS - 2, "");
                                return;
                            }
                            try {
                                IOUtils.copy(result.second, fos);
                            } catch (IOException e) {

                                driveExceptionHandler.setException(e, "File download Unsuccessful");
                                DriveServiceHelper.this.downloadFileCallback.onFileDownloadedListed("File saving failed", RESULT_SUCCESS - 2, "");
                                return;
                            } finally {
                                try {
                                    fos.close();
                                } catch (IOException e) {

                                    driveExceptionHandler.setException(e, "File download Unsuccessful");
                                    DriveServiceHelper.this.downloadFileCallback.onFileDownloadedListed("File saving failed", RESULT_SUCCESS - 2, "");
                                    return;
                                }
                            }
                            // Reached only when both the copy and the close succeeded. The path
                            // reported is the output file as built from the external files
                            // directory.
                            DriveServiceHelper.this.downloadFileCallback.onFileDownloadedListed("File saved", RESULT_SUCCESS, outputFile.getPath());

                        } else {
                            Exception exception = task.getException();

                            // A UserRecoverableAuthIOException carries the Drive consent screen,
                            // which is started with REQUEST_AUTHORIZATION (5). The download is
                            // still reported as failed, so the caller has to retry after the user
                            // grants access.
                            if (
                                    exception instanceof UserRecoverableAuthIOException) {
                                ((Activity) mCtx).startActivityForResult(
                                        ((UserRecoverableAuthIOException) exception).getIntent(), REQUEST_AUTHORIZATION);

                                driveExceptionHandler.setException(task.getException(), "Google drive permission denied");
                                DriveServiceHelper.this.downloadFileCallback.onFileDownloadedListed("Download failure", RESULT_SUCCESS - 2, "");

                            } else if (exception instanceof GoogleJsonResponseException) {
                                driveExceptionHandler.setException(task.getException(), "File not selected");
                                DriveServiceHelper.this.downloadFileCallback.onFileDownloadedListed("Download failure", RESULT_SUCCESS - 2, "");

                            } else {
                                driveExceptionHandler.setException(task.getException(), "File download Unsuccessful");
                                DriveServiceHelper.this.downloadFileCallback.onFileDownloadedListed("Download failure", RESULT_SUCCESS - 2, "");
                            }
                        }

                    }
                });
    }

    // Returns whether the file resolves to a location within the given folder
    private static boolean isInsideFolder(java.io.File folder, java.io.File file) throws IOException {
        // The separator is appended so that a sibling folder with a common prefix cannot match.
        // With folder "/data/files", the path "/data/files2/a" does not start with "/data/files/"
        // and is rejected, while "/data/files/a" passes. The folder itself is also rejected. An
        // IOException from resolving canonical paths propagates, and downloadFile treats it as a
        // failed save.
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(java.io.File.separator)) {
            folderPath = folderPath + java.io.File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Makes two requests on mExecutor: a metadata get to learn the name, then a media download.
     * The Task's pair holds that name and the content stream, which is returned unread and still
     * open for the holder of the pair to consume.
     */
    public Task<Pair<String, InputStream>> readFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            // Retrieve the metadata as a File object.
            String name = mDriveService.files().get(fileId).execute().getName();
            InputStream is = mDriveService.files().get(fileId).executeMediaAsInputStream();
            return Pair.create(name, is);
        });
    }


    /**
     * Opens the system chooser for any openable content type. The picked item comes back to
     * onActivityResult under FILE_SELECT_CODE. A NullPointerException raised while starting the
     * chooser is reported as "Not logged in".
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            ((Activity) mCtx).startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Upload"),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            driveExceptionHandler.setException(ex, "Activity not found..");
        } catch (NullPointerException ex) {
            driveExceptionHandler.setException(ex, "Not logged in");
        }
    }

    /**
     * Reuses the last signed-in account when it exists and has not expired. Otherwise it launches
     * the sign-in intent, whose result must be passed to onActivityResult, where the Drive service
     * is built and the callback is called.
     */
    public void signIn(SignInCallback signInCallback) {

        if (signInCallback != null) {
            this.signInCallback = signInCallback;
        }
        account = GoogleSignIn.getLastSignedInAccount(mCtx);

        if ((account == null || account.isExpired())){
             Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            ((Activity) mCtx).startActivityForResult(signInIntent, RC_SIGN_IN);
        } else if(account != null && !account.isExpired()){
            if (DEBUG) {
                this.signInCallback.onSignedIn("Signed in as " + account.getDisplayName(), RESULT_SUCCESS);
            }
        }

    }

    /**
     * Setting account to null first makes the first branch run every time, so this overload shows
     * the sign-in intent on every call, even when a valid account is cached.
     */
    public void signIn(SignInCallback signInCallback,boolean forceSignIn) {

        if (signInCallback != null) {
            this.signInCallback = signInCallback;
        }
        account = null;

        if (account == null || account.isExpired()){
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            ((Activity) mCtx).startActivityForResult(signInIntent, RC_SIGN_IN);
        } else if(account != null && !account.isExpired()){
            if (DEBUG) {
                this.signInCallback.onSignedIn("Signed in as " + account.getDisplayName(), RESULT_SUCCESS);
            }
        }

    }

    public interface SignInCallback {

        void onSignedIn(String message, int isSuccess);
    }


    /**
     * The listener is added without an executor, so the callback runs on the main thread. A
     * failure passes the exception's localized message with -1.
     */
    public void signOut(SignOutCallback signOutCallback) {


        if (signOutCallback != null) {
            this.signOutCallback = signOutCallback;
        }

        mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    DriveServiceHelper.this.signOutCallback.onSignedOut("Sign out succefull", RESULT_SUCCESS);

                } else {
                    DriveServiceHelper.this.signOutCallback.onSignedOut(task.getException().getLocalizedMessage(), RESULT_SUCCESS - 2);
                }
            }
        });

    }

    public interface SignOutCallback {

        void onSignedOut(String message, int isSuccess);
    }


    public void revokeAccess(RevokeAccessCallback revokeAccessCallback) {

        if (revokeAccessCallback != null) {
            this.revokeAccessCallback = revokeAccessCallback;
        }
        mGoogleSignInClient.revokeAccess().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    DriveServiceHelper.this.revokeAccessCallback.onAccessRevoked("Access revoked succefully", RESULT_SUCCESS);
                } else {
                    //handle exceptions
                    if (task.getException() instanceof ApiException) {
                        // SIGN_IN_REQUIRED means no account is signed in and is reported as "Not
                        // logged in". Any other ApiException status is reported as denied
                        // permission. An exception of any other type is reported as "No network".
                        if (((ApiException) task.getException()).getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
                            DriveServiceHelper.this.revokeAccessCallback.onAccessRevoked("Not logged in", RESULT_SUCCESS - 2);
                        } else {
                            DriveServiceHelper.this.revokeAccessCallback.onAccessRevoked("Google login and drive permission denied", RESULT_SUCCESS - 2);

                        }
                    } else {
                        DriveServiceHelper.this.revokeAccessCallback.onAccessRevoked("No network", RESULT_SUCCESS - 2);
                    }
                }
            }
        });
    }

    public interface RevokeAccessCallback {

        void onAccessRevoked(String message, int isSuccess);
    }

    /**
     * Writes data to localPath under the app's internal files directory, replacing any earlier
     * content, and returns the file's absolute path. An IOException is only logged, so the path is
     * returned even when nothing, or only part of the data, was written; the return value does not
     * show the failure.
     */
    public String writeFile(String localPath, byte[] data) {

        String filesDirPath = mCtx.getFilesDir().getAbsolutePath() + java.io.File.separator ;
        java.io.File file = new java.io.File(filesDirPath, localPath);

        try(FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        } catch (IOException e) {
            LOG.info(e.toString());

        }

        return file.getAbsolutePath();
    }

    /**
     * Stores the folder name and callback, then opens the chooser. The upload happens only after
     * the Activity forwards the chooser result to onActivityResult, which reads these two fields.
     */
    public void uploadFile(String currentFolderName, UploadFileCallback uploadFileCallback) {
        if (uploadFileCallback != null) {
            this.mUploadFileCallback = uploadFileCallback;
        }
        this.currentFolderName = currentFolderName;
        showFileChooser();
    }

    /**
     * Makes sure the folder exists through createFolder, then uploads the bytes as a new Drive
     * file inside it. All of this runs on mExecutor and nothing is returned, so the outcome
     * arrives only through uploadFileCallback, which is not stored in the field, and through the
     * exception handler. If the folder search or creation fails, only the handler hears about it
     * and this callback is never called.
     */
    public void uploadFile(byte[] data, String googleDrivePath, String mimeType, String folderName, UploadFileCallback uploadFileCallback) {
        Tasks.call(mExecutor, () -> {

            this.createFolder(folderName, new FolderCreateCallback() {
                @Override
                public void onFolderCreated(File parentFolder) {

                    List<String> parents = Collections.singletonList(parentFolder.getId());
                    // googleDrivePath becomes the file's name and is not split into folders. Each
                    // call creates a new file, even when one with the same name already exists in
                    // the folder.
                    File fileMetadata = new File()
                            .setParents(parents)
                            .setMimeType(mimeType)
                            .setName(googleDrivePath);
                    // The bytes are sent as they are, with no shared local staging file, so
                    // uploads running at once each send their own.
                    ByteArrayContent mediaContent = new ByteArrayContent(mimeType, data);
                    Tasks.call(mExecutor, () -> {
                        File file = mDriveService.files().create(fileMetadata, mediaContent)
                                .execute();
                        return file;

                    }).addOnCompleteListener(mExecutor, new OnCompleteListener<File>() {
                        @Override
                        public void onComplete(@NonNull Task<File> task) {
                            if (task.isSuccessful()) {
                               GoogleDriveFileHolder googleDriveFileHolder = new GoogleDriveFileHolder();
                               googleDriveFileHolder.setId(task.getResult().getId());
                               googleDriveFileHolder.setName(task.getResult().getName());
                                uploadFileCallback.onfileUploaded("file upload successfull", RESULT_SUCCESS);

                            } else {

                                uploadFileCallback.onfileUploaded("file upload unsuccessfull", RESULT_SUCCESS - 2);
                                driveExceptionHandler.setException(task.getException(), "File upload Unsuccessful");
                            }
                        }
                    });


                }
            });
            return null;
        });
    }


    /**
     * Follows the same flow with a file on disk. The Drive name is the local file's name, and
     * FileContent reads the file only when the request runs on mExecutor, so the file must still
     * exist at that point.
     */
    public void uploadFile(java.io.File localFile, String mimeType, String folderName, UploadFileCallback uploadFileCallback) {
        Tasks.call(mExecutor, () -> {

            // Same sequence as the byte-array overload, except that the local file itself is
            // uploaded.
            this.createFolder(folderName, new FolderCreateCallback() {
                @Override
                public void onFolderCreated(File parentFolder) {

                    List<String> parents = Collections.singletonList(parentFolder.getId());
                    File fileMetadata = new File()
                            .setParents(parents)
                            .setMimeType(mimeType)
                            .setName(localFile.getName());

                    FileContent mediaContent = new FileContent(mimeType, localFile);
                    Tasks.call(mExecutor, () -> {
                        File file = mDriveService.files().create(fileMetadata, mediaContent)
                                .execute();
                        return file;

                    }).addOnCompleteListener(mExecutor, new OnCompleteListener<File>() {
                        @Override
                        public void onComplete(@NonNull Task<File> task) {
                            if (task.isSuccessful()) {
                                GoogleDriveFileHolder googleDriveFileHolder = new GoogleDriveFileHolder();
                                googleDriveFileHolder.setId(task.getResult().getId());
                                googleDriveFileHolder.setName(task.getResult().getName());
                                uploadFileCallback.onfileUploaded("file upload successful", RESULT_SUCCESS);
                            } else {

                                uploadFileCallback.onfileUploaded("file upload unsuccessfull", RESULT_SUCCESS - 2);
                                driveExceptionHandler.setException(task.getException(), "File upload Unsuccessful");
                            }
                        }
                    });


                }
            });
            return null;
        });
    }

    /**
     * isSuccess is 1 on success and -1 on failure; the message is meant for logging.
     */
    public interface UploadFileCallback {

        void onfileUploaded(String message, int isSuccess);
    }

    /**
     * Replaces both the name and the whole content of an existing Drive file, sending the string
     * as text/plain. The Task completes with null after the update request, or fails with the
     * exception it threw.
     */
    public Task<Void> saveFile(String fileId, String name, String content) {
        return Tasks.call(mExecutor, () -> {
            // Create a File containing any metadata changes.
            File metadata = new File().setName(name);

            // Convert content to an AbstractInputStreamContent instance.
            ByteArrayContent contentStream = ByteArrayContent.fromString("text/plain", content);

            // Update the metadata and contents.
            mDriveService.files().update(fileId, metadata, contentStream).execute();
            return null;
        });
    }


    /**
     * getResult(ApiException.class) throws the sign-in failure as an ApiException, so the Drive
     * service is rebuilt only after a successful sign-in. The credential built here asks for the
     * DRIVE_FILE scope.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) throws ApiException {

            account = completedTask.getResult(ApiException.class);

                /*Acquiring drive api service*/
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        mCtx, Collections.singleton(DriveScopes.DRIVE_FILE));
                credential.setSelectedAccount(account.getAccount());
                mDriveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(), credential)
                        .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL)).setApplicationName("federatedid")
                        .build();

    }


    /* Handles the results of activities started by this helper; to be called from the activity's onActivityResult */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // handleSignInResult runs before the callback, so the Drive service already exists
            // when the callback hears about a successful sign-in.
            case RC_SIGN_IN:
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    handleSignInResult(task);
                    if (resultCode == Activity.RESULT_OK) {
                        signInCallback.onSignedIn("Sign in successfull", RESULT_SUCCESS);
                    } else {
                        signInCallback.onSignedIn("Sign in unsuccesfull", RESULT_SUCCESS - 2);
                    }
                } catch (ApiException e) {
                    // Status codes are mapped to messages: NETWORK_ERROR gives "No network",
                    // SIGN_IN_CANCELLED gives the denied message, INTERNAL_ERROR also shows a
                    // toast, and anything else gives "Not logged in". Each of these passes -1.
                    LOG.info(e.toString());
                    //network not available
                    if (e.getStatusCode() == GoogleSignInStatusCodes.NETWORK_ERROR) {
                        signInCallback.onSignedIn("No network", RESULT_SUCCESS - 2);
                    }
                    //sign in cancelled
                    else if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                        signInCallback.onSignedIn("Google login and drive permission denied", RESULT_SUCCESS - 2);
                    }

                    else if (e.getStatusCode() == GoogleSignInStatusCodes.INTERNAL_ERROR) {
                        Toast.makeText(mCtx, "Issue with gmail Account",
                                Toast.LENGTH_SHORT).show();
                        signInCallback.onSignedIn("Sign in unsuccesfull", RESULT_SUCCESS - 2);
                    } else {
                        signInCallback.onSignedIn("Not logged in", RESULT_SUCCESS - 2);
                    }
                }
                break;

            case FILE_SELECT_CODE:

                // The user closed the chooser without picking a file.
                if (resultCode != Activity.RESULT_OK || data == null) {
                    break;
                }
                Uri fileUri = data.getData();
                LOG.info("File Uri: " + fileUri.toString());
                // Get the path
                path = fileUtils.getPath(fileUri);
                LOG.info("File Path: " + path);
                // When no local path can be resolved, camera and storage permissions are requested
                // with code 200 if neither is granted, no upload starts, and the upload callback
                // is not called.
                if (path == null) {
                    if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((Activity) mCtx, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                    }

                } else {

                    // The picked file is uploaded as "image/jpeg" into the folder stored by
                    // uploadFile(String, UploadFileCallback), and the stored upload callback
                    // reports the result.
                    uploadFile(new java.io.File(path), TYPE_JPEG , currentFolderName,mUploadFileCallback);

                }

                break;
            default:
                if (resultCode == REQUEST_AUTHORIZATION) {
                    Toast.makeText(mCtx, "Need permission to use Google drive", Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Creates folder on google drive using google drive service
     */
    public void createFolder(String folderName, FolderCreateCallback folderCreateCallback) {

        // createFolder finds or creates a folder. searchFolder looks for it first; when there is
        // no match, a folder is created and cached, and otherwise the first match is passed on.
        // onFolderCreated runs on mExecutor. Search or create failures go only to the exception
        // handler.
        FileSearchCallback fileSearchCallback = new FileSearchCallback() {
            @Override
            public void onFileSearch(FileList fileList) {
                if (fileList.getFiles().size() == 0) {
                    File fileMetadata = new File();
                    String parentFolderName = null ;
                    String childFolderName = null;
                    String parentFolderDriveId = null;
                    // "photos/raw" splits into the parent "photos" and the child "raw", and only
                    // the first two segments are used, so "a/b/c" creates "b". The parent's ID
                    // comes from folderNameFolderID, so the parent needs to have been created by
                    // createFolder on this instance first. A name without "/" gets no parents and
                    // is created at the Drive root.
                    if(folderName.contains("/")){

                        parentFolderName = folderName.split("/")[0];
                        childFolderName = folderName.split("/")[1];

                        parentFolderDriveId = folderNameFolderID.get(parentFolderName);
                    }
                    if (childFolderName == null) {
                        fileMetadata.setName(folderName);
                    }
                    else{
                        fileMetadata.setParents(Collections.singletonList(parentFolderDriveId));
                        fileMetadata.setName(childFolderName);
                    }
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");

                    try {
                        Tasks.call(mExecutor, () -> {
                            // setFields("id") limits the response to the ID, so the File passed to
                            // onFolderCreated after a create carries its ID but no name.
                            File file = mDriveService.files().create(fileMetadata)
                                    .setFields("id")
                                    .execute();

                            return file;

                        }).addOnCompleteListener(mExecutor, new OnCompleteListener<File>() {
                            @Override
                            public void onComplete(@NonNull Task<File> task) {
                                try {
                                    // A failed request throws here and is reported below.
                                    File file = task.getResult();
                                    // The cache key is the full folderName, such as "photos/raw",
                                    // not just the child name.
                                    folderNameFolderID.put(folderName , file.getId());
                                    folderCreateCallback.onFolderCreated(file);
                                } catch (Exception e) {
                                    driveExceptionHandler.setException(e, "Folder Create Unsuccessful");
                                }
                            }

                        });
                    } catch (Exception e) {
                        driveExceptionHandler.setException(e, "Folder Create Unsuccessful");
                    }
                } else {

                        // An existing folder is passed on without being cached. When several
                        // folders match, the first one returned is used.
                        folderCreateCallback.onFolderCreated(fileList.getFiles().get(0));

                }

            }
        };


        // The result comes on mExecutor, so it reaches its callback whether or not the Activity has
        // stopped.
        this.searchFolder(folderName).addOnCompleteListener(mExecutor, new OnCompleteListener<FileList>() {
            @Override
            public void onComplete(@NonNull Task<FileList> task) {
                if (task.isSuccessful()) {
                    fileSearchCallback.onFileSearch(task.getResult());
                } else {

                    Exception exception = task.getException();

                    // Same recovery as in downloadFile. A NullPointerException is reported as "Not
                    // logged in", which matches the case where mDriveService is null.
                    if (exception instanceof UserRecoverableAuthIOException) {
                        ((Activity) mCtx).startActivityForResult(((UserRecoverableAuthIOException) exception).getIntent(), REQUEST_AUTHORIZATION);
                        driveExceptionHandler.setException(exception, "Google drive permission denied");
                    } else if (exception instanceof NullPointerException) {

                        driveExceptionHandler.setException(exception, "Not logged in");
                    } else {
                        driveExceptionHandler.setException(exception, "File search Unsuccessful");
                    }
                }
            }
        });


    }

    /**
     * Receives the folder to use as the parent. After a fresh create only its ID is filled in;
     * after a search both its ID and its name are.
     */
    public interface FolderCreateCallback {
        void onFolderCreated(File parentFolder);
    }

    public interface FileSearchCallback {
        void onFileSearch(FileList fileList);
    }

    // Escapes a value placed inside single quotes in a Drive query
    private static String escapeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: O'Brien becomes O\'Brien, and a\b becomes a\\b. A null value passes
        // through and appears in the query as the text null.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Lists folders in the "drive" space that are not trashed and whose name is folderName, or,
     * for "parent/child", folders named child under the cached parent ID. The Task completes with
     * every match across all pages, with each match limited to its ID and name.
     */
    public Task<FileList> searchFolder(String folderName) {

        return Tasks.call(mExecutor, () -> {
            String pageToken = null;
            FileList fileList = null;
            String parentFolderName = null ;
            String childFolderName = null;
            String parentFolderDriveId = null;
            if(folderName.contains("/")){

                parentFolderName = folderName.split("/")[0];
                childFolderName = folderName.split("/")[1];

                parentFolderDriveId = folderNameFolderID.get(parentFolderName);
            }
            // Pages are requested until no nextPageToken comes back. fileList then holds the files
            // of every page.
            List<File> files = new ArrayList<>();
            // Each pass requests the page named by the previous nextPageToken; the first pass
            // sends a null token, which asks for the first page.
            do {
                if(childFolderName==null) {

                    fileList = mDriveService.files().list()
                            .setQ("mimeType = 'application/vnd.google-apps.folder' and name = '" + escapeQueryValue(folderName) + "' and trashed = false")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                }
                else {
                    fileList = mDriveService.files().list()
                            .setQ("mimeType = 'application/vnd.google-apps.folder' and name = '" + escapeQueryValue(childFolderName) + "' and trashed = false and '"+escapeQueryValue(parentFolderDriveId)+"' in parents")
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();


                }
                files.addAll(fileList.getFiles());
                pageToken = fileList.getNextPageToken();
            } while (pageToken != null);

            // fileList is the last page's object. Its list is replaced with the matches gathered
            // from every page, and its nextPageToken is null because the loop ended on a null
            // token.
            return fileList.setFiles(files);
        });
    }

    /**
     * Lists files of the given MIME type that sit directly inside the named folder. It uses the
     * cached folder ID when there is one, and otherwise finds the folder with searchFolder and
     * takes the first match. Every outcome reaches listFilesCallback on mExecutor.
     */
    public void listFiles(String folderName, String mimeType, ListFilesCallback callback) {

        if (callback != null) {
            this.listFilesCallback = callback;
        }

        if(folderNameFolderID == null){
            listFilesCallback.onFileListed("Not logged in", RESULT_SUCCESS - 2, null);

        }
        if(folderNameFolderID.containsKey(folderName)){

            // The cached route also asks for headRevisionId, while the search route does not, so
            // the listed File objects carry different fields depending on whether createFolder had
            // cached the folder.
            Tasks.call(mExecutor, () -> {
                        String pageToken = null;
                        FileList fileList = null;
                        List<File> files = new ArrayList<>();

                        do {
                            fileList = mDriveService.files().list()
                                    .setQ("mimeType = '" + escapeQueryValue(mimeType) + "' and '"+escapeQueryValue(folderNameFolderID.get(folderName))+"' in parents")
                                    .setSpaces("drive")
                                    .setFields("nextPageToken, files(id, name, headRevisionId , md5Checksum)")
                                    .setPageToken(pageToken)
                                    .execute();
                            files.addAll(fileList.getFiles());
                            pageToken = fileList.getNextPageToken();

                        } while (pageToken != null);

                        return fileList.setFiles(files);

                    }
            ).addOnCompleteListener(mExecutor, new OnCompleteListener<FileList>() {
                @Override
                public void onComplete(@NonNull Task<FileList> task) {
                    if (task.isSuccessful()) {
                        listFilesCallback.onFileListed("Success", RESULT_SUCCESS, task.getResult());

                    } else {

                        Exception exception = task.getException();

                        if (exception instanceof UserRecoverableAuthIOException) {
                            ((Activity) mCtx).startActivityForResult(((UserRecoverableAuthIOException) exception).getIntent(), REQUEST_AUTHORIZATION);
                            listFilesCallback.onFileListed("Google drive permission denied", RESULT_SUCCESS - 2, null);
                        } else {

                            listFilesCallback.onFileListed("File search Unsuccessful", RESULT_SUCCESS - 2, null);
                        }
                    }
                }
            });
        }
        else{


            // Failure here is reported only as "Error in search". The authorization screen is
            // started only when the listing request itself fails with
            // UserRecoverableAuthIOException.
            this.searchFolder(folderName).addOnCompleteListener(mExecutor, new OnCompleteListener<FileList>() {
                @Override
                public void onComplete(@NonNull Task<FileList> task) {

                    if (task.isSuccessful()) {

                        if(task.getResult().getFiles().size()> 0) {
                            String id = task.getResult().getFiles().get(0).getId();

                            Tasks.call(mExecutor, () -> {
                                        String pageToken = null;
                                        FileList fileList = null;
                                        List<File> files = new ArrayList<>();

                                        do {
                                            fileList = mDriveService.files().list()
                                                    .setQ("mimeType = '" + escapeQueryValue(mimeType) + "' and '" + escapeQueryValue(id) + "' in parents")
                                                    .setSpaces("drive")
                                                    .setFields("nextPageToken, files(id, name , md5Checksum)")
                                                    .setPageToken(pageToken)
                                                    .execute();
                                            files.addAll(fileList.getFiles());
                                            pageToken = fileList.getNextPageToken();

                                        } while (pageToken != null);

                                        return fileList.setFiles(files);

                                    }
                            ).addOnCompleteListener(mExecutor, new OnCompleteListener<FileList>() {
                                @Override
                                public void onComplete(@NonNull Task<FileList> task) {
                                    if (task.isSuccessful()) {
                                        listFilesCallback.onFileListed("Success", RESULT_SUCCESS, task.getResult());

                                    } else {

                                        Exception exception = task.getException();

                                        if (exception instanceof UserRecoverableAuthIOException) {
                                            ((Activity) mCtx).startActivityForResult(((UserRecoverableAuthIOException) exception).getIntent(), REQUEST_AUTHORIZATION);
                                            listFilesCallback.onFileListed("Google drive permission denied", RESULT_SUCCESS - 2, null);
                                        } else {

                                            listFilesCallback.onFileListed("File search Unsuccessful", RESULT_SUCCESS - 2, null);
                                        }
                                    }
                                }
                            });
                        }
                        else {
                            // Zero matching folders counts as a failure, and the callback receives
                            // -1 with a null list.
                            listFilesCallback.onFileListed("Error in search Folder does not exist", RESULT_SUCCESS - 2, null);
                        }


                    } else {
                        listFilesCallback.onFileListed("Error in search", RESULT_SUCCESS - 2, null);
                    }
                }
            });



        }
    }



    /**
     * Sends one request without looping over page tokens, so the Task holds only the first page of
     * results with the default fields.
     */
    public Task<FileList> queryFiles() {
        return Tasks.call(mExecutor, () ->
                mDriveService.files().list().setSpaces("drive").execute());
    }

    /**
     * Opens the file at the {@code uri} returned by a Storage Access Framework {@link Intent}
     * created by {@link #createFilePickerIntent()} using the given {@code contentResolver}.
     */
    public Task<Pair<String, String>> openFileUsingStorageAccessFramework(
            ContentResolver contentResolver, Uri uri) {
        // Reads the document's display name from the content resolver's first cursor row, then
        // reads the whole content as text on mExecutor. When the cursor is missing or empty, the
        // handler is notified and the name is null, but the content is still read.
        return Tasks.call(mExecutor, () -> {
            // Retrieve the document's display name from its metadata.
            String name;
            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    name = cursor.getString(nameIndex);
                } else {
                    driveExceptionHandler.setException(new IOException(), "Empty cursor returned for file.");
                    name = null;
                }
            }

            try (InputStream is = contentResolver.openInputStream(uri)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // readLine strips line terminators and none are appended back, so "a\nb" becomes
                // "ab". The reader decodes with the platform's default charset.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                String content = stringBuilder.toString();

                return Pair.create(name, content);
            }
        });
    }

    /**
     * Create an {@link Intent} to start by a Storage Access Framework activity to let the user
     * pick a text file. When the Task completes, the resulting URI to the selected file can be
     * processed by {@link #openFileUsingStorageAccessFramework(ContentResolver, Uri)}.
     */
    public Intent createFilePickerIntent() {
        // ACTION_OPEN_DOCUMENT goes through the Storage Access Framework picker, unlike the
        // ACTION_GET_CONTENT chooser in showFileChooser. CATEGORY_OPENABLE limits the results to
        // documents that openInputStream can read.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        return intent;
    }


}
