/*
 * Public fields for one permission card: the permission, its email and its validation time.
 */
package com.prirorel.federatedid;

import com.prirorel.fedlib.ReadWritePermission;

public class TobeDisplayInCardViewPermissions {

    public ReadWritePermission permission;
    public String mEmailForPermission;
    public String mValidationTime;
}
