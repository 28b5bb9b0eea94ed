// Stand-in (stubs/): GMS measurement event parcel (name, params, origin, time); the measurement library that
// holds the real class is not served by any registry.
package com.google.android.gms.measurement.internal;

public final class zzai {
    public final String name;
    public final zzah params;
    public final String origin;
    public final long time;

    public zzai(String name, zzah params, String origin, long time) {
        this.name = name;
        this.params = params;
        this.origin = origin;
        this.time = time;
    }
}
