package com.prirorel.federatedid;

/**
 * Public-field holder for one request card: its comment, message, requester email, folder short id
 * and approval message.
 */
public class TobeDisplayInCardViewRequestAccess {

    public String comment;
    public String message;
    public String requesterEmail;
    public String encounterShortId;
    public String approvedMsg;
}
