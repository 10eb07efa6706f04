/*
 * Shows one card per registration Result in a RecyclerView and wires each card's controls to QR
 * display, receipt sharing, permission lookup, folder refresh and document upload. The constructor
 * stores the hosting ReportActivity and the Result list, onCreate converts them into
 * TobeDisplayInCardViewRegistration items through initializeList, and onCreateView hands those
 * items to MyAdapterTab. Most card actions go through the FedLibController singleton: they first
 * set the selected GUID and then ask it for a QR bitmap or receipt text, so that order matters.
 * Uploads run on a separate thread behind a static ReentrantLock and post their toasts and table
 * reload back to the UI thread. A permission string cached per short ID in ApplicationClass is
 * written by the refresh and upload paths and read before the upload and custodian screens open.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirorel.fedlib.AdverseReactionRecord;
import com.prirorel.fedlib.BarcodeDataRecord;
import com.prirorel.fedlib.DataItem;
import com.prirorel.fedlib.DemographicDataRecord;
import com.prirorel.fedlib.FaceDataRecord;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.ImageDataRecord;
import com.prirorel.fedlib.PhoneDataRecord;
import com.prirorel.fedlib.Proof;
import com.prirorel.fedlib.Result;
import com.prirorel.fedlib.ResultDataRecord;
import com.prirorel.fedlib.TextDataRecord;
import com.prirorel.fedlib.UtilsIPRD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Fragment that lists file-attachment folders as cards; it depends on the ReportActivity passed to
 * its three-argument constructor for uploads, progress display and table reloads.
 */
public class CardFragmentReport extends Fragment{
    /**
     * Application object, set only by the three-argument constructor; the upload's finally block
     * checks it for null before using it.
     */
    ApplicationClass mApp;
    RecyclerView MyRecyclerViewTab;
    /**
     * Card models rebuilt by initializeList; the adapter receives this same list instance, so
     * clearing or refilling it changes what the adapter reads.
     */
    public ArrayList<TobeDisplayInCardViewRegistration> listitems=new ArrayList<TobeDisplayInCardViewRegistration>();
    /**
     * Source results for the cards; after an upload, every entry gets mLocked set to true, which
     * initializeList turns into the "Read" label.
     */
    public ArrayList<Result> patientRegistrationInfo = new ArrayList<>();
    /**
     * Global java.util.logging logger, used only when sharing the receipt fails.
     */
    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    ReportActivity mCurrentActivity = null;
    /**
     * Static, so one lock covers every instance of this fragment, not just the current card or
     * screen.
     */
    private static final ReentrantLock mUploadLock = new ReentrantLock();
    String purpose;
    /**
     * The framework uses this constructor when it re-creates the fragment, and then the activity,
     * result list and application fields keep their default values.
     */
    public CardFragmentReport() {
    }
    /**
     * Suppresses the lint warning for a fragment that has a constructor with arguments.
     */
    @SuppressLint("ValidFragment")
    public CardFragmentReport(ReportActivity activity, ArrayList<Result> info, String purpose)
    {
        mCurrentActivity = activity;
        patientRegistrationInfo = info;
        this.purpose = purpose;
        // The cast needs the application class declared in the manifest to be ApplicationClass;
        // any other class raises a ClassCastException here.
        mApp = (ApplicationClass) activity.getApplicationContext();
    }

    /**
     * Builds the list of cards shown by this fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filled in onCreate so the list is ready before onCreateView decides whether to attach an
        // adapter.
        initializeList();
        getActivity().setTitle("File Attachments");
    }

    /**
     * Create views and assign data to views here
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card, container, false);
        MyRecyclerViewTab = view.findViewById(R.id.cardView);
        // Card height does not depend on adapter contents, so RecyclerView can skip re-measuring
        // itself when items change.
        MyRecyclerViewTab.setHasFixedSize(true);
        LinearLayoutManager lmg = new LinearLayoutManager(getActivity());
        lmg.setOrientation(RecyclerView.VERTICAL);
        // The adapter is attached only when there is at least one card; with an empty list the
        // RecyclerView has no adapter and shows nothing.
        if ((listitems.size()>0)&(MyRecyclerViewTab!=null)) {
            MyRecyclerViewTab.setAdapter(new MyAdapterTab(listitems));
        }
        // The layout manager is set whether or not an adapter was attached.
        MyRecyclerViewTab.setLayoutManager(lmg);
        return view;
    }


    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Binds each card's text, icons and click listeners; it keeps the list reference it was given
     * and reads items by position at click time.
     */
    public class MyAdapterTab extends RecyclerView.Adapter<MyViewHolder> {
        private ArrayList<TobeDisplayInCardViewRegistration> list;
        public MyAdapterTab(ArrayList<TobeDisplayInCardViewRegistration> data) {
            list = data;
        }
        /**
         * Each card is inflated from card_info_registration with a blue bordered background set in
         * code.
         */
        @Override public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_info_registration, parent, false);
            view.setBackgroundResource(R.drawable.rect_blue_border_l);
            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }
        /**
         * Formats the timestamp, chooses which upload icon shows, highlights the logged-in user's
         * own folder and attaches a listener to every control on the card. The click handlers
         * capture the position given at bind time.
         */
        @Override public void onBindViewHolder(MyViewHolder holder, final int position) {
            String date,time = null;
            // mTimeStamp is read as epoch milliseconds; SimpleDateFormat uses the device's default
            // locale and time zone.
            Date d = new Date(list.get(position).mTimeStamp);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
            String dateText = dateFormat.format(d);
            // The pattern has one space between the date and the time, so the split gives two
            // parts: the date part goes to mDate and the hour-minute part follows the
            // folder-created label.
            String [] vals = dateText.split(" ");
            date = vals[0];
            time = vals[1];
            if (vals.length>0) {
                holder.mDate.setText(vals[0]);
            }
            if (vals.length>1) {
                holder.mFolderCreated.setText(getString(R.string.folder_created)+" "+vals[1]);
            }
            else
            {
                holder.mFolderCreated.setText("");
            }
            holder.mEmail.setText(list.get(position).mEmail);
            holder.mReadWrite.setText(list.get(position).mReadWrite);
            holder.mName.setText(list.get(position).mName);
            holder.mEName.setText(list.get(position).mEName);
            // Re-run for every card bind and queries the controller's local-only document check
            // each time. When anything is local-only, the green upload icon shows and the gray one
            // hides; otherwise the reverse. Both branches show the custodian icon.
            if (checkIfAnyRecordsAreJustLocal()) {
                uploadIconVisibility(holder,View.VISIBLE, View.INVISIBLE);
                holder.itemView.findViewById(R.id.custodian_permission).setVisibility(View.VISIBLE);
            }else {
                uploadIconVisibility(holder,View.INVISIBLE, View.VISIBLE);
                holder.itemView.findViewById(R.id.custodian_permission).setVisibility(View.VISIBLE);
            }
            // A card whose email matches the logged-in user's email, ignoring case, gets the
            // highlighted folder background and the controller's avatar image; other cards get the
            // plain folder background and a visible email.
            if(FedLibController.getInstance().getEmail().equalsIgnoreCase(list.get(position).mEmail)) {
               holder.itemView.findViewById(R.id.folderview).setBackgroundResource(R.drawable.hjbo);
                byte[] bytes=FedLibController.getInstance().getFaceImageRegistration();
                Bitmap bitmap = null;

                if (bytes != null) {
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
                holder.mCoverImageView.setImageBitmap(FedLibController.getInstance().getmAvatar());
            }
            else
            {
                holder.mEmail.setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.folderview).setBackgroundResource(R.drawable.hj_blue_new_open_xml);
            }
            // Opens the share-results popup for this card, passing the card's mId as the "GUID"
            // extra.
            holder.itemView.findViewById(R.id.bottomcard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each listener in this adapter starts with the application's debounce check
                    // and ignores a click that canClick rejects.
                    if (!((ApplicationClass) mCurrentActivity.getApplicationContext()).mDebouncedClickListener.canClick(view)) {
                        return;
                    }
                    // Mails this folder's uploaded results to an address the user enters.
                    Intent i = new Intent(mCurrentActivity, PopWindowShareTesrResult.class);
                    i.putExtra("GUID", list.get(position).mId);
                    startActivity(i);

                }
            });
            // Spins the icon, then opens CustodianPermissions with whatever permission string is
            // cached for this card's short ID.
            holder.itemView.findViewById(R.id.custodian_permission).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!((ApplicationClass) mCurrentActivity.getApplicationContext()).mDebouncedClickListener.canClick(view)) {
                        return;
                    }
                    // Start the animation on the UI thread, which owns the view
                    view.post(() -> {
                        // Animate the ImageView using the rotate XML animation
                        ImageView imageView = (ImageView) view;
                        Animation flickerAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
                        imageView.startAnimation(flickerAnimation);
                    });
                    // The cache read here is filled by the refresh button and by a 401 response
                    // during upload.
                    String shortId = list.get(position).mShortID;
                    String perm = mApp.getPermissionForShortId(shortId);
                    Intent i = new Intent(mCurrentActivity, CustodianPermissions.class);
                    i.putExtra("permission", perm);
                    startActivity(i);
                }
            });
            // The selected GUID must be set before shareQRImage, because shareQRImage asks the
            // controller for the QR and message of the current encounter.
            holder.itemView.findViewById(R.id.shareview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!((ApplicationClass) mCurrentActivity.getApplicationContext()).mDebouncedClickListener.canClick(view)) {
                        return;
                    }
                    String id= list.get(position).mId;
                    FedLibController.getInstance().setmSeletedGUID(id);
                    shareQRImage();
                }
            });
            // Checks the user's access to this folder and downloads it. verifyUserData fills the
            // map, the authorization code is cached as a permission string for the short ID, and
            // the branch below is chosen from that code.
            holder.itemView.findViewById(R.id.refresh_cards).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!((ApplicationClass) mCurrentActivity.getApplicationContext()).mDebouncedClickListener.canClick(view)) {
                        return;
                    }
                    String shortId = list.get(position).mShortID;

                    HashMap<String, Object> map = new HashMap<>();
                    boolean ret = FedLibController.getInstance().verifyUserData(shortId, map);
                    // When verifyUserData returns false, only a toast is shown and no permission
                    // is cached.
                    if (!ret) {
                        Toast.makeText(mCurrentActivity.getApplicationContext(), "Unable to get user data", Toast.LENGTH_LONG).show();
                    } else {

                        int retVal = FedLibController.getInstance().isLoggedInUserAuthorizedToAccessFolder(map);
                        mApp.addShortIdPermission(shortId, UtilsIPRD.getPermTypeStr(retVal));
                        // Codes 0 and 1 take the unauthorized path: a download refresh still runs,
                        // the not-authorized message is shown and the Home_fltr screen starts, and
                        // the method returns before the two-argument refresh below.
                        if (retVal == 0 || retVal == 1) {

                            // The progress bar is switched on and off around a call made on the UI
                            // thread, so the two calls bracket only that synchronous
                            // refreshDownload.
                            mCurrentActivity.showProgressBar(true);
                            mCurrentActivity.refreshDownload(list.get(position).mShortID);
                            mCurrentActivity.showProgressBar(false);
                            String msg = "You are not authorized to access this folder. Please contact the custodian or owner of this folder";
                            Toast.makeText(mCurrentActivity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                            Intent i = new Intent(mCurrentActivity.getApplicationContext(), Home_fltr.class);
                            startActivity(i);
                            return;
                        } else {
                            String decodedText = "Decoded Text " + list.get(position).mShortID;
                            Toast.makeText(mCurrentActivity.getApplicationContext(), decodedText, Toast.LENGTH_LONG).show();

                        }

                        // Any other code shows the short ID in a toast and refreshes the download,
                        // passing the permission string for that code.
                        mCurrentActivity.refreshDownload(list.get(position).mShortID, UtilsIPRD.getPermTypeStr(retVal));

                    }

                }
            });
            // Only the debounce check runs; the button does nothing else.
            holder.itemView.findViewById(R.id.btnUnLock).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!((ApplicationClass) mCurrentActivity.getApplicationContext()).mDebouncedClickListener.canClick(view)) {
                        return;
                    }
                 }
            });

            // Starts an upload of the folder's records unless the cached permission for the short
            // ID is "NoPermission" or "ExpiredPermission", compared ignoring case; in those cases
            // a red alert popup opens instead.
            holder.itemView.findViewById(R.id.btn_upload_all_gray).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!((ApplicationClass) mCurrentActivity.getApplicationContext()).mDebouncedClickListener.canClick(view)) {
                        return;
                    }

                    String shortId = list.get(position).mShortID;
                    String perm = mApp.getPermissionForShortId(shortId);
                    if (perm.equalsIgnoreCase("NoPermission") || perm.equalsIgnoreCase("ExpiredPermission")) {
                        final String issue = "You are not authorized to access this folder. Please contact the custodian or owner of this folder.";
                        StringBuffer msg = new StringBuffer().append(issue);
                        StringBuffer color = new StringBuffer().append("red");
                        Intent i = new Intent(mCurrentActivity.getApplicationContext(), PopWindowAlertQR.class);
                        i.putExtra("msg", msg.toString());
                        i.putExtra("color", color.toString());
                        startActivity(i);
                        return;
                    }
                    mCurrentActivity.showProgressBar(true);

                    // The AsyncTask runnable only starts a new thread and returns, so the upload
                    // itself runs on that plain thread and not on the AsyncTask executor.
                    AsyncTask.execute(() -> {
                        Thread backgroundThread = new Thread(() -> {
                            // The email is read from the card list when the thread runs and is
                            // passed to every upload call.
                            String email = list.get(position).mEmail;
                            uploadLockFiles(holder, email);
                        });
                        backgroundThread.start();
                    });

                    // The icons switch to gray right away while the upload is still running;
                    // uploadLockFiles applies the same state again on the UI thread when it
                    // finishes.
                    holder.itemView.findViewById(R.id.btn_upload_all_green).setVisibility(android.view.View.INVISIBLE);
                    holder.itemView.findViewById(R.id.btn_upload_all_gray).setVisibility(android.view.View.VISIBLE);


                }
            });

            // Same permission check and upload start as the gray button, with the email also
            // printed to standard output.
            holder.itemView.findViewById(R.id.btn_upload_all_green).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!((ApplicationClass) mCurrentActivity.getApplicationContext()).mDebouncedClickListener.canClick(view)) {
                        return;
                    }
                    String shortId = list.get(position).mShortID;
                    String perm = mApp.getPermissionForShortId(shortId);
                    if (perm.equalsIgnoreCase("NoPermission") || perm.equalsIgnoreCase("ExpiredPermission")) {
                        final String issue = "You are not authorized to access this folder. Please contact the custodian or owner of this folder.";
                        StringBuffer msg = new StringBuffer().append(issue);
                        StringBuffer color = new StringBuffer().append("red");
                        Intent i = new Intent(mCurrentActivity.getApplicationContext(), PopWindowAlertQR.class);
                        i.putExtra("msg", msg.toString());
                        i.putExtra("color", color.toString());
                        startActivity(i);
                        return;
                    }
                    mCurrentActivity.showProgressBar(true);
                                AsyncTask.execute(() -> {
                                    Thread backgroundThread = new Thread(() -> {
                                String email = list.get(position).mEmail;
                                        System.out.println("email >> >>>>"+ email);
                                uploadLockFiles(holder, email);
                            });
                                    backgroundThread.start();
                        });
                        holder.itemView.findViewById(R.id.btn_upload_all_green).setVisibility(android.view.View.INVISIBLE);
                        holder.itemView.findViewById(R.id.btn_upload_all_gray).setVisibility(android.view.View.VISIBLE);
                        return;


                }
            });
            // Makes this card's GUID the selected one, renders the current encounter's QR,
            // compresses it to PNG and passes the bytes to PopWindowQRpopUp in the "image" extra.
            holder.itemView.findViewById(R.id.folderview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!((ApplicationClass) mCurrentActivity.getApplicationContext()).mDebouncedClickListener.canClick(view)) {
                        return;
                    }
                    String id = list.get(position).mId;
                    FedLibController.getInstance().setmSeletedGUID(id);
                    Bitmap bitmap = FedLibController.getInstance().generateQRofCurrentEncounter();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    Intent i = new Intent(mCurrentActivity, PopWindowQRpopUp.class);
                    i.putExtra("image", byteArray);
                    startActivity(i);
                }
            });
            // Opens the same QR popup as the folder icon, using the same steps.
            holder.itemView.findViewById(R.id.showReceiptTxt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!((ApplicationClass) mCurrentActivity.getApplicationContext()).mDebouncedClickListener.canClick(view)) {
                        return;
                    }
                    String id = list.get(position).mId;
                    FedLibController.getInstance().setmSeletedGUID(id);
                    Bitmap bitmap=FedLibController.getInstance().generateQRofCurrentEncounter();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    Intent i = new Intent(mCurrentActivity, PopWindowQRpopUp.class);
                    i.putExtra("image", byteArray);
                    startActivity(i);
                }
            });
            // Has an empty body, so this call changes nothing.
            SetEditViewAndDelete(holder, position);
        }
        /**
         * The first visibility applies to the green upload icon and the second to the gray one,
         * whatever the parameter names say.
         */
        private void uploadIconVisibility(MyViewHolder holder, int visible, int gone) {
            holder.itemView.findViewById(R.id.btn_upload_all_green).setVisibility(visible);
            holder.itemView.findViewById(R.id.btn_upload_all_gray).setVisibility(gone);
        }
        /**
         * Writes the current encounter's QR to Receipt.png, then opens a share chooser with the
         * PNG as the stream and the encounter message as text.
         */
        void shareQRImage() {
            Bitmap bitmap = FedLibController.getInstance().generateQRofCurrentEncounter();
            File img = UtilsIPRD.writeTestReceipt(mCurrentActivity.getApplicationContext(), "Receipt.png",  bitmap);
            String receiptText = FedLibController.getInstance().getEncounterMessageWithQR();
            try {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/png");

                shareIntent.putExtra(Intent.EXTRA_TITLE, "Send Receipt");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Test Receipt");
                shareIntent.putExtra(Intent.EXTRA_TEXT, receiptText);

                // The authority is the package name plus ".fileProvider" and must match a provider
                // declared in the manifest; getUriForFile throws when the file lies outside that
                // provider's configured paths. The catch below logs the exception and no chooser
                // opens.
                Uri uri = FileProvider.getUriForFile(mCurrentActivity.getApplicationContext(),
                        mCurrentActivity.getApplication().getPackageName() + ".fileProvider", img);
                // Read and write grants let the receiving app open the content URI without storage
                // permission.
                shareIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                Intent chooser = Intent.createChooser(shareIntent, null);

                startActivity(chooser);
            } catch (Exception e) {
                LOG.info("VM Exception while sending image on " + e.getMessage());
            }

        }

        /**
         * The list passed to the constructor sets the item count.
         */
        @Override
        public int getItemCount() {
            return list.size();
        }
        void SetEditViewAndDelete(MyViewHolder holder, final int position) {

        }

    }
    /**
     * Looks up the card's views once per holder so onBindViewHolder can set them without repeated
     * searches.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView mName, mDate, mEName, mEmail,mFolderCreated,mShortID,header,mReadWrite;
        public ImageView mCoverImageView,btn_upload_all_green;
        private CardView cardView;

        public MyViewHolder(View v) {
            super(v);
            mName = v.findViewById(R.id.username);
            mDate = v.findViewById(R.id.datetime);
            mEName = v.findViewById(R.id.mEName);
            mEmail = v.findViewById(R.id.email);
            mFolderCreated = v.findViewById(R.id.CreatedTime);
            mShortID = v.findViewById(R.id.mShortID);
            mReadWrite = v.findViewById(R.id.ReadWrite);
            mCoverImageView = v.findViewById(R.id.imageView11);
            cardView =  v.findViewById(R.id.cardView1);
            btn_upload_all_green = v.findViewById(R.id.btn_upload_all_green);
            // This listener does nothing, and onBindViewHolder replaces it, since a view holds
            // only one OnClickListener.
            btn_upload_all_green.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

        }
    }

    /**
     * Returns true as soon as the current GUID or any record in the controller's data list has
     * local-only documents, and false only after checking them all. The search-duration log is
     * written only on the false path.
     */
    private boolean checkIfAnyRecordsAreJustLocal() {
        long searchStart = UtilsIPRD.getCurrentDateEpoch();
        if (FedLibController.getInstance().anyLocalOnlyDocs(FedLibController.getInstance().getGUID())) {
            Log.i("Has local docs", FedLibController.getInstance().getGUID());
            return true;
        }
        for (DataItem dataRec: FedLibController.getInstance().getDataRecordList()) {
            if (FedLibController.getInstance().anyLocalOnlyDocs(dataRec.getID())) {
                Log.i("Has local docs", dataRec.getID());
                if (dataRec.getmSubject() != null) {
                    Log.i("Has local docs", dataRec.getmSubject());
                }
                return true;
            }
        }

        long searchEnd = UtilsIPRD.getCurrentDateEpoch();
        Log.i("Check if local recs", "Time to search DB for local records" + Long.toString(searchEnd - searchStart));
        return false;
    }

    /**
     * Runs on a background thread. Uploads the current person's record, then every other record
     * not yet uploaded, and finally refreshes the table and upload buttons on the UI thread.
     * An exception is reported as a failed upload, and the finally block always calls
     * showProgressBar(false).
     */
    private void uploadLockFiles(MyViewHolder holder, String email) {
        // Stays unset unless the lock is acquired and the pending uploads are checked.
        Boolean allUploaded;
        // One lock for every call, so an upload started while another runs sends nothing.
        ReentrantLock lock = mUploadLock;

        // Runs before the lock is tried, so it happens even when another upload already holds the
        // lock.
        FedLibController.getInstance().LockAllDataItems(false);
        try {

            // tryLock returns at once instead of waiting. When it fails the body is skipped with
            // no toast, but the finally block still reloads the table and hides the progress bar.
            if (lock.tryLock()) {
                ArrayList<DataItem> dataList = FedLibController.getInstance().getDataRecordList();
                ArrayList<String> pendingGuids = new ArrayList<>();
                // Every record is marked locked in memory, while only those not flagged as
                // uploaded become pending.
                for (DataItem rec: dataList) {
                    if (!rec.getUploaded()) {
                        pendingGuids.add(rec.getID());
                    }
                    rec.setmLocked(true);
                }
                // IDs the activity already lists as uploaded are dropped; ArrayList.remove(Object)
                // removes only the first match of each.
                for (String rec: mCurrentActivity.getUploadedFileIds()) {
                    pendingGuids.remove(rec);
                }
                // The current person's GUID is removed because that record is uploaded on its own
                // below, before the others.
                if (pendingGuids.contains(FedLibController.getInstance().getGUID())) {
                    pendingGuids.remove(FedLibController.getInstance().getGUID());
                }

                // Requires getCurrentPerson to return at least one entry; an empty list throws
                // here and ends in the catch block below.
                if (!FedLibController.getInstance().getCurrentPerson().get(0).mUploaded) {
                    // The record is flagged as uploaded before the call and set back to false when
                    // the status is anything but 200 or 201.
                    FedLibController.getInstance().setUploadedForRecord(FedLibController.getInstance().getGUID(), true);
                    byte[] bytes = FedLibController.getInstance().getDocumentsToUpload(FedLibController.getInstance().getGUID());
                    if (bytes != null) {
                        List<String> base64Docs = new ArrayList<>();
                        base64Docs.add(Base64.encodeToString(bytes, Base64.DEFAULT));

                        StringBuffer recordsFailedToUpload = new StringBuffer();
                        StringBuffer jws = new StringBuffer();
                        // An empty file-ID list is passed here. The two buffers are filled by the
                        // call: recordsFailedToUpload supplies the permission text on a 401 and
                        // jws supplies a proof string.
                        int ret = FedLibController.getInstance().uploadEncounterSystemA(base64Docs, email, new ArrayList<>(), recordsFailedToUpload, jws);
                        if (ret != 200 && ret != 201) {
                            FedLibController.getInstance().setUploadedForRecord(FedLibController.getInstance().getGUID(), false);
                            String displayMsg = "Folder upload failed";
                            if (ret == 401)
                            {
                                displayMsg = "You do not have permission to access this folder. Please contact the custodian or owner";
                                // On a 401, the text written into recordsFailedToUpload is
                                // stored as the permission for the current short ID. The upload
                                // buttons read that value back before allowing another upload.
                                mApp.addShortIdPermission(FedLibController.getInstance().getShortID(), recordsFailedToUpload.toString());
                            }
                            String finalDisplayMsg = displayMsg;
                            mCurrentActivity.runOnUiThread(() -> Toast.makeText(mCurrentActivity.getApplicationContext(), finalDisplayMsg, Toast.LENGTH_LONG).show());
                            // This return also skips every pending record, so no other uploads
                            // start after the main record fails; the finally block still runs.
                            return;
                        }

                    }
                }
                // A cached pool can start a thread for each task, so all pending records can
                // upload at once.
                ExecutorService executor = Executors.newCachedThreadPool();
                List<Callable<Boolean>> tasks = new ArrayList<>();
                pendingGuids.forEach(guid -> {
                    tasks.add(() -> {
                        Boolean executeStatus = false;
                        // Each task loads its record, flags it uploaded, and uploads its documents
                        // with its own buffers. It returns true only on a 200 or 201 status. After
                        // a success, the JWS is attached as the record's proof, and if that fails
                        // the uploaded flag is set back to false while the task still returns
                        // true.
                        FedLibController.getInstance().fetchResultDataRecordByID(guid);
                            FedLibController.getInstance().setUploadedForRecord(guid, true);
                            byte[] bytes = FedLibController.getInstance().getDocumentsToUpload(guid);
                        if (bytes != null) {
                            List<String> base64Docs = new ArrayList<>();
                            base64Docs.add(Base64.encodeToString(bytes, Base64.DEFAULT));
                            ArrayList<String> fileIdList = new ArrayList<>();
                            StringBuffer recordsFailedToUpload = new StringBuffer();
                            StringBuffer jws = new StringBuffer();

                            int ret = FedLibController.getInstance().uploadEncounterSystemA(base64Docs, email, fileIdList, recordsFailedToUpload, jws);
                            if (ret != 200 && ret != 201) {
                                FedLibController.getInstance().setUploadedForRecord(guid, false);
                                String displayMsg;
                                if (ret == 401) {
                                    // Same 401 handling as the main record: the
                                    // recordsFailedToUpload text becomes the cached permission
                                    // for the current short ID.
                                    mApp.addShortIdPermission(FedLibController.getInstance().getShortID(), recordsFailedToUpload.toString());
                                    displayMsg = "You do not have permission to access this folder. Please contact the custodian or owner";
                                } else {
                                    displayMsg = "Folder upload failed";
                                }
                                mCurrentActivity.runOnUiThread(() -> Toast.makeText(mCurrentActivity.getApplicationContext(), displayMsg, Toast.LENGTH_LONG).show());

                            } else {
                                executeStatus = true;
                                if (!FedLibController.getInstance().addProofToRecord(guid, jws.toString())) {
                                    Log.e("Proof error", "Jws is null");
                                    FedLibController.getInstance().setUploadedForRecord(guid, false);
                                }
                            }
                         }
                            return executeStatus;
                      });
                });
                // invokeAll blocks until every task has finished; a task's exception comes back
                // from Future.get wrapped in an ExecutionException and lands in the catch block.
                List<Future<Boolean>> futures = executor.invokeAll(tasks);
                // With no pending records the loop has nothing to check, so the result stays true
                // and "Successfully Uploaded" is shown. Example: with three tasks where the second
                // returns false, the loop stops at index 1 and "Fails To Upload" is shown.
                allUploaded = true;
                for (int i =0; i < futures.size(); i++) {
                    if (!futures.get(i).get()) {
                        allUploaded = false;
                        break;
                    }
                }

                // Runs on a background thread, so the toast is posted to the UI thread
                boolean uploadResult = allUploaded;
                mCurrentActivity.runOnUiThread(() -> Toast.makeText(mCurrentActivity, uploadResult ? "Successfully Uploaded" : "Fails To Upload", Toast.LENGTH_SHORT).show());
            }
        } catch (Exception final_error) {
            // The user is told; the UI is refreshed in finally
            mCurrentActivity.runOnUiThread(() -> Toast.makeText(mCurrentActivity, "Fails To Upload", Toast.LENGTH_SHORT).show());
        }
        finally {
            // This block runs when tryLock failed too; unlocking a ReentrantLock this thread does
            // not hold would throw IllegalMonitorStateException.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
            // The UI refresh is posted only when the active activity's class name is contained in
            // this fragment's activity class name, so a screen that has moved on is not reloaded.
            if (mApp != null && mApp.getActiveActivity() != null) {
                String currentActivityName = mApp.getActiveActivity().getClass().getName();
                if (currentActivityName != null) {
                    if (mCurrentActivity.getClass().getName().contains(currentActivityName)) {
                        mCurrentActivity.runOnUiThread(() -> {
                            // Reloads the uploaded-file list for the current short ID and marks
                            // every result locked before reloadTable, so rebuilt cards show
                            // "Read".
                            mCurrentActivity.uploadedFileIds = FedLibController.getInstance().getUploadedFilesInFolder(FedLibController.getInstance().getShortID());
                            patientRegistrationInfo.forEach(result -> result.mLocked = true);
                            mCurrentActivity.reloadTable();
                            holder.itemView.findViewById(R.id.btn_upload_all_green).setVisibility(android.view.View.INVISIBLE);
                            holder.itemView.findViewById(R.id.btn_upload_all_gray).setVisibility(android.view.View.VISIBLE);
                        });
                            }
                }
            }
            mCurrentActivity.showProgressBar(false);
        }
    }

    /**
     * For each supported record type, serializes the record's fields (private ones included,
     * because of the visibility setting), gets back JSON with a proof from
     * generateVaccineCertificate, and saves it through that type's update or add call. An item
     * matching none of the listed types is left unchanged.
     */
    void updateDataItem(DataItem item) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        if (item instanceof PhoneDataRecord) {
            PhoneDataRecord phoneRecord = (PhoneDataRecord) item;
            try {
                String jsonString = objectMapper.writeValueAsString(phoneRecord);
                String addProofString = FedLibController.getInstance().generateVaccineCertificate(jsonString);
                phoneRecord.setProof(getProofFromString(addProofString));
                FedLibController.getInstance().updatePhoneDataRecord(phoneRecord);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

        } else if (item instanceof TextDataRecord) {
            TextDataRecord textRecord = (TextDataRecord) item;
            try {
            String jsonString = null;
                jsonString = objectMapper.writeValueAsString(textRecord);
                String addProofString = FedLibController.getInstance().generateVaccineCertificate(jsonString);
                textRecord.setProof(getProofFromString(addProofString));
                FedLibController.getInstance().updateTextDataRecord(textRecord);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

        } else if (item instanceof AdverseReactionRecord) {
            // Unlike the other types, the returned JSON is turned into a new AdverseReactionRecord
            // through fromMap and added, instead of a proof being set on the original object.
            AdverseReactionRecord adverseRecord = (AdverseReactionRecord) item;
            try {
                String jsonString = null;
                jsonString = objectMapper.writeValueAsString(adverseRecord);
                String addProofString = FedLibController.getInstance().generateVaccineCertificate(jsonString);
                // Unknown properties are ignored so extra keys in the returned JSON do not fail
                // the map read.
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                Map<String, Object> adverseMap = objectMapper.readValue(addProofString, new TypeReference<Map<String, Object>>(){});
                AdverseReactionRecord adverseRe = new AdverseReactionRecord();
                adverseRe.fromMap(adverseMap);
                FedLibController.getInstance().addAdverseEventRecord(adverseRe, false);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

        } else if (item instanceof DemographicDataRecord) {
            // Demographic records are saved through addDemographicRecord with false rather than an
            // update method.
            DemographicDataRecord demographicRecord = (DemographicDataRecord) item;
            try {
                String jsonString = objectMapper.writeValueAsString(demographicRecord);
                String addProofString = FedLibController.getInstance().generateVaccineCertificate(jsonString);
                demographicRecord.setProof(getProofFromString(addProofString));
                FedLibController.getInstance().addDemographicRecord(demographicRecord, false);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        } else if (item instanceof ResultDataRecord) {
            ResultDataRecord resultRecord = (ResultDataRecord) item;
            try {
                String jsonString = objectMapper.writeValueAsString(resultRecord);
                String addProofString = FedLibController.getInstance().generateVaccineCertificate(jsonString);
                resultRecord.setProof(getProofFromString(addProofString));
                FedLibController.getInstance().updateResultDataRecord(resultRecord);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        } else if (item instanceof BarcodeDataRecord) {
            BarcodeDataRecord barcodeRecord = (BarcodeDataRecord) item;

            try {
                String jsonString = objectMapper.writeValueAsString(barcodeRecord);
                String addProofString = FedLibController.getInstance().generateVaccineCertificate(jsonString);
                barcodeRecord.setProof(getProofFromString(addProofString));
                FedLibController.getInstance().updateBarCodeDataRecord(barcodeRecord);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        } else if (item instanceof FaceDataRecord) {
            // Face and image records are serialized from asMap() instead of their fields, and
            // their catch blocks take any Exception, not just JSON errors.
            FaceDataRecord faceDataRecord = (FaceDataRecord) item;
            try {
                String jsonString = objectMapper.writeValueAsString(faceDataRecord.asMap());
                String addProofString = FedLibController.getInstance().generateVaccineCertificate(jsonString);
                System.out.println("faceDataRecordString 1 >>>>>>: " + jsonString);
                System.out.println("faceStringWithProof 2 >>>>>>: " + addProofString);
                faceDataRecord.setProof(getProofFromString(addProofString));
                FedLibController.getInstance().updateFaceDataRecord(faceDataRecord);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (item instanceof ImageDataRecord) {
            ImageDataRecord imageDataRecord = (ImageDataRecord) item;
            try {
                String jsonString = objectMapper.writeValueAsString(imageDataRecord.asMap());
                String addProofString = FedLibController.getInstance().generateVaccineCertificate(jsonString);
                imageDataRecord.setProof(getProofFromString(addProofString));
                FedLibController.getInstance().updateImageDataRecord(imageDataRecord);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Reads the JSON into a map, writes the "proof" entry back to JSON and binds that to Proof,
     * ignoring unknown properties. It returns null when parsing fails; a missing "proof" key is
     * written as the JSON literal null, which Jackson reads back as a null Proof.
     */
    Proof getProofFromString(String addProofString) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        Proof proof = null;
        try {
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            Map<String, Object> newMap = objectMapper.readValue(addProofString, new TypeReference<Map<String, Object>>(){});
            String proofJson =  objectMapper.writeValueAsString(newMap.get("proof"));
            proof = objectMapper.readValue(proofJson, Proof.class);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return proof;
    }
    /**
     * Adds base64 documents to base64Files: first the current person's, if that record is not yet
     * uploaded, then those of entry i. One call can therefore add zero, one or two strings, and i
     * must be a valid index into data.
     */
    private void docToUpload(List<PatientsRecord> data, int i, List<String> base64Files) {
        if (!FedLibController.getInstance().getCurrentPerson().get(0).mUploaded) {
                byte[] bytes = FedLibController.getInstance().getDocumentsToUpload(FedLibController.getInstance().getGUID());
                if (bytes != null) {
                base64Files.add(Base64.encodeToString(bytes, Base64.DEFAULT));
                }
        }
        byte[] bytes = FedLibController.getInstance().getDocumentsToUpload(data.get(i).guid);
        if (bytes != null) {
            base64Files.add(Base64.encodeToString(bytes, Base64.DEFAULT));
        }
    }
    /**
     * Rebuilds listitems with one card per result, in the same order. A card is added even if an
     * exception interrupts its setup, keeping whatever fields were set before the exception.
     */
    public void initializeList()
    {
        listitems.clear();
        for(int i = 0; i<patientRegistrationInfo.size(); i++) {
            TobeDisplayInCardViewRegistration card = new TobeDisplayInCardViewRegistration();
            try {
                card.mName = "";
                   // The Drive account's display name is used only when a drive helper exists and
                   // the result's email equals the app's email, ignoring case; every other card
                   // gets an empty name.
                   if (mCurrentActivity.getApplicationContext() != null && ((ApplicationClass) mCurrentActivity.getApplicationContext()).mDriveServiceHelper != null) {
                        card.mName = ((ApplicationClass) mCurrentActivity.getApplicationContext()).mDriveServiceHelper.account.getDisplayName();
                        String user = ((ApplicationClass)mCurrentActivity.getApplicationContext()).getEmailFromApp();
                        if (patientRegistrationInfo.get(i).mEmail.compareToIgnoreCase(user) != 0) {
                            card.mName = "";
                        }
                     }
                // Locked results show "Read" and unlocked ones show "Read + Write".
                card.mReadWrite = patientRegistrationInfo.get(i).mLocked ? "Read" : "Read + Write";
                card.mEName = patientRegistrationInfo.get(i).mName;
                card.mEmail = patientRegistrationInfo.get(i).mEmail;
                card.mTimeStamp = patientRegistrationInfo.get(i).mTimeStamp;
                card.mShortID = patientRegistrationInfo.get(i).mShortID;
                card.mId = patientRegistrationInfo.get(i).mId;
            } catch (Exception e) {
                e.printStackTrace();
            }
            listitems.add(card);
        }
    }
}
