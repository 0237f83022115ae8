package daltetec.gui.components;

import javax.swing.JComboBox;

/**
 * The combo box of the panels; its items are of any type, shown by the renderer set on it.
 */
@SuppressWarnings("rawtypes")
public class ITComboBox extends JComboBox {
}
