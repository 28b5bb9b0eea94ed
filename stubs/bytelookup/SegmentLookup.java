// Stand-in (stubs/): okio 2.x SegmentedByteString.segment(pos): the index of the segment that holds byte pos.
package bytelookup;

import java.util.Arrays;

import app.bytes.SegmentedByteString;

public final class SegmentLookup {
    public static int segment(SegmentedByteString byteString, int pos) {
        // The directory holds cumulative sizes, so search for pos + 1.
        int i = Arrays.binarySearch(byteString.getDirectory(), 0, byteString.getSegments().length, pos + 1);
        return i >= 0 ? i : ~i;
    }
}
