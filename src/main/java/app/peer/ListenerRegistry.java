/*
 * Registers this one object as the mouse, motion, wheel, key, focus and component listener of each
 * component it is given, and also as text listener for AWT text components. Each event is
 * forwarded unchanged to the adapter set by setAdapter, except wheel events, which pass only their
 * rotation. One registry can serve many components, and removeListeners takes away exactly what
 * addListeners added.
 */
package app.peer;

import java.awt.Component;
import java.awt.TextComponent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * Listens, for an adapter, to the window system events of the components that show its view (the
 * panel, its text areas and controls) and hands each to the adapter's method of the same name.
 */
class ListenerRegistry implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener,
        FocusListener, ComponentListener, TextListener {

    /**
     * Null until setAdapter is called, so an event that arrives before then makes its handler
     * throw a NullPointerException.
     */
    private BaseControlAdapter adapter;

    /**
     * Components hold the registry, not the adapter, so swapping the adapter here sends later
     * events to the new one without registering again.
     */
    void setAdapter(BaseControlAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * AWT keeps duplicate listeners, so calling this twice for the same component makes each event
     * reach the adapter twice.
     */
    void addListeners(Component component) {
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
        component.addMouseWheelListener(this);
        component.addKeyListener(this);
        component.addFocusListener(this);
        component.addComponentListener(this);
        // Only java.awt.TextComponent (TextField, TextArea) fires TextEvents; Swing text
        // components are not of this type and get no text listener.
        if (component instanceof TextComponent) {
            ((TextComponent) component).addTextListener(this);
        }
    }

    /**
     * Mirrors addListeners step for step, including the text check, so no listener is left holding
     * the registry.
     */
    void removeListeners(Component component) {
        component.removeMouseListener(this);
        component.removeMouseMotionListener(this);
        component.removeMouseWheelListener(this);
        component.removeKeyListener(this);
        component.removeFocusListener(this);
        component.removeComponentListener(this);
        if (component instanceof TextComponent) {
            ((TextComponent) component).removeTextListener(this);
        }
    }

    public void mouseClicked(MouseEvent e) {
        adapter.mouseClicked(e);
    }

    public void mousePressed(MouseEvent e) {
        adapter.mousePressed(e);
    }

    public void mouseReleased(MouseEvent e) {
        adapter.mouseReleased(e);
    }

    public void mouseEntered(MouseEvent e) {
        adapter.mouseEntered(e);
    }

    public void mouseExited(MouseEvent e) {
        adapter.mouseExited(e);
    }

    public void mouseDragged(MouseEvent e) {
        adapter.mouseDragged(e);
    }

    public void mouseMoved(MouseEvent e) {
        adapter.mouseMoved(e);
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        // Passes only the notch count, which is negative when the wheel turns away from the user.
        // One notch toward the user passes 1; the scroll type and amount are dropped.
        adapter.mouseWheelMoved(e.getWheelRotation());
    }

    public void keyPressed(KeyEvent e) {
        adapter.keyPressed(e);
    }

    public void keyReleased(KeyEvent e) {
        adapter.keyReleased(e);
    }

    public void keyTyped(KeyEvent e) {
        adapter.keyTyped(e);
    }

    public void focusGained(FocusEvent e) {
        adapter.focusGained(e);
    }

    public void focusLost(FocusEvent e) {
        adapter.focusLost(e);
    }

    public void componentResized(ComponentEvent e) {
        adapter.componentResized(e);
    }

    public void componentMoved(ComponentEvent e) {
        adapter.componentMoved(e);
    }

    public void componentShown(ComponentEvent e) {
        adapter.componentShown(e);
    }

    public void componentHidden(ComponentEvent e) {
        adapter.componentHidden(e);
    }

    /**
     * Fires only for the AWT text components that addListeners registered as text listeners.
     */
    public void textValueChanged(TextEvent e) {
        adapter.textValueChanged(e);
    }
}
