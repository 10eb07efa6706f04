/*
 * Keeps a table from device ids to short display labels and stores it as a document tagged
 * "DeviceNames". updateDeviceMap adds a numbered label for each new device id found in a set of
 * encounters. asMap and fromMap carry the table to and from a two-key map, and fromRevision
 * rebuilds it from the store only when the tag matches and the table is present.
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

/**
 * Jackson leaves null fields out when serializing this class.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeviceNameInfo extends SimpleDoc {

    public String type = "DeviceNames";

    @JsonProperty("deviceNameInfo")
    public HashMap<String, String> deviceNameInfo = null;

    public DeviceNameInfo() {
        deviceNameInfo = new HashMap<>();
    }

    /**
     * Stores the given map as it is, so passing null leaves the table null; updateDeviceMap needs
     * a non-null table.
     */
    public DeviceNameInfo(HashMap<String, String> info) {
        setDeviceNameInfo(info);
    }

    public DeviceNameInfo(HashMap<String, String> deviceNameInfo, String id) {
        setmId(id);
        this.deviceNameInfo = deviceNameInfo;
    }

    public HashMap<String, String> getDeviceNameInfo() {
        return deviceNameInfo;
    }

    public void setDeviceNameInfo(HashMap<String, String> deviceNameInfo) {
        this.deviceNameInfo = deviceNameInfo;
    }

    /**
     * Labels are numbered by the table size at the moment of insertion. Starting from an empty
     * table with encounters on devices A, A and B, the result is two entries, "Device:0" and
     * "Device:1", and which device gets which depends on the encounter map's iteration order.
     */
    public void updateDeviceMap(HashMap<String, Encounter> info) {
        for (Map.Entry<String, Encounter> entry : info.entrySet()) {
            if (!deviceNameInfo.containsKey(entry.getValue().getmDevId())) {
                deviceNameInfo.put(entry.getValue().getmDevId(), "Device:" + deviceNameInfo.size());
            }
        }
    }

    /**
     * Returns null unless "type" is "DeviceNames" and "deviceNameInfo" is non-null.
     */
    public static DeviceNameInfo fromRevision(DocumentRevision rev) {
        DeviceNameInfo deviceNames = null;
        Map<String, Object> map = rev.getBody().asMap();
        if (map.containsKey("type")) {
            if (map.get("type").equals("DeviceNames")) {
                if (map.get("deviceNameInfo") != null) {
                    deviceNames = new DeviceNameInfo();
                    deviceNames.fromMap(map);
                    deviceNames.setmId(rev.getId());
                    deviceNames.setDocumentRevision(rev);
                }
            }
        }
        return deviceNames;
    }

    /**
     * Converts the loosely typed "deviceNameInfo" value into a string-to-string map with Jackson,
     * replacing the current table.
     */
    public void fromMap(Map<String, Object> map) {
        ObjectMapper jacksonObjectmapper = new ObjectMapper();
        jacksonObjectmapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        TypeReference<HashMap<String, String>> typeRef
                = new TypeReference<HashMap<String, String>>() {
        };
        this.deviceNameInfo = jacksonObjectmapper.convertValue(map.get("deviceNameInfo"), typeRef);
    }


    /**
     * Holds only the table and the type tag; no mandatory superclass entries or checksum are
     * added.
     */
    public Map<String, Object> asMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("deviceNameInfo", this.deviceNameInfo);
        map.put("type", "DeviceNames");
        return map;
    }

    @Override
    public String toString() {
        return "personMatchInfo";
    }

}
