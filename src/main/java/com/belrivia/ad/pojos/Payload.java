/*
 * Mutable holder for five identifier strings, filled through setters after the no-argument
 * constructor and carried between Android components as a Parcelable. writeToParcel writes the
 * five fields in a fixed order and the Parcel constructor reads them back in that same order, so
 * adding or reordering a field means changing both methods together.
 */
package com.belrivia.ad.pojos;

import android.os.Parcel;
import android.os.Parcelable;

public class Payload implements Parcelable {

    private String adsvrLineItemID;
    private String adsvrFlightID;
    private String adsvrAdvertiserID;
    private String adsvrOrderID;
    private String adsvrCreativeID;

    public String getAdsvrLineItemID() {
        return adsvrLineItemID;
    }

    public void setAdsvrLineItemID(String adsvrLineItemID) {
        this.adsvrLineItemID = adsvrLineItemID;
    }

    public String getAdsvrFlightID() {
        return adsvrFlightID;
    }

    public void setAdsvrFlightID(String adsvrFlightID) {
        this.adsvrFlightID = adsvrFlightID;
    }

    public String getAdsvrAdvertiserID() {
        return adsvrAdvertiserID;
    }

    public void setAdsvrAdvertiserID(String adsvrAdvertiserID) {
        this.adsvrAdvertiserID = adsvrAdvertiserID;
    }

    public String getAdsvrOrderID() {
        return adsvrOrderID;
    }

    public void setAdsvrOrderID(String adsvrOrderID) {
        this.adsvrOrderID = adsvrOrderID;
    }

    public String getAdsvrCreativeID() {
        return adsvrCreativeID;
    }

    public void setAdsvrCreativeID(String adsvrCreativeID) {
        this.adsvrCreativeID = adsvrCreativeID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the parcel format: line item, flight, advertiser, order, creative. A
     * null field is written as a null string and reads back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(adsvrLineItemID);
        dest.writeString(adsvrFlightID);
        dest.writeString(adsvrAdvertiserID);
        dest.writeString(adsvrOrderID);
        dest.writeString(adsvrCreativeID);
    }

    /**
     * Leaves all five identifiers null until the setters are called.
     */
    public Payload(){
    }

    /**
     * Called by CREATOR below; reads the strings in exactly the order writeToParcel wrote them, so
     * the first string always lands in adsvrLineItemID.
     */
    protected Payload(Parcel in) {
        adsvrLineItemID = in.readString();
        adsvrFlightID = in.readString();
        adsvrAdvertiserID = in.readString();
        adsvrOrderID = in.readString();
        adsvrCreativeID = in.readString();
    }

    public static final Parcelable.Creator<Payload> CREATOR = new Parcelable.Creator<Payload>() {
        @Override
        public Payload createFromParcel(Parcel source) {
            return new Payload(source);
        }

        @Override
        public Payload[] newArray(int size) {
            return new Payload[size];
        }
    };
}
