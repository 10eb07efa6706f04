/*
 * Runs the Google sign-in screen. It connects a Drive helper shared through the application object
 * and signs the user in. It then uses a chain of background server calls to decide whether the
 * account is an existing user or a new registration, and hands over to the next screen. The helper
 * is built once per process by initialize, or again by createNewDriveHelper, and both the activity
 * field and ApplicationClass.mDriveServiceHelper refer to it. After a successful sign-in, each
 * apiCallsToServer task returns the name of the next step, which onPostExecute starts on a fresh
 * task. If the server rejects the stored auth code, the user is signed in again with secondAttempt
 * set, and that repeated round only updates the code and moves on.
 */
package com.prirorel.federatedid;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.QRGenerator;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Also registered as an OnClickListener; its onClick acts only on the continue button.
 */
public class LoginViaGoogleNew extends AppCompatActivity implements OnClickListener {
    String TAG = getClass().getName();
    /**
     * Kept so anonymous callbacks and the background task can pass this activity to ScreenFlow.
     */
    LoginViaGoogleNew mMainActivity;
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    TextView mHeader = null;
    ConstraintLayout common_header_layout;
    Button preferenceSettingButton;
    CustomDialog customDialog;
    public static final int PERMISSION_REQUEST_CODE = 200;
    private static final Logger LOG = Logger.getLogger("global");
    SharedPreferences prefs;
    String mTitle = "Health Journal";
    TextView qrButtomMsg,qrHeadMsg;
    private Context mCtx;
    /**
     * Read from the qrPopup preference in onCreate; when true, the QR code is shown in place of
     * the sign-in and sign-out buttons.
     */
    Boolean isQrPopup=false;
    Boolean mIsSelf=true;
    /**
     * Holds the current server-step task; it is replaced by a new instance before each new step,
     * because an AsyncTask instance can execute only once.
     */
    private apiCallsToServer apiCallsToServerTaskHandler;

    /**
     * Set on the background thread when a repeated sign-in is started, and read on the main thread
     * by the sign-in callback and onPostExecute, hence volatile; it is reset only in onCreate.
     */
    volatile Boolean secondAttempt=false;

    /**
     * The activity's own helper reference; createNewDriveHelper without an argument keeps an
     * existing application copy, so the two can differ.
     */
    private DriveServiceHelper mDriveServiceHelper;

    ImageView QRView;
    /**
     * Static, so initialize builds the helper at most once per process, not once per activity
     * instance.
     */
    static boolean initialized = false;

    private boolean permission = false;
    private Button signIn, signOut, revokeAccess;
    /**
     * Built in setCallbacksForGoogle, which onCreate calls before any click listener that uses it
     * is set.
     */
    private DriveServiceHelper.SignInCallback signInCallback;

    /**
     * Drive folder name taken from ApplicationClass and passed to every new DriveServiceHelper.
     */
    private String rootfolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = getApplicationContext();
        // A new instance of this screen starts a fresh sign-in round, so the repeated-sign-in flag
        // is cleared.
        secondAttempt = false;
        rootfolder = ((ApplicationClass) getApplicationContext()).mFolderName;
        mMainActivity = this;

        // Permissions are requested only when neither camera nor storage access is granted;
        // otherwise initialize runs at once. When a request is made, onRequestPermissionsResult
        // runs initialize later.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);

        } else {
            permission = true;
            initialize();
        }
        setContentView(R.layout.activity_login_via_google_fltr);
        IPRD_SYS_Log.loggerSetUp(LOG);

        //hiding the back button since this screen has no back navigation
        Button backButton = (Button) findViewById(R.id.backBtn);
        backButton.setVisibility(View.INVISIBLE);

        // Adopts the application's helper. On a first run initialize has just stored its new
        // helper there; while permissions are still pending, this can be null.
        mDriveServiceHelper = ((ApplicationClass) getApplicationContext()).mDriveServiceHelper;
        // Starts PENDING, so onResume does not move on until a server step has finished.
        apiCallsToServerTaskHandler = new apiCallsToServer();
        setCallbacksForGoogle();

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        signIn = findViewById(R.id.login);
        signOut = findViewById(R.id.logout);
        customDialog = new CustomDialog(LoginViaGoogleNew.this, false,"Signing In with Google");

        revokeAccess = findViewById(R.id.revoke);
        prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // qrPopup chooses between the QR view and the sign-in button below; mIsSelf is read with a
        // default of true.
        isQrPopup = prefs.getBoolean("qrPopup", false);
        mIsSelf = prefs.getBoolean("mIsSelf",true);

        preferenceSettingButton = (Button) findViewById(R.id.preferenceSettingButton);
        preferenceSettingButton.setVisibility(View.INVISIBLE);

        preferenceSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared debounce check drops repeated taps; every click handler here starts
                // with it.
                if (!((ApplicationClass) getApplicationContext()).mDebouncedClickListener.canClick(view))
                {
                    return;
                }
                Intent i = new Intent(LoginViaGoogleNew.this, MyPreferencesActivity.class);
                startActivity(i);
            }
        });
        mHeader = (TextView) findViewById(R.id.headerpcam);
        mHeader.setVisibility(View.INVISIBLE);
        qrButtomMsg = findViewById(R.id.qrButtomMsg);
        qrHeadMsg = findViewById(R.id.qrHeadMsg);
        common_header_layout = (ConstraintLayout) findViewById(R.id.common_header_layout);
        String hexColor = "#FBF7FF";
        int iColor = Color.parseColor(hexColor);
        common_header_layout.setBackgroundColor(iColor);


        QRView = findViewById(R.id.QRView);
        ApplicationClass app = (ApplicationClass) getApplicationContext();
        // Resets the validation flow and sets the screen flow to NONE; the server steps later set
        // EXISTINGUSER or NEWREGISTRATION before movetoNextScreen is called.
        app.setValidationFlow(false);
        ScreenFlow.getInstance().setScreenFlow(ScreenFlow.SCREENFLOW.NONE);


        LOG.info("isQrPopup : " + isQrPopup);
        if(isQrPopup){
            // The QR code encodes the controller's registered data as JSON.
            Bitmap bm = QRGenerator.generateQR(FedLibController.getInstance().getRegisteredDataAsJSON());
            QRView.setImageBitmap(bm);
            QRView.setVisibility(View.VISIBLE);
            qrButtomMsg.setVisibility(View.VISIBLE);
            qrHeadMsg.setVisibility(View.VISIBLE);
            signIn.setVisibility(View.INVISIBLE);
            signOut.setVisibility(View.INVISIBLE);
        }else {
            qrButtomMsg.setVisibility(View.INVISIBLE);
            qrHeadMsg.setVisibility(View.INVISIBLE);
            QRView.setVisibility(View.INVISIBLE);
            signIn.setVisibility(View.VISIBLE);


        }

        // Sign-out is shown when the account has not expired. It is also shown when the helper or
        // its account is null, which surfaces as the caught NullPointerException.
        try {
            if(!mDriveServiceHelper.account.isExpired()){
                signOut.setVisibility(View.VISIBLE);
            }
            }catch (NullPointerException ne){
            signOut.setVisibility(View.VISIBLE);
            }

        signIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!((ApplicationClass) getApplicationContext()).mDebouncedClickListener.canClick(v))
                {
                    return;
                }
                // Stays disabled until the sign-in callback reports a failure, the only place it
                // is enabled again.
                signIn.setEnabled(false);
                if(mDriveServiceHelper != null){
                    mDriveServiceHelper.signIn(signInCallback);
                }else {

                    // With no helper, a new one is built first; it becomes the application's
                    // helper only if the application has none.
                    createNewDriveHelper();
                    mDriveServiceHelper.signIn(signInCallback);
                }

            }
        });


        signOut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!((ApplicationClass) getApplicationContext()).mDebouncedClickListener.canClick(v))
                {
                    return;
                }

                try {
                    // On success the controller's data is cleared and both helper references drop
                    // the account. performClick then starts a new sign-in, which builds a fresh
                    // helper because the field is now null.
                    mDriveServiceHelper.signOut(new DriveServiceHelper.SignOutCallback() {
                        @Override
                        public void onSignedOut(String msg, int resultCode) {
                            if (resultCode == DriveServiceHelper.RESULT_SUCCESS) {

                                FedLibController.getInstance().clear();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        signIn.setVisibility(View.VISIBLE);
                                        signOut.setVisibility(View.INVISIBLE);
                                        if(app.mDriveServiceHelper != null &&  app.mDriveServiceHelper.account != null)
                                            app.mDriveServiceHelper.account = null;
                                        mDriveServiceHelper = null;
                                        // Set account information to NULL

                                        signIn.performClick();

                                    }
                                });
                            }
                        }
                    });
                }catch (NullPointerException currEx){
                    // A null helper means there is nothing to sign out of, so sign-in starts
                    // directly.
                    LOG.info("Null pointer for logout");
                    signIn.performClick();
                }
            }
        });

        revokeAccess.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!((ApplicationClass) getApplicationContext()).mDebouncedClickListener.canClick(v))
                {
                    return;
                }
                try {


                    // The user must confirm first. On success the buttons return to the signed-out
                    // state and only the application's helper reference is cleared.
                    new AlertDialog.Builder(LoginViaGoogleNew.this)
                            .setTitle("Warning")
                            .setMessage("Do you really want to revoke drive access? You " +
                                    "will be unable to use the System")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {


                                    if (mDriveServiceHelper == null)
                                        return; // nothing to revoke: no account signed in
                                    mDriveServiceHelper.revokeAccess(new DriveServiceHelper.RevokeAccessCallback() {
                                        @Override
                                        public void onAccessRevoked(String msg, int resultCode) {
                                            LOG.info(msg + " " + resultCode);
                                            if (resultCode == DriveServiceHelper.RESULT_SUCCESS) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        signIn.setVisibility(View.VISIBLE);
                                                        signOut.setVisibility(View.INVISIBLE);
                                                        revokeAccess.setVisibility(View.INVISIBLE);
                                                        app.mDriveServiceHelper = null;
                                                        // Set account information to NULL

                                                    }
                                                });
                                            }
                                        }
                                    });

                                }})
                            .setNegativeButton(android.R.string.no, null).show();
                }catch (NullPointerException currEx){
                    LOG.info("Null pointer for logout");

                }

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        if(signOut.getVisibility() == View.VISIBLE){
        }
        // Once a server step has finished, coming back to this screen moves straight on; a pending
        // or running task keeps the user here.
        if(apiCallsToServerTaskHandler.getStatus() == AsyncTask.Status.FINISHED) {
            ScreenFlow.getInstance().movetoNextScreen(this);
        }
    }

    @Override
    public void onBackPressed() {
        //Do not allow the user to go to a
        // previous screen in the system
    }

    /**
     * Creates the helper with the upload/download change listener and publishes it on the
     * application. Because of the static flag, later calls do nothing, including the one after the
     * permission result.
     */
    private void initialize() {
        if(!initialized) {
            ScreenFlow.getInstance().initializeController();
            ScreenFlow.getInstance().setScreenFlow(ScreenFlow.SCREENFLOW.NONE);

            initialized = true;
            mDriveServiceHelper = new DriveServiceHelper(this, rootfolder, ((ApplicationClass) getApplicationContext()).mUploadDownload.mDriveChangeListner);
            ((ApplicationClass) getApplicationContext()).mDriveServiceHelper = mDriveServiceHelper;
        }
    }

    /**
     * Clears the controller for every accepted click. On the continue button it moves on only when
     * the application holds a Drive helper; other buttons do nothing further.
     */
    @Override
    public void onClick(View v) {
        if (!((ApplicationClass) getApplicationContext()).mDebouncedClickListener.canClick(v))
        {
            return;
        }
        Button b = (Button) v;

        FedLibController controller = FedLibController.getInstance();
        controller.clear();
        switch (b.getId()) {
            case R.id.continueButton:
                if (((ApplicationClass) getApplicationContext()).mDriveServiceHelper != null) {
                    ScreenFlow.getInstance().movetoNextScreen(this);
                }
                break;

            default:
                break;

        }

    }

    /**
     * Builds a helper whose change listener logs each reported exception and, when the DEBUG flag
     * is on, shows the message in a toast on the UI thread. An existing application helper is
     * kept, so afterwards the two references can differ.
     */
    private void createNewDriveHelper() {
        mDriveServiceHelper = new DriveServiceHelper(this, rootfolder,
                new DriveExceptionHandler.ChangeListener() {
                    @Override
                    public void onChange(Exception e, final String errorMsg) {
                        if (e != null) {

                            LOG.info(e.toString());
                            // The listener reads the field when it fires, so the DEBUG flag comes
                            // from whichever helper the field holds at that moment.
                            if(mDriveServiceHelper.DEBUG) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(LoginViaGoogleNew.this, "Debug Message : "+errorMsg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                });
        ApplicationClass app = (ApplicationClass) getApplicationContext();
        if(app.mDriveServiceHelper !=  null)    {
            Log.d(TAG,"app.mDriveServiceHelper not null");
        }
        else{
            app.mDriveServiceHelper = mDriveServiceHelper;
        }

    }

    /**
     * Like the overload above, but the helper is built with populateAccountFromCache and always
     * replaces the application's helper. It is called from the background task, which then signs
     * in again through app.mDriveServiceHelper.
     */
    private void createNewDriveHelper(boolean populateAccountFromCache) {
        mDriveServiceHelper = new DriveServiceHelper(populateAccountFromCache, this,  rootfolder,
                new DriveExceptionHandler.ChangeListener() {
                    @Override
                    public void onChange(Exception e, final String errorMsg) {
                        if (e != null) {

                            LOG.info(e.toString());
                            if(mDriveServiceHelper.DEBUG) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(LoginViaGoogleNew.this, "Debug Message : "+errorMsg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                });
        ApplicationClass app = (ApplicationClass) getApplicationContext();

        app.mDriveServiceHelper = null;
        app.mDriveServiceHelper = mDriveServiceHelper;


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards every activity result to the current helper, whatever its request code; the
        // field must be non-null here.
        mDriveServiceHelper.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds the one sign-in callback shared by the sign-in button and by the repeated sign-ins
     * started from apiCallsToServer, so both rounds continue here.
     */
    private void setCallbacksForGoogle() {
        signInCallback = new DriveServiceHelper.SignInCallback() {

            @Override
            public void onSignedIn(String msg, int resultCode) {

                // Any result other than RESULT_SUCCESS re-enables sign-in and builds a fresh
                // helper.
                if (resultCode == DriveServiceHelper.RESULT_SUCCESS) {
                    customDialog.startLoadingDialog();

                    ApplicationClass app = (ApplicationClass) getApplicationContext();

                    // The application's helper is replaced by this activity's only when it is
                    // missing or has no account; a helper that already has an account is kept.
                    if(app.mDriveServiceHelper == null || app.mDriveServiceHelper.account == null) {
                        if (mDriveServiceHelper != null) {
                            app.mDriveServiceHelper = mDriveServiceHelper;
                        }
                    }

                    // A non-empty server auth code from Google is cached for this email and
                    // becomes the current token; otherwise the code cached earlier for the same
                    // email is used.
                    if(mDriveServiceHelper.account.getServerAuthCode() != null && mDriveServiceHelper.account.getServerAuthCode().length() > 0) {
                        app.addEntryToEmailAuthMap(mDriveServiceHelper.account.getEmail(), mDriveServiceHelper.account.getServerAuthCode());
                        app.setmGoogleToken(mDriveServiceHelper.account.getServerAuthCode());
                    }
                    else{
                        app.setmGoogleToken(app.getServerAuthCode(mDriveServiceHelper.account.getEmail()));
                    }
                    String gEmail  = app.mDriveServiceHelper.account.getEmail();
                    // Called for its side effect of storing the decoded photo as the controller's
                    // avatar; the returned bitmap is ignored.
                    getBitmapFromURL(app.mDriveServiceHelper.account.getPhotoUrl().toString());

                    FedLibController.getInstance().updateRegisterEmail(gEmail);
                    // Syncs the documents with the Drive folder; startProcess waits, so on its own thread
                    new Thread(app.mUploadDownload::startProcess).start();

                    // A FINISHED handler is replaced before use, and a RUNNING one is not started
                    // twice. After AskForGdriveAgain the handler is already a new PENDING task, so
                    // it executes directly.
                    if(!secondAttempt) {
                        // First sign-in: check whether the email is already known to the server
                        if (apiCallsToServerTaskHandler.getStatus().equals(AsyncTask.Status.FINISHED)) {
                            apiCallsToServerTaskHandler = new apiCallsToServer();
                        }
                        if (!apiCallsToServerTaskHandler.getStatus().equals(AsyncTask.Status.RUNNING)) {
                            apiCallsToServerTaskHandler.execute("isEmailPresent", gEmail);
                        }
                    }else{
                        // Repeated sign-in: update the auth code in the background and move on
                        if (apiCallsToServerTaskHandler.getStatus().equals(AsyncTask.Status.FINISHED)) {
                            apiCallsToServerTaskHandler = new apiCallsToServer();
                        }
                        if(!apiCallsToServerTaskHandler.getStatus().equals(AsyncTask.Status.RUNNING)){
                            apiCallsToServerTaskHandler.execute("updateAuthCode");
                        }
                        // Moves on without waiting for updateAuthCode; onPostExecute then ignores
                        // its updatedAuthCode result because secondAttempt is set.
                        ScreenFlow.getInstance().movetoNextScreen(mMainActivity);
                        
                    }
                    // Records in the application whether the controller has a face registered for
                    // this email.
                    if(FedLibController.getInstance().isFaceRegistered(gEmail)){
                        app.addEmailFaceRegEntry(gEmail, true);
                    }else{
                        app.addEmailFaceRegEntry(gEmail, false);
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            signIn.setVisibility(View.VISIBLE);
                            customDialog.dismissDialog();
                            signIn.setEnabled(true);
                            createNewDriveHelper();
                        }
                    });
                }
            }
        };
    }

    /**
     * Sets permission and runs initialize whatever the grant results are.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permission = true;
        initialize();
    }


    /**
     * Background steps of the server check. doInBackground runs the step named in params[0] and
     * returns the next step or an outcome. onPostExecute, on the main thread, starts that step on
     * a new task or opens the next screen. For example, a known user with a valid token goes
     * through isEmailPresent, emailPresentInServer, isRefreshTokenValid and authValid, which ends
     * in the default branch.
     */
    private class apiCallsToServer extends AsyncTask<String, String, String> {

        /**
         * Filled by isEmailPresent in the background and read for countryCode and phone by
         * onPostExecute of the same task.
         */
        HashMap<String, String> userData = new HashMap<String, String>();

        @Override
        protected String doInBackground(String... params) {

            ApplicationClass app = (ApplicationClass) getApplicationContext();
            // params[0] names the step; isEmailPresent also needs the email in params[1].
            String taskName = params[0];
            switch (taskName) {
                case "isEmailPresent":


                    String emailToCheck = params[1];
                    // A known email with stored auth marks an existing user. Otherwise the flow
                    // becomes new registration: without a fresh code from Google, the cached code
                    // is validated; with one, the code cached in onSignedIn is sent to the server.
                    boolean isEmailAndAuthPresent = FedLibController.getInstance().isEmailAndAuthPresent(emailToCheck);
                    if (isEmailAndAuthPresent) {
                        FedLibController.getInstance().isEmailPresent(emailToCheck, userData);
                        ScreenFlow.getInstance().setScreenFlow(ScreenFlow.SCREENFLOW.EXISTINGUSER);
                        return "emailPresentInServer";
                    } else if (!isEmailAndAuthPresent) {
                        ScreenFlow.getInstance().setScreenFlow(ScreenFlow.SCREENFLOW.NEWREGISTRATION);
                        if(mDriveServiceHelper.account.getServerAuthCode() == null){
                            return "isAuthCodeValid";
                        }else{
                            return "updateAuthCode";
                        }
                    }
                case "isRefreshTokenValid":
                    String accountEmail = mDriveServiceHelper.account.getEmail();
                    HashMap<String, String> tokens = new HashMap<>();
                    boolean authCodeValid = FedLibController.getInstance().isAuthCodeValid(accountEmail, tokens);
                    // A valid token on a repeated sign-in still updates the stored code; an
                    // invalid one falls back to validating the cached code.
                    if (authCodeValid && secondAttempt) {
                        return "updateAuthCode";
                    }
                    if (!authCodeValid) {
                        return "isAuthCodeValid";
                    }
                    return "authValid";
                case "isAuthCodeValid":
                    String gEmail  = mDriveServiceHelper.account.getEmail();
                    String authCode = app.getServerAuthCode(mDriveServiceHelper.account.getEmail());

                    // If the server rejects the cached code, a repeated sign-in is started from
                    // this background thread with a helper built from the cached account. The
                    // shared callback then continues with secondAttempt set.
                    if(FedLibController.getInstance().isAuthCodeValid(gEmail, authCode)) {
                        return "serverAuthValid";
                    }
                    else{
                        secondAttempt = true;
                        createNewDriveHelper(true);
                        app.mDriveServiceHelper.signIn(signInCallback, true);
                        return "AskForGdriveAgain";
                    }
                case "updateAuthCode":

                    String email = mDriveServiceHelper.account.getEmail();
                    String serverAuthCode = app.getServerAuthCode(mDriveServiceHelper.account.getEmail());

                    // Only the first failure starts a repeated sign-in; once secondAttempt is set,
                    // a failure ends the chain the same way a success does.
                    if(FedLibController.getInstance().updateAuthCode(email, serverAuthCode) )
                    {
                        return "updatedAuthCode";
                    }else{
                        if(!secondAttempt) {
                            secondAttempt = true;
                            createNewDriveHelper(true);
                            app.mDriveServiceHelper.signIn(signInCallback, true);
                            return "AskForGdriveAgain";
                        } else{
                            //For any secondAttempt success or failure you will still go to next screen.
                            return "updatedAuthCode";
                        }
                    }
                default:
                    Log.d(TAG, "Default state..does nothing");
                    // Unknown step names end the chain: defaultGoAhead reaches the default branch
                    // of onPostExecute and moves on.
                    return "defaultGoAhead";
            }
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Each result that starts a step drops the finished handler for a new instance, since an
         * AsyncTask can execute only once.
         */
        protected void onPostExecute(String result) {

            Log.d(TAG, "result : " + result);

            switch (result) {
                case "AskForGdriveAgain":
                    // Only prepares an unstarted task; the repeated sign-in's callback executes
                    // it.
                    apiCallsToServerTaskHandler.cancel(true);
                    apiCallsToServerTaskHandler = new apiCallsToServer();
                    break;
                case "isAuthCodeValid":
                    apiCallsToServerTaskHandler.cancel(true);
                    apiCallsToServerTaskHandler = new apiCallsToServer();
                    apiCallsToServerTaskHandler.execute("isAuthCodeValid");
                    break;
                case "emailPresentInServer":
                    // Saves the phone data gathered by isEmailPresent before the token check runs.
                    FedLibController.getInstance().updateRegisterPhone(userData.get("countryCode"), userData.get("phone"));
                    apiCallsToServerTaskHandler.cancel(true);
                    apiCallsToServerTaskHandler = new apiCallsToServer();
                    apiCallsToServerTaskHandler.execute("isRefreshTokenValid");
                    break;
                case "updateAuthCode":
                    apiCallsToServerTaskHandler.cancel(true);
                    apiCallsToServerTaskHandler = new apiCallsToServer();
                    apiCallsToServerTaskHandler.execute("updateAuthCode");
                    break;
                // A repeated sign-in has moved on to the next screen already; a first one, whose
                // new user's auth code is now stored, goes ahead.
                case "updatedAuthCode":
                    if (!secondAttempt) {
                        customDialog.dismissDialog();
                        ScreenFlow.getInstance().movetoNextScreen(mMainActivity);
                    }
                    break;
                case "cancelled":
                    break;
                // Reached by serverAuthValid, authValid and defaultGoAhead.
                default:
                    // Any other result goes ahead to the next screen
                    customDialog.dismissDialog();
                    ScreenFlow.getInstance().movetoNextScreen(mMainActivity);
                    break;
            }
        }
    }

    /**
     * Downloads and decodes the image at src on the calling thread and stores it as the
     * controller's avatar. An IOException, including a malformed URL, is printed and gives null,
     * leaving the avatar unchanged. A stream that cannot be decoded gives a null bitmap, which is
     * still stored.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            Bitmap bmp = BitmapFactory.decodeStream(url.openStream());
            FedLibController.getInstance().setmAvatar(bmp);

            return bmp;
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
    }




}
