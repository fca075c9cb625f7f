/*
 * Immutable pair of an id string and an adm string that can be passed between Android components
 * as a Parcelable. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.belrivia.ad.pojos;

import android.os.Parcel;
import android.os.Parcelable;

public class AdMarkup implements Parcelable {

    private String id;
    private String adm;

    /**
     * Reads id, then adm, in the order writeToParcel wrote them; swapping either side would
     * silently exchange the two values.
     */
    protected AdMarkup(Parcel in) {
        id = in.readString();
        adm = in.readString();
    }

    public static final Creator<AdMarkup> CREATOR = new Creator<AdMarkup>() {
        @Override
        public AdMarkup createFromParcel(Parcel in) {
            return new AdMarkup(in);
        }

        @Override
        public AdMarkup[] newArray(int size) {
            return new AdMarkup[size];
        }
    };

    public AdMarkup(String id, String adm) {
        this.id = id;
        this.adm = adm;
    }

    public String getId() {
        return id;
    }

    public String getAdm() {
        return adm;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(adm);
    }

}
