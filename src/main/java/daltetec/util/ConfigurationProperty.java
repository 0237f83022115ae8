/*
 * Holds one setting: the name and description are fixed at construction, while the value can be
 * changed later.
 */
package daltetec.util;

/**
 * One named setting with its value and a description for administrators.
 */
public class ConfigurationProperty {

    private final String name;
    private String value;
    private final String description;

    public ConfigurationProperty(String name, String value, String description) {
        this.name = name;
        this.value = value;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // For example, name "port" with value "8080" gives "port=8080", and a null value gives
        // "port=null".
        return name + "=" + value;
    }
}
