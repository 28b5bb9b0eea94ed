/*
 * Rebuilds a zzai from a parcel by reading tagged fields until the end offset. Field ids 2 to 5
 * supply, in order, the name, the zzah parameters, the origin and the timestamp passed to the
 * constructor. Unknown ids are skipped, so extra fields do not stop the read. Absent fields leave
 * name, params and origin null and timestamp 0.
 */
package app.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.measurement.internal.zzah;
import com.google.android.gms.measurement.internal.zzai;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads a zzai from a parcel laid out as a sequence of tagged fields that ends at the offset
 * returned by validateObjectHeader.
 */
public final class ConditionalPropertyCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Reads the object header and returns the offset where this object's fields stop; the loop
        // must not read past it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String name = null;
        zzah params = null;
        String origin = null;
        long timestamp = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the low 16 bits hold the field id
            switch (65535 & header) {
                case 2:
                    name = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    // The nested zzah is read with its own CREATOR from the same parcel position.
                    params = SafeParcelReader.createParcelable(parcel, header, zzah.CREATOR);
                    break;
                case 4:
                    origin = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    timestamp = SafeParcelReader.readLong(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that the loop stopped exactly at end, so a field that overran the object is
        // reported instead of being silently accepted.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzai(name, params, origin, timestamp);
    }

    @Override
    public final Object[] newArray(int size) {
        // Lets the platform allocate typed arrays when a parcel holds several of these objects.
        return new zzai[size];
    }
}
