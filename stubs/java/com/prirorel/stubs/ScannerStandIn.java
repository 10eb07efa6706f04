package com.prirorel.stubs;

/**
 * Stands in for the phone's QR code and barcode scanner, which this host lacks. The code in front
 * of it has the text of the system property "standin.scanner.text", read anew at each scan; unset,
 * it sees no code.
 */
public class ScannerStandIn {
    public static String scan() {
        return System.getProperty("standin.scanner.text");
    }
}
