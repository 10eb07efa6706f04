/*
 * Shows a list of patient records as expandable accordion cards in a RecyclerView, newest first,
 * and lets the user delete, edit, view and verify each record. The constructor sorts the shared
 * PatientsRecord list in place, and onBindViewHolder resets each recycled card before turning on
 * the controls that fit the record's DATA_TYPE. For that, it fetches the full DataItem by guid
 * from the FedLibController singleton. VersionVH registers its click listeners once and finds the
 * current record through getAdapterPosition on every click. Those listeners open popup activities
 * through reportActivity, or verify a record on a worker thread and post the outcome back to the
 * UI thread. The listeners write expandable and isVerified back into the list elements, and the
 * next bind reads them, so that state survives holder recycling.
 */
package com.prirorel.federatedid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirorel.fedlib.AdverseReactionRecord;
import com.prirorel.fedlib.BarcodeDataRecord;
import com.prirorel.fedlib.DATA_TYPE;
import com.prirorel.fedlib.DataItem;
import com.prirorel.fedlib.DemographicDataRecord;
import com.prirorel.fedlib.FaceDataRecord;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.ImageDataRecord;
import com.prirorel.fedlib.PhoneDataRecord;
import com.prirorel.fedlib.ReadingType;
import com.prirorel.fedlib.ResultDataRecord;
import com.prirorel.fedlib.TextDataRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Binds one report_accordian_card per PatientsRecord. The list's elements, not the holders, carry
 * per-row UI state (expansion and verified flag). Holders are reused for different positions, so
 * anything a listener changes on a view lasts only until that holder is bound again.
 */
public class ReportAccordianAdapter extends RecyclerView.Adapter<ReportAccordianAdapter.VersionVH> {

    /**
     * Uses the JDK global java.util.logging logger, so these timing messages go through java
     * logging, while the android Log calls elsewhere in the class write tagged lines to logcat
     * directly.
     */
    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    /**
     * The same list object the caller passed in; the constructor sorts it in place, bind reads it
     * by adapter position, and click handlers flip expandable and isVerified on its elements.
     */
    List<PatientsRecord> patientRecList;
    /**
     * Host activity used as the Context for every Intent, as the target of startActivityForResult
     * so popup results return to it, for runOnUiThread from worker threads, and as the source of
     * the ApplicationClass whose mDebouncedClickListener filters repeated taps.
     */
    ReportActivity reportActivity;
    /**
     * The request code for every startActivityForResult call here.
     */
    private static final int REQUEST_CODE = 200;
    List<String> uploadedFileIds;
    /**
     * Sorts by mEpochTime descending by comparing the second element to the first. For example,
     * epochs 100, 300 and 200 become 300, 200, 100. An empty list skips the sort. The list itself
     * must not be null because size() is called on it, and each record's mEpochTime must be
     * non-null because compareTo is called on it.
     */
    public ReportAccordianAdapter(List<PatientsRecord> patientRecList, ReportActivity reportActivity, List<String> uploadedFileIds) {
        if (patientRecList.size() > 0 ) {
            //Sort descending order
            patientRecList.sort((patientsRecord, t1) -> t1.getmEpochTime().compareTo(patientsRecord.getmEpochTime()));
        }
        this.patientRecList = patientRecList;
        this.reportActivity = reportActivity;
        this.uploadedFileIds = uploadedFileIds;
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches item views itself. Each call
     * builds a fresh VersionVH whose constructor wires all listeners, so listeners exist once per
     * holder, not once per bind.
     */
    @NonNull
    @Override
    public VersionVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_accordian_card, parent, false);
        return new VersionVH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VersionVH holder, int position) {
        // Each display field and its matching EditText get the same text, so entering edit mode
        // starts from the record's current values rather than from the previous record shown in
        // this holder.
        PatientsRecord patientsRecord = patientRecList.get(position);
        holder.codeNameTxt.setText(patientsRecord.subject);
        holder.clinic_name.setText(patientsRecord.clinic_name);
        holder.headTxt.setText(patientsRecord.heading);
        holder.headTxtEdit.setText(patientsRecord.heading);
        holder.datetime.setText(patientsRecord.datetime);
        holder.subjectTxt.setText(patientsRecord.content);
        holder.subjectTxtEdit.setText(patientsRecord.content);
        holder.vaccineNameBarcode.setText(patientsRecord.mVaccineName_barcode);
        holder.vaccineNameBarcodeEdit.setText(patientsRecord.mVaccineName_barcode);

        // Expansion state lives on the record, so scrolling a card away and back keeps it open or
        // closed. The header click listener flips this flag and requests a rebind.
        final boolean isExpandable = patientRecList.get(position).expandable;
        holder.detailsLayout.setVisibility(isExpandable ? View.VISIBLE : View.GONE);
        // Holders are recycled, so every optional control is hidden, both images are cleared and
        // the row is back in display mode before the type branch below turns on only what this
        // record needs. Without this, a row would keep buttons, pictures or the edit or image-view
        // state of the record it showed before.
        holder.headTxt.setVisibility(View.VISIBLE);
        holder.headTxtEdit.setVisibility(View.INVISIBLE);
        holder.subjectTxt.setVisibility(View.VISIBLE);
        holder.subjectTxtEdit.setVisibility(View.INVISIBLE);
        holder.vaccineNameBarcode.setVisibility(View.VISIBLE);
        holder.doneButton.setVisibility(View.INVISIBLE);
        holder.radioButtonN.setEnabled(false);
        holder.radioButtonP.setEnabled(false);
        holder.radioButtonN.setVisibility(View.INVISIBLE);
        holder.radioButtonP.setVisibility(View.INVISIBLE);
        holder.imageReport.setVisibility(View.INVISIBLE);
        holder.btnView.setVisibility(View.INVISIBLE);
        holder.btnVerify.setVisibility(View.INVISIBLE);
        holder.compareFace.setVisibility(View.VISIBLE);
        holder.imageReport.setImageBitmap(null);
        holder.barCodeImage.setImageBitmap(null);
        holder.barCodeImage.setVisibility(View.INVISIBLE);
        holder.vaccineNameBarcodeEdit.setVisibility(View.INVISIBLE);
        holder.compareFace.setVisibility(View.INVISIBLE);
        // Exactly one branch below runs per record, chosen by dataRecToBeDisplay. Each branch
        // fetches the stored DataItem by guid and, in most cases, shows btnVerify only when
        // getUploaded() is true. A type not listed keeps every optional control hidden by the
        // reset above.
        if(patientsRecord.dataRecToBeDisplay == DATA_TYPE.ResultDataRecord) {
            holder.radioButtonN.setVisibility(View.VISIBLE);
            holder.radioButtonP.setVisibility(View.VISIBLE);
            holder.compareFace.setVisibility(View.INVISIBLE);
            // isRadioSelected is a Boolean that may be null. Null and false both check the
            // negative button, and only an explicit true checks the positive one. The radios stay
            // disabled here and are enabled only by the edit button.
            if (patientsRecord.isRadioSelected != null && patientsRecord.isRadioSelected) {
                holder.radioButtonP.setChecked(true);
            } else {
                holder.radioButtonN.setChecked(true);
            }

            // The lookup result is dereferenced without a check, so a record must exist in
            // FedLibController for every guid in the list. Each bind performs this fetch again, so
            // upload state set elsewhere shows up on the next bind.
            DataItem resultDataRecord = FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(position).guid);
            if (resultDataRecord.getUploaded()) {
                holder.btnVerify.setVisibility(View.VISIBLE);
            }
            holder.accordian_rec_icon.setImageResource(R.drawable.report_24);
        } else if(patientsRecord.dataRecToBeDisplay == DATA_TYPE.ImageDataRecord) {
            // Hiding edit here combines with the lock block below, which skips re-showing edit for
            // ImageDataRecord, so image rows never get an edit button from bind.
            holder.btnEdit.setVisibility(View.INVISIBLE);
            holder.btnView.setVisibility(View.VISIBLE);
            holder.imageReport.setVisibility(View.VISIBLE);

            DataItem resultDataRecord = FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(position).guid);
            if (resultDataRecord.getUploaded()) {
                holder.btnVerify.setVisibility(View.VISIBLE);
            }

            // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, and
            // setImageBitmap(null) leaves the view empty, so a missing or unreadable image shows a
            // blank area rather than failing.
            Bitmap bm = null;
            if (resultDataRecord.getmImage() != null) {
                bm = BitmapFactory.decodeByteArray(resultDataRecord.getmImage(), 0, resultDataRecord.getmImage().length);
            }

            holder.imageReport.setImageBitmap(bm);
            holder.accordian_rec_icon.setImageResource(R.drawable.photo_camera_24);
        } else if(patientsRecord.dataRecToBeDisplay == DATA_TYPE.TextDataRecord) {
            holder.accordian_rec_icon.setImageResource(R.drawable.notes_24);

            DataItem resultDataRecord = FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(position).guid);
            if (resultDataRecord.getUploaded()) {
                holder.btnVerify.setVisibility(View.VISIBLE);
            }

            // The fetched item is cast to TextDataRecord, so the stored record for this guid must
            // be of that class or the cast throws. Keeping it on the holder lets the edit and view
            // listeners serialize this same object later.
            holder.txtRecord = (TextDataRecord) resultDataRecord;
            // An unlocked text record shows edit here, but the lock block further down has the
            // final say, based on the list record's isLocked.
            if(holder.txtRecord.getmLocked() == false) {
                holder.btnEdit.setVisibility(View.VISIBLE);
            }
            // The subject is compared without regard to case, so "temperature" or "TEMPERATURE"
            // also swaps the notes icon for the thermometer icon.
            if (resultDataRecord.getmSubject().equalsIgnoreCase("Temperature")) {
                holder.accordian_rec_icon.setImageResource(R.drawable.thermometer_accor);
            }
        } else if(patientsRecord.dataRecToBeDisplay == DATA_TYPE.PhoneDataRecord) {
            holder.accordian_rec_icon.setImageResource(R.drawable.phone_accor1);

            DataItem resultDataRecord = FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(position).guid);
            if (resultDataRecord.getUploaded()) {
                holder.btnVerify.setVisibility(View.VISIBLE);
            }
        } else if(patientsRecord.dataRecToBeDisplay == DATA_TYPE.BarcodeDataRecord) {
            holder.accordian_rec_icon.setImageResource(R.drawable.barcode_icon_new);

            DataItem resultDataRecord = FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(position).guid);
            // The cast requires the stored record for this guid to be a BarcodeDataRecord.
            BarcodeDataRecord dataRecord = (BarcodeDataRecord) resultDataRecord;

            // Vaccination barcode
            if (dataRecord.getmId().contains("BR_")) {
                // Any record whose id contains "BR_" anywhere gets the vaccination icon in place
                // of the plain barcode icon set just above.
                holder.accordian_rec_icon.setImageResource(R.drawable.vaccination_accor);
            }

            Bitmap bm = null;
            // With a non-empty certificate QR, verify and view are shown whether or not the record
            // was uploaded, and the QR picture fills barCodeImage. Without one, verify depends
            // only on the upload flag and barCodeImage stays hidden and cleared.
            if (dataRecord.getmCertificateQR() != null && dataRecord.getmCertificateQR().length > 0) {
                holder.btnVerify.setVisibility(View.VISIBLE);
                holder.btnView.setVisibility(View.VISIBLE);
                byte[] data = dataRecord.getmCertificateQR();   // Display the certificate created from the vaccine barcode
                if (data != null) {
                    bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                holder.barCodeImage.setVisibility(View.VISIBLE);
                holder.barCodeImage.setImageBitmap(bm);
            } else {
                if (resultDataRecord.getUploaded()) {
                    holder.btnVerify.setVisibility(View.VISIBLE);
                }
            }
        } else if(patientsRecord.dataRecToBeDisplay == DATA_TYPE.FaceDataRecord) {
            // Face records show the compareFace button alone among the types, in addition to the
            // view button and the image, and they use the same image-decoding path as image
            // records.
            holder.btnEdit.setVisibility(View.INVISIBLE);
            holder.btnView.setVisibility(View.VISIBLE);
            holder.compareFace.setVisibility(View.VISIBLE);
            holder.imageReport.setVisibility(View.VISIBLE);

            DataItem faceDataRecord = FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(position).guid);
            if (faceDataRecord.getUploaded()) {
                holder.btnVerify.setVisibility(View.VISIBLE);
            }

            Bitmap bm = null;
            if (faceDataRecord.getmImage() != null) {
                bm = BitmapFactory.decodeByteArray(faceDataRecord.getmImage(), 0, faceDataRecord.getmImage().length);
            }
            holder.imageReport.setImageBitmap(bm);
            holder.accordian_rec_icon.setImageResource(R.drawable.face_64);
        }
        else if (patientsRecord.dataRecToBeDisplay == DATA_TYPE.AdverseReactionRecord) {
            holder.accordian_rec_icon.setImageResource(R.drawable.adverse_accor);

            DataItem resultDataRecord = FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(position).guid);
            if (resultDataRecord.getUploaded()) {
                holder.btnVerify.setVisibility(View.VISIBLE);
            }
            // Kept on the holder for the edit and view listeners. A locked adverse record offers
            // view and an unlocked one offers edit; the lock block below may still add or remove
            // edit.
            holder.adverseRecord = (AdverseReactionRecord) resultDataRecord;
            if(holder.adverseRecord.getmLocked()) {
                holder.btnView.setVisibility(View.VISIBLE);
            } else {
                holder.btnEdit.setVisibility(View.VISIBLE);
            }
        }
        else if (patientsRecord.dataRecToBeDisplay == DATA_TYPE.DemographicDataRecord) {
            holder.accordian_rec_icon.setImageResource(R.drawable.ic_demographic_accordian);

            DataItem resultDataRecord = FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(position).guid);
            if (resultDataRecord.getUploaded()) {
                holder.btnVerify.setVisibility(View.VISIBLE);
            }
            // Kept on the holder so the demographic edit and view popups serialize this object.
            // The locked flag picks view or edit, as for adverse records.
            holder.demographicDataRecord = (DemographicDataRecord) resultDataRecord;
            if(holder.demographicDataRecord.getmLocked()) {
                holder.btnView.setVisibility(View.VISIBLE);
            } else {
                holder.btnEdit.setVisibility(View.VISIBLE);
            }
        }

        //Set lock graphics for all entries
        if (patientRecList.get(position).isLocked) {
            // A locked list record loses delete and edit even if the type branch showed edit, and
            // both radios stay disabled.
            holder.btnDelete.setVisibility(View.INVISIBLE);
            holder.btnEdit.setVisibility(View.INVISIBLE);
            holder.radioButtonN.setEnabled(false);
            holder.radioButtonP.setEnabled(false);
        } else {
            // An unlocked list record gets delete and, except for image records, edit. This
            // overrides the branch choice: for example, an adverse record whose getmLocked() is
            // true but whose list entry is unlocked ends up with both view and edit visible.
            holder.btnDelete.setVisibility(View.VISIBLE);
            if(patientsRecord.dataRecToBeDisplay != DATA_TYPE.ImageDataRecord) {
                holder.btnEdit.setVisibility(View.VISIBLE);
            }
        }

        // The arrow icon follows the same expandable flag that set detailsLayout visibility above,
        // so the two always agree after a bind.
        if (patientRecList.get(position).expandable) {
            holder.accordian_btn.setImageResource(R.drawable.accordian_up);
        } else {
            holder.accordian_btn.setImageResource(R.drawable.accordian_down);
        }

        // isVerified is set to true by the verify listeners on success. Rebinding from it keeps
        // the checked icon after the holder is recycled, and shows the help icon for records never
        // verified in this list.
        if (patientRecList.get(position).isVerified) {
            holder.btnVerify.setImageResource(R.drawable.checked_small);
        } else {
            holder.btnVerify.setImageResource(R.drawable.ic_outline_help_outline);
        }
    }

    /**
     * The count comes straight from the shared list, so any change to that list has to be followed
     * by a notify call for the RecyclerView to stay consistent.
     */
    @Override
    public int getItemCount() {

        return patientRecList.size();
    }

    /**
     * Holds the card's views and, for text, adverse and demographic rows, the record last bound of
     * that type. The constructor registers every listener once; each listener looks up the current
     * row by calling getAdapterPosition when it runs, since the holder may have been rebound to
     * another position since construction.
     */
    public class VersionVH extends RecyclerView.ViewHolder {
        TextView codeNameTxt;
        TextView subjectTxt, vaccineNameBarcode;
        EditText subjectTxtEdit,vaccineNameBarcodeEdit;
        TextView headTxt;
        EditText headTxtEdit;
        private TextView clinic_name;
        TextView datetime;
        ConstraintLayout headLayout, detailsLayout;
        ImageView accordian_btn, imageReport, accordian_rec_icon, barCodeImage;
        RadioButton radioButtonP, radioButtonN;
        RadioGroup radioGroup;
        ImageButton btnDelete, btnUploadGray, btnUploadGreen, btnEdit, btnView, btnVerify, compareFace;
        Button doneButton;
        /**
         * Set only when a TextDataRecord row is bound, and not cleared for other types, so it
         * keeps the last text record this holder showed.
         */
        TextDataRecord txtRecord;
        AdverseReactionRecord adverseRecord;
        DemographicDataRecord demographicDataRecord;

        /**
         * Uploads a set of records in the background and marks the ones the controller reports as
         * uploaded. doInBackground passes the returned ids to onPostExecute as a JSON string, and
         * onPostExecute parses them back and sets the uploaded flag on each one.
         */
        private class LockDocumentAsync extends AsyncTask<String, String, String> {

            @Override
            protected String doInBackground(String ... ids) {
                LOG.info(">>1>>>>>>doInBackground : time = "+System.currentTimeMillis());

                // Ids arrive as one string joined by the exact separator " , ". For example, "a ,
                // b" yields ["a", "b"], while "a,b" stays a single id.
                String [] medicalRecordIds = ids[0].split(" , ");

                reportActivity.showProgressBar(true);

                ArrayList<String> uploadedRecords = new ArrayList<String>();
                StringBuffer patientEmail = new StringBuffer();
                StringBuffer patientName = new StringBuffer();

                // uploadEncounterSystemA fills uploadedRecords, patientEmail and patientName
                // through the passed containers. Only uploadedRecords is used afterwards; the two
                // buffers are not read again here.
                int response = FedLibController.getInstance().uploadEncounterSystemA(Arrays.asList(medicalRecordIds),
                        FedLibController.getInstance().getEmail(), uploadedRecords,
                        patientEmail, patientName);

                // The id list is wrapped under the key "list" and serialized, so the AsyncTask
                // result type can be String. If serialization fails, outputJson stays the empty
                // string.
                Map<String, Object> props = new HashMap<String, Object>();
                props.put("list", uploadedRecords);
                String outputJson = "";
                try {
                    ObjectMapper oMapper = new ObjectMapper();
                    outputJson = oMapper.writeValueAsString(props);
                    Log.d("uploaded list", outputJson);

                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                // A response of -1 only logs and leaves the progress bar showing. Any other value
                // hides it here, and onPostExecute may hide it again.
                if (response == -1) {
                    LOG.info(">>2>>>>>>doInBackground(uploadEncounterSystemA()) : time = "+System.currentTimeMillis());

                } else {
                    reportActivity.showProgressBar(false);
                }

                return outputJson;
            }

            @Override
            protected void onProgressUpdate(String... values) {

            }

            @Override
            protected void onPostExecute(String result) {
                // Rebuilds the id list from the JSON produced in doInBackground. An empty result
                // makes Jackson throw a mapping exception for lack of content, which is caught
                // here, so uploadedRecords stays empty and no record is marked.
                List<String> uploadedRecords = new ArrayList<String>();
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    Map<String, Object> mapData = objectMapper.readValue(result, new TypeReference<Map<String, Object>>() {
                    });

                    // convertValue turns the untyped list held in the map into a List<String> for
                    // the loop below.
                    uploadedRecords.addAll(objectMapper.convertValue(mapData.get("list"), new TypeReference<List<String>>() {
                    }));

                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }

                // Marks each returned id as uploaded in FedLibController. This happens before the
                // position check, so records are marked even if this holder is no longer bound.
                for (String fileId : uploadedRecords) {
                    Log.d("Uploaded", "Setting for " + fileId);
                    FedLibController.getInstance().setUploadedForRecord(fileId, true);
                }

                // If the holder has been detached from any position, the method stops before the
                // progress bar update. The records above are already marked by then.
                if(getAdapterPosition() == RecyclerView.NO_POSITION)
                {
                    return;
                }

                // onPostExecute already runs on the main thread, so runOnUiThread executes this
                // Runnable right away instead of queueing it.
                reportActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        reportActivity.showProgressBar(false);

                        LOG.info(">>3>>>>>>onPostExecute(setUploadedForCurrentSelectedPerson()) : time = "+System.currentTimeMillis());
                    }
                });
            }
        }

        /**
         * One task instance is created per holder in the constructor; an AsyncTask instance can be
         * executed only once, so a second run needs a new instance.
         */
        private LockDocumentAsync lockDocumentAsync;

        /**
         * Looks up every child view once, sets the starting hidden or disabled states that bind
         * also resets, then registers all click listeners. Every listener except the header toggle
         * first asks the application-wide debouncer whether this tap may go through.
         */
        public VersionVH(@NonNull View itemView) {
            super(itemView);
            codeNameTxt = itemView.findViewById(R.id.code_name);
            subjectTxt = itemView.findViewById(R.id.version);
            subjectTxtEdit = itemView.findViewById(R.id.versionEdit);
            vaccineNameBarcode = itemView.findViewById(R.id.veccineNameBarcode);
            vaccineNameBarcodeEdit = itemView.findViewById(R.id.veccineNameBarcodeEdit);
            headTxtEdit = itemView.findViewById(R.id.headingEdit);
            headTxt = itemView.findViewById(R.id.heading);
            clinic_name = (TextView) itemView.findViewById(R.id.clinic_name);
            datetime = itemView.findViewById(R.id.datetime);
            headLayout = itemView.findViewById(R.id.acco_head);
            detailsLayout = itemView.findViewById(R.id.bottomcard);
            accordian_btn = itemView.findViewById(R.id.accordian_btn);
            imageReport = itemView.findViewById(R.id.imageReport);
            barCodeImage = itemView.findViewById(R.id.barCodeImage);
            radioButtonP = itemView.findViewById(R.id.radioButtonP);
            radioButtonN = itemView.findViewById(R.id.radioButtonN);
            radioGroup = itemView.findViewById(R.id.radioGroup);
            btnDelete = itemView.findViewById(R.id.btnDelete);
            btnUploadGray = itemView.findViewById(R.id.btnUploadGray);
            btnUploadGreen = itemView.findViewById(R.id.btnUploadGreen);
            btnEdit = itemView.findViewById(R.id.btnEdit);
            btnView = itemView.findViewById(R.id.btnView);
            btnVerify = itemView.findViewById(R.id.btnVerify);
            compareFace = itemView.findViewById(R.id.compareFace);
            // Starts hidden; only the FaceDataRecord branch of onBindViewHolder makes it visible.
            compareFace.setVisibility(View.INVISIBLE);
            doneButton = itemView.findViewById(R.id.doneButton);
            accordian_rec_icon = itemView.findViewById(R.id.accordian_rec_icon);
            radioButtonN.setEnabled(false);
            radioButtonP.setEnabled(false);

            lockDocumentAsync = new LockDocumentAsync();


            // Tapping the header flips the record's expandable flag and calls notifyItemChanged,
            // so onBindViewHolder runs again and updates both detailsLayout visibility and the
            // arrow icon from that flag.
            headLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PatientsRecord patientsRecord = patientRecList.get(getAdapterPosition());
                    Log.d("Expandable on click ", String.valueOf(patientsRecord.expandable));
                    patientsRecord.expandable = !patientsRecord.expandable;
                    notifyItemChanged(getAdapterPosition());
                }
            });

            // Hides edit, delete and done right away, then opens PopUpAlert with the row's guid
            // for a result, so the host activity's result handling completes the delete. The
            // hidden buttons come back on the next bind of this holder.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApplicationClass applicationClass = (ApplicationClass) reportActivity.getApplicationContext();
                    if(!applicationClass.mDebouncedClickListener.canClick(view))
                        return;
                        btnEdit.setVisibility(View.INVISIBLE);
                        btnDelete.setVisibility(View.INVISIBLE);
                        doneButton.setVisibility(View.INVISIBLE);

                        Intent i = new Intent(reportActivity, PopUpAlert.class);
                        i.putExtra("guid", patientRecList.get(getAdapterPosition()).guid);
                        reportActivity.startActivityForResult(i, REQUEST_CODE);
                }
            });

            // Switches the row from display to edit mode by swapping each TextView for its
            // EditText and hiding edit. Types that edit inline keep the done button visible to
            // save, while adverse, temperature-text and demographic records hide it and open their
            // own popup below.
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ApplicationClass applicationClass = (ApplicationClass) reportActivity.getApplicationContext();
                    if(!applicationClass.mDebouncedClickListener.canClick(view))
                        return;

                    subjectTxt.setVisibility(View.INVISIBLE);
                    subjectTxtEdit.setVisibility(View.VISIBLE);
                    vaccineNameBarcode.setVisibility(View.INVISIBLE);
                    vaccineNameBarcodeEdit.setVisibility(View.VISIBLE);
                    headTxt.setVisibility(View.INVISIBLE);
                    headTxtEdit.setVisibility(View.VISIBLE);
                    btnEdit.setVisibility(View.INVISIBLE);
                    DATA_TYPE dataType = patientRecList.get(getAdapterPosition()).dataRecToBeDisplay;
                    ReadingType readingType = patientRecList.get(getAdapterPosition()).mReadingType;
                    // For example, a TextDataRecord with ReadingType.TEMPERATURE hides done and
                    // opens PopWindowTakeTemperature, while one with ReadingType.NONE shows done
                    // and is edited inline in the card.
                    if (dataType == DATA_TYPE.AdverseReactionRecord ||
                        (dataType == DATA_TYPE.TextDataRecord && readingType == ReadingType.TEMPERATURE) ||
                        dataType == DATA_TYPE.DemographicDataRecord) {
                        doneButton.setVisibility(View.INVISIBLE);
                    } else {
                        doneButton.setVisibility(View.VISIBLE);
                    }
                    // Radios become selectable for every type here; only ResultDataRecord rows
                    // have them visible, and the done button disables them again.
                    radioButtonN.setEnabled(true);
                    radioButtonP.setEnabled(true);
                    // Image records have nothing to edit inline, so every text and edit field is
                    // hidden. Only the picture and buttons remain until the next bind.
                    if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.ImageDataRecord) {
                        doneButton.setVisibility(View.INVISIBLE);
                        subjectTxt.setVisibility(View.INVISIBLE);
                        subjectTxtEdit.setVisibility(View.INVISIBLE);
                        headTxt.setVisibility(View.INVISIBLE);
                        headTxtEdit.setVisibility(View.INVISIBLE);
                        vaccineNameBarcode.setVisibility(View.INVISIBLE);
                        vaccineNameBarcodeEdit.setVisibility(View.INVISIBLE);
                    } else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.AdverseReactionRecord) {

                        Intent adverseEventIntent = new Intent(reportActivity, PopWindowAdverseEvent.class);

                        // Serialize the record to JSON for the edit window
                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            // The record's asMap() is pretty-printed to JSON under "currRecord"
                            // together with editMode "edit". If serialization throws, the popup
                            // still opens, but without either extra.
                            String postJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(adverseRecord.asMap());
                            adverseEventIntent.putExtra("currRecord", postJson);
                            adverseEventIntent.putExtra("editMode", "edit");

                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }
                        reportActivity.startActivityForResult(adverseEventIntent, REQUEST_CODE);

                    } else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.TextDataRecord &&
                            patientRecList.get(getAdapterPosition()).mReadingType == ReadingType.TEMPERATURE) {
                        // Temperature edits use the same "currRecord" and editMode "edit" contract
                        // as the adverse popup, built from the holder's txtRecord.
                        Intent temperatureIntent = new Intent(reportActivity, PopWindowTakeTemperature.class);
                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            String postJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(txtRecord.asMap());
                            temperatureIntent.putExtra("currRecord", postJson);
                            temperatureIntent.putExtra("editMode", "edit");
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }
                        reportActivity.startActivityForResult(temperatureIntent, REQUEST_CODE);
                    } else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.DemographicDataRecord) {

                        Intent demographicDataIntent = new Intent(reportActivity, PopWindowDemographic.class);

                        // Serialize the record to JSON for the edit window
                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            // The demographic popup receives the JSON, an action_name of "edit"
                            // and the record id under "data", instead of the editMode extra used
                            // by the adverse and temperature popups.
                            String postJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(demographicDataRecord.asMap());
                            demographicDataIntent.putExtra("currRecord", postJson);
                            demographicDataIntent.putExtra("action_name", "edit");
                            demographicDataIntent.putExtra("data", demographicDataRecord.getmId());
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }

                        reportActivity.startActivityForResult(demographicDataIntent, REQUEST_CODE);
                    }
                }
            });


            // For face records that have a stored image, hides the card's text fields and opens
            // FacePreCaptureActivity in VERIFICATION_MODE with the row's guid. It uses
            // startActivity, so no result comes back to this adapter.
            compareFace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApplicationClass applicationClass = (ApplicationClass) reportActivity.getApplicationContext();
                    if(!applicationClass.mDebouncedClickListener.canClick(view))
                        return;

                    if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.FaceDataRecord) {
                        doneButton.setVisibility(View.INVISIBLE);
                        subjectTxt.setVisibility(View.INVISIBLE);
                        subjectTxtEdit.setVisibility(View.INVISIBLE);
                        headTxt.setVisibility(View.INVISIBLE);
                        headTxtEdit.setVisibility(View.INVISIBLE);
                        vaccineNameBarcode.setVisibility(View.INVISIBLE);
                        vaccineNameBarcodeEdit.setVisibility(View.INVISIBLE);


                        DataItem resultDataRecord = FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(getAdapterPosition()).guid);
                        if (resultDataRecord.getmImage() != null) {
                            resultDataRecord.getmImage();
                            Intent i = new Intent(reportActivity, FacePreCaptureActivity.class);
                            i.putExtra("mode", FacePreCaptureActivity.VERIFICATION_MODE);
                            i.putExtra("guid", patientRecList.get(getAdapterPosition()).guid);
                            reportActivity.startActivity(i);
                        }
                    }
                }
            });

            // Each branch shows a CustomDialog, then starts a plain Thread that fetches the record
            // by guid, builds a JSON or certificate payload and passes it to
            // verifyVaccinationCertificate. The outcome is posted to the UI thread. On success,
            // the tapped button shows the checked icon and the list record's isVerified becomes
            // true, so later binds keep the icon.
            btnVerify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApplicationClass applicationClass = (ApplicationClass) reportActivity.getApplicationContext();
                    if(!applicationClass.mDebouncedClickListener.canClick(view))
                        return;

                    // The face check stands on its own, ahead of the else-if chain that starts
                    // with image records. A record has one type, so at most one branch runs per
                    // tap.
                    if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.FaceDataRecord) {

                        CustomDialog dialog = new CustomDialog(reportActivity, "Verifying Face Data Record");
                        dialog.startLoadingDialog();
                        dialog.setStatus("Sending Face Data for verification to server");
                        new Thread(()-> {
                            // The image bytes are set aside and replaced by the UTF-8 bytes of the
                            // record's md5sum before serialization, so the JSON sent for
                            // verification carries the digest rather than the picture. The saved
                            // bytes are put back after the verify call.
                            FaceDataRecord faceDataRecord = (FaceDataRecord) FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(getAdapterPosition()).guid);
                            byte[] image = faceDataRecord.getmImageData();
                            faceDataRecord.setmImageData(faceDataRecord.getMd5sum().getBytes(StandardCharsets.UTF_8));
                            ObjectMapper objectMapper = new ObjectMapper();
                            String postJson = "";
                            try {
                                postJson = objectMapper.writeValueAsString(faceDataRecord.asMap());
                            } catch (JsonProcessingException e) {
                                System.out.println("Issue building face data" + e.toString());
                                reportActivity.runOnUiThread(() -> {dialog.stopProgress("Error verifying face record");});
                                return;
                            }
                            if (faceDataRecord != null) {
                                if(FedLibController.getInstance().verifyVaccinationCertificate(postJson)) {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress("Face Data Verified Successfully");
                                        ((ImageButton)view).setImageResource(R.drawable.checked_small);
                                        patientRecList.get(getAdapterPosition()).isVerified = true;
                                    });
                                } else {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress("Face Data Invalid");});
                                }
                                faceDataRecord.setmImageData(image);
                            }
                        }).start();
                    }
                    if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.ImageDataRecord) {

                        CustomDialog dialog = new CustomDialog(reportActivity, "Verifying Image Data Record");
                        dialog.startLoadingDialog();
                        dialog.setStatus("Sending Image Data for verification to server");
                        new Thread(()-> {
                            // Same digest swap as the face branch. imageData holds the picture
                            // bytes while the md5sum bytes stand in for them in the JSON, and they
                            // are restored once verification returns.
                            ImageDataRecord imageDataRecord = (ImageDataRecord) FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(getAdapterPosition()).guid);
                            byte[] imageData = imageDataRecord.getmImageData();
                            imageDataRecord.setmImageData(imageDataRecord.getMd5sum().getBytes(StandardCharsets.UTF_8));
                            ObjectMapper objectMapper = new ObjectMapper();
                            String postJson = "";
                            try {
                                postJson = objectMapper.writeValueAsString(imageDataRecord.asMap());
                            } catch (JsonProcessingException e) {
                                System.out.println("Issue building image data" + e.toString());
                                reportActivity.runOnUiThread(() -> {dialog.stopProgress("Error verifying certificate");});
                                return;
                            }
                            if (imageDataRecord != null) {
                                if(FedLibController.getInstance().verifyVaccinationCertificate(postJson)) {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress("Image Data Verified Successfully");
                                        ((ImageButton)view).setImageResource(R.drawable.checked_small);
                                        patientRecList.get(getAdapterPosition()).isVerified = true;
                                    });
                                } else {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress("Image Data Invalid");});
                                }
                                imageDataRecord.setmImageData(imageData);
                            }
                        }).start();

                    } else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.BarcodeDataRecord &&
                            patientRecList.get(getAdapterPosition()).mVaccineName_barcode != null &&
                            patientRecList.get(getAdapterPosition()).mVaccineName_barcode.length() > 0) {

                        CustomDialog dialog = new CustomDialog(reportActivity, "Verifying certificate");
                        dialog.startLoadingDialog();
                        dialog.setStatus("Sending certificate for verification to server");
                        new Thread(()-> {
                            BarcodeDataRecord vaccinationDataRecord = (BarcodeDataRecord) FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(getAdapterPosition()).guid);
                            // The name and the certificate must both be non-empty. Otherwise the
                            // dialog reports that no certificate was created and nothing is sent.
                            if(vaccinationDataRecord.getmVaccineName_barcode().length() > 0
                                    && vaccinationDataRecord.getmVaccineCertificate() != null
                                    && vaccinationDataRecord.getmVaccineCertificate().length() > 0) {
                                if(FedLibController.getInstance().verifyVaccinationCertificate(vaccinationDataRecord.getmVaccineCertificate())) {
                                              reportActivity.runOnUiThread(() -> {dialog.stopProgress("Certificate Verified");
                                                  ((ImageButton)view).setImageResource(R.drawable.checked_small);
                                                  patientRecList.get(getAdapterPosition()).isVerified = true;
                                              });
                                } else {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress("Certificate Invalid");});
                                }
                            } else {
                                reportActivity.runOnUiThread(() -> {dialog.stopProgress("Certificate not created");});
                            }
                        }).start();

                    } else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.PhoneDataRecord) {

                        CustomDialog dialog = new CustomDialog(reportActivity, "Verifying Phone");
                        dialog.startLoadingDialog();
                        dialog.setStatus("Sending Phone Number for verification to server");
                        new Thread(()-> {
                            PhoneDataRecord phn_record = (PhoneDataRecord) FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(getAdapterPosition()).guid);
                            ObjectMapper objectMapper = new ObjectMapper();
                            // Field visibility ANY lets Jackson also read private fields of any
                            // plain object values inside the map that asMap() returns.
                            objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
                            String postJson = "";
                            try {
                                postJson = objectMapper.writeValueAsString(phn_record.asMap());
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                            // The phone JSON is sent only when the stored number is non-empty.
                            if (phn_record.getmPhone().length() > 0) {
                                if(FedLibController.getInstance().verifyVaccinationCertificate(postJson)) {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress("Phone Number Verified Successfully");
                                        ((ImageButton)view).setImageResource(R.drawable.checked_small);
                                        patientRecList.get(getAdapterPosition()).isVerified = true;
                                    });
                                } else {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress("Phone Number Invalid");});
                                }
                        }}).start();

                    } else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.BarcodeDataRecord &&
                            (patientRecList.get(getAdapterPosition()).mVaccineName_barcode == null ||
                            patientRecList.get(getAdapterPosition()).mVaccineName_barcode.length() == 0)) {
                        CustomDialog dialog = new CustomDialog(reportActivity, "Verifying Barcode");
                        dialog.startLoadingDialog();
                        dialog.setStatus("Sending Barcode for verification to server");
                        new Thread(()-> {
                            BarcodeDataRecord barcodeDataRecord = (BarcodeDataRecord) FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(getAdapterPosition()).guid);
                            ObjectMapper objectMapper = new ObjectMapper();
                            objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
                            String postJson = "";
                            try {
                                postJson = objectMapper.writeValueAsString(barcodeDataRecord.asMap());
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                            if (postJson.length() > 0) {
                                if(FedLibController.getInstance().verifyVaccinationCertificate(postJson)) {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress("Barcode Verified");
                                        ((ImageButton)view).setImageResource(R.drawable.checked_small);
                                        patientRecList.get(getAdapterPosition()).isVerified = true;
                                    });
                                } else {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress("Certificate Invalid");});
                                }
                            }
                        }).start();
                    } else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.AdverseReactionRecord) {
                        CustomDialog dialog = new CustomDialog(reportActivity, "Verifying Adverse event Data");
                        dialog.startLoadingDialog();
                        dialog.setStatus("Sending Adverse event Data for verification to server");
                        new Thread(()-> {
                            AdverseReactionRecord adverseEventRecord = (AdverseReactionRecord) FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(getAdapterPosition()).guid);
                            ObjectMapper objectMapper = new ObjectMapper();
                            objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
                            String postJson = "";
                            try {
                                postJson = objectMapper.writeValueAsString(adverseEventRecord.asMap());
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                            if (adverseEventRecord != null) {
                                if(FedLibController.getInstance().verifyVaccinationCertificate(postJson)) {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress(reportActivity.getString(R.string.adverse_event_verify_success));
                                        ((ImageButton)view).setImageResource(R.drawable.checked_small);
                                        patientRecList.get(getAdapterPosition()).isVerified = true;
                                    });
                                } else {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress(reportActivity.getString(R.string.adverse_event_verify_fail));});
                                }
                            }
                        }).start();
                    }
                    else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.ResultDataRecord) {

                        CustomDialog dialog = new CustomDialog(reportActivity, "Verifying Result");
                        dialog.startLoadingDialog();
                        dialog.setStatus("Sending Result for verification to server");
                        new Thread(()-> {
                            ResultDataRecord resultDataRecord = (ResultDataRecord) FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(getAdapterPosition()).guid);
                            ObjectMapper objectMapper = new ObjectMapper();
                            objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
                            String postJson = "";
                            try {
                                postJson = objectMapper.writeValueAsString(resultDataRecord.asMap());
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                            if (resultDataRecord != null) {
                                if(FedLibController.getInstance().verifyVaccinationCertificate(postJson)) {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress("Result Verified Successfully");
                                        ((ImageButton)view).setImageResource(R.drawable.checked_small);
                                        patientRecList.get(getAdapterPosition()).isVerified = true;
                                    });
                                } else {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress("Result Invalid");});
                                }
                            }
                        }).start();

                    }
                    else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.TextDataRecord) {

                        // The label changes only the dialog texts. A subject equal to
                        // "Temperature" in any letter case shows "Temperature", and any other
                        // subject shows "Textdata"; the payload is the record's JSON either way.
                        String type = "Textdata";
                        if (patientRecList.get(getAdapterPosition()).subject.equalsIgnoreCase("Temperature")) {
                            type = "Temperature";
                        }
                        CustomDialog dialog = new CustomDialog(reportActivity, "Verifying "+type);
                        dialog.startLoadingDialog();
                        dialog.setStatus("Sending "+type+" for verification to server");
                        new Thread(()-> {
                            TextDataRecord textDataRecord = (TextDataRecord) FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(getAdapterPosition()).guid);
                            ObjectMapper objectMapper = new ObjectMapper();
                            objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
                            String postJson = "";
                            try {
                                postJson = objectMapper.writeValueAsString(textDataRecord.asMap());
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                            if (textDataRecord != null) {
                                if(FedLibController.getInstance().verifyVaccinationCertificate(postJson)) {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress("Result Verified Successfully");
                                        ((ImageButton)view).setImageResource(R.drawable.checked_small);
                                        patientRecList.get(getAdapterPosition()).isVerified = true;
                                    });
                                } else {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress("Result Invalid");});
                                }
                            }
                        }).start();

                    } else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.DemographicDataRecord) {
                        CustomDialog dialog = new CustomDialog(reportActivity, "Verifying Demographic Data");
                        dialog.startLoadingDialog();
                        dialog.setStatus("Sending Demographic Data for verification to server");
                        new Thread(()-> {
                            DemographicDataRecord demographicDataRecordData = (DemographicDataRecord) FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(getAdapterPosition()).guid);
                            ObjectMapper objectMapper = new ObjectMapper();
                            objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
                            String postJson = "";
                            try {
                                postJson = objectMapper.writeValueAsString(demographicDataRecordData.asMap());
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                            if (demographicDataRecordData != null) {
                                if(FedLibController.getInstance().verifyVaccinationCertificate(postJson)) {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress("Demographic Verified Successfully");
                                        ((ImageButton)view).setImageResource(R.drawable.checked_small);
                                        patientRecList.get(getAdapterPosition()).isVerified = true;
                                    });
                                } else {
                                    reportActivity.runOnUiThread(() -> {dialog.stopProgress("Demographic Invalid");});
                                }
                            }
                        }).start();
                    }
                }
            });

            // Routes by type. Image, face and barcode rows open PopWindowCamera with the guid and
            // action "View" without a result. Adverse, text and demographic rows open their popups
            // with the record's JSON in view mode for a result.
            btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApplicationClass applicationClass = (ApplicationClass) reportActivity.getApplicationContext();
                    if(!applicationClass.mDebouncedClickListener.canClick(view))
                        return;

                    // For image and face rows, the card's text and edit fields are hidden before
                    // the camera popup opens, the same as in the edit and image click handlers.
                    if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.ImageDataRecord ||
                            patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.FaceDataRecord) {
                        doneButton.setVisibility(View.INVISIBLE);
                        subjectTxt.setVisibility(View.INVISIBLE);
                        subjectTxtEdit.setVisibility(View.INVISIBLE);
                        headTxt.setVisibility(View.INVISIBLE);
                        headTxtEdit.setVisibility(View.INVISIBLE);
                        vaccineNameBarcode.setVisibility(View.INVISIBLE);
                        vaccineNameBarcodeEdit.setVisibility(View.INVISIBLE);

                        Intent data = new Intent(reportActivity, PopWindowCamera.class);
                        data.putExtra("data", patientRecList.get(getAdapterPosition()).guid);
                        data.putExtra("action_name", "View");
                        reportActivity.startActivity(data);

                    } else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.AdverseReactionRecord) {

                        Intent viewadverseEventIntent = new Intent(reportActivity, PopWindowAdverseEvent.class);

                        // Serialize the record to JSON for the view window
                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            String postJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(adverseRecord.asMap());
                            viewadverseEventIntent.putExtra("currRecord", postJson);
                            viewadverseEventIntent.putExtra("editMode", "view");

                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }

                        reportActivity.startActivityForResult(viewadverseEventIntent, REQUEST_CODE);
                    }
                    else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.TextDataRecord) {
                        ObjectMapper objectMapper = new ObjectMapper();

                        // Notes, marked ReadingType.NONE, open PopWindowTakeNotes with action_name
                        // and the guid, while temperature readings open PopWindowTakeTemperature
                        // with editMode "view". A text record of any other reading type opens
                        // nothing.
                        if (patientRecList.get(getAdapterPosition()).mReadingType == ReadingType.NONE) {
                            Intent notesIntent = new Intent(reportActivity, PopWindowTakeNotes.class);
                            try {
                                String postJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(txtRecord.asMap());
                                notesIntent.putExtra("currRecord", postJson);
                                notesIntent.putExtra("action_name", "View");
                                notesIntent.putExtra("data", patientRecList.get(getAdapterPosition()).guid);
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }

                            reportActivity.startActivityForResult(notesIntent, REQUEST_CODE);
                        } else if (patientRecList.get(getAdapterPosition()).mReadingType == ReadingType.TEMPERATURE) {
                            Intent temperatureIntent = new Intent(reportActivity, PopWindowTakeTemperature.class);
                            try {
                                String postJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(txtRecord.asMap());
                                temperatureIntent.putExtra("currRecord", postJson);
                                temperatureIntent.putExtra("editMode", "view");
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                            reportActivity.startActivityForResult(temperatureIntent, REQUEST_CODE);
                        }
                    }
                    else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.DemographicDataRecord) {
                        Intent demographicDataIntent = new Intent(reportActivity, PopWindowDemographic.class);

                        // Serialize the record to JSON for the view window
                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            // View mode for demographics sends both editMode "view" and
                            // action_name "View", plus the guid under "data", along with the JSON
                            // of the holder's demographicDataRecord.
                            String postJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(demographicDataRecord.asMap());
                            demographicDataIntent.putExtra("currRecord", postJson);
                            demographicDataIntent.putExtra("editMode", "view");
                            demographicDataIntent.putExtra("action_name", "View");
                            demographicDataIntent.putExtra("data", patientRecList.get(getAdapterPosition()).guid);
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }
                        reportActivity.startActivityForResult(demographicDataIntent, REQUEST_CODE);
                    }
                    else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.BarcodeDataRecord)
                    {
                        Intent viewIntent = new Intent(reportActivity, PopWindowCamera.class);
                        viewIntent.putExtra("data", patientRecList.get(getAdapterPosition()).guid);
                        viewIntent.putExtra("action_name", "View");
                        reportActivity.startActivity(viewIntent);
                    }
                }
            });

            // Tapping the picture does the same as the view button for image and face rows: it
            // hides the text fields and opens PopWindowCamera in "View" mode with the guid.
            imageReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApplicationClass applicationClass = (ApplicationClass) reportActivity.getApplicationContext();
                    if(!applicationClass.mDebouncedClickListener.canClick(view))
                        return;

                    if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.ImageDataRecord ||
                            patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.FaceDataRecord) {
                        doneButton.setVisibility(View.INVISIBLE);
                        subjectTxt.setVisibility(View.INVISIBLE);
                        subjectTxtEdit.setVisibility(View.INVISIBLE);
                        headTxt.setVisibility(View.INVISIBLE);
                        headTxtEdit.setVisibility(View.INVISIBLE);
                        vaccineNameBarcode.setVisibility(View.INVISIBLE);
                        vaccineNameBarcodeEdit.setVisibility(View.INVISIBLE);


                        Intent data = new Intent(reportActivity, PopWindowCamera.class);
                        data.putExtra("data", patientRecList.get(getAdapterPosition()).guid);
                        data.putExtra("action_name", "View");
                        reportActivity.startActivity(data);
                    }
                }
            });

            // Tapping the barcode or QR picture opens the same camera view popup the view button
            // opens for barcode rows.
            barCodeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ApplicationClass applicationClass = (ApplicationClass) reportActivity.getApplicationContext();
                    if(!applicationClass.mDebouncedClickListener.canClick(view))
                        return;

                    if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.BarcodeDataRecord) {

                        Intent viewIntent = new Intent(reportActivity, PopWindowCamera.class);
                        viewIntent.putExtra("data", patientRecList.get(getAdapterPosition()).guid);
                        viewIntent.putExtra("action_name", "View");
                        reportActivity.startActivity(viewIntent);
                    }
                }
            });

            // onClick Done Button
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApplicationClass applicationClass = (ApplicationClass) reportActivity.getApplicationContext();
                    if(!applicationClass.mDebouncedClickListener.canClick(view))
                        return;

                    // Display mode is restored before any saving, so even if a ResultDataRecord
                    // save returns early below, the card is already out of edit mode and the
                    // radios are disabled again.
                    subjectTxt.setVisibility(View.VISIBLE);
                    subjectTxtEdit.setVisibility(View.INVISIBLE);
                    headTxt.setVisibility(View.VISIBLE);
                    headTxtEdit.setVisibility(View.INVISIBLE);
                    btnEdit.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.INVISIBLE);
                    radioButtonN.setEnabled(false);
                    radioButtonP.setEnabled(false);
                    vaccineNameBarcode.setVisibility(View.VISIBLE);
                    vaccineNameBarcodeEdit.setVisibility(View.INVISIBLE);
                    // Saving a text record builds a new TextDataRecord with ReadingType.NONE, the
                    // edited subject and content, and the row's guid as its id, then hands it to
                    // addTextDataRecord. Temperature rows never reach this point because edit
                    // hides done for them.
                    if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.TextDataRecord) {
                        headTxt.setText(headTxtEdit.getText().toString());
                        subjectTxt.setText(subjectTxtEdit.getText());

                        TextDataRecord dataItem = new TextDataRecord();

                        dataItem.setmReadingType(ReadingType.NONE);
                        dataItem.setmSubject(headTxtEdit.getText().toString());
                        dataItem.setmContent(subjectTxtEdit.getText().toString());
                        dataItem.setmId(patientRecList.get(getAdapterPosition()).guid);

                        FedLibController.getInstance().addTextDataRecord(dataItem);

                    } else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.PhoneDataRecord) {
                        headTxt.setText(headTxtEdit.getText().toString());
                        subjectTxt.setText(subjectTxtEdit.getText());

                        // The phone update passes the edited heading and content, then null and
                        // false for the last two arguments.
                        FedLibController.getInstance().updatePhoneDataRecord(patientRecList.get(getAdapterPosition()).guid,
                                headTxtEdit.getText().toString(), subjectTxtEdit.getText().toString(), null, false);
                    } else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.BarcodeDataRecord) {
                        headTxt.setText(headTxtEdit.getText().toString());
                        subjectTxt.setText(subjectTxtEdit.getText());
                        vaccineNameBarcode.setText(vaccineNameBarcodeEdit.getText().toString());

                        // The stored picture is kept through the update. The certificate QR is
                        // preferred, mImage is used when there is no QR, and whichever is found is
                        // decoded and re-encoded through CaptureActivity.convertBitmapToByteArray
                        // before being passed on with the existing certificate string.
                        BarcodeDataRecord dataItem = (BarcodeDataRecord) FedLibController.getInstance().fetchResultDataRecordByID(patientRecList.get(getAdapterPosition()).guid);
                        byte[] imageData = dataItem.getmCertificateQR();
                        if (imageData == null) {
                            imageData = dataItem.getmImage();
                        }

                        if (imageData != null) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                            imageData = CaptureActivity.convertBitmapToByteArray(bitmap);
                        }

                        FedLibController.getInstance().updateBarcodeDataRecord(patientRecList.get(getAdapterPosition()).guid,
                                headTxtEdit.getText().toString(), subjectTxtEdit.getText().toString(),
                                vaccineNameBarcodeEdit.getText().toString(), imageData, dataItem.getmVaccineCertificate(), false);
                    } else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.ResultDataRecord) {
                        headTxt.setText(headTxtEdit.getText().toString());
                        subjectTxt.setText(subjectTxtEdit.getText());
                        String selectedResult;
                        // RadioGroup returns -1 when no button is checked. In that case a toast
                        // asks for a choice and nothing is saved.
                        int selectedId = radioGroup.getCheckedRadioButtonId();
                        if (selectedId == -1) {
                            Toast.makeText(reportActivity, "Select any one", Toast.LENGTH_LONG).show();
                            return;
                        }
                        RadioButton rb = (RadioButton)radioGroup.findViewById(selectedId);
                        // The saved result is the checked button's own label, trimmed, so it is
                        // whatever text the P or N button shows, not a separate code.
                        selectedResult = rb.getText().toString().trim();

                        FedLibController.getInstance().updateResultDataRecord(patientRecList.get(getAdapterPosition()).guid,
                                headTxtEdit.getText().toString(), selectedResult, null, false);
                    } else if (patientRecList.get(getAdapterPosition()).dataRecToBeDisplay == DATA_TYPE.ImageDataRecord) {
                        // Image rows have no text to save, so the text fields restored to visible
                        // at the top of this handler are hidden again.
                        subjectTxt.setVisibility(View.INVISIBLE);
                        subjectTxtEdit.setVisibility(View.INVISIBLE);
                        headTxt.setVisibility(View.INVISIBLE);
                        headTxtEdit.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }
}
