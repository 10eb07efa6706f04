/*
 * Groups a facility's name, its AddressData and who gave the vaccination. ApplicationClass stores
 * it as Gson JSON, so the field names are the stored keys.
 */
package com.prirorel.fedlib;

/**
 * Where a vaccination was given, and by whom.
 */
public class Facility {
    public String name;
    public AddressData address;
    public String vaccinatedBy;

    public void setName(String name) { this.name = name; }

    public String getName() { return name; }

    public void setAddress(AddressData address) { this.address = address; }

    public AddressData getAddress() { return address; }

    public void setVaccinatedBy(String vaccinatedBy) { this.vaccinatedBy = vaccinatedBy; }

    public String getVaccinatedBy() { return vaccinatedBy; }
}
