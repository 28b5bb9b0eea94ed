// Stand-in (stubs/): GMS measurement event parameters (a Bundle that travels as a Parcelable); the measurement
// library that holds the real class is not served by any registry.
package com.google.android.gms.measurement.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class zzah implements Parcelable {
    public static final Creator<zzah> CREATOR = new Creator<zzah>() {
        @Override
        public zzah createFromParcel(Parcel in) {
            return new zzah(in.readBundle(zzah.class.getClassLoader()));
        }

        @Override
        public zzah[] newArray(int size) {
            return new zzah[size];
        }
    };

    private final Bundle bundle;

    public zzah(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return new Bundle(bundle);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
