package com.prirorel.fedlib;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the vaccination certificate text stored with a barcode record, from the vaccination the
 * controller holds (barcode, comment and vaccine name set by the vaccination screen) and the
 * signed-in user as issuer, signed by the server.
 */
public class CertificateGenerator {

    /**
     * The JSON object signed by the server (with its "proof"); "" if it cannot be written or was refused.
     */
    public String generateCertificate() {
        FedLibController controller = FedLibController.getInstance();
        Map<String, Object> certificate = new LinkedHashMap<>();
        certificate.put("vaccine", controller.getmVaccineName());
        certificate.put("barcode", controller.getmBarcodeData());
        certificate.put("comment", controller.getmCommentBarcode());
        certificate.put("issuer", controller.getEmail());
        certificate.put("issuanceDate", Instant.now().toString());
        try {
            return controller.generateVaccineCertificate(new ObjectMapper().writeValueAsString(certificate));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
