package daltetec.gui.components;

import java.awt.Component;

import daltetec.gui.GuiConfig;

/**
 * A component whose texts come from GuiConfig, under the section named after its class.
 */
public interface Translatable {

    default void translate() {
        GuiConfig.translate((Component) this, getTransSectionName(), null);
    }

    default String getTransSectionName() {
        return getClass().getSimpleName();
    }

    default String getTransMsg(String key, Object... args) {
        return GuiConfig.getTransMsg(key, getTransSectionName(), args);
    }
}
