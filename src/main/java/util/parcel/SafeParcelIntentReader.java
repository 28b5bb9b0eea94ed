/*
 * Rebuilds a SafeParcelable stored in an Intent as a byte-array extra. The bytes are loaded into a
 * pooled Parcel, rewound to the start so the creator reads from the first byte, and the Parcel is
 * recycled afterwards. An absent extra gives null, and a null creator throws only when the extra
 * is present.
 */
package util.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public final class SafeParcelIntentReader {
    @RecentlyNullable
    public static <T extends SafeParcelable> T getSafeParcelableExtra(@RecentlyNonNull Intent intent, @RecentlyNonNull String name, @RecentlyNonNull Parcelable.Creator<T> creator) {
        byte[] byteArrayExtra = intent.getByteArrayExtra(name);
        if (byteArrayExtra == null) {
            return null;
        }
        if (creator == null) {
            throw new NullPointerException("null reference");
        }
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(byteArrayExtra, 0, byteArrayExtra.length);
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }
}
