/*
 * Holds one parameter as a name, display name, text value and four flags: required, init, password
 * and overridable. The shorter constructors chain down to the full one with password and
 * overridable false. getDefs snapshots a configuration's parameters as name and value pairs.
 * setParametersValuesFromDefs writes edited values back by matching names, so the Def objects
 * never need to be the same instances as the parameters.
 */
package daltetec.model.release;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import scanclient.util.EncryptUtils;

/**
 * A named parameter of a release destination or configuration. A password parameter keeps its
 * value encrypted; getClearTextValue decrypts it.
 */
public class ReleaseParam implements Serializable {
    private long id;
    private String name;
    private String displayName;
    private String value;
    private boolean required;
    private boolean init;
    private boolean password;
    private boolean overridable;

    public ReleaseParam() {
    }

    /**
     * Same as the full constructor with password and overridable false.
     */
    public ReleaseParam(String name, String displayName, String value, boolean required, boolean init) {
        this(name, displayName, value, required, init, false);
    }

    public ReleaseParam(String name, String displayName, String value, boolean required, boolean init,
                        boolean password) {
        this(name, displayName, value, required, init, password, false);
    }

    public ReleaseParam(String name, String displayName, String value, boolean required, boolean init,
                        boolean password, boolean overridable) {
        this.name = name;
        this.displayName = displayName;
        this.value = value;
        this.required = required;
        this.init = init;
        this.password = password;
        this.overridable = overridable;
    }

    /**
     * The definition of a parameter, for filling in its value.
     */
    public static class Def implements Serializable {
        /**
         * Def has no equals or hashCode of its own, so as a map key each Def is distinct by
         * identity even when names repeat.
         */
        private final String name;
        private final String value;

        Def(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * One definition per parameter of the configuration, with its current value.
     */
    public static List<Def> getDefs(ReleaseConfiguration conf) {
        List<Def> defs = new ArrayList<>();
        for (ReleaseParam p : conf.getParameters()) {
            // Gives one Def per parameter in list order, each holding the value as it is at this
            // call; an empty list gives an empty result.
            defs.add(p.getDef());
        }
        return defs;
    }

    /**
     * Sets the value of each parameter that has a definition of its name in the map.
     */
    public static void setParametersValuesFromDefs(List<ReleaseParam> params, Map<Def, String> values) {
        // Matching is by name only, and the new value is the map's value, not the Def's:
        // {Def("Level","PAGE") -> "NODE"} sets every parameter named Level to "NODE". Null keys
        // are skipped and a null value is written as null. When two keys share a name, the one
        // iterated last wins.
        for (Map.Entry<Def, String> e : values.entrySet()) {
            if (e.getKey() == null) {
                continue;
            }
            for (ReleaseParam p : params) {
                if (p.getName().equals(e.getKey().getName())) {
                    p.setValue(e.getValue());
                }
            }
        }
    }

    /**
     * A stored boolean value: "true" in any case is true, null or empty gives the default.
     */
    public static boolean asBoolean(String value, boolean def) {
        // "TRUE" gives true and "yes" gives false; "" with def true gives true, and null gives
        // def.
        return value == null || value.isEmpty() ? def : Boolean.parseBoolean(value);
    }

    public Def getDef() {
        return new Def(name, value);
    }

    public long getId() {
        return id;
    }

    private void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The value, decrypted for a password parameter.
     */
    public String getClearTextValue() {
        // Only a password parameter with a non-empty value is decrypted. Null, "" and every
        // non-password value come back unchanged, while getValue keeps returning the stored
        // encrypted text.
        return password && value != null && !value.isEmpty() ? EncryptUtils.decryptString(value) : value;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public boolean isOverridable() {
        return overridable;
    }

    public void setOverridable(boolean overridable) {
        this.overridable = overridable;
    }
}
