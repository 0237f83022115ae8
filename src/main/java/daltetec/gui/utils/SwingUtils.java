package daltetec.gui.utils;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

public class SwingUtils {

    private SwingUtils() {
    }

    /**
     * Opens the popup just below the button, aligned with its left edge.
     */
    public static void showPopupForButton(JPopupMenu popup, JButton button) {
        popup.show(button, 0, button.getHeight());
    }
}
