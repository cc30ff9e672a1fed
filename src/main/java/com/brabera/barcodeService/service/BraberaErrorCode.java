package com.brabera.barcodeService.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The error codes of the BarcodeService. A code is parceled by name, and reading it back gives
 * the same constant, so callers may compare codes with <code>==</code>.
 */
public enum BraberaErrorCode implements Parcelable {
    NO_ERROR,
    OTHER_ERROR,
    SERVICE_NOT_INSTALLED,
    SERVICE_NOT_COMPATIBLE,
    SERVICE_NOT_INITIALIZED,
    DEVICE_NOT_CAPABLE;

    public static final Parcelable.Creator<BraberaErrorCode> CREATOR =
            new Parcelable.Creator<BraberaErrorCode>() {
                public BraberaErrorCode createFromParcel(Parcel in) {
                    return BraberaErrorCode.valueOf(in.readString());
                }

                public BraberaErrorCode[] newArray(int size) {
                    return new BraberaErrorCode[size];
                }
            };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
