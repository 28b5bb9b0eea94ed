/*
 * Checks that ConditionalPropertyCreator reads an object built with SafeParcelWriter by field tag.
 * The fields are written out of tag order with an unknown tag 9 among them. The result must carry
 * the values written under tags 2 to 5. params builds the nested parameter object the same way and
 * reads it back through that class's own CREATOR.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.measurement.internal.zzah;
import com.google.android.gms.measurement.internal.zzai;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.parcel.SafeParcelWriter;

@RunWith(RobolectricTestRunner.class)
public class ConditionalPropertyCreatorTest {

    @Test
    public void createsEventFromTaggedFieldsAndSkipsUnknownOnes() {
        Bundle bundle = new Bundle();
        bundle.putString("item", "book");
        Parcel parcel = Parcel.obtain();
        // beginObjectHeader returns the start position, which finishObjectHeader needs to write
        // the object's total length.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeLong(parcel, 5, 1234L);
        SafeParcelWriter.writeString(parcel, 9, "unknown", false);
        SafeParcelWriter.writeString(parcel, 2, "open_book", false);
        SafeParcelWriter.writeParcelable(parcel, 3, params(bundle), 0, false);
        SafeParcelWriter.writeString(parcel, 4, "app", false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        // Rewinds to the header just written so the creator reads the whole object.
        parcel.setDataPosition(0);

        // The written order 5, 9, 2, 3, 4 means only matching by tag can give the values asserted
        // below, and tag 9 must be skipped.
        zzai event = (zzai) new ConditionalPropertyCreator().createFromParcel(parcel);
        parcel.recycle();

        assertEquals("open_book", event.name);
        assertEquals("book", event.zzfq.zzcv().getString("item"));
        assertEquals("app", event.origin);
        assertEquals(1234L, event.zzfu);
    }

    /** The library's event parameters over bundle, read through its CREATOR (field 2: the bundle). */
    private static zzah params(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBundle(parcel, 2, bundle, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        zzah params = zzah.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return params;
    }
}
