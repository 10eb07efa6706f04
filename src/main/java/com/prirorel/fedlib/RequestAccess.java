package com.prirorel.fedlib;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestAccess
{
    /* Requesting Access variables */
   public String str1 = "";
    public  String str2 = "";
    public  String str3 = "";
    public String approvedMsg = "";
    public String str4;

}
