package daltetec.gui.components;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * A dialog whose texts come from GuiConfig (see Translatable).
 */
public class DialogEx extends JDialog implements Translatable {

    public DialogEx(Window owner, boolean modal) {
        super(owner, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
    }
}
