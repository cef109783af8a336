package ralvefen.smartkitty;

/** One form field of a request. */
public class Param {

    public final String name;
    /**
     * May be null; RequestTask then sends an empty value.
     */
    public final String value;

    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
