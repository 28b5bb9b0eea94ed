/*
 * Holds one public constant: a fixed array of three int values.
 */
package app.resources;

public final class ResourceIds {
    public static final int[] resourceIds = {2130968685, 2130968767, 2130969168};
}
