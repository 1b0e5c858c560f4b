/*
 * Carries one gift code's code, unit id, value, status and description. It can be built empty, as
 * a copy of another Gift, from a JSON string, or from explicit values. The copy and JSON
 * constructors both go through copyGift, which turns a null source into a Gift whose fields are
 * all null. A null JSON string therefore gives an empty Gift rather than an exception. toString
 * serializes back to JSON through the application's shared Gson instance.
 */
package com.selrevo.gigato.model;

import com.google.gson.GsonBuilder;
import com.selrevo.gigato.market.GigatoApplication;

public class Gift {
    String giftCode;
    String giftCodeUnitId;
    Integer giftCodeValue;
    Integer giftCodeStatus;
    String giftCodeDescription;

    public Gift() {
    }

    public Gift(Gift gift) {
        copyGift(gift);
    }

    public Gift(String gift) {
        // Gson fills fields whose names match the JSON keys (for example "giftCode"), and leaves
        // fields without a matching key null.
        Gift parsedGift = (gift == null) ? null : new GsonBuilder()
                .create().fromJson(gift, Gift.class);
        copyGift(parsedGift);
    }

    public Gift(String giftCode,
                        String giftCodeUnitId,
                        Integer giftCodeValue,
                        Integer giftCodeStatus,
                        String giftCodeDescription
            ) {
        this.giftCode = giftCode;
        this.giftCodeUnitId = giftCodeUnitId;
        this.giftCodeValue = giftCodeValue;
        this.giftCodeStatus = giftCodeStatus;
        this.giftCodeDescription = giftCodeDescription;
    }

    public void copyGift(Gift gift) {
        // A null source clears all five fields, so copyGift also serves as a reset on an existing
        // Gift.
        if (null==gift) {
            setGiftCode(null);
            setGiftCodeUnitId(null);
            setGiftCodeValue(null);
            setGiftCodeStatus(null);
            setGiftCodeDescription(null);
        } else {
            setGiftCode(gift.getGiftCode());
            setGiftCodeUnitId(gift.getGiftCodeUnitId());
            setGiftCodeValue(gift.getGiftCodeValue());
            setGiftCodeStatus(gift.getGiftCodeStatus());
            setGiftCodeDescription(gift.getGiftCodeDescription());
        }
    }

    public String getGiftCode() {
        return giftCode;
    }

    public void setGiftCode(String giftCode) {
        this.giftCode = giftCode;
    }

    public String getGiftCodeUnitId() {
        return giftCodeUnitId;
    }

    public void setGiftCodeUnitId(String giftCodeUnitId) {
        this.giftCodeUnitId = giftCodeUnitId;
    }

    public Integer getGiftCodeValue() {
        return giftCodeValue;
    }

    public void setGiftCodeValue(Integer giftCodeValue) {
        this.giftCodeValue = giftCodeValue;
    }

    public Integer getGiftCodeStatus() {
        return giftCodeStatus;
    }

    public void setGiftCodeStatus(Integer giftCodeStatus) {
        this.giftCodeStatus = giftCodeStatus;
    }

    public String getGiftCodeDescription() {
        return giftCodeDescription;
    }

    public void setGiftCodeDescription(String giftCodeDescription) {
        this.giftCodeDescription = giftCodeDescription;
    }

    @Override
    public String toString() {
        return GigatoApplication.gson.toJson(this);
    }
}
