/*
 * Builds URLs from a configurable host, an optional port and an endpoint path, then sends GET or
 * multipart-form POST requests, writes the response text into a caller-supplied StringBuffer and
 * returns whether the status counted as success. Endpoint paths are static fields, and the static
 * initializer strips their prefix when direct server access is configured. Scheme choice goes
 * through getHTTPProtocol and isSecureProtocol, where one setSecureProtocol call overrides the
 * per-request flag for every later request. One GET overload uses HttpURLConnection with 15-second
 * timeouts; the other GET and both POST overloads build a fresh OkHttpClient per call with
 * 60-second timeouts.
 */
package com.prirorel.fedlib;

import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public class RestAPIClient {
  private static int HTTP_200_OK = 200;
  private static int HTTP_201_CREATED = 201;
  /**
   * Each path starts with ConfigVar.PREFIX_TO_USE; the fields are not final because the static
   * block below can overwrite them.
   */
  static String REPLICATION_COMPLETE = ConfigVar.PREFIX_TO_USE + "/fedController/replicationComplete";
  static String POST_REPLICATION_UPDATE = ConfigVar.PREFIX_TO_USE + "/fedController/postReplicationUpdate";
  static String GEN_OTP_NEW = ConfigVar.PREFIX_TO_USE + "/fedController/generateOTPNew";
  static String VERIFY_OTP_NEW = ConfigVar.PREFIX_TO_USE + "/fedController/verifyOTPNew";
  static String GET_UPLOADED_FILES_IN_FOLDER = ConfigVar.PREFIX_TO_USE + "/fedController/getUploadedFilesInFolder";
  static String DOWNLOAD_SELECTED_ENCOUNTER_FROM_DRIVE = ConfigVar.PREFIX_TO_USE + "/fedController/downloadSelectedEncounterSystemAFromDrive";
  static String DOWNLOAD_FILE_BY_SHORTID_FILEID_FROM_DRIVE = ConfigVar.PREFIX_TO_USE + "/fedController/downloadFileByShortIdAndFileIdSystemAFromDrive";
  static String VERIFY_GOOGLE_TOKEN = ConfigVar.PREFIX_TO_USE + "/fedController/tokenSignIn";
  static String IS_EMAIL_PRESENT = ConfigVar.PREFIX_TO_USE + "/fedController/isEmailPresent";
  static String IS_AUTH_VALID = ConfigVar.PREFIX_TO_USE + "/fedController/checkGoogleDriveRefreshToken";
  static String IS_SERVER_AUTH_CODE_VALID = ConfigVar.PREFIX_TO_USE + "/fedController/checkGoogleDriveServerAuthSentFromClient";
  static String UPDATE_AUTH = ConfigVar.PREFIX_TO_USE + "/fedController/updateGoogleDriveRefreshToken";
  static String MATCH_FACE = ConfigVar.PREFIX_TO_USE + "/fedController/matchFace";
  static String ENCOUNTER_LIST = ConfigVar.PREFIX_TO_USE + "/fedController/getListofEncounter";
  static String DOWNLOAD_FROM_DRIVE = ConfigVar.PREFIX_TO_USE + "/fedController/getFileFromDrive";
  static String SHARE_LIST_ENCOUNTER = ConfigVar.PREFIX_TO_USE + "/fedController/shareListofEncounter";
  static String DOWNLOAD_ENCOUNTER_FROM_DRIVE = ConfigVar.PREFIX_TO_USE + "/fedController/downloadEncounterSystemAFromDrive";
  static String REQUEST_ACCESS_FOR_ENCOUNTER = ConfigVar.PREFIX_TO_USE + "/fedController/requestAccessForEncounter";
  static String REQUEST_ACCESS_LIST = ConfigVar.PREFIX_TO_USE + "/fedController/requestAccessList";
  static String REQUEST_APPROVED = ConfigVar.PREFIX_TO_USE + "/fedController/requestApprove";
  static String REQUEST_DECLINED = ConfigVar.PREFIX_TO_USE + "/fedController/requestDecline";
  static String SENT_ACCESS_LIST = ConfigVar.PREFIX_TO_USE + "/fedController/sentAccessList";
  static String REQUEST_EMAIL_ID = ConfigVar.PREFIX_TO_USE + "/fedController/requestEmailId";
  static String APP_VALID = ConfigVar.PREFIX_TO_USE + "/fedController/isAppVersionValid";
  static String FACE_REGISTERED = ConfigVar.PREFIX_TO_USE + "/fedController/checkFaceRegistration";
  static String EMAIL_AUTH_PRESENT = ConfigVar.PREFIX_TO_USE + "/fedController/isEmailAndAuthPresent";
  static String UPLOAD_SYSA_DRIVE = ConfigVar.PREFIX_TO_USE + "/fedController/uploadSystemADataToDrive";
  static String CHECK_IF_GRANTER_FACE = ConfigVar.PREFIX_TO_USE + "/fedController/checkIfGranterHasFace";
  static String MATCH_GRANTER_FACE = ConfigVar.PREFIX_TO_USE + "/fedController/matchGranterFace";
  static String MATCH_USER_PIN = ConfigVar.PREFIX_TO_USE + "/fedController/matchUserPin";
  static String VERIFY_USER_DATA = ConfigVar.PREFIX_TO_USE + "/fedController/verifyUserData";
  static String VERIFY_FACE = ConfigVar.PREFIX_TO_USE + "/fedController/verifyFace";
  static String UPLOAD_CUSTODIAN_DATA = ConfigVar.PREFIX_TO_USE + "/fedController/uploadCustodianData";
  static String DOWNLOAD_CUSTODIAN_AVAILABILITY = ConfigVar.PREFIX_TO_USE + "/fedController/downloadCustodianAvailableData";
  static String DOWNLOAD_CUSTODIAN_DATA = ConfigVar.PREFIX_TO_USE + "/fedController/downloadCustodianData";
  static String GET_CUSTODIAN_PERMISIIONS_AND_EXPIRATION =  ConfigVar.PREFIX_TO_USE + "/fedController/getCustodianPermissionAndExpirationByShortId";
  static String UPDATE_CUSTODIAN_PERMISIIONS_AND_EXPIRATION = ConfigVar.PREFIX_TO_USE + "/fedController/updateCustodianPermissionAndExpirationByShortId";
  static String GENERATE_VACCINATION_CERTIFICATE = ConfigVar.PREFIX_TO_USE + "/fedController/generateVaccineCertificate";
  static String VERIFY_VACCINATION_CERTIFICATE = ConfigVar.PREFIX_TO_USE + "/fedController/verifyVaccineCertificate";
  static String VERIFY_PHONE_NUMBER = ConfigVar.PREFIX_TO_USE + "/fedController/verifyPhoneNumber";

  private String m_remoteServer;
  private String m_remotePort;
  /**
   * mIsSecure is consulted only while mForceSecurityProtocol is true.
   */
  private boolean mIsSecure;
  private boolean mForceSecurityProtocol;

  private final static Logger LOG;
  static {
  	if (ConfigVar.HTTPS_SERVER == false) {
  		setAPIForDirectServerAccess();
  	}
    LOG = Logger.getLogger("global");
  }

  /**
   * The port may be null or empty to leave it out of the URL. Both security flags start false, so
   * until setSecureProtocol is called each request's own flag picks the scheme.
   */
  public RestAPIClient(String server, String port) {
    m_remoteServer = server;
    m_remotePort = port;
    // Permitting everything lets the blocking network calls below run on the constructing thread
    // without a StrictMode violation; a thread policy applies only to the thread that sets it.
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);
    mIsSecure = false;
    mForceSecurityProtocol = false;
  }

  /**
   * Replaces each endpoint with its bare /fedController path, dropping ConfigVar.PREFIX_TO_USE; a
   * new endpoint field needs a matching line here or it keeps its prefix in this mode.
   */
  private static void setAPIForDirectServerAccess() {
  	REPLICATION_COMPLETE = "/fedController/replicationComplete";
  	POST_REPLICATION_UPDATE = "/fedController/postReplicationUpdate";
  	GEN_OTP_NEW = "/fedController/generateOTPNew";
    VERIFY_OTP_NEW = "/fedController/verifyOTPNew";
    VERIFY_GOOGLE_TOKEN = "/fedController/tokenSignIn";
    IS_EMAIL_PRESENT = "/fedController/isEmailPresent";
    IS_AUTH_VALID = "/fedController/checkGoogleDriveRefreshToken";
    IS_SERVER_AUTH_CODE_VALID = "/fedController/checkGoogleDriveServerAuthSentFromClient";
    UPDATE_AUTH = "/fedController/updateGoogleDriveRefreshToken";
    MATCH_FACE = "/fedController/matchFace";
    ENCOUNTER_LIST = "/fedController/getListofEncounter";
    DOWNLOAD_FROM_DRIVE = "/fedController/getFileFromDrive";
    SHARE_LIST_ENCOUNTER = "/fedController/shareListofEncounter";
    REQUEST_ACCESS_FOR_ENCOUNTER = "/fedController/requestAccessForEncounter";
    REQUEST_ACCESS_LIST = "/fedController/requestAccessList";
    REQUEST_APPROVED = "/fedController/requestApprove";
    REQUEST_DECLINED = "/fedController/requestDecline";
    SENT_ACCESS_LIST = "/fedController/sentAccessList";
    REQUEST_EMAIL_ID = "/fedController/requestEmailId";
    APP_VALID = "/fedController/isAppVersionValid";
    FACE_REGISTERED = "/fedController/checkFaceRegistration";
    EMAIL_AUTH_PRESENT = "/fedController/isEmailAndAuthPresent";
    UPLOAD_SYSA_DRIVE = "/fedController/uploadSystemADataToDrive";
    CHECK_IF_GRANTER_FACE = "/fedController/checkIfGranterHasFace";
    MATCH_GRANTER_FACE = "/fedController/matchGranterFace";
    MATCH_USER_PIN = "/fedController/matchUserPin";
    VERIFY_USER_DATA = "/fedController/verifyUserData";
    DOWNLOAD_ENCOUNTER_FROM_DRIVE = "/fedController/downloadEncounterSystemAFromDrive";
    VERIFY_FACE = "/fedController/verifyFace";
    GET_UPLOADED_FILES_IN_FOLDER = "/fedController/getUploadedFilesInFolder";
    DOWNLOAD_SELECTED_ENCOUNTER_FROM_DRIVE = "/fedController/downloadSelectedEncounterSystemAFromDrive";
    DOWNLOAD_FILE_BY_SHORTID_FILEID_FROM_DRIVE = "/fedController/downloadFileByShortIdAndFileIdSystemAFromDrive";
    UPLOAD_CUSTODIAN_DATA = "/fedController/uploadCustodianData";
    DOWNLOAD_CUSTODIAN_AVAILABILITY = "/fedController/downloadCustodianAvailableData";
    DOWNLOAD_CUSTODIAN_DATA = "/fedController/downloadCustodianData";
    GET_CUSTODIAN_PERMISIIONS_AND_EXPIRATION = "/fedController/getCustodianPermissionAndExpirationByShortId";
    UPDATE_CUSTODIAN_PERMISIIONS_AND_EXPIRATION = "/fedController/updateCustodianPermissionAndExpirationByShortId";
    GENERATE_VACCINATION_CERTIFICATE = "/fedController/generateVaccineCertificate";
    VERIFY_VACCINATION_CERTIFICATE = "/fedController/verifyVaccineCertificate";
    VERIFY_PHONE_NUMBER = "/fedController/verifyPhoneNumber";


  }

  public String getRemoteServer() {
    return m_remoteServer;
  }

  public void setRemoteServer(String remoteServer) {
    this.m_remoteServer = remoteServer;
  }

  public String getRemotePort() { return m_remotePort; }

  public void setRemotePort(String port) { this.m_remotePort = port; }

  public void setSecureProtocol(boolean isSecure) {
    mForceSecurityProtocol = true;
    mIsSecure = isSecure;
  }

  /**
   * Returns the effective TLS choice: the forced value if setSecureProtocol was called, otherwise
   * the caller's flag. It must agree with getHTTPProtocol, because the GET below casts the
   * connection to HttpsURLConnection only when this returns true.
   */
  private boolean isSecureProtocol(boolean useSecureProtocol) {
    boolean secureProtocol = useSecureProtocol;
    if (mForceSecurityProtocol) {
      secureProtocol = mIsSecure;
    }
    return secureProtocol;
  }

  private String getHTTPProtocol(boolean useSecuredProtocol) {
    String protocol = "http://";
    if (mForceSecurityProtocol) {
      if (mIsSecure) {
        protocol = "https://";
      }
    } else {
      if (useSecuredProtocol) {
        protocol = "https://";
      }
    }
    return protocol;
  }
  private String getPortNumString() {
    String port = "";
    if (m_remotePort != null && m_remotePort.length() != 0) {
      port = ":" + m_remotePort;
    }
    return port;
  }
  /**
   * Sends a GET through HttpURLConnection and, only on status 200, appends every body line to
   * jsonOut with the line breaks that readLine strips. headers and params must be non-null. Any
   * other status or a caught exception returns false, and an IOException in the middle of reading
   * can leave jsonOut partly filled.
   */
  public boolean handleGetRequest(String urlSuffix, StringBuffer jsonOut, boolean useSecuredProtocol, Map<String, String> headers, HashMap<String, String> params) {
    String urlToUse = getHTTPProtocol(useSecuredProtocol) + this.getRemoteServer() + getPortNumString() + urlSuffix;
    // Keys are concatenated as given and values URL-encoded, in HashMap iteration order. For
    // example, {a=1, b=2} gives "?a=1&b=2" or "?b=2&a=1".
    if (params.size() > 0) {
      urlToUse += "?";
      int count = 0;
      for (Map.Entry<String, String> param : params.entrySet()) {
        if (count > 0 ) {
          urlToUse += "&";
        }
        urlToUse += param.getKey() + "=" + Uri.encode(param.getValue());
        count++;
      }
    }
    try {
      URL url = new URL(urlToUse);
      HttpURLConnection con;
      // An https URL yields an HttpsURLConnection, and this branch sees the same flags as the
      // scheme chosen above, so the cast matches the URL.
      if (isSecureProtocol(useSecuredProtocol)) {
        con = (HttpsURLConnection)url.openConnection();
      } else {
        con = (HttpURLConnection)url.openConnection();
      }
      con.setRequestMethod("GET");
      // Headers must be set before connect(), because request properties cannot be changed once
      // the connection is open.
      for (Map.Entry<String, String> header: headers.entrySet()) {
        con.setRequestProperty(header.getKey(), header.getValue());
      }
      // Both timeouts are 15000 ms, unlike the 60-second OkHttp clients in the other methods.
      con.setReadTimeout(15000);
      con.setConnectTimeout(15000);
      Log.d("Rsp", con.getRequestMethod());
      con.getRequestProperty("X-Authy-API-Key");
      con.connect();
      int responseCode = con.getResponseCode();
      Log.d("Rsp", Integer.toString(responseCode));

      // Only exactly 200 counts as success here, so 201 or any other 2xx code returns false,
      // unlike the POST methods.
      if (responseCode != HTTP_200_OK) {
        Log.d("Rsp", con.getRequestMethod());
        Log.d("Rsp", con.getResponseMessage());
        return false;
      } else {
        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

        String line;
        while ((line = reader.readLine()) != null) {
          jsonOut.append(line);
        }
        return true;
      }
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
    } catch (ProtocolException e) {
      e.printStackTrace();
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Reached only after one of the exceptions above has been printed.
    return false;
  }

  /**
   * OkHttp variant of GET; note that params comes before jsonOut, unlike the other overload. On
   * status 200 it appends the whole body as one string and returns true, while any other status
   * leaves jsonOut untouched and returns false. The x-api-key header is added only when
   * authSecretKey is non-null.
   */
  public boolean handleGetRequest(String urlSuffix, Map<String, String> params, StringBuffer jsonOut, boolean useSecuredProtocol, String authSecretKey) {

    String urlToUse = getHTTPProtocol(useSecuredProtocol) + this.getRemoteServer() + getPortNumString() + urlSuffix;

    if (params.size() > 0) {
      urlToUse += "?";
      int count = 0;
      for (Map.Entry<String, String> param : params.entrySet()) {
        if (count > 0 ) {
          urlToUse += "&";
        }
        urlToUse += param.getKey() + "=" + Uri.encode(param.getValue());
        count++;
      }
    }

    System.out.println("Complete GET URL: "+urlToUse);

  // A new client with 60-second connect, read and write timeouts is built on every call, so calls
  // share no connection pool or settings.
  OkHttpClient client = new OkHttpClient().newBuilder()
            .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
            .build();

            Request request;
    if (authSecretKey == null) {
      request = new Request.Builder()
              .url(urlToUse)
     .method("GET", null)
              .addHeader("Accept", "*/*")
              .addHeader("Content-Type", "application/x-www-form-urlencoded")
              .build();
    } else {
      request = new Request.Builder()
              .url(urlToUse)
              .method("GET", null)
              .addHeader("x-api-key", authSecretKey)
     .addHeader("Accept", "*/*")
              .addHeader("Content-Type", "application/x-www-form-urlencoded")
              .build();
    }
    try {
      Response response = client.newCall(request).execute();
      // Concatenating body() logs the ResponseBody object, not its text, so the stream is still
      // unread when string() consumes it below.
      LOG.info("Rest api rsp code: " + response.code() +" >body> " + response.body());
      if (response.code() == HTTP_200_OK ) {
        // string() reads the body to its end, and the body can be consumed only once.
        jsonOut.append(response.body().string());
        return true;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Posts params as a multipart form and appends the response body to jsonOut whatever the status,
   * returning true only for 200 or 201. The secure flag goes straight to getHTTPProtocol, which
   * still applies any forced setting.
   */
  public boolean handlePostRequest(String url, boolean useSecureProtocol, Map<String, String> params, StringBuffer jsonOut) {
    String urlToUse = getHTTPProtocol(useSecureProtocol) + this.getRemoteServer() + getPortNumString() + url;

    LOG.info("Complete POST URL: "+urlToUse);

    // Both interceptors log at BODY level, but their loggers discard every message, so they
    // produce no output.
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor(
        new HttpLoggingInterceptor.Logger() {
          @Override
          public void log(String message) {
          }

        });

    logging.level(HttpLoggingInterceptor.Level.BODY);

    HttpLoggingInterceptor networkLogging = new HttpLoggingInterceptor(
        new HttpLoggingInterceptor.Logger() {
          @Override
          public void log(String message) {
          }

        });
    networkLogging.level(HttpLoggingInterceptor.Level.BODY);
    logging.level(HttpLoggingInterceptor.Level.BODY);


    OkHttpClient client = new OkHttpClient().newBuilder()
        .addInterceptor(logging)
        .addNetworkInterceptor(networkLogging)
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build();
        LOG.info(urlToUse + " " + client.connectTimeoutMillis() + " " + client.readTimeoutMillis());

    MultipartBody.Builder multi_builder = new MultipartBody.Builder();
    multi_builder.setType(MultipartBody.FORM);
    // Entries with a null key or value are skipped. At least one entry must remain, because
    // MultipartBody.Builder.build throws IllegalStateException when no part was added, and only
    // IOException is caught below.
    for (Map.Entry<String, String> param : params.entrySet()) {
        if (param.getKey() != null && param.getValue() != null)
            multi_builder.addFormDataPart(param.getKey(), param.getValue());
    }
    MultipartBody multi_body = multi_builder.build();

    Request request = new Request.Builder()
            .url(urlToUse)
            .method("POST", multi_body)
            .build();
    try {
        Response response = client.newCall(request).execute();
        // The body is read and appended before the status check, so the text of an error response
        // also reaches jsonOut.
        String jsonBody = response.body().string();
        jsonOut.append(jsonBody);
        LOG.info(jsonBody);

        if(response.code() == HTTP_200_OK || response.code() == HTTP_201_CREATED) {
            return true;
        }
    } catch (IOException e) {
        // A connection failure becomes a JSON object with description, status "Failure" and state
        // "0", so callers can parse jsonOut the same way as a server reply; the method still
        // returns false.
        JSONObject json = new JSONObject();
        try {
          json.put("description", "Unable to connect to server");
          json.put("status", "Failure");
          json.put("state","0");
          jsonOut.append(json.toString());
        } catch (JSONException jex) {
            LOG.info(jex.toString());
            return false;
        }
        LOG.info(e.toString());
        return false;
      }

    return false;
  }

  /**
   * Same flow as the four-argument overload, plus an optional x-api-key header. The scheme is
   * resolved through isSecureProtocol before getHTTPProtocol, which gives the same result because
   * both apply the forced flag.
   */
  public boolean handlePostRequest(String url, boolean useSecureProtocol, Map<String, String> params, StringBuffer jsonOut, String authSecretKey) {
    String urlToUse = getHTTPProtocol(isSecureProtocol(useSecureProtocol)) + this.getRemoteServer() + getPortNumString() + url;

    LOG.info("Complete POST URL: "+urlToUse);

    HttpLoggingInterceptor logging = new HttpLoggingInterceptor(
        new HttpLoggingInterceptor.Logger() {
          @Override
          public void log(String message) {
          }

        });

    logging.level(HttpLoggingInterceptor.Level.BODY);

    HttpLoggingInterceptor networkLogging = new HttpLoggingInterceptor(
        new HttpLoggingInterceptor.Logger() {
          @Override
          public void log(String message) {
          }

        });
    networkLogging.level(HttpLoggingInterceptor.Level.BODY);
    logging.level(HttpLoggingInterceptor.Level.BODY);


    OkHttpClient client = new OkHttpClient().newBuilder()
        .addInterceptor(logging)
        .addNetworkInterceptor(networkLogging)
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build();
        LOG.info(urlToUse + " " + client.connectTimeoutMillis() + " " + client.readTimeoutMillis());

    MultipartBody.Builder multi_builder = new MultipartBody.Builder();
    multi_builder.setType(MultipartBody.FORM);
    for (Map.Entry<String, String> param : params.entrySet()) {
        if (param.getKey() != null && param.getValue() != null)
            multi_builder.addFormDataPart(param.getKey(), param.getValue());
    }
    MultipartBody multi_body = multi_builder.build();

    // OkHttp sets Content-Type from the multipart body's own type, which replaces the
    // form-urlencoded value added in either branch.
    Request request;
    if (authSecretKey == null) {
      request = new Request.Builder()
              .url(urlToUse)
              .method("POST", multi_body)
              .addHeader("Accept", "*/*")
              .addHeader("Content-Type", "application/x-www-form-urlencoded")
              .build();
    } else {
      request = new Request.Builder()
              .url(urlToUse)
              .method("POST", multi_body)
              .addHeader("x-api-key", authSecretKey)
              .addHeader("Accept", "*/*")
              .addHeader("Content-Type", "application/x-www-form-urlencoded")
              .build();
    }

    try {
        Response response = client.newCall(request).execute();
        String jsonBody = response.body().string();
        jsonOut.append(jsonBody);
        LOG.info(jsonBody);

        if(response.code() == HTTP_200_OK || response.code() == HTTP_201_CREATED) {
            return true;
        }
    } catch (IOException e) {
      JSONObject json = new JSONObject();
      try {
        json.put("description", "Unable to connect to server");
        json.put("status", "Failure");
        json.put("state","0");
        jsonOut.append(json.toString());
      } catch (JSONException jex) {
        LOG.info(jex.toString());
        return false;
      }
      LOG.info(e.toString());
      return false;
    }

    return false;
  }
}
