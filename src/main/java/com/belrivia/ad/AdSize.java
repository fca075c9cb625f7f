package com.belrivia.ad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class used to abstract Verve banner ad Sizes
 */
public enum AdSize implements Parcelable{
    BANNER("320x50", 320,50), //320×50 AD_SIZE
    TABLET_BANNER("728x90", 728, 90), //728×90 AD_SIZE
    @Deprecated
    TABLET_RECTANGLE("300x250",300, 250), //300×250 AD_SIZE
    MEDIUM_RECTANGLE("300x250",300, 250), //300×250 AD_SIZE
    FULLSCREEN("",0,0);

    public static final Parcelable.Creator<AdSize> CREATOR
            = new Parcelable.Creator<AdSize>() {
        public AdSize createFromParcel(Parcel in) {
            AdSize adSize = AdSize.values()[in.readInt()];
            adSize.adRequestValue = in.readString();
            adSize.width = in.readInt();
            adSize.height = in.readInt();
            return adSize;
        }

        public AdSize[] newArray(int size) {
            return new AdSize[size];
        }
    };

    AdSize(String value, int width, int height) {
        adRequestValue = value;
        this.width = width;
        this.height = height;
    }

    private String adRequestValue;
    private int width, height;

    /**
     * Names of the banner ad sizes
     * @return  String array
     */
    public static String[] names() {
        return new String[]{"BANNER", "TABLET_BANNER", "TABLET_RECTANGLE", "MEDIUM_RECTANGLE"};
    }

    /**
     * Returns the size value used in ad requests
     * @return  String value
     */
    public String getAdRequestValue(){
        return adRequestValue;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
        out.writeString(adRequestValue);
        out.writeInt(width);
        out.writeInt(height);
    }

    /**
     * Returns the Ad's width as an int
     * @return  int value
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the Ad's height as an int
     * @return  int value
     */
    public int getHeight() {
        return height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        String sizeString = "";
        switch (this) {
            case BANNER:
                sizeString = "BANNER";
                break;
            case TABLET_BANNER:
                sizeString = "TABLET_BANNER";
                break;
            case TABLET_RECTANGLE:
                sizeString = "TABLET_RECTANGLE";
                break;
            case MEDIUM_RECTANGLE:
                sizeString = "MEDIUM_RECTANGLE";
                break;
            default:
                break;
        }
        return sizeString;
    }
    
}
