// Stand-in (stubs/): androidx.annotation.RecentlyNonNull, a marker annotation that no served androidx.annotation jar holds.
package androidx.annotation;

public @interface RecentlyNonNull {}
