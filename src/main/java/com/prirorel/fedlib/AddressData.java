/*
 * Holds seven address fields as strings, with getters and no setters. The fields are public, so
 * any code can still set them directly.
 */
package com.prirorel.fedlib;

/**
 * A postal address of a certificate's subject or facility.
 */
public class AddressData {
    public String streetAddress;
    public String streetAddress2;
    public String district;
    public String city;
    public String addressRegion;
    public String addressCountry;
    public String postalCode;

    /**
     * Leaves every field null, for code that fills the public fields one at a time.
     */
    public AddressData() {
    }

    /**
     * Every parameter is a String, in field order with addressCountry before postalCode, so
     * swapped arguments are not caught.
     */
    public AddressData(String streetAddress, String streetAddress2, String district, String city,
                       String addressRegion, String addressCountry, String postalCode) {
        this.streetAddress = streetAddress;
        this.streetAddress2 = streetAddress2;
        this.district = district;
        this.city = city;
        this.addressRegion = addressRegion;
        this.addressCountry = addressCountry;
        this.postalCode = postalCode;
    }

    public String getStreetAddress() { return streetAddress; }

    public String getStreetAddress2() { return streetAddress2; }

    public String getDistrict() { return district; }

    public String getCity() { return city; }

    public String getAddressRegion() { return addressRegion; }

    public String getAddressCountry() { return addressCountry; }

    public String getPostalCode() { return postalCode; }
}
