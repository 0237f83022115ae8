package daltetec.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * The translation texts of the panels, read from the resource /daltetec/gui/translations.properties.
 * A text is found under "&lt;section&gt;.&lt;key&gt;" and formatted with MessageFormat; a key without
 * a text is returned as it is.
 */
public class GuiConfig {

    private static final Logger logger = Logger.getLogger(GuiConfig.class);

    private static final String TRANSLATIONS = "/daltetec/gui/translations.properties";

    private static final Properties texts = loadTexts();

    private GuiConfig() {
    }

    private static Properties loadTexts() {
        Properties props = new Properties();
        try (InputStream in = GuiConfig.class.getResourceAsStream(TRANSLATIONS)) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            logger.error("Failed to read " + TRANSLATIONS, ex);
        }
        return props;
    }

    public static String getTransMsg(String key, String section, Object... args) {
        String text = texts.getProperty(section + "." + key);
        if (text == null) {
            logger.warn("No translation for " + section + "." + key);
            return key;
        }
        return MessageFormat.format(text, args);
    }

    /**
     * Sets the texts of comp and of the components below it that have a name with a text in the
     * section: "&lt;name&gt;" for the label, button or titled border, "&lt;name&gt;.toolTip" for the
     * tool tip; a window takes "title". Components that skip accepts are left out, with their
     * children.
     */
    public static void translate(Component comp, String section, Predicate<Component> skip) {
        if (skip != null && skip.test(comp)) {
            return;
        }
        if (comp instanceof Dialog || comp instanceof Frame) {
            String title = texts.getProperty(section + ".title");
            if (title != null) {
                if (comp instanceof Dialog) {
                    ((Dialog) comp).setTitle(title);
                } else {
                    ((Frame) comp).setTitle(title);
                }
            }
        }
        String name = comp.getName();
        if (name != null) {
            String text = texts.getProperty(section + "." + name);
            if (text != null) {
                if (comp instanceof AbstractButton) {
                    ((AbstractButton) comp).setText(text);
                } else if (comp instanceof JLabel) {
                    ((JLabel) comp).setText(text);
                } else if (comp instanceof JComponent && ((JComponent) comp).getBorder() instanceof TitledBorder) {
                    ((TitledBorder) ((JComponent) comp).getBorder()).setTitle(text);
                }
            }
            String toolTip = texts.getProperty(section + "." + name + ".toolTip");
            if (toolTip != null && comp instanceof JComponent) {
                ((JComponent) comp).setToolTipText(toolTip);
            }
        }
        Component[] children = comp instanceof JMenu ? ((JMenu) comp).getMenuComponents()
                : comp instanceof Container ? ((Container) comp).getComponents() : new Component[0];
        for (Component child : children) {
            translate(child, section, skip);
        }
    }
}
