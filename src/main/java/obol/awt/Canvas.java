package obol.awt;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;

/** An AWT-based canvas. Painting is delegated to its painter, and
    updating to its updater when one has been set. Whether it reports
    itself as double-buffered is controlled by {@link #db}.
**/

public class Canvas extends java.awt.Canvas {
    private static final long serialVersionUID = 1L;
    public static final String VERSION = "$Id:Canvas.java 4 2006-03-30 15:13:42Z jdoe $";

    Painter painter;
    Painter updater;

    public Canvas setPainter(Painter painter) { this.painter=painter; return this; }
    public Canvas setUpdater(Painter updater) { this.updater=updater; return this; }

    public boolean db = false;

    public boolean isDoubleBuffered() { return db; }
    public void setDoubleBuffered(boolean db) { this.db=db; }

    /**
     * A painter takes precedence. With only an updater set, paint draws nothing and leaves drawing
     * to update. With neither set, it throws.
     */
    public void paint(Graphics g) {
        if ( painter != null ) painter.paint(g);
        else
        if ( updater == null ) {
            throw new Error("obol.canvas without Painter");
        }
    }
    /**
     * Without an updater, AWT's default update clears the component and then calls paint.
     */
    public void update(Graphics g) {
        if ( updater != null ) updater.paint(g);
        else super.update(g);
    }
    public Canvas(int w, int h) {
        this.setSize(w,h);
    }
    public Canvas() { super(); }
    public Canvas(GraphicsConfiguration g) {
        super(g);
    }
}
