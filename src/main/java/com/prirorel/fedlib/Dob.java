/*
 * Holds a date of birth as three short values, serialized by Jackson under the keys Year, Month
 * and Day.
 */
package com.prirorel.fedlib;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Dob {
    @JsonProperty("Year")
    short mYear;
    @JsonProperty("Month")
    short mMonth;
    @JsonProperty("Day")
    short mDay;

    /**
     * The arguments are in day, month, year order.
     */
    Dob(short day, short month, short yr) {
        mDay = day;
        mMonth = month;
        mYear = yr;
    }

    /**
     * Each part is -1 until it is set.
     */
    Dob() {
        mYear = -1;
        mMonth = -1;
        mDay = -1;
    }

    public short getmDay() {
        return mDay;
    }

    public void setmDay(short mDay) {
        this.mDay = mDay;
    }

    public short getmMonth() {
        return mMonth;
    }

    public void setmMonth(short mMonth) {
        this.mMonth = mMonth;
    }

    public short getmYear() {
        return mYear;
    }

    public void setmYear(short mYear) {
        this.mYear = mYear;
    }
}
