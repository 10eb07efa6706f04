/*
 * Holds the metadata that the record classes here share: ids, device, time and zone, contact
 * details, lock, upload and share flags, version and md5sum. It converts this metadata to and from
 * a plain map. Subclasses call mandatoryasMap to start their body map and mandatoryfromMap to
 * restore these fields before reading their own keys. The constructor assigns a GUID and a short
 * id derived from it, and setmId keeps the two in step. It also keeps the DocumentRevision a
 * record came from, and static helpers read an attachment's bytes out of a revision.
 */
package com.prirorel.fedlib;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SimpleDoc {
    /**
     * mandatoryasMap does not write this; subclasses add md5sum after hashing the other keys, and
     * mandatoryfromMap restores it when present.
     */
    @JsonProperty("md5sum")
    private String md5sum;

    public String getMd5sum() {
        return md5sum;
    }

    public void setMd5sum(String md5sum) {
        this.md5sum = md5sum;
    }

    @JsonProperty("mLocked")
    private boolean mLocked=false;

    public boolean getmLocked() {
        return mLocked;
    }

    public void setmLocked(boolean locked) {
        mLocked = locked;
    }

    @JsonProperty("mShared")
    private boolean mShared=false;
    public boolean getmShared() {
        return mShared;
    }

    public void setmShared(boolean shared) {
        mShared = shared;
    }

    @JsonProperty("mUploaded")
    private boolean mUploaded =false;
    public boolean getmUploaded() {
        return mUploaded;
    }

    public void setmUploaded(boolean uploaded) {
        mUploaded = uploaded;
    }

    @JsonProperty("mDevId")
    private String mDevId = "";
    public String getmDevId() {
        return mDevId;
    }
    public void setmDevId(String mDevId) {
        // A null device id is stored as "", so mandatoryasMap never writes null for it.
        if(mDevId!=null) {
            this.mDevId = mDevId;
        }else {this.mDevId = "";}
    }

    @JsonProperty("mShortId")
    private String mShortId;
    public String getmShortId() {
        return mShortId;
    }
    public void setmShortId(String mShortId) {
        this.mShortId = mShortId;
    }

    @JsonProperty("mTimeEpoc")
    private long mTimeEpocSec = new Date().getTime();
    public long getmTimeEpocSec() {
        return mTimeEpocSec;
    }

    public void setmTimeEpocSec(long mTimeEpocSec) {
        this.mTimeEpocSec = mTimeEpocSec;
    }

    @JsonProperty("mTimeZone")
    private String mTimeZone = ZonedDateTime.now().getZone().toString();
    public String getmTimeZone() {
        return mTimeZone;
    }

    public void setmTimeZone(String mTimeZone) {
        this.mTimeZone = mTimeZone;
    }

    @JsonProperty("mCountryCode")
    private String mCountryCode = "";

    public String getmCountryCode() {
        return mCountryCode;
    }

    public void setmCountryCode(String mCountryCode) {
        this.mCountryCode = mCountryCode;
    }

    @JsonProperty("mPhone")
    private String mPhone  = "";

    public String getmPhone() {
        return mPhone;
    }

    public void setmPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    @JsonProperty("mEmail")
    private String mEmail = "";
    public String getmEmail() {
        return mEmail;
    }

    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    @JsonProperty("mAddedBy")
    private String mAddedBy = "";
    public String getmAddedBy() {
        return mAddedBy;
    }

    public void setmAddedBy(String mAddedBy) {
        this.mAddedBy = mAddedBy;
    }



    @JsonProperty("mId")
    private String mId;
    @JsonProperty("mVersion")
    private String mVersion = "0.0.1";

    public String getmVersion() {
        return mVersion;
    }

    public void setmVersion(String mVersion) {
        this.mVersion = mVersion;
    }


    /**
     * Each new instance gets a fresh GUID and a short id derived from it, which subclass
     * constructors may then prefix through setmId.
     */
    SimpleDoc()
    {
        mId = UtilsIPRD.getGUID();
        mShortId = UtilsIPRD.getShortIDFromGUID(mId);
    }

    /**
     * At this level none of the three attachment builders produce anything; each returns null.
     */
    public HashMap<String, Attachment> createAttachments() {
        return null;
    }
    public Map<String, Attachment> createAttachment(byte[] buffer, String name) {

        return null;
    }
    public Map<String, Attachment> createAttachment() {

        return null;
    }
    private DocumentRevision rev;

    public DocumentRevision getDocumentRevision()
    {
        return rev;
    }
    public void setDocumentRevision(DocumentRevision revision)
    {
        rev = revision;
    }

    public void setFromAttachment(DocumentRevision revision) {

    }

    public static byte[] fromAttachmentGetImage(DocumentRevision revision)
    {

        java.io.InputStream inputStream;

        // Looks up the fixed name "ImageData.png"; with no such attachment the result is null.
        Attachment attachment = revision.getAttachments().get("ImageData.png");
        byte[] buffer  = null;
        if (attachment != null) {
            try {
                inputStream = attachment.getInputStream();
                // The buffer is sized from the attachment's recorded length, and readFully must
                // fill it exactly. On an IOException the trace is printed and the buffer is
                // returned as it stands, or null if the stream could not be opened.
                buffer = new byte[(int) attachment.length];
                new java.io.DataInputStream(inputStream).readFully(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }


    /**
     * Same steps as the single-argument version, but for any attachment name.
     */
    public static byte[] fromAttachmentGetImage(DocumentRevision revision, String imgname)
    {

        java.io.InputStream inputStream;

        Attachment attachment = revision.getAttachments().get(imgname);
        byte[] buffer  = null;
        if (attachment != null) {
            try {
                inputStream = attachment.getInputStream();
                buffer = new byte[(int) attachment.length];
                new java.io.DataInputStream(inputStream).readFully(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }


    public String getmId() {
        return mId;
    }

    /**
     * Every id change recomputes mShortId, so the two stay paired unless setmShortId is called
     * afterwards.
     */
    public void setmId(String mId) {
        this.mId = mId;
        this.mShortId  = UtilsIPRD.getShortIDFromGUID(mId);
    }


    /**
     * setmId runs before setmShortId, so a stored short id replaces the derived one, and a missing
     * key leaves mShortId null. A missing mTimeEpoc gives 0 and a missing mTimeZone gives the
     * current zone. Absent flags, contact strings, md5sum and version keep their current values.
     * The stored epoc value must be a Long for the cast to succeed.
     */
    public void mandatoryfromMap(Map<String, Object> map)  {
        setmId((String) map.get("mId"));

        setmShortId((String) map.get("mShortId"));

        setmDevId((String) map.get("mDevId"));
        if(map.containsKey("mTimeEpoc")) {
            setmTimeEpocSec((Long) map.get("mTimeEpoc"));
        } else { setmTimeEpocSec(0); }
        if(map.containsKey("mTimeZone")) {
            setmTimeZone(map.get("mTimeZone").toString());
        } else { setmTimeZone(ZonedDateTime.now().getZone().toString());  }
        if(map.containsKey("mLocked")) {
            setmLocked((Boolean) map.get("mLocked"));
        }

        if(map.containsKey("mUploaded")) {
            setmUploaded((Boolean) map.get("mUploaded"));
        }

        if(map.containsKey("mShared")) {
            setmShared((Boolean) map.get("mShared"));
        }

        if(map.containsKey("mCountryCode")) {
            mCountryCode = (String) map.get("mCountryCode");
        }

        if(map.containsKey("mPhone")) {
            mPhone = (String) map.get("mPhone");
        }
        if(map.containsKey("mEmail")) {
            mEmail = (String) map.get("mEmail");
        }
        if(map.containsKey("mAddedBy")) {
            mAddedBy = (String) map.get("mAddedBy");
        }

        if(map.containsKey("md5sum")){
            setMd5sum((String)map.get("md5sum"));
        }
        if(map.containsKey("mVersion")){
            setmVersion((String)map.get("mVersion"));
        }

    }

    /**
     * Writes every shared field except md5sum and the revision, using the keys mandatoryfromMap
     * reads. A subclass can then hash this map plus its own keys before adding md5sum.
     */
    public HashMap<String, Object> mandatoryasMap()  {
        HashMap<String, Object> data = new HashMap<>();
        data.put("mTimeEpoc", getmTimeEpocSec());
        data.put("mTimeZone", getmTimeZone());
        data.put("mId",getmId());
        data.put("mDevId",mDevId);
        data.put("mShortId",getmShortId());
        data.put("mLocked",getmLocked());
        data.put("mUploaded",getmUploaded());
        data.put("mShared",getmShared());
        data.put("mCountryCode",getmCountryCode());
        data.put("mPhone",getmPhone());
        data.put("mEmail",getmEmail());
        data.put("mAddedBy",getmAddedBy());
        data.put("mVersion",getmVersion());

        return data;
    }

}
