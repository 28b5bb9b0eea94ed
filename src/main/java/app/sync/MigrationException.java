package app.sync;

/**
 * A server row that a VersionTableHandler cannot apply.
 */
public class MigrationException extends Exception {
}
