package com.prirorel.fedlib;

/**
 * Points ConfigVar at the stand-ins that stubs/start.sh runs on this machine (same env settings
 * and defaults as start.sh). Call before FedLibController is used.
 */
public class StandIns {
    static final String HOST = "127.0.0.1";

    static String env(String name, String otherwise) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? otherwise : value;
    }

    public static void use() {
        ConfigVar.M_REMOTE_REST_SERVER = HOST;
        ConfigVar.M_REMOTE_REST_PORT = env("FEDCONTROLLER_PORT", "18081");
        ConfigVar.HTTPS_SERVER = false;
        ConfigVar.HTTPS_COUCH = false;
        ConfigVar.REMOTE_COUCHDB_HOST = HOST + ":" + env("COUCHDB_PORT", "15984");
        ConfigVar.REMOTE_COUCHDB_NAME = env("COUCHDB_NAME", "fedlib");
        ConfigVar.REMOTE_COUCHDB_USER = env("COUCHDB_USER", "admin");
        ConfigVar.REMOTE_COUCHDB_PWD = env("COUCHDB_PASSWORD", "fedlib-local");
        // the Drive client (DriveServiceHelper) reads its root URL from this property
        System.setProperty("drive.rootUrl", "http://" + HOST + ":" + env("DRIVE_PORT", "18082") + "/");
    }

    /** The fedController stand-in's log, where it prints the OTPs it makes. */
    public static java.io.File log() {
        return new java.io.File(env("STUBS_RUN_DIR", "/tmp/fedlib-stubs"), "fedcontroller.log");
    }
}
