package handlers;

/**
 * Receives the colour chosen in a dialog (ActionDispatcher kind 1).
 */
public interface DialogHandler {
    void handle(Object source, Integer color, Object extra);
}
