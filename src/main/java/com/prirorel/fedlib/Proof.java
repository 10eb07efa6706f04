package com.prirorel.fedlib;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's signature over an uploaded record, kept under "proof" in the record's body.
 */
public class Proof {

    private String jws;

    public Proof() {
    }

    public String getJws() {
        return jws;
    }

    public Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("jws", jws);
        return map;
    }

    /**
     * Takes either a JSON proof object, such as {"jws":"..."}, or the bare JWS text.
     */
    public static Proof getProofFromString(String text) {
        Proof proof = new Proof();
        if (text != null && text.trim().startsWith("{")) {
            try {
                return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                        .readValue(text, Proof.class);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        } else {
            proof.jws = text;
        }
        return proof;
    }
}
