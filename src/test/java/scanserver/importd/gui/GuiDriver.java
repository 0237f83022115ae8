package scanserver.importd.gui;

import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Drives the real dialogs of the configuration tool from a test: actions run on the event thread
 * without waiting (a modal dialog blocks its caller), and the test waits for the windows and
 * message boxes they open. Needs a display (an Xvfb, see .ci/run).
 */
final class GuiDriver {

    private static final long TIMEOUT_MS = 20000;

    private GuiDriver() {
    }

    /**
     * Skips the test without a display (README: xvfb-run); closes the windows an earlier test left
     * open; gives the event thread the test's class loader, since an earlier in-process web app
     * may have started that thread with its own.
     */
    static void requireDisplay() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display: run under xvfb-run (README)");
        ClassLoader loader = GuiDriver.class.getClassLoader();
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            Thread.currentThread().setContextClassLoader(loader);
            return null;
        });
    }

    /** Runs action on the event thread and returns at once. */
    static void later(Runnable action) {
        SwingUtilities.invokeLater(action);
    }

    /** Runs action on the event thread and returns its result. */
    static <T> T onEdt(Callable<T> action) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    static void click(Container root, String name) throws Exception {
        AbstractButton button = find(root, name, AbstractButton.class);
        later(button::doClick);
    }

    /** Sets the field's text and ends with a key release, as typing does. */
    static void type(Container root, String name, String text) throws Exception {
        JTextComponent field = find(root, name, JTextComponent.class);
        onEdt(() -> {
            field.setText(text);
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }

    static <T extends Component> T find(Container root, String name, Class<T> type) throws Exception {
        T found = onEdt(() -> search(root, name, type));
        if (found == null) {
            fail("No " + type.getSimpleName() + " named " + name + " in " + root.getName());
        }
        return found;
    }

    private static <T extends Component> T search(Container root, String name, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (name.equals(c.getName()) && type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = search((Container) c, name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the value is set and returns it. */
    static <T> T await(AtomicReference<T> value) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (value.get() == null) {
            if (System.currentTimeMillis() > deadline) {
                fail("No result");
            }
            Thread.sleep(50);
        }
        return value.get();
    }

    /** Waits until the condition, asked on the event thread, holds. */
    static void awaitTrue(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > deadline) {
                fail("Condition not met");
            }
            Thread.sleep(50);
        }
    }

    /** Waits until a window of that type is showing. */
    static <T extends Window> T awaitWindow(Class<T> type) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            T window = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (type.isInstance(w) && w.isShowing()) {
                        return type.cast(w);
                    }
                }
                return null;
            });
            if (window != null) {
                return window;
            }
            Thread.sleep(50);
        }
        return fail("No " + type.getSimpleName() + " opened");
    }

    /** Waits until the window is closed. */
    static void awaitClosed(Window window) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (onEdt(window::isShowing)) {
            if (System.currentTimeMillis() > deadline) {
                fail(window.getName() + " stays open");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Waits for a message box, answers it with value (JOptionPane.OK_OPTION, YES_OPTION, ...) and
     * returns its message.
     */
    static String answerMessage(int value) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            JDialog dialog = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
                            && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                        return (JDialog) w;
                    }
                }
                return null;
            });
            if (dialog != null) {
                JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
                String message = String.valueOf(pane.getMessage());
                later(() -> pane.setValue(value));
                awaitClosed(dialog);
                return message;
            }
            Thread.sleep(50);
        }
        return fail("No message box opened");
    }

    static String answerMessage() throws Exception {
        return answerMessage(JOptionPane.OK_OPTION);
    }
}
