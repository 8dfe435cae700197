package com.mirafen.designer;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * For the tests that need a display. A shown panel takes model calls on the event thread alone,
 * so a test's body runs there whole; the modal dialogs and message boxes that it opens are handed,
 * while they show, to a handler that closes them.
 */
public final class OnScreen
{
    public interface Body
    {
        void run() throws Exception;
    }

    private static final List<Throwable> failures = new ArrayList<>();

    private OnScreen()
    {
    }

    /** Runs the body on the event thread, then lets what it queued run; rethrows what failed. */
    public static void run(Body body) throws Exception
    {
        failures.clear();
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                body.run();
            }
            catch (Throwable t)
            {
                failures.add(t);
            }
        });
        SwingUtilities.invokeAndWait(() -> { });
        if (!failures.isEmpty())
        {
            Throwable t = failures.get(0);
            if (t instanceof Exception) throw (Exception) t;
            throw (Error) t;
        }
    }

    /**
     * Hands each dialog that shows from now on, once, to the handler (a failing handler's dialog
     * is closed, and the failure is rethrown by run). Stop the timer returned when done.
     */
    public static Timer onDialogs(Consumer<JDialog> handler)
    {
        Set<Window> seen = Collections.newSetFromMap(new WeakHashMap<>());
        Timer timer = new Timer(20, null);
        timer.addActionListener(e -> {
            for (Window window : Window.getWindows())
            {
                // Handled after this tick, so that the timer goes on while a handler waits on a
                // dialog that it opens.
                if (window instanceof JDialog && window.isShowing() && seen.add(window))
                {
                    SwingUtilities.invokeLater(() -> {
                        try
                        {
                            handler.accept((JDialog) window);
                        }
                        catch (Throwable t)
                        {
                            failures.add(t);
                            window.dispose();
                        }
                    });
                }
            }
        });
        timer.start();
        return timer;
    }

    /** Closes a message box and returns its message. */
    public static String close(JDialog box)
    {
        Object message = find(box, JOptionPane.class).getMessage();
        box.dispose();
        return String.valueOf(message);
    }

    /** The first component of the type in the container, depth first. */
    public static <T> T find(Container container, Class<T> type)
    {
        for (Component child : container.getComponents())
        {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container)
            {
                T found = find((Container) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types the text into the component, wherever the focus is. */
    public static void type(Component component, String text)
    {
        for (char c : text.toCharArray())
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(component,
                    new KeyEvent(component, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
        }
    }

    /** Presses the key, with the modifiers (InputEvent masks), in the component. */
    public static void press(Component component, int keyCode, int modifiers)
    {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(component,
                new KeyEvent(component, KeyEvent.KEY_PRESSED, 0, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    /** Presses Enter in the component. */
    public static void enter(Component component)
    {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(component,
                new KeyEvent(component, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
    }
}
