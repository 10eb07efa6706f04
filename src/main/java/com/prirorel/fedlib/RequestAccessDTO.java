/*
 * Carries one access request as JSON, mapping m-prefixed property names onto fields through
 * Jackson annotations. Its natural order puts the newest validity time first, so sorting a list
 * yields newest requests at the front.
 */
package com.prirorel.fedlib;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RequestAccessDTO implements Comparable {
    /**
     * Approval is kept as a String exactly as received, not parsed to a boolean.
     */
    @JsonProperty("mApproved")
    private String mApproved;
    @JsonProperty("mDstEmail")
    private String mDstEmail;
    @JsonProperty("mTimeValid")
    private long mTimeValid;
    @JsonProperty("mSrcEmail")
    private String mSrcEmail;
    @JsonProperty("mEncounterShortId")
    private String mEncounterShortId;
    @JsonProperty("mComment")
    private String mComment;

    @Override
    public int compareTo(Object o) {
        // Arguments are reversed for descending order: this 100 and other 200 gives compare(200,
        // 100) = 1, so this sorts after the later one; a non-DTO argument throws
        // ClassCastException.
        return Long.compare(((RequestAccessDTO) o).getmTimeValid(), this.mTimeValid);
    }

    public String getmSrcEmail() {
        return mSrcEmail;
    }

    public void setmSrcEmail(String mSrcEmail) {
        this.mSrcEmail = mSrcEmail;
    }

    public String getmApproved() {
        return mApproved;
    }

    public void setmApproved(String mApproved) {
        this.mApproved = mApproved;
    }

    public String getmDstEmail() {
        return mDstEmail;
    }

    public void setmDstEmail(String mDstEmail) {
        this.mDstEmail = mDstEmail;
    }

    public long getmTimeValid() {
        return mTimeValid;
    }

    public void setmTimeValid(long mTimeValid) {
        this.mTimeValid = mTimeValid;
    }

    public String getmEncounterShortId() {
        return mEncounterShortId;
    }

    public void setmEncounterShortId(String mEncounterShortId) {
        this.mEncounterShortId = mEncounterShortId;
    }

    public String getmComment() {
        return mComment;
    }

    public void setmComment(String mComment) {
        this.mComment = mComment;
    }
}
