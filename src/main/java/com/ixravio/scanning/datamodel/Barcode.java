package com.ixravio.scanning.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents Barcode data
 */
public class Barcode implements Parcelable {
    private String mBarcodeFormat;
    private String mBarcodeData = null;

    /**
     * Constructor
     */
    public Barcode() {
        //no-op
    }

    /**
     * Retrieves the barcode data.
     *
     * @return barcode data.
     */
    public String getBarcodeData() {
        return mBarcodeData;
    }

    /**
     * Retrieves the barcode format.
     *
     * @return barcode format.
     */
    public String getBarcodeFormat() {
        return mBarcodeFormat;
    }

    /**
     * Sets the barcode data.
     *
     * @param barcodeStr barcode data.
     */
    public void setBarcodeData(final String barcodeStr) {
        mBarcodeData = barcodeStr;
    }

    /**
     * Sets the barcode format.
     *
     * @param barcodeFormatStr barcode format.
     */
    public void setBarcodeFormat(final String barcodeFormatStr) {
        mBarcodeFormat = barcodeFormatStr;
    }

    @Override
    public String toString() {
        return "Data=" + mBarcodeData + "Format=" + mBarcodeFormat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mBarcodeData);
        dest.writeString(mBarcodeFormat);
    }

    public static final Parcelable.Creator<Barcode> CREATOR = new Parcelable.Creator<Barcode>() {
        /**
         * Creates an instance of {@link Barcode} using the provided {@link android.os.Parcel}.
         *
         * @param source <p>The {@link android.os.Parcel} to create a {@link Barcode} from.</p>
         * @return <p>The newly created {@link Barcode}.</p>
         */
        @Override
        public Barcode createFromParcel(final Parcel source) {
            return new Barcode(source);
        }

        /**
         * Creates an array of {@link Barcode}
         *
         * @param size <p>The size of the {@link Barcode} array.</p>
         * @return <p>The newly created {@link Barcode} array.</p>
         */
        @Override
        public Barcode[] newArray(final int size) {
            return new Barcode[size];
        }
    };

    /**
     * Creates a new instance of {@link Barcode}.
     *
     * @param barcodeStr The raw barcode data
     * @param barcodeFormatStr barcode format
     */
    public Barcode(final String barcodeStr, final String barcodeFormatStr) {
        this.mBarcodeData = barcodeStr;
        this.mBarcodeFormat = barcodeFormatStr;
    }

    public Barcode(final Parcel source) {
        mBarcodeData = source.readString();
        mBarcodeFormat = source.readString();
    }
}
