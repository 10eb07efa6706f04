/*
 * Holds the subject's details as public strings, plus an AddressData in address1.
 */
package com.prirorel.fedlib;

/**
 * The vaccinated person named in a certificate.
 */
public class CredentialSubject {
    public String type;
    public String gender;
    public String age;
    public String name;
    public String nationality;
    /**
     * This is the subject's only address. Type, gender and nationality have setters but no
     * getters, so they can only be read through the public fields.
     */
    public AddressData address1;

    public void setType(String type) { this.type = type; }

    public void setGender(String gender) { this.gender = gender; }

    public void setAge(String age) { this.age = age; }

    public String getAge() { return age; }

    public void setName(String name) { this.name = name; }

    public String getName() { return name; }

    public void setNationality(String nationality) { this.nationality = nationality; }

    public void setAddress1(AddressData address1) { this.address1 = address1; }

    public AddressData getAddress1() { return address1; }
}
