package com.prirorel.federatedid;

/**
 * Public-field holder for four generic strings plus an approval message.
 */
public class TobeDisplayInCardViewRequestAccess {

    public String str1;
    public String str2;
    public String str3;
    public String str4;
    public String approvedMsg;
}
