package com.prirorel.federatedid;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prirorel.stubs.ScannerStandIn;

/**
 * Scans a QR code or barcode and returns RESULT_OK with its text as "data". While the scanner
 * (ScannerStandIn) sees no code the screen waits, a tap scans again, and back returns nothing.
 */
public class QrScannerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        findViewById(R.id.scannerView).setOnClickListener(v -> scan());
    }

    @Override
    protected void onResume() {
        super.onResume();
        scan();
    }

    private void scan() {
        String text = ScannerStandIn.scan();
        if (text != null) {
            Intent data = new Intent();
            data.putExtra("data", text);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
