package event;

/**
 * Implemented by Activity_base: the loading bar that bus messages and long jobs show and dismiss.
 */
public interface MessageListener {

    void loadingBarShow();

    void loadingBarCancel();
}
