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


    // (end of server calls)
}
