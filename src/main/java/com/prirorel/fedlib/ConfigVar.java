/*
 * Holds connection settings as mutable static fields: the field initializers set development
 * values first, then the static block runs after them in textual order and overwrites the REST
 * server, database host, credentials and path prefix. Other code therefore reads the values left
 * by the static block, not the initializers. Derived values such as REMOTE_COUCHDB_HOST are built
 * by string concatenation at class initialization, so they must be recomputed whenever a part they
 * depend on is reassigned.
 */
package com.prirorel.fedlib;

public class ConfigVar {

    public static String HOST_DEV =
            "dev-api.example";
    public static String HOST_PROD =
            "prod-api.example";
    public static String HOST_PROD_SA =
            "prod-sa-api.example";


    public static String DB_HTTP = ":5984";
    public static String DB_HTTPS = ":6984";
    /**
     * A compile-time constant, so Java inlines it into classes that read it; changing it means
     * recompiling those callers too.
     */
    public static final boolean mDev = false;
    public static String LOCAL_HOST_SERVER = "192.168.1.171";
    public static String LOCAL_PORT = "8081";

    public static String DB = "203.0.113.10";
    public static String DB_SA = "203.0.113.20";
    public static final boolean NO_GRANTER = true;

    public static String M_REMOTE_REST_PORT = "";
    public static String M_REMOTE_REST_SERVER = HOST_DEV;

    public static String PREFIX_DEV = "/systema_dev";
    public static String PREFIX_PROD = "/systema";
    public static String PREFIX_SA_PROD = "/systema_release_sa";

    /**
     * Copies the current prefix once at class initialization; later edits to PREFIX_DEV do not
     * reach it, and the static block replaces it anyway.
     */
    public static String PREFIX_TO_USE = PREFIX_DEV;

    public static String REMOTE_COUCHDB_NAME = "systema10dec2020";

    public static String REMOTE_COUCHDB_USER = "admin";
    public static String REMOTE_COUCHDB_PWD = "<COUCHDB_PASSWORD>";
    public static String REMOTE_DB = "203.0.113.10";
    /**
     * Concatenated once here, so this value does not follow later changes to REMOTE_DB; the static
     * block rebuilds it after changing REMOTE_DB.
     */
    public static String REMOTE_COUCHDB_HOST =
            REMOTE_DB + DB_HTTPS;
    public static boolean HTTPS_COUCH = true;
    public static boolean HTTPS_SERVER = true;

    static {
        // Production (South Africa) settings
        M_REMOTE_REST_SERVER = HOST_PROD_SA;
        M_REMOTE_REST_PORT = "";
        REMOTE_COUCHDB_NAME = "systema10dec2020";
        REMOTE_COUCHDB_USER = "admin";
        REMOTE_COUCHDB_PWD = "<COUCHDB_PASSWORD>";
        REMOTE_DB = DB_SA;
        HTTPS_COUCH = true;
        // Picks the port suffix from HTTPS_COUCH, for example REMOTE_DB plus ":6984" when it is
        // true, otherwise plus ":5984".
        if (HTTPS_COUCH == false) {
            REMOTE_COUCHDB_HOST = REMOTE_DB + DB_HTTP;
        } else {
            REMOTE_COUCHDB_HOST = REMOTE_DB + DB_HTTPS;
        }
        HTTPS_SERVER = true;
        PREFIX_TO_USE = PREFIX_SA_PROD;
    }

}
