package com.prirorel.federatedid;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Suggestions for an AutoCompleteTextView: the entries whose text starts with what was typed.
 */
public class AutoComplteVaccineAdapter extends ArrayAdapter<VaccinModel> {
    public AutoComplteVaccineAdapter(Context context, List<VaccinModel> list) {
        super(context, android.R.layout.simple_dropdown_item_1line, list);
    }
}
