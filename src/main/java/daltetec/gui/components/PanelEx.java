package daltetec.gui.components;

import javax.swing.JPanel;

/**
 * A panel whose texts come from GuiConfig (see Translatable).
 */
public class PanelEx extends JPanel implements Translatable {
}
