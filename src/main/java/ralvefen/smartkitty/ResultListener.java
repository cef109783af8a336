package ralvefen.smartkitty;

/** Receives the outcome of a RequestTask on the UI thread. */
public interface ResultListener {

    void onResult(Result result);

    /**
     * Called instead of onResult when the task is cancelled.
     */
    void onCancel();
}
