/*
 * Holds one person's demographic details as a storable document: name, gender, age, nationality,
 * race, postal address and a proof. It converts the record to and from key-value maps, JSON bytes
 * and document-store revisions. asMap writes every field plus a "type" tag and an MD5 checksum of
 * all other keys, and fromMap reads the fields back. The static factories first check that "type"
 * equals the DemographicDataRecord tag and return null otherwise. fromRevisionGetBytes strips the
 * checksum from a stored body so the remaining bytes can be hashed again and compared with it.
 */
package com.prirorel.fedlib;

import android.util.Log;

import com.cloudant.sync.documentstore.DocumentRevision;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Doc storage for demographic data
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DemographicDataRecord extends SimpleDoc implements DataItem {

    /**
     * Defaults to the demographic tag, but asMap always writes that tag under "type" whatever this
     * field holds.
     */
    DATA_TYPE mDataType = DATA_TYPE.DemographicDataRecord;
    /**
     * Written by constant name in asMap and parsed back with valueOf in fromMap, so renaming a
     * ReadingType constant stops documents written under the old name from loading.
     */
    private ReadingType mReadingType = ReadingType.NONE;
    String mSubject = "";
    String mContent = "";
    /**
     * Unlike most text fields it starts as null, and asMap writes that null as it is.
     */
    String mEncounterID;
    String name = "";
    /**
     * Jackson's bean serialization skips this field, but asMap still writes it explicitly under
     * "id", so it reaches stored documents.
     */
    @JsonIgnore
    String id = "";
    String gender = "";
    String age = "";
    String nationality = "";
    String race = "";
    String streetAddress1 = "";
    String streetAddress2 = "";
    String district = "";
    String city = "";
    String addressRegion = "";
    /**
     * Postal code and country start as null rather than empty, unlike the address fields above.
     */
    String postalCode;
    String country;
    /**
     * Set to a fresh Proof by the constructor and replaced in fromMap; asMap leaves the "proof"
     * key out when this is null.
     */
    Proof proof;

    @Override
    public String getID() {
        return getmId();
    }

    @Override
    public long getTime() {
        return getmTimeEpocSec();
    }

    @Override
    public void setEncounterID(String str) {
        mEncounterID = str;
    }

    @Override
    public String getEncounterID() {
        return mEncounterID;
    }
    @Override
    public String getmContent() {
        return mContent;
    }

    @Override
    public void setmContent(String Content) {
        mContent = Content;
    }

    @Override
    public String getmSubject() {
        return mSubject;
    }

    @Override
    public void setmSubject(String Subject) {
        mSubject = Subject;
    }

    /**
     * A record with no document revision has not come from the store and is always editable; a
     * stored one is editable only while the superclass lock flag is off.
     */
    @Override
    public boolean isEditable() {
        if(getDocumentRevision()==null){
            return true;
        }
        return (!getmLocked());
    }

    @Override
    public void setProof(Proof proof) {
        this.proof = proof;
    }

    @Override
    public Proof getProof() {
        return proof;
    }

    @Override
    public Boolean getUploaded() {
        return getmUploaded();
    }

    public ReadingType getmReadingType() {
        return mReadingType;
    }

    public void setmReadingType(ReadingType mReadingType) {
        this.mReadingType = mReadingType;
    }

    /**
     * Prefixes whatever id the superclass already assigned with "DR_", so new demographic records
     * carry a recognisable id until a stored id replaces it.
     */
    public DemographicDataRecord() {
        setmId("DR_"+getmId());
        proof = new Proof();
    }

    @Override
    public void setmDataType(DATA_TYPE dataType) {
        this.mDataType = dataType;
    }

    @Override
    public DATA_TYPE getmDataType() {
        return mDataType;
    }

    /**
     * Returns null when the body has no "type" key or its type is not the demographic tag;
     * otherwise it builds a record from the body and binds it to the revision.
     */
    public static DemographicDataRecord fromRevision(DocumentRevision rev) {

        DemographicDataRecord record = null;
        Map<String, Object> map = rev.getBody().asMap();
        if (map.containsKey("type")) {
            Object type = map.get("type");
            if (type.equals(DATA_TYPE.DemographicDataRecord.toString())) {

                record = new DemographicDataRecord();

                record.fromMap(map);
                // Applied after fromMap so that the record ends up with the store's document id.
                record.setmId(rev.getId());
                record.setDocumentRevision(rev);
                record.setFromAttachment(rev);
            }
        }
        return record;
    }

    /**
     * Parses JSON bytes into a generic map and hands it to getDemographicDataRecordFromMap;
     * unreadable bytes are logged and give null, and a wrong or missing type also gives null.
     */
    public static DemographicDataRecord getDemographicDataRecordFromBytes(byte[] dataBytes) {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> map;
        try {
            map = mapper.readValue(dataBytes, new
                    TypeReference<Map<String, Object>>() {
                    });
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return getDemographicDataRecordFromMap(map);
    }

    /**
     * Builds a record from a map only when the "type" matches; unlike fromRevision, it binds no
     * document revision and reads no attachments.
     */
    public static DemographicDataRecord getDemographicDataRecordFromMap(Map<String, Object> map) {

        DemographicDataRecord record = null;

        if (map.containsKey("type")) {
            Object type = map.get("type");
            if (type.equals(DATA_TYPE.DemographicDataRecord.toString())) {

                record = new DemographicDataRecord();
                record.fromMap(map);

            }
        }
        return record;
    }

    /**
     * Returns the JSON bytes of the stored body without its "md5sum" key, which is the same input
     * asMap hashed. It returns null when the type does not match or serialization fails.
     */
    public static byte[] fromRevisionGetBytes(DocumentRevision rev) {
        byte[] dataBytes = null;
        Map<String, Object> map = rev.getBody().asMap();

        if (map.containsKey("type")) {
            Object type = map.get("type");
            if (type.equals(DATA_TYPE.DemographicDataRecord.toString())) {
                String md5sum = (String) map.get("md5sum");
                map.remove("md5sum"); // Must, cannot validate md5sum field if it is amongst the md5 of contents
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    dataBytes = mapper.writeValueAsBytes(map);
                    // The recomputed sum is only logged next to the stored one; the bytes are
                    // returned whether or not the two sums agree.
                    String md5sumFromDBContents = UtilsIPRD.md5Bytes(dataBytes);
                    Log.d("fromRevision", type + " "+ md5sum + " db -> gen " + md5sumFromDBContents);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        }
        return dataBytes;
    }

    /**
     * Missing text keys become null rather than keeping the empty defaults.
     */
    @Override
    public void fromMap(Map<String, Object> map) {
        mandatoryfromMap(map);
        mSubject = (String) map.get("mSubject");
        mContent = (String) map.get("mContent");
        mEncounterID = (String) map.get("mEncounterID");
        // Requires an "mReadingType" entry whose text is the name of a ReadingType constant; a
        // missing key or an unknown name throws instead of falling back to NONE.
        mReadingType = ReadingType.valueOf(map.get("mReadingType").toString());

        name = (String) map.get("name");
        id = (String) map.get("id");
        gender = (String) map.get("gender");
        age = (String) map.get("age");
        nationality = (String) map.get("nationality");
        race = (String) map.get("race");
        streetAddress1 = (String)  map.get("streetAddress1");
        streetAddress2 = (String)  map.get("streetAddress2");
        district = (String)  map.get("district");
        city = (String) map.get("city");
        addressRegion = (String)  map.get("addressRegion");
        country = (String)  map.get("country");
        postalCode = (String) map.get("postalCode");
        // The proof map is turned into a Proof by the FedLibController singleton.
        proof = FedLibController.getInstance().getProofFromMap(map.get("proof"));
    }

    @Override
    public Boolean getLocked() {
        return getmLocked();
    }
    /**
     * Builds the stored body from the superclass's mandatory entries plus every field, then
     * appends a checksum over that body.
     */
    @Override
    public Map<String, Object> asMap() {
        HashMap<String, Object> map = mandatoryasMap();
        map.put("type", DATA_TYPE.DemographicDataRecord.toString());
        map.put("mSubject",mSubject);
        map.put("mContent",mContent);
        map.put("mEncounterID",mEncounterID);
        map.put("mReadingType", mReadingType.name());
        map.put("name", name);
        map.put("id", id);
        map.put("gender", gender);
        map.put("age", age);
        map.put("nationality", nationality);
        map.put("race", race);
        map.put("streetAddress1", streetAddress1);
        map.put("streetAddress2", streetAddress2);
        map.put("district", district);
        map.put("city", city);
        map.put("addressRegion", addressRegion);
        map.put("country", country);
        map.put("postalCode", postalCode);
        try {
            // Added before hashing, so the proof contents are covered by the checksum.
            if(proof!=null) {
                map.put("proof", proof.asMap());
            }
            // The hash is taken before "md5sum" is put, so it covers exactly the other keys. A
            // body of n keys is hashed as those n keys and then grows to n+1.
            ObjectMapper mapper = new ObjectMapper();
            byte[] dataBytes = mapper.writeValueAsBytes(map);
            String md5sum = UtilsIPRD.md5Bytes(dataBytes);
            map.put("md5sum", md5sum);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return map;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public void setStreetAddress1(String streetAddress1) {
        this.streetAddress1 = streetAddress1;
    }

    public void setStreetAddress2(String streetAddress2) {
        this.streetAddress2 = streetAddress2;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setAddressRegion(String addressRegion) {
        this.addressRegion = addressRegion;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setmEncounterID(String mEncounterID) {
        this.mEncounterID = mEncounterID;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getGender() {
        return gender;
    }

    public String getAge() {
        return age;
    }

    public String getNationality() {
        return nationality;
    }

    public String getRace() {
        return race;
    }

    public String getStreetAddress1() {
        return streetAddress1;
    }

    public String getStreetAddress2() {
        return streetAddress2;
    }

    public String getDistrict() {
        return district;
    }

    public String getCity() {
        return city;
    }

    public String getAddressRegion() {
        return addressRegion;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getmEncounterID() {
        return mEncounterID;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * This record type carries no image, test or vaccine data, so these DataItem getters return
     * null and the matching setters discard their argument.
     */
    @Override
    public byte[] getmImage() {
        return null;
    }

    @Override
    public String getmTestName() {
        return null;
    }

    @Override
    public String getmTestResult() {
        return null;
    }

    @Override
    public String getmVaccineName_barcode() {
        return null;
    }

    @Override
    public void setImageDataRecord(byte[] picture) {

    }

    @Override
    public void setmTestName(String si) {

    }

    @Override
    public void setmTestResult(String si) {

    }

    @Override
    public void setmVaccineName_barcode(String si) {

    }
}
