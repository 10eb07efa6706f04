package com.prirorel.fedlib;

/**
 * The library's hub: the screens' one way to the session, the local document store (DocModel)
 * and the fedController server (RestAPIClient).
 */
public class FedLibController {

    // ---------------------------------------------------------------------------------------
    // Session state and the local document store
    // ---------------------------------------------------------------------------------------


    // (end of session state and local store)
    //
    //
    //
    //
    //
    //
    // ---------------------------------------------------------------------------------------
    // Server calls (fedController through RestAPIClient)
    // ---------------------------------------------------------------------------------------

    /** Sent as x-api-key with each fedController call; null sends none. */
    public static String AWS_GWY_KEY;

    private static final com.fasterxml.jackson.databind.ObjectMapper SERVER_MAPPER = new com.fasterxml.jackson.databind.ObjectMapper()
            .configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * A client for the server ConfigVar names now. Built on the calling thread, as RestAPIClient
     * opens StrictMode only on the thread that constructs it.
     */
    private static RestAPIClient restClient() {
        RestAPIClient client = new RestAPIClient(ConfigVar.M_REMOTE_REST_SERVER, ConfigVar.M_REMOTE_REST_PORT);
        client.setSecureProtocol(ConfigVar.HTTPS_SERVER);
        return client;
    }

    private static java.util.Map<String, String> params(String... keysAndValues) {
        java.util.Map<String, String> params = new java.util.HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }

    /** The reply as a map; null when it is no JSON object. */
    @SuppressWarnings("unchecked")
    private static java.util.Map<String, Object> reply(StringBuffer json) {
        try {
            return SERVER_MAPPER.readValue(json.toString(), java.util.Map.class);
        } catch (java.io.IOException e) {
            android.util.Log.e("FedLibController", "Reply is no JSON: " + json, e);
            return null;
        }
    }

    /** GET; null when the server can't be reached or does not answer 200. */
    private static java.util.Map<String, Object> get(String path, String... keysAndValues) {
        StringBuffer json = new StringBuffer();
        if (!restClient().handleGetRequest(path, params(keysAndValues), json, ConfigVar.HTTPS_SERVER, AWS_GWY_KEY))
            return null;
        return reply(json);
    }

    /** POST as a form; the server's reply whatever its status (RestAPIClient's failure JSON when unreachable). */
    private static java.util.Map<String, Object> post(String path, String... keysAndValues) {
        StringBuffer json = new StringBuffer();
        restClient().handlePostRequest(path, ConfigVar.HTTPS_SERVER, params(keysAndValues), json, AWS_GWY_KEY);
        return reply(json);
    }

    /** The server's "state": "1" means yes / done. */
    private static boolean ok(java.util.Map<String, Object> reply) {
        return reply != null && "1".equals(String.valueOf(reply.get("state")));
    }

    private static String toJson(Object value) {
        try {
            return SERVER_MAPPER.writeValueAsString(value);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** 1 when the server accepts this version, 0 when it refuses it, -1 when it can't be reached. */
    public int isAppVersionValid(String appVersion) {
        java.util.Map<String, Object> reply = get(RestAPIClient.APP_VALID, "appVersion", appVersion);
        if (reply == null)
            return -1;
        return ok(reply) ? 1 : 0;
    }

    public boolean isEmailAndAuthPresent(String email) {
        return ok(get(RestAPIClient.EMAIL_AUTH_PRESENT, "email", email));
    }

    /** Fills countryCode and phone of the registered custodian. */
    public boolean isEmailPresent(String email, java.util.HashMap<String, String> userDataOut) {
        java.util.Map<String, Object> reply = get(RestAPIClient.IS_EMAIL_PRESENT, "email", email);
        if (!ok(reply))
            return false;
        for (String key : new String[]{"countryCode", "phone"})
            if (reply.get(key) != null)
                userDataOut.put(key, reply.get(key).toString());
        return true;
    }

    /** Whether the server holds a Drive refresh token for the email; fills "refreshToken". */
    public boolean isAuthCodeValid(String email, java.util.HashMap<String, String> tokensOut) {
        java.util.Map<String, Object> reply = get(RestAPIClient.IS_AUTH_VALID, "email", email);
        if (!ok(reply))
            return false;
        tokensOut.put("refreshToken", String.valueOf(reply.get("refreshToken")));
        return true;
    }

    public boolean isAuthCodeValid(String email, String serverAuthCode) {
        return ok(post(RestAPIClient.IS_SERVER_AUTH_CODE_VALID, "email", email, "serverAuthCode", serverAuthCode));
    }

    public boolean updateAuthCode(String email, String serverAuthCode) {
        return ok(post(RestAPIClient.UPDATE_AUTH, "email", email, "serverAuthCode", serverAuthCode));
    }

    public boolean isFaceRegistered(String email) {
        return ok(get(RestAPIClient.FACE_REGISTERED, "email", email));
    }

    /** The server sends an OTP to the phone. */
    public boolean generateOTPNew(String phone, String countryCode) {
        return ok(post(RestAPIClient.GEN_OTP_NEW, "phone", phone, "countryCode", countryCode));
    }

    public boolean verifyOTPCreatorGranter(String otp, String phone, String countryCode) {
        return ok(post(RestAPIClient.VERIFY_OTP_NEW, "otp", otp, "phone", phone, "countryCode", countryCode));
    }

    /** Sends the custodian data set with setCustodianData. */
    public void uploadCustodianData() {
        post(RestAPIClient.UPLOAD_CUSTODIAN_DATA, "data", toJson(mCustodianData.asMap()));
    }

    /** The custodian data stored for the email (CustodianData's keys), or null. */
    @SuppressWarnings("unchecked")
    public java.util.Map<String, Object> downloadCustodianData(String email) {
        java.util.Map<String, Object> reply = get(RestAPIClient.DOWNLOAD_CUSTODIAN_DATA, "email", email);
        return ok(reply) ? (java.util.Map<String, Object>) reply.get("data") : null;
    }

    /** Puts the folder's permissions under "data", as a JSON array of CustodianPermissionAndExpiration. */
    public boolean getCustodianPermissionAndExpirationByShortId(String shortId, java.util.HashMap<String, Object> out) {
        java.util.Map<String, Object> reply = get(RestAPIClient.GET_CUSTODIAN_PERMISIIONS_AND_EXPIRATION, "shortId", shortId);
        if (!ok(reply))
            return false;
        out.put("data", reply.get("data"));
        return true;
    }

    /** operation "UPDATE" sets the permission of cpe's email, "DELETE" removes it. */
    public boolean updateCustodianPermissionAndExpirationByShortId(String shortId, CustodianPermissionAndExpiration cpe, String cpeJson, String operation) {
        return ok(post(RestAPIClient.UPDATE_CUSTODIAN_PERMISIIONS_AND_EXPIRATION,
                "shortId", shortId, "data", cpeJson, "operation", operation, "email", getEmail()));
    }

    /** The folder's owner ("mEmail") and its permissions by email ("mCustodianPermissionAndExpiration"). */
    public boolean verifyUserData(String shortId, java.util.HashMap<String, Object> out) {
        java.util.Map<String, Object> reply = get(RestAPIClient.VERIFY_USER_DATA, "shortId", shortId);
        if (!ok(reply))
            return false;
        out.putAll(reply);
        return true;
    }

    /** Puts the email of the folder's owner under "email". */
    public boolean requestEmailId(String shortId, java.util.HashMap<String, String> out) {
        java.util.Map<String, Object> reply = get(RestAPIClient.REQUEST_EMAIL_ID, "shortId", shortId);
        if (!ok(reply))
            return false;
        out.put("email", String.valueOf(reply.get("email")));
        return true;
    }

    /** The ids of the folder's uploaded files; empty when there are none. */
    @SuppressWarnings("unchecked")
    public java.util.ArrayList<String> getUploadedFilesInFolder(String shortId) {
        java.util.Map<String, Object> reply = get(RestAPIClient.GET_UPLOADED_FILES_IN_FOLDER, "shortId", shortId);
        return ok(reply) ? new java.util.ArrayList<>((java.util.List<String>) reply.get("files")) : new java.util.ArrayList<>();
    }

    /**
     * Sends Base64 documents (getDocumentsToUpload) of a folder owned by ownerEmail. Returns the
     * HTTP status (200 done, 401 no permission, whose text goes to failureOut), -1 when the server
     * can't be reached. On success the ids go to uploadedIdsOut, the proof (JWS) of the last document
     * to jwsOut, and the records, with their proofs, are pushed to CouchDB.
     */
    @SuppressWarnings("unchecked")
    public int uploadEncounterSystemA(java.util.List<String> documents, String ownerEmail, java.util.ArrayList<String> uploadedIdsOut,
                                      StringBuffer failureOut, StringBuffer jwsOut) {
        java.util.Map<String, Object> reply = post(RestAPIClient.UPLOAD_SYSA_DRIVE,
                "email", ownerEmail, "userEmail", getEmail(), "files", toJson(documents));
        if (reply == null || reply.get("statusCode") == null)
            return -1;
        if (!ok(reply)) {
            failureOut.append(reply.get("description"));
            return ((Number) reply.get("statusCode")).intValue();
        }
        java.util.HashSet<String> ids = new java.util.HashSet<>();
        // One proof-and-push at a time: pushes of this store share one checkpoint, so a proof
        // written while another push runs could be passed over.
        synchronized (mReplication) {
            for (java.util.Map<String, Object> file : (java.util.List<java.util.Map<String, Object>>) reply.get("files")) {
                addProofToRecord(file.get("id").toString(), file.get("jws").toString());
                ids.add(file.get("id").toString());
            }
            mReplication.pushReplicate(new java.util.ArrayList<>(java.util.Arrays.asList(DocModel.ENC_SYSTEMA,
                    DocModel.TEXTDATA_RECORD, DocModel.PHONEDATA_RECORD, DocModel.IMAGEDATA_RECORD, DocModel.FACEDATA_RECORD,
                    DocModel.RESULTDATA_RECORD, DocModel.DEMOGRAPHIC_RECORD, DocModel.ADVERSEREACTION_RECORD,
                    DocModel.BARCODEDATA_RECORD)), ids);
        }
        uploadedIdsOut.addAll(ids);
        jwsOut.append(reply.get("jws"));
        return ((Number) reply.get("statusCode")).intValue();
    }

    /** Stores one uploaded file of the folder in the phone's store; false if it could not (or is there already). */
    public boolean downloadFilesFolders(String shortId, String fileId) {
        java.util.Map<String, Object> reply = post(RestAPIClient.DOWNLOAD_SELECTED_ENCOUNTER_FROM_DRIVE,
                "shortId", shortId, "fileId", fileId, "email", getEmail());
        return ok(reply) && mDocModel.putDatatoDB(java.util.Base64.getMimeDecoder().decode(reply.get("data").toString()));
    }

    /** Once the server grants it, pulls the folder's record from CouchDB into the phone's store. */
    public boolean downloadFileByShortIdAndFileIdSystemA(String shortId, String fileId) {
        if (!ok(post(RestAPIClient.DOWNLOAD_FILE_BY_SHORTID_FILEID_FROM_DRIVE, "shortId", shortId, "fileId", fileId, "email", getEmail())))
            return false;
        mReplication.pullReplicate(java.util.Collections.singletonList(fileId));
        return mDocModel.getDocumentById(fileId) != null;
    }

    /** Asks the folder's owner for read access for durationSeconds; the reply's text and colour go to the out buffers. */
    public void requestAccessForEncounter(String myEmail, String shortId, long durationSeconds, StringBuffer msgOut, StringBuffer colorOut) {
        java.util.Map<String, Object> reply = post(RestAPIClient.REQUEST_ACCESS_FOR_ENCOUNTER,
                "email", myEmail, "shortId", shortId, "duration", Long.toString(durationSeconds));
        msgOut.append(reply == null ? "Unable to connect to server" : reply.get("description"));
        colorOut.append(reply != null && reply.get("color") != null ? reply.get("color") : "red");
    }

    /** Requests made to the email's folders. */
    public java.util.ArrayList<RequestAccessDTO> requestAccessAllEncounter(String email) {
        return requestList(RestAPIClient.REQUEST_ACCESS_LIST, email);
    }

    /** Requests the email made. */
    public java.util.ArrayList<RequestAccessDTO> sentAccessAllEncounter(String email) {
        return requestList(RestAPIClient.SENT_ACCESS_LIST, email);
    }

    private static java.util.ArrayList<RequestAccessDTO> requestList(String path, String email) {
        java.util.Map<String, Object> reply = get(path, "email", email);
        if (!ok(reply))
            return new java.util.ArrayList<>();
        return SERVER_MAPPER.convertValue(reply.get("data"), new com.fasterxml.jackson.core.type.TypeReference<java.util.ArrayList<RequestAccessDTO>>() {});
    }

    /** Grants requesterEmail the read access it asked for to these folders. */
    public boolean requestApproveEncounter(String myEmail, String requesterEmail, java.util.ArrayList<String> shortIds) {
        return ok(post(RestAPIClient.REQUEST_APPROVED, "email", myEmail, "requesterEmail", requesterEmail, "shortIds", toJson(shortIds)));
    }

    public boolean requestDeclineEncounter(String myEmail, String requesterEmail, java.util.ArrayList<String> shortIds) {
        return ok(post(RestAPIClient.REQUEST_DECLINED, "email", myEmail, "requesterEmail", requesterEmail, "shortIds", toJson(shortIds)));
    }

    /** The server mails these uploaded records to the email. */
    public boolean shareListofEncounter(String email, java.util.List<String> encounterIds) {
        return ok(post(RestAPIClient.SHARE_LIST_ENCOUNTER, "email", email, "userEmail", getEmail(), "encounterIds", toJson(encounterIds)));
    }

    /** Whether the two Base64 images show the same face; the server's score goes to scoreOut. */
    public boolean verifyFace(String currentFace, String storedFace, String template, StringBuffer scoreOut) {
        java.util.Map<String, Object> reply = post(RestAPIClient.VERIFY_FACE, "currentFace", currentFace, "storedFace", storedFace, "template", template);
        if (reply != null && reply.get("score") != null)
            scoreOut.append(reply.get("score"));
        return ok(reply);
    }

    /** The certificate JSON signed by the server (with its "proof"); "" when it was refused. */
    public String generateVaccineCertificate(String json) {
        java.util.Map<String, Object> reply = post(RestAPIClient.GENERATE_VACCINATION_CERTIFICATE, "data", json);
        return ok(reply) ? reply.get("data").toString() : "";
    }

    /** Whether the server's proof in a certificate or an uploaded record still holds. */
    public boolean verifyVaccinationCertificate(String json) {
        return ok(post(RestAPIClient.VERIFY_VACCINATION_CERTIFICATE, "data", json));
    }


    // (end of server calls)
}
