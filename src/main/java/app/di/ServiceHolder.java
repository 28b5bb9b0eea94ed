/*
 * Hands every caller the one ReaderService created at class load.
 */
package app.di;

public final class ServiceHolder {
    private static ReaderService service = new ReaderService();

    public static ReaderService getService() {
        return service;
    }

}
