/*
 * Shows one card per registration folder in a vertical list and wires each card's buttons to open,
 * share, refresh or upload that folder. The constructor stores the host activity and the folder
 * data, onCreate turns the data into card rows through initializeList, and onCreateView attaches
 * the adapter that binds them. Most actions first store the card's GUID as the selected one in the
 * FedLibController singleton, and later calls on the controller work from that selection. Uploads
 * run off the UI thread in uploadLockFiles, which is guarded by one static lock and reports back
 * through toasts and the activity's progress bar.
 */
package com.prirorel.federatedid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorel.fedlib.DataItem;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.Result;
import com.prirorel.fedlib.UtilsIPRD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * The two-argument constructor must be used for real display: onCreate calls initializeList and
 * the click handlers use mCurrentActivity and mApp, none of which the no-argument constructor
 * sets.
 */
public class CardFragmentHome extends Fragment {
    /**
     * java.util.logging's "global" logger, used only to record share failures in shareQRImage.
     */
    private static final Logger LOG = Logger.getLogger("global");
    /**
     * Application object taken from the host activity in the constructor. It holds per-short-id
     * permissions that click handlers read and uploads write.
     */
    ApplicationClass mApp;
    String purpose;
    RecyclerView MyRecyclerViewTab;
    /**
     * Host activity that supplies the progress bar, the download calls and the uploadedFileIds
     * list. It stays null when the no-argument constructor is used.
     */
    Home_fltr mCurrentActivity = null;
    /**
     * Static, so every instance of this fragment shares it, and at most one uploadLockFiles run at
     * a time does the upload work.
     */
    private static final ReentrantLock mUploadLock = new ReentrantLock();
    /**
     * Card rows built from patientRegistrationInfo by initializeList. The adapter receives this
     * same list object.
     */
    public ArrayList<TobeDisplayInCardViewRegistration> listitems = new ArrayList<>();
    /**
     * Folder data given to the constructor, never null after it runs. uploadLockFiles sets mLocked
     * on each entry when it finishes.
     */
    public ArrayList<Result> patientRegistrationInfo = new ArrayList<>();
    /**
     * A fragment field. uploadLockFiles reads and replaces the activity's own uploadedFileIds, not
     * this one.
     */
    public ArrayList<String> uploadedFileIds;

    /**
     * Binds TobeDisplayInCardViewRegistration rows to card views. Each handler set up in
     * onBindViewHolder uses the position captured at bind time to find its row.
     */
    public class MyAdapterTab extends RecyclerView.Adapter<MyViewHolder> {
        private ArrayList<TobeDisplayInCardViewRegistration> list;

        public MyAdapterTab(ArrayList<TobeDisplayInCardViewRegistration> list) {
            this.list = list;
        }

        /**
         * Every card uses the same layout and blue border. viewType is ignored, so the list has a
         * single view type.
         */
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_info_registration, parent, false);
            v.setBackgroundResource(R.drawable.rect_blue_border_l);
            return new MyViewHolder(v);
        }

        /**
         * Fills the text fields, chooses the avatar or background by comparing owners, then
         * installs one click listener per control. Listeners are replaced on every bind, so a
         * recycled holder always acts on its current position.
         */
        public void onBindViewHolder(MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            Date d = new Date(list.get(position).mTimeStamp);
            // The pattern has exactly one space, between the date and the time, so the split
            // yields the day-month-year part in strs[0] and the hours and minutes in strs[1].
            String mdatetime = new SimpleDateFormat("dd-MMM-yyyy HH:mm").format(d);
            String [] strs = mdatetime.split(" ");
            String mdate = strs[0];
            String mtime = strs[1];
            if (strs.length > 0)
                holder.mDate.setText(strs[0]);
            if (strs.length > 1)
                holder.mFolderCreated.setText(getString(R.string.folder_created) + " " + strs[1]);
            else
                holder.mFolderCreated.setText("");
            holder.mEmail.setText(list.get(position).mEmail);
            holder.mReadWrite.setText(list.get(position).mReadWrite);
            holder.mName.setText(list.get(position).mName);
            holder.mEName.setText(list.get(position).mEName);

            // The folder background is reset on every bind. Without this, a recycled holder could
            // keep the other background set below for non-owned folders.
            holder.itemView.findViewById(R.id.folderview).setBackgroundResource(R.drawable.hjbc);

            // Each bind hides the green upload button and shows the gray one, and uploadLockFiles
            // returns to the same state when it finishes.
            holder.itemView.findViewById(R.id.btn_upload_all_green).setVisibility(View.INVISIBLE);
            holder.itemView.findViewById(R.id.btn_upload_all_gray).setVisibility(View.VISIBLE);

            holder.itemView.findViewById(R.id.custodian_permission).setVisibility(View.INVISIBLE);

            // A card whose email matches the logged-in user, ignoring case, shows the controller's
            // avatar. Any other card shows its email and the alternate folder background.
            if (FedLibController.getInstance().getEmail().equalsIgnoreCase(list.get(position).mEmail)) {
                byte[] encodeByte = FedLibController.getInstance().getFaceImageRegistration();
                Bitmap bitmap = null;
                if(encodeByte != null)
                    bitmap= BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                holder.mCoverImageView.setImageBitmap(FedLibController.getInstance().getmAvatar());
            }
            else {
                holder.mEmail.setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.folderview).setBackgroundResource(R.drawable.hj_blue_new);
            }

            // Opens ReportActivity for the folder, unless the stored permission for its short id
            // is "NoPermission" or "ExpiredPermission", in which case a red alert is shown
            // instead.
            holder.itemView.findViewById(R.id.bottomcard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that the application-wide debouncer rejects return at once. Every
                    // handler in this adapter starts with the same check.
                    if (!((ApplicationClass) mCurrentActivity.getApplicationContext()).mDebouncedClickListener.canClick(v))
                    {
                        return;
                    }
                    // The permission string comes from mApp's per-short-id store, which the
                    // refresh handler and failed uploads fill in.
                    String permission = mApp.getPermissionForShortId(list.get(position).mShortID);
                    if(permission.equalsIgnoreCase("NoPermission") || permission.equalsIgnoreCase("ExpiredPermission")){
                        Intent intent = new Intent(mCurrentActivity.getApplicationContext(), PopWindowAlertQR.class);
                        StringBuffer msg = new StringBuffer();
                        msg.append("You are not authorized to access this folder. Please contact the custodian or owner of this folder.");
                        StringBuffer param_color = new StringBuffer();
                        param_color.append("red");
                        intent.putExtra("msg", msg.toString());
                        intent.putExtra("color",param_color.toString());
                        startActivity(intent);
                    }
                    else {
                        // The selected GUID is stored in the controller before the activity
                        // starts, while the position and the permission travel as extras.
                        Intent intent = new Intent(mCurrentActivity, ReportActivity.class);
                        String currentGUID = list.get(position).mId;
                        FedLibController.getInstance().setmSeletedGUID(currentGUID);
                        intent.putExtra("from", "CardFragmentHome");
                        intent.putExtra("selectedPosition", position);
                        intent.putExtra("permission",mApp.getPermissionForShortId(list.get(position).mShortID));
                        startActivity(intent);
                    }
                }
            });
            // Starts an upload of the folder's records. The gray button below has an identical
            // handler, so both buttons behave the same.
            holder.itemView.findViewById(R.id.btn_upload_all_green).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!((ApplicationClass) mCurrentActivity.getApplicationContext()).mDebouncedClickListener.canClick(v))
                    {
                        return;
                    }
                    String permission = mApp.getPermissionForShortId(list.get(position).mShortID);
                    if(permission.equalsIgnoreCase("NoPermission") || permission.equalsIgnoreCase("ExpiredPermission")){
                        Intent intent = new Intent(mCurrentActivity.getApplicationContext(), PopWindowAlertQR.class);
                        StringBuffer msg = new StringBuffer();
                        msg.append("You are not authorized to access this folder. Please contact the custodian or owner of this folder.");
                        StringBuffer param_color = new StringBuffer();
                        param_color.append("red");
                        intent.putExtra("msg", msg.toString());
                        intent.putExtra("color",param_color.toString());
                        startActivity(intent);
                    }
                    else {
                        // The progress bar is shown here, and the finally block of uploadLockFiles
                        // hides it again whatever path the upload takes.
                        mCurrentActivity.showProgressBar(true);
                        String currentGUID = list.get(position).mId;
                        holder.itemView.findViewById(R.id.btn_upload_all_green).setVisibility(View.INVISIBLE);
                        holder.itemView.findViewById(R.id.btn_upload_all_gray).setVisibility(View.VISIBLE);
                        FedLibController.getInstance().setmSeletedGUID(currentGUID);

                        // The upload runs on a new thread started from AsyncTask's pool, so
                        // network calls and the blocking wait on futures stay off the UI thread.
                        AsyncTask.execute(() -> new Thread(() -> {
                            String emailId = list.get(position).mEmail;
                            uploadLockFiles(holder, emailId);
                        }).start());
                    }
                }
            });
            // Same permission check and upload start as the green button handler above.
            holder.itemView.findViewById(R.id.btn_upload_all_gray).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!((ApplicationClass) mCurrentActivity.getApplicationContext()).mDebouncedClickListener.canClick(v))
                    {
                        return;
                    }
                    String permission = mApp.getPermissionForShortId(list.get(position).mShortID);
                    if(permission.equalsIgnoreCase("NoPermission") || permission.equalsIgnoreCase("ExpiredPermission")){
                        Intent intent = new Intent(mCurrentActivity.getApplicationContext(), PopWindowAlertQR.class);
                        StringBuffer msg = new StringBuffer();
                        msg.append("You are not authorized to access this folder. Please contact the custodian or owner of this folder.");
                        StringBuffer param_color = new StringBuffer();
                        param_color.append("red");
                        intent.putExtra("msg", msg.toString());
                        intent.putExtra("color",param_color.toString());
                        startActivity(intent);
                    }
                    else {
                        mCurrentActivity.showProgressBar(true);
                        String currentGUID = list.get(position).mId;
                        holder.itemView.findViewById(R.id.btn_upload_all_green).setVisibility(View.INVISIBLE);
                        holder.itemView.findViewById(R.id.btn_upload_all_gray).setVisibility(View.VISIBLE);
                        FedLibController.getInstance().setmSeletedGUID(currentGUID);

                        AsyncTask.execute(() -> new Thread(() -> {
                            String emailId = list.get(position).mEmail;
                            uploadLockFiles(holder, emailId);
                        }).start());
                    }
                }
            });

            // Stores the card's GUID as selected and then shares the QR image, which shareQRImage
            // builds from that selection.
            holder.itemView.findViewById(R.id.shareview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!((ApplicationClass) mCurrentActivity.getApplicationContext()).mDebouncedClickListener.canClick(v))
                    {
                        return;
                    }
                    String currentGUID = list.get(position).mId;
                    FedLibController.getInstance().setmSeletedGUID(currentGUID);
                    shareQRImage();
                }
            });

            // Asks the controller to verify the folder's user data. It turns the numeric answer
            // into a permission string, stores it under the short id, and then either shows the
            // not-authorized alert or starts a download.
            holder.itemView.findViewById(R.id.refresh_cards).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!((ApplicationClass) mCurrentActivity.getApplicationContext()).mDebouncedClickListener.canClick(v))
                    {
                        return;
                    }
                    String shortId = list.get(position).mShortID;
                    HashMap<String, Object> userDataInfo = new HashMap<>();
                    // verifyUserData fills userDataInfo. On false the handler stops after a toast,
                    // and no permission is stored.
                    if(!FedLibController.getInstance().verifyUserData(shortId,userDataInfo))
                    {
                        Toast.makeText(mCurrentActivity.getApplicationContext(), "Unable to get user data", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Converts the result to a string with UtilsIPRD.getPermTypeStr and stores it
                    // before branching. Later taps on the card's other buttons then see the new
                    // value.
                    int responsePermission = FedLibController.getInstance().isLoggedInUserAuthorizedToAccessFolder(userDataInfo);
                    mApp.addShortIdPermission(shortId, UtilsIPRD.getPermTypeStr(responsePermission));
                    // Results 0 and 1 refresh the download for the short id and show the red
                    // not-authorized alert with request code 200. Any other result toasts the
                    // short id and starts processDownload with the permission string.
                    if(responsePermission == 0 || responsePermission == 1) {
                        mCurrentActivity.refreshDownload(list.get(position).mShortID);
                        Intent intent = new Intent(mCurrentActivity.getApplicationContext(), PopWindowAlertQR.class);
                        StringBuffer msg = new StringBuffer();
                        msg.append("You are not authorized to access this folder. Please contact the custodian or owner of this folder.");
                        StringBuffer param_color = new StringBuffer();
                        param_color.append("red");
                        intent.putExtra("msg", msg.toString());
                        intent.putExtra("color",param_color.toString());
                        startActivityForResult(intent, 200);
                    }
                    else{
                        Toast.makeText(mCurrentActivity.getApplicationContext(), "Decoded Text " + list.get(position).mShortID, Toast.LENGTH_LONG).show();
                        mCurrentActivity.processDownload(shortId, UtilsIPRD.getPermTypeStr(responsePermission));
                    }
                }
            });

            // Shows the folder's QR code in a pop-up. The selected GUID is stored first because
            // generateQRofCurrentEncounter takes no argument and works from the controller's
            // selection.
            holder.itemView.findViewById(R.id.folderview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!((ApplicationClass) mCurrentActivity.getApplicationContext()).mDebouncedClickListener.canClick(v))
                    {
                        return;
                    }
                    String currentGUID = list.get(position).mId;
                    FedLibController.getInstance().setmSeletedGUID(currentGUID);

                    Bitmap bitmap = FedLibController.getInstance().generateQRofCurrentEncounter();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect. The bytes go
                    // into the intent because a Bitmap is passed between activities as a byte
                    // array here.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    Intent intent = new Intent(mCurrentActivity, PopWindowQRpopUp.class);
                    intent.putExtra("image", byteArray);
                    startActivity(intent);
                }
            });
            // Does the same as tapping the folder view: it shows the QR pop-up for this card's
            // GUID.
            holder.itemView.findViewById(R.id.showReceiptTxt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!((ApplicationClass) mCurrentActivity.getApplicationContext()).mDebouncedClickListener.canClick(v))
                    {
                        return;
                    }
                    String currentGUID = list.get(position).mId;
                    FedLibController.getInstance().setmSeletedGUID(currentGUID);

                    Bitmap bitmap = FedLibController.getInstance().generateQRofCurrentEncounter();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    Intent intent = new Intent(mCurrentActivity, PopWindowQRpopUp.class);
                    intent.putExtra("image", byteArray);
                    startActivity(intent);
                }
            });
            // Called last on every bind. Its body is empty.
            SetEditViewAndDelete(holder, position);
        }

        /**
         * Takes the holder and its position, and does nothing with them.
         */
        void SetEditViewAndDelete(MyViewHolder holder , final int position)
        {
        }

        /**
         * Writes the current QR bitmap to "Receipt.png" through UtilsIPRD, wraps the file in a
         * content URI and opens the system share chooser with the encounter message as text. Any
         * exception is logged and nothing is shown to the user.
         */
        void shareQRImage(){

            Uri uri = null;
            Bitmap bitmap = FedLibController.getInstance().generateQRofCurrentEncounter();
            File receiptFile = UtilsIPRD.writeTestReceipt(mCurrentActivity.getApplicationContext(),"Receipt.png",bitmap);
            String shareMessage = FedLibController.getInstance().getEncounterMessageWithQR();
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND );
                sendIntent.setType("image/png");
                sendIntent.putExtra(Intent.EXTRA_TITLE, "Send Receipt");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Test Receipt");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                // The authority is the package name plus ".fileProvider", and it must match a
                // FileProvider declared for the app or getUriForFile throws. That exception is
                // caught and logged below.
                uri = FileProvider.getUriForFile(mCurrentActivity.getApplicationContext(),
                        mCurrentActivity.getApplication().getPackageName()+".fileProvider", receiptFile);
                // These flags let the receiving app read the file through the content URI without
                // having its own storage permission.
                sendIntent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                Intent shareIntent = Intent.createChooser(sendIntent, null);
                startActivity(shareIntent);
            } catch (Exception e) {
                // Failures only reach the log, so a share that fails leaves no visible trace for
                // the user.
                LOG.info("VM Exception while sending image on " + e.getMessage());}

        }

        /**
         * Reads the size of the list given to the constructor, so rows added to listitems later
         * also count.
         */
        public int getItemCount() {
            return this.list.size();
        }
    }

    /**
     * Uploads the current record first, then every other record not yet uploaded, in parallel. The
     * holder is used at the end to reset the upload buttons. If another call already holds the
     * lock, the upload is skipped, but the finally block still refreshes the state and hides the
     * progress bar.
     */
    private void uploadLockFiles(MyViewHolder holder, String emailId) {
        // One lock for every call, so an upload started while another runs sends nothing.
        ReentrantLock locker = mUploadLock;
        Boolean uploadStarted = true;
        // A cached pool creates as many threads as there are pending tasks, so each remaining
        // record gets its own upload thread.
        ExecutorService es = Executors.newCachedThreadPool();
        List<Callable<Boolean>> list = new ArrayList<>();

            // Runs before tryLock, so it happens even when this call then skips the upload because
            // another one holds the lock.
            FedLibController.getInstance().LockAllDataItems(false);
            try {
                // tryLock does not wait. A second tap while an upload is running falls straight
                // through to finally.
                if (locker.tryLock()) {
                    // Collect the ids of the data records which are not uploaded yet
                    ArrayList<DataItem> dataRecordList = FedLibController.getInstance().getDataRecordList();
                    ArrayList<String> dataIds = new ArrayList<>();
                    // Every record is marked locked while its id is collected, including records
                    // that are later dropped from the list.
                    dataRecordList.forEach(item -> {
                        dataIds.add(item.getID());
                        item.setmLocked(true);
                    });
                    // Removes ids already uploaded, then the current GUID, which is uploaded on
                    // its own first. For example, records A, B and C with current GUID A and
                    // uploaded ids [B] leave dataIds as [C].
                    if (this.mCurrentActivity.uploadedFileIds != null)
                        this.mCurrentActivity.uploadedFileIds.forEach(id -> dataIds.remove(id));
                    if (dataIds.contains(FedLibController.getInstance().getGUID()))
                        dataIds.remove(FedLibController.getInstance().getGUID());

                    // get(0) on an empty person list throws. The catch below reports it, and
                    // finally still hides the progress bar.
                    if (!FedLibController.getInstance().getCurrentPerson().get(0).mUploaded)
                    {
                        // Marked as uploaded before the request, and reset to false below if the
                        // server answers with anything other than 200 or 201.
                        FedLibController.getInstance().setUploadedForRecord(FedLibController.getInstance().getGUID(), true);
                        List<String> listOfdoc = new ArrayList<>();
                        // A null document skips the request entirely and moves on to the remaining
                        // records.
                        byte[] pdfDocument = FedLibController.getInstance().getDocumentsToUpload(FedLibController.getInstance().getGUID());
                        if(pdfDocument != null)
                        {
                            String pdfDocumentBase64 = Base64.encodeToString(pdfDocument, Base64.DEFAULT);
                            listOfdoc.add(pdfDocumentBase64);
                            StringBuffer recordsFailedToUpload = new StringBuffer();
                            StringBuffer jwsSignedDocument = new StringBuffer();
                            // The document is sent as a single Base64 string.
                            // recordsFailedToUpload and jwsSignedDocument are output buffers that
                            // the call may fill.
                            int response = FedLibController.getInstance().uploadEncounterSystemA( listOfdoc, emailId, new ArrayList<>(), recordsFailedToUpload, jwsSignedDocument);
                            if (response != 200 && response != 201) {
                                FedLibController.getInstance().setUploadedForRecord(FedLibController.getInstance().getGUID(), false);
                                String message = "Folder upload failed";
                                // On 401 the text written to recordsFailedToUpload is stored as
                                // the permission for the current short id. The card's later
                                // permission checks read that value.
                                if (response == 401) {
                                    message = "You do not have permission to access this folder. Please contact the custodian or owner";
                                    mApp.addShortIdPermission(FedLibController.getInstance().getShortID(), recordsFailedToUpload.toString());
                                }
                                String toastMessage = message;
                                this.mCurrentActivity.runOnUiThread(()-> Toast.makeText(this.mCurrentActivity.getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show());
                                // The other records are not uploaded when the current record fails
                                return;
                            }
                        }
                    }

                    // Upload the remaining records concurrently
                    dataIds.forEach(id->{
                        // Each task marks its record uploaded, uploads its document and returns
                        // true only when the server answered 200 or 201. A null document leaves
                        // the result false and sends no request.
                        list.add(() -> {
                            Boolean uploaded = false;
                            FedLibController.getInstance().setUploadedForRecord(id, true);
                            List<String> listOfdoc = new ArrayList<>();
                            byte[] pdfDocument = FedLibController.getInstance().getDocumentsToUpload(id);
                            if (pdfDocument != null) {
                                String pdfDocumentBase64 = Base64.encodeToString(pdfDocument, Base64.DEFAULT);
                                listOfdoc.add(pdfDocumentBase64);
                                StringBuffer recordsFailedToUpload = new StringBuffer();
                                ArrayList<String> listOfEncEncoding = new ArrayList<>();
                                StringBuffer jwsSignedDocument = new StringBuffer();
                                // Unlike the current-record call, each task passes its own list
                                // for listOfEncEncoding. None of the buffers is shared between
                                // threads.
                                int resp = FedLibController.getInstance().uploadEncounterSystemA(listOfdoc, emailId, listOfEncEncoding, recordsFailedToUpload, jwsSignedDocument);
                                if (resp != 200 && resp != 201) {
                                    FedLibController.getInstance().setUploadedForRecord(id, false);
                                    if (resp == 401) {
                                        mApp.addShortIdPermission(FedLibController.getInstance().getShortID(), recordsFailedToUpload.toString());
                                        this.mCurrentActivity.runOnUiThread(() -> Toast.makeText(this.mCurrentActivity.getApplicationContext(), "You do not have permission to access this folder. Please contact the custodian or owner", Toast.LENGTH_LONG).show());
                                    } else {
                                        this.mCurrentActivity.runOnUiThread(() -> Toast.makeText(this.mCurrentActivity.getApplicationContext(), "Folder upload failed", Toast.LENGTH_LONG).show());
                                    }
                                } else {
                                    uploaded = true;
                                    // After a successful upload the JWS returned in
                                    // jwsSignedDocument is attached as proof. If that fails the
                                    // uploaded flag is reset to false, but the task still returns
                                    // true.
                                    if (!FedLibController.getInstance().addProofToRecord(id, jwsSignedDocument.toString())) {
                                        Log.e("Proof error", "Jws is null");
                                        FedLibController.getInstance().setUploadedForRecord(id, false);
                                    }
                                }
                            }
                            return uploaded;
                        });
                    });
                    // invokeAll blocks until every task has finished, whether it succeeded or
                    // threw.
                    if (list.size() > 0) {
                        List<Future<Boolean>> futures = es.invokeAll(list);
                        // A task that threw rethrows here and is reported below.
                        for (Future<Boolean> future : futures) {
                            future.get();
                        }
                    }
                }
            } catch (Exception e) {
                this.mCurrentActivity.runOnUiThread(()-> Toast.makeText(this.mCurrentActivity.getApplicationContext(), "Folder upload failed", Toast.LENGTH_LONG).show());
            }
            finally {
                // The lock is held only when tryLock succeeded, so unlock is guarded. That covers
                // calls that skipped the upload and exceptions thrown before the lock was taken.
                if (locker.isHeldByCurrentThread()) {
                    locker.unlock();
                }
                // The UI is refreshed only when the app's active activity class name is contained
                // in the host activity's class name, so a host that is no longer in front is not
                // updated.
                if(this.mApp != null)
                {
                    String currentActName = this.mApp.getActiveActivity().getClass().getName();
                    if(currentActName != null && this.mCurrentActivity.getClass().getName().contains(currentActName)) {
                        this.mCurrentActivity.runOnUiThread(() -> {
                                    // Reloads the uploaded ids for the current short id, so the
                                    // next upload skips them. It also marks every folder entry
                                    // locked, which initializeList would show as "Read Only" on
                                    // its next run.
                                    this.mCurrentActivity.uploadedFileIds = FedLibController.getInstance().getUploadedFilesInFolder(FedLibController.getInstance().getShortID());
                                    patientRegistrationInfo.forEach(item -> {
                                        item.mLocked = true;
                                    });
                                    holder.itemView.findViewById(R.id.btn_upload_all_green).setVisibility(View.INVISIBLE);
                                    holder.itemView.findViewById(R.id.btn_upload_all_gray).setVisibility(View.VISIBLE);
                                }
                        );
                    }
                }
                // Runs on every path, including a failed lock, an early return and an exception,
                // so the bar shown by the click handler is always hidden.
                this.mCurrentActivity.showProgressBar(false);
            }
    }

    /**
     * Builds the card rows before onCreateView needs them and sets the activity title.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the no-argument constructor, patientRegistrationInfo is empty, so the loop never
        // touches the null mCurrentActivity.
        initializeList();
        getActivity().setTitle("File Attachments");
    }

    /**
     * Inflates the card list and uses a vertical LinearLayoutManager. The adapter is attached only
     * when there is at least one card row.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_card, container, false);
        MyRecyclerViewTab = v.findViewById(R.id.cardView);
        MyRecyclerViewTab.setHasFixedSize(true);
        LinearLayoutManager llmTab = new LinearLayoutManager(getActivity());
        llmTab.setOrientation(RecyclerView.VERTICAL);
        // The single & evaluates both sides, but both are plain checks with no side effects. An
        // empty listitems leaves the RecyclerView without an adapter.
        boolean flag = ((listitems.size() > 0) & (MyRecyclerViewTab != null));
        if (flag) {
            MyRecyclerViewTab.setAdapter(new MyAdapterTab(listitems));
        }
        // The layout manager is set even when no adapter was attached.
        MyRecyclerViewTab.setLayoutManager(llmTab);
        return v;
    }

    /**
     * Only calls the superclass and adds no behavior.
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Holds the views of one card layout. Every field is looked up once here, and the adapter
     * reuses them on every bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        public TextView mDate, mEName, mEmail, mFolderCreated, mShortID, mName, mReadWrite;
        public ImageView mCoverImageView;
        public TextView header;
        public ProgressBar progressBar_cyclic;


        public MyViewHolder(final View view) {
            super(view);
            mName = view.findViewById(R.id.username);
            mDate = view.findViewById(R.id.datetime);
            mEName = view.findViewById(R.id.mEName);
            mEmail = view.findViewById(R.id.email);
            mFolderCreated = view.findViewById(R.id.CreatedTime);
            mShortID = view.findViewById(R.id.mShortID);
            mReadWrite = view.findViewById(R.id.ReadWrite);
            mCoverImageView = view.findViewById(R.id.imageView11);
            progressBar_cyclic = view.findViewById(R.id.progressBar_cyclic);
            cardView = view.findViewById(R.id.cardView1);
            // The whole card gets a click listener that does nothing, so taps on it are consumed
            // and only the listeners on inner controls act.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * Leaves mCurrentActivity, mApp and purpose null and patientRegistrationInfo empty. This is
     * the form the framework uses when it recreates the fragment.
     */
    public CardFragmentHome() {
    }

    /**
     * mCurrentActivity must not be null, because its application context is cast to
     * ApplicationClass at the end of this constructor.
     */
    public CardFragmentHome(Home_fltr mCurrentActivity, ArrayList<Result> patientRegistrationInfo,String purpose) {
        this.mCurrentActivity = mCurrentActivity;
        // A null list is replaced by an empty one, so initializeList and uploadLockFiles can
        // iterate without checking for null.
        if(patientRegistrationInfo == null)
            this.patientRegistrationInfo = new ArrayList<Result>();
        else
            this.patientRegistrationInfo = patientRegistrationInfo;
        this.purpose = purpose;
        mApp = (ApplicationClass)mCurrentActivity.getApplicationContext();
    }

    /**
     * Rebuilds listitems from patientRegistrationInfo, one card for each entry and in the same
     * order. Clearing the list first means a second call replaces the cards instead of appending
     * duplicates.
     */
    public void initializeList() {
        this.listitems.clear();
        int i = 0;
        int len = patientRegistrationInfo.size();
        while (i < len) {
            TobeDisplayInCardViewRegistration card = new TobeDisplayInCardViewRegistration();
            try {

                // The Drive account's display name is used only when the entry's email equals the
                // logged-in email, ignoring case. Other cards keep an empty name.
                card.mName = "";
                if (mCurrentActivity.getApplicationContext() != null &&
                        ((ApplicationClass)(mCurrentActivity.getApplicationContext())).mDriveServiceHelper != null) {
                    card.mName = ((ApplicationClass) (mCurrentActivity.getApplicationContext())).mDriveServiceHelper.account.getDisplayName();
                    String loggedInUserEmail = ((ApplicationClass) (mCurrentActivity.getApplicationContext())).getEmailFromApp();
                    if (patientRegistrationInfo.get(i).mEmail.compareToIgnoreCase(loggedInUserEmail) != 0)
                        card.mName = "";
                }
                // mLocked maps to the shown access text: true gives "Read Only", false gives "Read
                // + Write".
                card.mReadWrite = patientRegistrationInfo.get(i).mLocked ? "Read Only" : "Read + Write";
                card.mEName = patientRegistrationInfo.get(i).mName;

                card.mEmail = patientRegistrationInfo.get(i).mEmail;
                card.mTimeStamp = patientRegistrationInfo.get(i).mTimeStamp;
                card.mShortID = patientRegistrationInfo.get(i).mShortID;
                card.mId = patientRegistrationInfo.get(i).mId;
            } catch (Exception e) {
                // An exception while filling one card is printed, and that card is still added
                // with whatever fields were set before the failure.
                e.printStackTrace();
            }
            // Every entry yields exactly one card, so card positions match the indexes in
            // patientRegistrationInfo.
            this.listitems.add(card);
            i++;
        }
    }
}
