package com.brabera.barcodeService.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <code>MetaData</code> describes a beam to the BarcodeService: who sends it, the brand it is
 * shown under, and what kind of product the barcode is.
 */
public class MetaData implements Parcelable {
    private final String issuer;
    private final String brand;
    private final ProductType productType;

    /**
     * @param issuer      the application or company that sends the beam
     * @param brand       the brand or retailer the barcode belongs to
     * @param productType what the barcode stands for
     */
    public MetaData(String issuer, String brand, ProductType productType) {
        this.issuer = issuer;
        this.brand = brand;
        this.productType = productType;
    }

    private MetaData(Parcel in) {
        this.issuer = in.readString();
        this.brand = in.readString();
        this.productType = ProductType.valueOf(in.readString());
    }

    public static final Parcelable.Creator<MetaData> CREATOR = new Parcelable.Creator<MetaData>() {
        public MetaData createFromParcel(Parcel in) {
            return new MetaData(in);
        }

        public MetaData[] newArray(int size) {
            return new MetaData[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(issuer);
        dest.writeString(brand);
        dest.writeString(productType.name());
    }
}
