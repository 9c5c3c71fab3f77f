package uk.org.minerio.io;

/**
 * A key and value of an INI file section.
 */
class Property {

    /**
     * The key is fixed at construction; only the value can change.
     */
    private final String key;
    private String value;

    public Property(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}
