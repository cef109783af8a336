package ralvefen.smartkitty;

/** The outcome of a request: the body when success, else a message to show. */
public class Result {

    public final String endpoint;
    /**
     * When true, message holds the raw response body; otherwise it is text to show.
     */
    public final boolean success;
    public final String message;

    public Result(String endpoint, boolean success, String message) {
        this.endpoint = endpoint;
        this.success = success;
        this.message = message;
    }
}
