/*
 * Enumerates the record kinds a DataItem reports or accepts as its data type.
 */
package com.prirorel.fedlib;

public enum DATA_TYPE {
    TextDataRecord,
    ImageDataRecord,
    ResultDataRecord,
    BarcodeDataRecord,
    RegistrationDataRecord,
    FaceDataRecord,
    BarcodeDataRecordOld,
    PhoneDataRecord,
    AdverseReactionRecord,
    TemperatureDataRecord,
    DemographicDataRecord
}
