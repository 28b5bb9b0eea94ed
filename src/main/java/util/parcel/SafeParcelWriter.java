/*
 * Writes values into a Parcel as field records, each a header holding a field id and payload size,
 * followed by the payload bytes. Fixed-size values get a one-int header with the size packed in.
 * Everything else goes through beginVariableData and finishVariableData, which reserve a size slot
 * and patch it once the payload is written. beginObjectHeader and finishObjectHeader frame a whole
 * object the same way: the caller opens the object, writes its fields, then finishes with the
 * position begin returned. Pairs may nest because each patch touches only its own slot.
 */
package util.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

public class SafeParcelWriter {
    /**
     * Always emits the two-int long form because the size isn't known yet. The 0 is a placeholder,
     * and the returned position is where the payload starts, just past it.
     */
    private static int beginVariableData(Parcel parcel, int id) {
        // ORing with -65536 fills the top 16 bits with ones, the same marker
        // writeVariableLengthHeader uses for large sizes. The id must fit in the low 16 bits or
        // the two mix.
        parcel.writeInt(id | -65536);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static void writeVariableLengthHeader(Parcel parcel, int id, int size) {
        // The short form packs the size into the high 16 bits of one int, so id 3 with size 4
        // gives 0x00040003. A size of 65535 would equal the all-ones marker and larger sizes don't
        // fit, so both take the long form.
        if (size >= 65535) {
            parcel.writeInt(id | -65536);
            parcel.writeInt(size);
            return;
        }
        parcel.writeInt(id | (size << 16));
    }

    public static void writeString(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull String value, boolean writeNull) {
        // With a null value, writeNull true leaves a header with size 0, while false writes
        // nothing and the field is simply absent. The other writers that check for null follow the
        // same rule.
        if (value != null) {
            int beginVariableData = beginVariableData(parcel, id);
            parcel.writeString(value);
            finishVariableData(parcel, beginVariableData);
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }

    public static void writeStringList(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull List<String> list, boolean writeNull) {
        if (list != null) {
            int beginVariableData = beginVariableData(parcel, id);
            parcel.writeStringList(list);
            finishVariableData(parcel, beginVariableData);
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }

    /**
     * The payload is the element count, then for each element either a 0 for null or a
     * length-prefixed copy from writeParcelableInternal. The flags go to every element.
     */
    public static <T extends Parcelable> void writeParcelableArray(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull T[] values, int flags, boolean writeNull) {
        if (values != null) {
            int beginVariableData = beginVariableData(parcel, id);
            int length = values.length;
            parcel.writeInt(length);
            for (int i = 0; i < length; i++) {
                T value = values[i];
                if (value == null) {
                    parcel.writeInt(0);
                } else {
                    writeParcelableInternal(parcel, value, flags);
                }
            }
            finishVariableData(parcel, beginVariableData);
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }

    /**
     * Same layout as writeParcelableArray, but elements are always written with flags 0.
     */
    public static <T extends Parcelable> void writeParcelableList(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull List<T> list, boolean writeNull) {
        if (list != null) {
            int beginVariableData = beginVariableData(parcel, id);
            int size = list.size();
            parcel.writeInt(size);
            for (int i = 0; i < size; i++) {
                T value = list.get(i);
                if (value == null) {
                    parcel.writeInt(0);
                } else {
                    writeParcelableInternal(parcel, value, 0);
                }
            }
            finishVariableData(parcel, beginVariableData);
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }

    private static <T extends Parcelable> void writeParcelableInternal(Parcel parcel, T value, int flags) {
        // Writes a placeholder int, lets the element write itself, then seeks back and overwrites
        // the placeholder with the byte count. Example: a 12-byte element ends up as the int 12
        // followed by its 12 bytes.
        int headerPosition = parcel.dataPosition();
        parcel.writeInt(1);
        int payloadStart = parcel.dataPosition();
        value.writeToParcel(parcel, flags);
        int payloadEnd = parcel.dataPosition();
        parcel.setDataPosition(headerPosition);
        parcel.writeInt(payloadEnd - payloadStart);
        // Returning to the end is required; otherwise the next write would overwrite the element's
        // payload.
        parcel.setDataPosition(payloadEnd);
    }

    public static void writeStringArray(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull String[] values, boolean writeNull) {
        if (values != null) {
            int beginVariableData = beginVariableData(parcel, id);
            parcel.writeStringArray(values);
            finishVariableData(parcel, beginVariableData);
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }

    private static void finishVariableData(Parcel parcel, int start) {
        // start - 4 is the size slot that beginVariableData reserved. Example: begin returned 8
        // and writing stopped at 28, so 20 goes at position 4 and the position returns to 28 for
        // the next record.
        int dataPosition = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(dataPosition - start);
        parcel.setDataPosition(dataPosition);
    }

    public static int beginObjectHeader(@RecentlyNonNull Parcel parcel) {
        // Callers must keep the returned position and pass it to finishObjectHeader after the last
        // field, so the outer size covers every field record.
        return beginVariableData(parcel, 20293);
    }

    public static void finishObjectHeader(@RecentlyNonNull Parcel parcel, int start) {
        finishVariableData(parcel, start);
    }

    public static void writeBigDecimal(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull BigDecimal bigDecimal, boolean writeNull) {
        if (bigDecimal != null) {
            int beginVariableData = beginVariableData(parcel, id);
            // Stored as the unscaled value's two's-complement bytes, then the scale: 12.34 becomes
            // unscaled 1234 with scale 2.
            parcel.writeByteArray(bigDecimal.unscaledValue().toByteArray());
            parcel.writeInt(bigDecimal.scale());
            finishVariableData(parcel, beginVariableData);
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }

    public static void writeBigDecimalArray(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull BigDecimal[] bigDecimals, boolean writeNull) {
        if (bigDecimals == null) {
            if (writeNull)
                writeVariableLengthHeader(parcel, id, 0);
            return;
        }
        int beginVariableData = beginVariableData(parcel, id);
        int length = bigDecimals.length;
        parcel.writeInt(length);
        // After one count for the whole array, each element repeats the writeBigDecimal payload.
        for (int i = 0; i < length; i++) {
            parcel.writeByteArray(bigDecimals[i].unscaledValue().toByteArray());
            parcel.writeInt(bigDecimals[i].scale());
        }
        finishVariableData(parcel, beginVariableData);
    }

    public static void writeBigInteger(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull BigInteger bigInteger, boolean writeNull) {
        if (bigInteger != null) {
            int beginVariableData = beginVariableData(parcel, id);
            // toByteArray gives the minimal big-endian two's-complement form, so 255 takes two
            // bytes, 00 FF, to keep its sign positive.
            parcel.writeByteArray(bigInteger.toByteArray());
            finishVariableData(parcel, beginVariableData);
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }

    public static void writeBigIntegerArray(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull BigInteger[] bigIntegers, boolean writeNull) {
        if (bigIntegers == null) {
            if (writeNull)
                writeVariableLengthHeader(parcel, id, 0);
            return;
        }
        int beginVariableData = beginVariableData(parcel, id);
        int length = bigIntegers.length;
        parcel.writeInt(length);
        // Count first, then one byte array per element in writeByteArray's length-then-bytes
        // layout.
        for (int i = 0; i < length; i++) {
            parcel.writeByteArray(bigIntegers[i].toByteArray());
        }
        finishVariableData(parcel, beginVariableData);
    }

    public static void writeBoolean(@RecentlyNonNull Parcel parcel, int id, boolean value) {
        // Primitives always write a record, so there is no null case; the boolean travels as a
        // 4-byte int, 1 or 0.
        writeVariableLengthHeader(parcel, id, 4);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeBooleanArray(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull boolean[] values, boolean writeNull) {
        int beginVariableData = beginVariableData(parcel, id);
        // Parcel.writeBooleanArray supplies its own length, and the patched size covers it.
        parcel.writeBooleanArray(values);
        finishVariableData(parcel, beginVariableData);
    }

    public static void writeBooleanObject(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull Boolean value, boolean writeNull) {
        if (value != null) {
            // The bytes match what writeBoolean writes for the same value; only null is handled
            // differently.
            writeVariableLengthHeader(parcel, id, 4);
            parcel.writeInt(value.booleanValue() ? 1 : 0);
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }

    public static void writeBundle(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull Bundle bundle, boolean writeNull) {
        if (bundle != null) {
            int beginVariableData = beginVariableData(parcel, id);
            parcel.writeBundle(bundle);
            finishVariableData(parcel, beginVariableData);
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }

    public static void writeByteArray(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull byte[] bytes, boolean writeNull) {
        if (bytes != null) {
            int beginVariableData = beginVariableData(parcel, id);
            parcel.writeByteArray(bytes);
            finishVariableData(parcel, beginVariableData);
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }

    public static void writeDouble(@RecentlyNonNull Parcel parcel, int id, double value) {
        // Doubles and longs take 8 bytes, matching the size written in the header.
        writeVariableLengthHeader(parcel, id, 8);
        parcel.writeDouble(value);
    }

    public static void writeDoubleArray(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull double[] values, boolean writeNull) {
        int beginVariableData = beginVariableData(parcel, id);
        parcel.writeDoubleArray(values);
        finishVariableData(parcel, beginVariableData);
    }

    public static void writeDoubleObject(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull Double value, boolean writeNull) {
        if (value != null) {
            writeVariableLengthHeader(parcel, id, 8);
            parcel.writeDouble(value.doubleValue());
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }

    public static void writeFloat(@RecentlyNonNull Parcel parcel, int id, float value) {
        // Floats take 4 bytes, as ints and booleans do.
        writeVariableLengthHeader(parcel, id, 4);
        parcel.writeFloat(value);
    }

    public static void writeFloatArray(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull float[] values, boolean writeNull) {
        int beginVariableData = beginVariableData(parcel, id);
        parcel.writeFloatArray(values);
        finishVariableData(parcel, beginVariableData);
    }

    public static void writeFloatObject(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull Float value, boolean writeNull) {
        if (value != null) {
            writeVariableLengthHeader(parcel, id, 4);
            parcel.writeFloat(value.floatValue());
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }

    public static void writeIBinder(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull IBinder binder, boolean writeNull) {
        if (binder != null) {
            int beginVariableData = beginVariableData(parcel, id);
            // writeStrongBinder stores a binder reference in the parcel, and the recorded size is
            // the data bytes it adds.
            parcel.writeStrongBinder(binder);
            finishVariableData(parcel, beginVariableData);
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }

    public static void writeInt(@RecentlyNonNull Parcel parcel, int id, int value) {
        writeVariableLengthHeader(parcel, id, 4);
        parcel.writeInt(value);
    }

    public static void writeIntArray(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull int[] values, boolean writeNull) {
        if (values != null) {
            int beginVariableData = beginVariableData(parcel, id);
            parcel.writeIntArray(values);
            finishVariableData(parcel, beginVariableData);
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }

    public static void writeLong(@RecentlyNonNull Parcel parcel, int id, long value) {
        writeVariableLengthHeader(parcel, id, 8);
        parcel.writeLong(value);
    }

    public static void writeLongArray(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull long[] values, boolean writeNull) {
        int beginVariableData = beginVariableData(parcel, id);
        parcel.writeLongArray(values);
        finishVariableData(parcel, beginVariableData);
    }

    public static void writeLongObject(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull Long value, boolean writeNull) {
        if (value != null) {
            writeVariableLengthHeader(parcel, id, 8);
            parcel.writeLong(value.longValue());
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }

    public static void writeParcel(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull Parcel source, boolean writeNull) {
        if (source != null) {
            int beginVariableData = beginVariableData(parcel, id);
            // appendFrom copies the source from offset 0 through dataSize, whatever its current
            // read position, so the whole parcel is embedded.
            parcel.appendFrom(source, 0, source.dataSize());
            finishVariableData(parcel, beginVariableData);
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }

    public static void writeParcelList(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull List<Parcel> list, boolean writeNull) {
        if (list == null) {
            if (writeNull)
                writeVariableLengthHeader(parcel, id, 0);
            return;
        }
        int beginVariableData = beginVariableData(parcel, id);
        int size = list.size();
        parcel.writeInt(size);
        for (int i = 0; i < size; i++) {
            Parcel source = list.get(i);
            // Each entry is its dataSize and then its bytes. A null entry writes a size of 0 with
            // no bytes, and so does an empty parcel.
            if (source != null) {
                parcel.writeInt(source.dataSize());
                parcel.appendFrom(source, 0, source.dataSize());
            } else {
                parcel.writeInt(0);
            }
        }
        finishVariableData(parcel, beginVariableData);
    }

    public static void writeParcelable(@RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull Parcelable parcelable, int flags, boolean writeNull) {
        if (parcelable != null) {
            int beginVariableData = beginVariableData(parcel, id);
            // Unlike array and list elements, no inner length is written here; the frame's size is
            // the element's length.
            parcelable.writeToParcel(parcel, flags);
            finishVariableData(parcel, beginVariableData);
        } else if (writeNull) {
            writeVariableLengthHeader(parcel, id, 0);
        }
    }
}
