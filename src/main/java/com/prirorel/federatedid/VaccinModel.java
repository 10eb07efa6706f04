package com.prirorel.federatedid;

import java.util.Objects;

/**
 * One suggestion of an AutoComplteVaccineAdapter. Equal by its text, so a List.contains check
 * keeps a suggestion list free of repeats; the text is what the list shows.
 */
public class VaccinModel {
    private String mName;

    public VaccinModel(String name) {
        mName = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VaccinModel && Objects.equals(mName, ((VaccinModel) o).mName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mName);
    }

    @Override
    public String toString() {
        return mName;
    }
}
