/*
 * Data holder for one displayable record. It carries subject, content, clinic, heading, display
 * time, selection and lock flags, the data type, a guid, a vaccine name or barcode, and an epoch
 * time. The constructor copies the values as given, except for the cases noted below.
 */
package com.prirorel.federatedid;

import com.prirorel.fedlib.DATA_TYPE;
import com.prirorel.fedlib.ReadingType;

public class PatientsRecord {
    public String subject, content, clinic_name, heading;
    public String datetime, mVaccineName_barcode;
    public Boolean isRadioSelected;
    public  boolean expandable ;

    DATA_TYPE dataRecToBeDisplay;
    String guid;

    public boolean isLocked;

    ReadingType mReadingType;
    /**
     * Marked transient, so Java serialization skips this flag and it starts as false.
     */
    public transient boolean isVerified = false;
    private Long mEpochTime;

    public PatientsRecord(String subject, String content, String clinic_name, String heading, String datetime,
                          Boolean isRadioSelected, DATA_TYPE data_rec_tobe_displayed, String vaccine_type, String guid, Boolean lock_,
                          ReadingType rdngType, long epochTime
    ) {
        this.subject = subject;
        this.content = content;
        this.clinic_name = clinic_name;
        this.heading = heading;

        this.expandable=false;
        this.datetime = datetime;

        // A null isRadioSelected leaves the field null rather than false, so readers must handle
        // null.
        if(isRadioSelected!=null)
            this.isRadioSelected = isRadioSelected.booleanValue();

        this.dataRecToBeDisplay = data_rec_tobe_displayed;
        this.guid = guid;
        this.isLocked = lock_;
        this.mVaccineName_barcode = vaccine_type;
        mEpochTime=epochTime;

        // mReadingType stays null for every type except TextDataRecord, even if rdngType was
        // passed.
        if (data_rec_tobe_displayed == DATA_TYPE.TextDataRecord) {
            mReadingType = rdngType;
        }

    }

    public Long getmEpochTime() {
        return mEpochTime;
    }

    public void setmEpochTime(long date) {
        mEpochTime = date;
    }
}
