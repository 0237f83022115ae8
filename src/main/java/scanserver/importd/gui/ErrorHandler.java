package scanserver.importd.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import daltetec.gui.GuiConfig;

/**
 * Reports a failure of the configuration tool: logs it and shows the message with its cause.
 */
public class ErrorHandler {

    private static final Logger logger = Logger.getLogger(ErrorHandler.class);

    private ErrorHandler() {
    }

    public static void handleError(Component parent, String msg, Throwable ex) {
        logger.error(msg, ex);
        String text = msg;
        if (ex != null) {
            text += "\n" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName());
        }
        JOptionPane.showMessageDialog(parent, text, GuiConfig.getTransMsg("__rc_errortitle", "Global.Messages"), JOptionPane.ERROR_MESSAGE);
    }
}
