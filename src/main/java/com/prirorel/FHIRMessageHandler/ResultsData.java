package com.prirorel.FHIRMessageHandler;

import android.icu.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

// Observation object

class ResultsData {

    public String resourceType;
    public String id;
    public String status;
    public String effectiveDatetime;
    public ArrayList<Coding> catagory;
    public HashMap<String, String> subject;
    public ValueQuantity valueQuantity;

    public ResultsData(String eventId, String resource, String status) {
        this.catagory = new ArrayList<>();
        this.subject = new HashMap<>();
        this.valueQuantity = new ValueQuantity();

        // The time is taken when the object is built, in the device's default zone, as a FHIR
        // dateTime: year first, and XXX appends the offset as +01:00 (or Z for UTC).
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        this.effectiveDatetime = sdf.format(new Date());
        this.resourceType = resource;
        this.id = eventId;
        this.status = status;
    }
}
