/*
 * Writes fields with the project's SafeParcelWriter and reads them back with the Play services
 * SafeParcelReader, so both sides must agree on object headers, field headers and value layout.
 * The tests cover plain values, a null Float, null arrays and lists written with and without the
 * null flag, and a parcelable that SafeParcelableSerializer puts in an Intent extra and
 * SafeParcelIntentReader takes out again.
 */
package util.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeParcelWriterTest {

    @Test
    public void fieldsReadBackWithTheSafeParcelReader() {
        Parcel parcel = Parcel.obtain();
        // The returned start position lets finishObjectHeader go back and fill in the object's
        // length once all fields are written.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 2, "title", false);
        SafeParcelWriter.writeFloatObject(parcel, 3, 2.5f, false);
        // With the null flag false, a null Float writes no field, so id 4 must not appear in the
        // read-back text.
        SafeParcelWriter.writeFloatObject(parcel, 4, null, false);
        SafeParcelWriter.writeInt(parcel, 5, 7);
        SafeParcelWriter.finishObjectHeader(parcel, start);

        parcel.setDataPosition(0);
        int end = SafeParcelReader.validateObjectHeader(parcel);
        StringBuilder read = new StringBuilder();
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2: read.append(SafeParcelReader.createString(parcel, header)); break;
                case 3: read.append(' ').append(SafeParcelReader.readFloatObject(parcel, header)); break;
                case 5: read.append(' ').append(SafeParcelReader.readInt(parcel, header)); break;
                // Any other field id is recorded in the text, so a field that should have been
                // left out makes the final comparison fail.
                default: read.append(" field ").append(SafeParcelReader.getFieldId(header)); SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        parcel.recycle();
        assertEquals("title 2.5 7", read.toString());
    }

    @Test
    public void nullArraysAndListsAreNullOrLeftOut() {
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // With the flag true, a null value still gets a field header, which the reader turns back
        // into null; fields 5 to 7, written with the flag false, are left out, so after three
        // reads the position is already at the end.
        SafeParcelWriter.writeBigDecimalArray(parcel, 2, null, true);
        SafeParcelWriter.writeBigIntegerArray(parcel, 3, null, true);
        SafeParcelWriter.writeParcelList(parcel, 4, null, true);
        SafeParcelWriter.writeBigDecimalArray(parcel, 5, null, false);
        SafeParcelWriter.writeBigIntegerArray(parcel, 6, null, false);
        SafeParcelWriter.writeParcelList(parcel, 7, null, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);

        parcel.setDataPosition(0);
        int end = SafeParcelReader.validateObjectHeader(parcel);
        assertNull(SafeParcelReader.createBigDecimalArray(parcel, SafeParcelReader.readHeader(parcel)));
        assertNull(SafeParcelReader.createBigIntegerArray(parcel, SafeParcelReader.readHeader(parcel)));
        int header = SafeParcelReader.readHeader(parcel);
        assertEquals(4, SafeParcelReader.getFieldId(header));
        assertNull(SafeParcelReader.createParcelList(parcel, header));
        assertEquals(end, parcel.dataPosition());
        parcel.recycle();
    }

    @Test
    public void readsSafeParcelableFromIntentExtra() {
        Intent intent = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(new Scope("email"), intent, "scope");
        assertEquals(new Scope("email"), SafeParcelIntentReader.getSafeParcelableExtra(intent, "scope", Scope.CREATOR));
        // A key that was never put in the intent gives null.
        assertNull(SafeParcelIntentReader.getSafeParcelableExtra(intent, "missing", Scope.CREATOR));
    }
}
