/*
 * A single-method drawing callback; the canvas classes call it from their paint methods.
 */
package obol.awt;

import java.awt.Graphics;

/** A simple AWT-based "painter" */
public interface Painter {
    public static final String VERSION = "$Id:Painter.java 4 2006-03-30 15:13:42Z jdoe $";
    
    public void paint(Graphics g);
}
