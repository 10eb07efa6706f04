/*
 * Acts as the navigation table for the app's activities. movetoNextScreen and movetoPreviousScreen
 * reduce the current activity's class name to its simple name, switch on it to choose the next
 * activity, and start it only when a target was chosen, so unlisted screens stay put. Two pieces
 * of state steer some branches: the singleton's mScreenFlowUsage mode and the static
 * mScreenFlow_others, which other screens set before face capture. Several branches call
 * FedLibController synchronously on the caller's thread before navigating, and the inner AsyncTask
 * classes run lookups in the background and act on currentActivity when they finish.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.api.services.drive.model.File;
import com.prirorel.fedlib.FedLibController;

import java.util.HashMap;
import java.util.logging.Logger;

public class ScreenFlow {
    /**
     * Marks which login path is active; the FaceCaptureNew branches, forward and back, read it to
     * decide where to go.
     */
    public enum SCREENFLOW {
        NONE,
        NEWREGISTRATION,
        EXISTINGUSER
    }

    /**
     * Says what a successful FaceCaptureNew pass leads to: NONE means a plain login check, the
     * others an encounter approval or decline. OWN_APPROVE matches no inner branch there, so the
     * face screen stays.
     */
    public static enum SCREENFLOW_OTHERS {
        NONE,
        OTHER_APPROVE,
        OTHER_DECLINE,
        OWN_APPROVE
    }
    /**
     * Static, so one value is shared across the whole process; the constructor resets it to NONE.
     */
    public  static SCREENFLOW_OTHERS mScreenFlow_others;
    public  SCREENFLOW mScreenFlowUsage = SCREENFLOW.NONE;
    private CheckEmailRegistered checkEmailRegistered;
    private GenerateOTP generateOTP;
    static String TAG = "ScreeFlow";
    private Activity currentActivity;
    public SCREENFLOW getmScreenFlowUsage() {
        return mScreenFlowUsage;
    }

    public void setScreenFlow(SCREENFLOW value) {
        mScreenFlowUsage = value;
    }

    Context mCtx;

    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

    /**
     * Must be set before initializeController, which passes this context to FedLibController.
     */
    public void setApplicationContext(Context mCtx){
        this.mCtx = mCtx;
    }
    /**
     * Creates the single instance on the first call; later calls return that same object.
     */
    public static ScreenFlow getInstance() {
        if (mScreenFlow == null) {
            mScreenFlow = new ScreenFlow();

        }
        return mScreenFlow;
    }
    /**
     * Initializes FedLibController with the stored context, then calls clear on it; skipping
     * setApplicationContext passes a null context.
     */
    public void initializeController() {
        FedLibController.getInstance().initialize(mCtx);
        FedLibController.getInstance().clear();
    }
    ScreenFlow() {
        mScreenFlow_others = SCREENFLOW_OTHERS.NONE;
    }
    public void moveTologinScreen(Activity currentActivity) {
        Intent intent = new Intent(currentActivity, LoginViaGoogleNew.class);
        currentActivity.startActivity(intent);
    }

    static ScreenFlow mScreenFlow;
    public void movetoNextScreen(Activity currentActivity){
        Intent intent = null;
        // For com.prirorel.federatedid.MainActivity the split on dots leaves MainActivity, the
        // value the switch matches.
        String fullPathClassName = currentActivity.getClass().getName();
        String[] splitFileName = fullPathClassName.split("\\.");
        String className = splitFileName[splitFileName.length-1];
        this.currentActivity = currentActivity;
        // New task objects are made on each call, since an AsyncTask instance can be executed only
        // once; currentActivity is stored first because their onPostExecute reads it.
        checkEmailRegistered = new CheckEmailRegistered();
        generateOTP = new GenerateOTP();
        // The cast requires the application class to be ApplicationClass, otherwise it throws
        // ClassCastException.
        ApplicationClass app = (ApplicationClass) currentActivity.getApplicationContext();
        Log.d(TAG,className + " moving to next screen ");
        switch (className){
            case "LoginViaGoogleNew":
                intent = new Intent(currentActivity, Home_fltr.class);

                break;
            case "FaceCaptureNew":
                // The login's face check navigates only for EXISTINGUSER (any other mode leaves
                // intent null and the screen stays); an approve or decline goes on in any mode.
                if (mScreenFlow.getmScreenFlowUsage() == SCREENFLOW.EXISTINGUSER || mScreenFlow_others != SCREENFLOW_OTHERS.NONE){
                    // NONE here is the existing-user login check, which turns the validation flag
                    // off before going home.
                    if ( mScreenFlow_others == SCREENFLOW_OTHERS.NONE) {
                        app.setValidationFlow(false);
                        intent = new Intent(currentActivity, Home_fltr.class);
                    } else if ( mScreenFlow_others == SCREENFLOW_OTHERS.OTHER_APPROVE)
                    {
                        // Runs on the caller's thread before navigating, using the requester email
                        // and encounter list that CardFragmentAllRequest_fltr keeps in static
                        // fields.
                        FedLibController.getInstance().requestApproveEncounter(FedLibController.getInstance().getEmail(), CardFragmentAllRequest_fltr.reqemailForApprove, CardFragmentAllRequest_fltr.encList);

                        intent = new Intent(currentActivity, All_Request_fltr.class);
                    } else if ( mScreenFlow_others == SCREENFLOW_OTHERS.OTHER_DECLINE)
                    {
                        FedLibController.getInstance().requestDeclineEncounter(FedLibController.getInstance().getEmail(), CardFragmentAllRequest_fltr.reqemailForApprove, CardFragmentAllRequest_fltr.encList);

                        intent = new Intent(currentActivity, All_Request_fltr.class);
                    }
                }
                break;
            case "CreateNewRecord_fltr":
                intent = new Intent(currentActivity, Home_fltr.class);
                break;
            case "RegistrationAllNew":
                intent = new Intent(currentActivity, Home_fltr.class);
                // Home_fltr receives the extra FromRegistrationAllNew with value STOP BACK; its
                // effect is decided there.
                intent.putExtra("FromRegistrationAllNew","STOP BACK");
                break;
            case "MainActivity":

                // A registration counts as present if any Drive file in the app's list has R_ in
                // its name; a null list skips that check.
                boolean entryFound = false;
                if (app.mFileList != null){
                    for (File fl:app.mFileList.getFiles()){
                        if (fl.getName().contains("R_")){
                            String fileId = fl.getId();
                            entryFound = true;
                            break;
                        }
                    }
                }
                // Short-circuit: the FedLibController lookup runs only when no Drive entry
                // matched. Example: a file named R_x sends the user home, while no such file and
                // an unregistered email open CaptureActivity for a face.
                if ((entryFound == false) &&  (!FedLibController.getInstance().isEmailRegistered(app.getEmailFromApp()))){
                    intent = new Intent(currentActivity, CaptureActivity.class);
                    intent.putExtra("cameraUse", "Face");
                } else{
                    // For a known user, asks FedLibController to update its data from the app's
                    // email before going home.
                    FedLibController.getInstance().updateDataFromRegisteredEmail(app.getEmailFromApp());
                    intent = new Intent(currentActivity, Home_fltr.class);
                }
                break;
            case "GenerateQRActivity":
                intent = new Intent(currentActivity, Home_fltr.class);
                break;
            case "ReportActivity":
                intent = new Intent(currentActivity, Home_fltr.class);
                break;
            case "BarCodeScannerActivity":
                intent = new Intent(currentActivity, GenerateQRActivity.class);
                break;
            case "VerifyOTPActivity":
                // Uses the no-argument overload, unlike the MainActivity branch, which passes the
                // app's email.
                if (FedLibController.getInstance().isEmailRegistered()){
                    intent = new Intent(currentActivity, Home_fltr.class);
                } else {
                    intent = new Intent(currentActivity, GenerateQRActivity.class);
                }
                break;
            case "ConsentActivity":
                intent = new Intent(currentActivity, Home_fltr.class);
                intent.putExtra("FromRegistrationAllNew","STOP BACK");
                break;
            case "CreateOthersRecord_fltr":
                intent = new Intent(currentActivity, Others_Record_Confirmation_fltr.class);
                break;
            case "Others_Record_Confirmation_fltr":
                intent = new Intent(currentActivity, ReportActivity.class);
                break;
            case "CreatorOrGranter10":
                intent = new Intent(currentActivity, Home_fltr.class);
                break;
            case "Qr_Scan_Others_fltr":
                intent = new Intent(currentActivity, Home_fltr.class);
                break;
        }

        // Cases that set no intent, and class names with no case, leave the current screen
        // unchanged.
        if (intent != null) {
            currentActivity.startActivity(intent);
        }

    }

    /**
     * Sends the same approve request as movetoNextScreen, but on a new daemon thread so the caller
     * does not wait; the daemon flag keeps the thread from holding the JVM open.
     */
    private void RequestForApproveEncounter(){

        final String email = FedLibController.getInstance().getEmail();

        // The email is read on the calling thread; the static request email and list are read only
        // when the thread runs.
        Runnable task = () -> {
            FedLibController.getInstance().requestApproveEncounter(email, CardFragmentAllRequest_fltr.reqemailForApprove, CardFragmentAllRequest_fltr.encList);

        };
        Thread thread = new Thread(task);
        // Sets the flag of daemon thread
        // to true
        thread.setDaemon(true);

        thread.start();

    }

    /**
     * Decline counterpart of RequestForApproveEncounter, with the same threading.
     */
    private void RequestForDeclineEncounter(){

        final String email = FedLibController.getInstance().getEmail();

        Runnable task = () -> {
            FedLibController.getInstance().requestDeclineEncounter(email, CardFragmentAllRequest_fltr.reqemailForApprove, CardFragmentAllRequest_fltr.encList);

        };
        Thread thread = new Thread(task);
        // Sets the flag of daemon thread
        // to true
        thread.setDaemon(true);

        thread.start();

    }

    /**
     * Overload for camera screens: it uses neither flow mode, only the class name and, for capture
     * screens, the camera mode.
     */
    public void movetoNextScreen(Activity currentActivity, CameraMode cMode) {
        Intent intent = null;
        String fullPathClassName = currentActivity.getClass().getName();
        String[] splitFileName = fullPathClassName.split("\\.");
        String className = splitFileName[splitFileName.length - 1];

        switch (className) {
            case "ScanningActivity":
                intent = new Intent(currentActivity, CaptureActivity.class);
                intent.putExtra("cameraUse", "Face");
                break;
            case "ValidatingActivity":
                intent = new Intent(currentActivity, CaptureActivity.class);
                intent.putExtra("cameraUse", "Face");
                break;
            case "FaceCaptureActivity":
            case "CaptureActivity":
                // Only DOCUMENT_CAPTURE continues to ReportActivity; other modes leave intent null
                // and the capture screen stays.
                if (cMode == CameraMode.DOCUMENT_CAPTURE) {
                    intent = new Intent(currentActivity, ReportActivity.class);
                }
                break;
            case "BarCodeScannerActivity":
                intent = new Intent(currentActivity, GenerateQRActivity.class);
                break;
            case "GenerateQRActivity":
                intent = new Intent(currentActivity, Home_fltr.class);
                break;
            case "ConsentActivity":
                intent = new Intent(currentActivity, Home_fltr.class);
                break;
        }
        if (intent != null) {
            currentActivity.startActivity(intent);

        }
    }

    /**
     * Handles back navigation with the same class-name switch; mode-dependent cases go back to
     * login only in the matching mode.
     */
    public void movetoPreviousScreen(Activity currentActivity) {
        Intent intent = null;
        String fullPathClassName = currentActivity.getClass().getName();
        String[] splitFileName = fullPathClassName.split("\\.");
        String className = splitFileName[splitFileName.length - 1];
        ApplicationClass app = (ApplicationClass) currentActivity.getApplicationContext();
        Log.d(TAG,className + " moving to previous screen from ");
        switch (className) {
            case "FaceCaptureNew":
                // Reads the static singleton rather than this; the two differ only if another
                // ScreenFlow was constructed.
                if (mScreenFlow.getmScreenFlowUsage() == SCREENFLOW.EXISTINGUSER){
                    intent = new Intent(currentActivity, LoginViaGoogleNew.class);
                }
                break;
            case "GetPhoneNumNew":
                if (mScreenFlow.getmScreenFlowUsage() == SCREENFLOW.NEWREGISTRATION){
                    intent = new Intent(currentActivity, LoginViaGoogleNew.class);
                }
                break;

            case "BarCodeScannerActivity":
                intent = new Intent(currentActivity, GenerateQRActivity.class);
                break;
            case "ValidateAllOptionsNew":
                if (mScreenFlow.getmScreenFlowUsage() == SCREENFLOW.EXISTINGUSER){
                    intent = new Intent(currentActivity, LoginViaGoogleNew.class);
                }
                break;
            case "RegistrationAllNew":
               intent = new Intent(currentActivity, Home_fltr.class);
               intent.putExtra("FromRegistrationAllNew","STOP BACK");
               break;
            case "ReportActivity":
                String from = currentActivity.getIntent().getStringExtra("from");
                intent = new Intent(currentActivity, Home_fltr.class);
                break;
            case "GenerateQRActivity":
                intent = new Intent(currentActivity, Home_fltr.class);
                break;
            case "VerifyOTPActivity":
                if (FedLibController.getInstance().isEmailRegistered()){
                    intent = new Intent(currentActivity, Home_fltr.class);
                } else {
                    intent = new Intent(currentActivity, GenerateQRActivity.class);
                }
                break;
            // The login screen has no back target, so back does nothing there.
            case "LoginViaGoogleNew":
                break;
            case "CreateOthersRecord_fltr":
                intent = new Intent(currentActivity, Home_fltr.class);

                break;
            case "CreateNewRecord_fltr":
                intent = new Intent(currentActivity, Home_fltr.class);

                break;
            case "All_Request_fltr":
                intent = new Intent(currentActivity, Home_fltr.class);

                break;
            case "Others_Record_Confirmation_fltr":
                intent = new Intent(currentActivity, CreateOthersRecord_fltr.class);
                break;


        }

        if (intent != null){
            currentActivity.startActivity(intent);
        }
    }

    /**
     * doInBackground asks FedLibController whether the current email is present, filling userData.
     * onPostExecute runs on the UI thread and records NEWREGISTRATION or EXISTINGUSER with the
     * matching validation flag; for an existing user it also opens FaceCaptureNew.
     */
    private class CheckEmailRegistered extends AsyncTask<String, String, Boolean> {
        HashMap<String, String> userData = new HashMap<String, String>();
        ApplicationClass app;
        @Override
        protected Boolean doInBackground(String... parm) {
            return FedLibController.getInstance().isEmailPresent(FedLibController.getInstance().getEmail(),userData);
        }
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            app = (ApplicationClass) currentActivity.getApplicationContext();
            if (!success) {
                mScreenFlowUsage = SCREENFLOW.NEWREGISTRATION;
                app.setValidationFlow(false);
            } else{
                mScreenFlowUsage = SCREENFLOW.EXISTINGUSER;
                app.setValidationFlow(true);
               // A key missing from userData passes null for that value.
               FedLibController.getInstance().updateRegisterPhone(userData.get("countryCode"),userData.get("phone"));
               Intent intent = new Intent(currentActivity, FaceCaptureNew.class);
               Log.d("STARTING","STARTING NEW INTENT " + currentActivity);
               currentActivity.startActivity(intent);
            }
        }

    }

    /**
     * Requests an OTP for the phone and country code FedLibController holds; only a failure is
     * reported, as a toast, and success does nothing here.
     */
    private class GenerateOTP extends AsyncTask<String, String, Boolean> {
        ApplicationClass app;
        @Override
        protected Boolean doInBackground(String... parm) {
            return FedLibController.getInstance().generateOTPNew(FedLibController.getInstance().getPhone(), FedLibController.getInstance().getCountryCode());
        }
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            app = (ApplicationClass) currentActivity.getApplicationContext();
            if (!success) {
                Toast toast=Toast.makeText(app.getApplicationContext(), "OTP generation failed", Toast.LENGTH_LONG);
                toast.show();
            }
        }

    }
}
