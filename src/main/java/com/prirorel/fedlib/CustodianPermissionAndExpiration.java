/*
 * Pairs an email with a validation time string and a ReadWritePermission. It can be built from the
 * three values, from a string map whose permission text is converted to the enum, or with the time
 * defaulted to "0". equals and hashCode cover all three fields, so two instances with the same
 * values compare equal and hash alike in sets or maps.
 */
package com.prirorel.fedlib;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class CustodianPermissionAndExpiration {

    @JsonProperty("email")
    public String email;

    @JsonProperty("validationTime")
    public String validationTime;

    @JsonProperty("permission")
    public ReadWritePermission permission;

    public CustodianPermissionAndExpiration(String email, String validationTime, ReadWritePermission permission) {
        this.email = email;
        this.validationTime = validationTime;
        this.permission = permission;

    }

    /**
     * Both "READ_WRITE" and "CUSTODIAN" map to CUSTODIAN, and any other text maps to NONE; a null
     * argument throws NullPointerException because switching on a null String does so.
     */
    private ReadWritePermission covertStringToPermEnum(String rwp) {
        switch (rwp) {

            case "READ":
                return ReadWritePermission.READ;

            case "WRITE":
                return ReadWritePermission.WRITE;

            case "READ_WRITE":
                return ReadWritePermission.CUSTODIAN;

            case "CUSTODIAN":
                return ReadWritePermission.CUSTODIAN;

            default:
                return ReadWritePermission.NONE;
        }
    }

    public CustodianPermissionAndExpiration(Map<String, String> map) {
        this.email = map.get("email");
        this.validationTime = map.get("validationTime");
        // A map without a "permission" entry passes null here and so fails in the switch.
        this.permission = covertStringToPermEnum(map.get("permission"));
    }

    public CustodianPermissionAndExpiration(String email, ReadWritePermission permission) {
        this.email = email;
        // The time is stored as the text "0" rather than left null, which matters to equals and
        // hashCode.
        this.validationTime = "0";
        this.permission = permission;
    }

    public CustodianPermissionAndExpiration() {

    }

    /**
     * Combines the fields with the usual multiplier 31, counting null as 0; fields are mutable, so
     * changing one after insertion into a hash set changes its bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        result = prime * result + ((permission == null) ? 0 : permission.hashCode());
        result = prime * result + ((validationTime == null) ? 0 : validationTime.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class check, so a subclass instance never equals a plain one even with equal
        // fields.
        if (getClass() != obj.getClass())
            return false;
        CustodianPermissionAndExpiration other = (CustodianPermissionAndExpiration) obj;
        if (email == null) {
            if (other.email != null)
                return false;
        } else if (!email.equals(other.email))
            return false;
        // Enum constants are singletons, so reference comparison is enough here.
        if (permission != other.permission)
            return false;
        if (validationTime == null) {
            if (other.validationTime != null)
                return false;
        } else if (!validationTime.equals(other.validationTime))
            return false;
        return true;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getValidationTime() {
        return validationTime;
    }

    public void setValidationTime(String validate) {
        this.validationTime = validate;
    }

    public ReadWritePermission getPermission() {
        return permission;
    }

    public void setPermission(ReadWritePermission permission) {
        this.permission = permission;
    }
}
