package callback;

/**
 * A page that loads its content itself (the network library list); its members are those of
 * NotesActivity.NotesCallback.
 */
public interface PageLoadCallback {
}
