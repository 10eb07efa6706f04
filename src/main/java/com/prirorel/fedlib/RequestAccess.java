/*
 * Holds the text of an access request and its approval message; Jackson ignores unknown JSON
 * properties.
 */
package com.prirorel.fedlib;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestAccess
{
    /* Requesting Access variables */
   public String comment = "";
    public  String message = "";
    public  String requesterEmail = "";
    public String approvedMsg = "";
    public String encounterShortId;

}
