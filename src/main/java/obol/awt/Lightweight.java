/*
 * A minimal AWT component that hands its drawing to a Painter and takes its size from a stored
 * width and height rather than from layout. Callers register ActionListeners and fire them by
 * calling act with a command string.
 */
package obol.awt;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** A partially implemented lightweight AWT component */

public class Lightweight extends Component {
    private static final long serialVersionUID = 1L;
    Painter painter;
    int w,h;
    public void setPainter(Painter painter) { this.painter=painter; }

    public void paint(Graphics g) {
        if ( painter != null ) painter.paint(g);
        else throw new Error("obol.Lightweight without Painter");
    }

    /**
     * Enabling the mouse mask means mouse events reach processEvent even when no MouseListener is
     * registered. The no-argument constructor defaults the size to 20 by 20.
     */
    public Lightweight(int w, int h) { enableEvents(AWTEvent.MOUSE_EVENT_MASK); this.w=w; this.h=h; }
    public Lightweight() { this(20,20); }

    /**
     * Only changes the stored size that getMinimumSize and getPreferredSize report; it does not
     * trigger a relayout.
     */
    public void setPreferredSize(int w, int h) { this.w=w; this.h=h; }

    ActionListener listener;

    /**
     * AWTEventMulticaster chains listeners, so listener stays null until one is added and becomes
     * null again after the last one is removed.
     */
    public void addActionListener(ActionListener newlistener) {
        listener = AWTEventMulticaster.add(listener, newlistener);
    }

    /**
     * Delivers one ACTION_FIRST (that is, ACTION_PERFORMED) event to every registered listener;
     * with none registered it does nothing.
     */
    public void act(String command) {
        if (listener != null)
            listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, command));
    }

    public void removeActionListener(ActionListener oldlistener) {
        listener = AWTEventMulticaster.remove(listener, oldlistener);
    }

    public Dimension getMinimumSize() {
	return new Dimension(w, h);
    }

    public Dimension getPreferredSize() {
        return getMinimumSize();
    }
}
