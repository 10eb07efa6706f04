/*
 * Turns a record type name into a DataItem: getData returns a new, empty instance, while
 * getDataFromRevision delegates to that class's fromRevision parser. Any unmatched name gives
 * null, including DATA_TYPE names with no case here such as RegistrationDataRecord and
 * TemperatureDataRecord. The two switches differ in that only the revision path also accepts
 * "DemographicRecord".
 */
package com.prirorel.fedlib;

import com.cloudant.sync.documentstore.DocumentRevision;

public class DataFactory {

    public static DataItem getData(String cls) {
        // Both null and "" give null before the switch, which would throw NullPointerException on
        // null.
        if (cls == null || cls.length() == 0)
            return null;

        switch (cls) {
            case "TextDataRecord":
                return new TextDataRecord();
            case "PhoneDataRecord":
                return  new PhoneDataRecord();
            case "ImageDataRecord":
                return new ImageDataRecord();
            case "ResultDataRecord":
                return new ResultDataRecord();
            case "BarcodeDataRecord":
                return new BarcodeDataRecord();
            case "FaceDataRecord":
                return new FaceDataRecord();
            case "AdverseReactionRecord":
                return new AdverseReactionRecord();
            case "DemographicDataRecord":
                return new DemographicDataRecord();
            default:
                return null;
        }
    }

    public static DataItem getDataFromRevision(DocumentRevision revision, String cls) {
        // Only null needs checking here; an empty name simply falls to the default and returns
        // null.
        if (cls == null)
            return null;

        switch (cls) {
            case "TextDataRecord":
                return  TextDataRecord.fromRevision(revision);
            case "PhoneDataRecord":
                return  PhoneDataRecord.fromRevision(revision);
            case "ImageDataRecord":
                return ImageDataRecord.fromRevision(revision);
            case "ResultDataRecord":
                return ResultDataRecord.fromRevision(revision);
            case "BarcodeDataRecord":
                return BarcodeDataRecord.fromRevision(revision);
            case "FaceDataRecord":
                return FaceDataRecord.fromRevision(revision);
            case "AdverseReactionRecord":
                return AdverseReactionRecord.fromRevision(revision);

            case "DemographicDataRecord":
                return DemographicDataRecord.fromRevision(revision);
           // Routes the older type name to the same parser as DemographicDataRecord.
           case "DemographicRecord":  // older type name
                return DemographicDataRecord.fromRevision(revision);
            default:
                return null;
        }
    }
}
