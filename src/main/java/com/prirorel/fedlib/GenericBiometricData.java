/*
 * Wraps a BiometricData set as a stored document of type BiometricData, linked to an encounter by
 * mEncounterID. asMap writes the biometric data object as it is, along with a subType set naming
 * each biometric type present, and fromMap converts it back through Jackson.
 */
package com.prirorel.fedlib;

import android.util.ArraySet;

import com.cloudant.sync.documentstore.DocumentRevision;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GenericBiometricData extends SimpleDoc {


    private BiometricData mBioData;

    /**
     * Uses the given id as it is, with no prefix.
     */
    public GenericBiometricData(String id) {
        super();
        setmId(id);
    }

    String mEncounterID;

    public GenericBiometricData() {
        super();
    }

    public void setEncounterID(String id) {
        mEncounterID = id;

    }

    public String getEncounterID() {
        return mEncounterID;
    }




    /**
     * Needs both "type" equal to "BiometricData" and a non-null "mBioData" entry; otherwise
     * returns null.
     */
    public static GenericBiometricData fromRevision(DocumentRevision rev) {
        Map<String, Object> rawMap = rev.getBody().asMap();

        if (rawMap.containsKey("type") && rawMap.get("type").equals("BiometricData") && rawMap.get("mBioData") != null) {
            GenericBiometricData face = new GenericBiometricData();
            face.fromMap(rawMap);
            face.setmId(rev.getId());
            face.setDocumentRevision(rev);
            return face;
        } else {
            return null;
        }
    }

    /**
     * Appends a FACE item instead of replacing one, so after several calls getFaceFromImage still
     * returns the first image.
     */
    public void setFaceFromImage(byte[] ba) {

        if (mBioData == null)
            mBioData = new BiometricData();

        BiometricDataItem it = new BiometricDataItem();
        it.mBiometricType = BIOMETRIC_TYPE.FACE;
        it.mImageData = ba;
        mBioData.mBiometricData.add(it);

    }

    /**
     * Null when there is no data or no items; otherwise the image of the first item, whatever its
     * type.
     */
    public byte[] getFaceFromImage() {
        if(mBioData==null)
            return null;
        if (mBioData.mBiometricData == null)
            return null;
        if (mBioData.mBiometricData.size() > 0)
            return mBioData.mBiometricData.elementAt(0).mImageData;
        else
            return null;

    }


    /**
     * Unknown properties in the stored object are ignored; a missing mBioData entry leaves the
     * field null.
     */
    public void fromMap(Map<String, Object> rawMap) {

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mBioData = objectMapper.convertValue(rawMap.get("mBioData"), BiometricData.class);
        mEncounterID = (String) rawMap.get("mEncounterID");

    }

    /**
     * Needs mBioData to be set; the subType set drops duplicates, so two FACE items give one
     * entry.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("mBioData", mBioData);
        map.put("type", "BiometricData");
        map.put("mEncounterID",mEncounterID);


        Set<String> subTypes=new ArraySet<String>();
        for(int i=0;i<mBioData.mBiometricData.size();i++)
        {
            subTypes.add(mBioData.mBiometricData.elementAt(i).mBiometricType.toString());
        }
        map.put("subType", subTypes);



        return map;
    }

    @Override
    public String toString()
    {
        return"GenericBiometricData";
    }


}
