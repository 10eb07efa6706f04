/*
 * Wraps a map from a string key to a set of strings and stores it as a "MatchMatrix" document.
 * fromRevision accepts only that type with a non-null "personMatchInfo" entry, and fromMap
 * converts the loosely typed body value into the typed map through Jackson. asMap writes back only
 * those two keys.
 */
package com.prirorel.fedlib;

import com.cloudant.sync.documentstore.DocumentRevision;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * When this object is serialised as a bean, a null personMatchInfo is left out instead of being
 * written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PersonMatchInfo extends SimpleDoc {

    @JsonProperty("personMatchInfo")
    public HashMap<String, Set<String>> personMatchInfo = null;

    public PersonMatchInfo() {
        super();
    }

    /**
     * Sets the given id directly, replacing whatever id the implicit base constructor assigned.
     */
    public PersonMatchInfo(String id) {
        setmId(id);
    }

    public PersonMatchInfo(HashMap<String, Set<String>> personMatchInfoDataInMap) {
        super();
        this.personMatchInfo = personMatchInfoDataInMap;

    }

    public HashMap<String, Set<String>> getPersonMatchInfo() {
        return personMatchInfo;
    }

    public void setPersonMatchInfo(HashMap<String, Set<String>> matchInfo) {
        this.personMatchInfo = matchInfo;
    }

    static public PersonMatchInfo fromRevision(DocumentRevision dr){
        Map<String, Object> dbMap = dr.getBody().asMap();
        PersonMatchInfo personMatchInfo=null;
        // Returns null both for other document types and for a MatchMatrix whose personMatchInfo
        // is missing or null.
        if (dbMap.containsKey("type")&& dbMap.get("type").equals("MatchMatrix")) {
            if(dbMap.get("personMatchInfo")!=null) {
                personMatchInfo = new PersonMatchInfo();
                personMatchInfo.fromMap(dbMap);
                personMatchInfo.setmId(dr.getId());
                personMatchInfo.setDocumentRevision(dr);

            }
        }
        return personMatchInfo;
    }

    public void fromMap(Map<String, Object> dbMap){
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        TypeReference<HashMap<String, Set<String>>> mapType = new TypeReference<HashMap<String,Set<String>>>() {};

        // convertValue turns the JSON lists into Sets, so duplicate entries collapse; unknown
        // properties are ignored rather than failing.
        personMatchInfo = objectMapper.convertValue(dbMap.get("personMatchInfo"), mapType);
    }

    /**
     * Unlike the record classes, this body carries no shared base fields, no md5sum and no
     * revision data; only the match data and the type tag are stored.
     */
    public Map<String, Object> asMap() {
        HashMap<String, Object> commonMap = new HashMap<>();
        commonMap.put("personMatchInfo", personMatchInfo);
        commonMap.put("type","MatchMatrix");
        return commonMap;
    }

    public String toString() {
        return "personMatchInfo";
    }
}
