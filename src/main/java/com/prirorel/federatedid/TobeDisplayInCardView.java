/*
 * Mutable holder for one card's values: a header, a guid, a Boolean flag, subject, content and
 * time strings, and an image id, each reached through a getter and setter with no checks. The
 * strings start null, the flag false and imageId 0 until they are set.
 */
package com.prirorel.federatedid;

public class TobeDisplayInCardView {


    /**
     * Package-private, so classes in this package can also read these fields without the getters.
     */
    String header,guid;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setGuid(String guid_val) {
        this.guid = guid_val;
    }

    public String getGuid() {
        return this.guid;
    }

    /**
     * A Boolean object, so setIsRadioP accepts null and getIsRadioP then returns null; unboxing
     * that result would throw a NullPointerException.
     */
    Boolean isRadioP = false;

    public void setIsRadioP(Boolean p){
        this.isRadioP = p;
    }

    public Boolean getIsRadioP(){
        return this.isRadioP;
    }

    String subjectDataTobeDisplayInCard;

    public String getSubjectDataTobeDisplayInCard() {
        return subjectDataTobeDisplayInCard;
    }

    public void setSubjectDataTobeDisplayInCard(String subjectDataTobeDisplayInCard) {
        this.subjectDataTobeDisplayInCard = subjectDataTobeDisplayInCard;
    }


    String contentDataTobeDisplayInCard;

    public String getContentDataTobeDisplayInCard() {
        return contentDataTobeDisplayInCard;
    }

    public void setContentDataTobeDisplayInCard(String contentDataTobeDisplayInCard) {
        this.contentDataTobeDisplayInCard = contentDataTobeDisplayInCard;
    }

    String timeDataTobeDisplayInCard;

    public String getTimeDataTobeDisplayInCard() {
        return timeDataTobeDisplayInCard;
    }

    public void setTimeDataTobeDisplayInCard(String timeDataTobeDisplayInCard) {
        this.timeDataTobeDisplayInCard = timeDataTobeDisplayInCard;
    }

    int imageId;


    public int getImageId() {
        return imageId;
    }


    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}
