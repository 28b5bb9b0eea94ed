// Stand-in (stubs/): androidx.annotation.RecentlyNullable, a marker annotation that no served androidx.annotation jar holds.
package androidx.annotation;

public @interface RecentlyNullable {}
