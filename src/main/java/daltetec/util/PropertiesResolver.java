package daltetec.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads properties and expands ${name} in their values with the value of another property of the
 * set or, failing that, of a system property.
 */
public class PropertiesResolver {

    private static final Pattern REF = Pattern.compile("\\$\\{([^}]+)}");

    private final Properties properties;
    private final Set<String> unresolved = new TreeSet<>();

    public PropertiesResolver(Properties properties) {
        this.properties = properties;
    }

    /**
     * Adds the file's properties; they replace entries of the same name.
     */
    public void loadFromFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
    }

    /**
     * Expands all references, also nested ones. Returns false when some remain: a name that is
     * not defined, or references in a cycle; getUnresolved tells which properties hold them.
     */
    public boolean resolve() {
        unresolved.clear();
        for (String name : properties.stringPropertyNames()) {
            String value = resolveValue(name, new TreeSet<>());
            if (value != null) {
                properties.setProperty(name, value);
            }
        }
        return unresolved.isEmpty();
    }

    private String resolveValue(String name, Set<String> path) {
        String value = properties.getProperty(name);
        if (value == null) {
            return System.getProperty(name);
        }
        if (!path.add(name)) {
            unresolved.add(name);
            return null;
        }
        Matcher m = REF.matcher(value);
        StringBuilder sb = new StringBuilder();
        boolean complete = true;
        while (m.find()) {
            String ref = resolveValue(m.group(1), path);
            if (ref == null) {
                complete = false;
                ref = m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(ref));
        }
        m.appendTail(sb);
        path.remove(name);
        if (!complete) {
            unresolved.add(name);
            return null;
        }
        return sb.toString();
    }

    public Set<String> getUnresolved() {
        return unresolved;
    }

    public Properties getProperties() {
        return properties;
    }
}
