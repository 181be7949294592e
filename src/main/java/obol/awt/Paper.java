/*
 * A canvas that draws through a Painter into an offscreen image and copies the clipped region to
 * the screen. The image is built lazily on the first paint and dropped on every resize, so the
 * next paint rebuilds it at the new size. Setting the FLICKER system property skips the buffer and
 * paints straight to the screen. Setting ALIAS leaves antialiasing off in the buffer.
 */
package obol.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/** An AWT-based Canvas. It will be realised as a double-buffered image, which is updated and written to the screen when it is
    painted. 
**/

public class Paper extends java.awt.Canvas {
    private static final long serialVersionUID = 1L;
    public static final String VERSION = "$Id:Paper.java 4 2006-03-30 15:13:42Z jdoe $";

    protected Image           offscreenImage = null;
    protected Graphics2D      offscreen      = null;
    protected Color           background     = null;

    public Paper(GraphicsConfiguration g, int w, int h) { this(g); setSize(w,h); }
    public Paper(GraphicsConfiguration g) {
        super(g);
        // Every constructor comes here and registers the resize listener. Every resize drops the
        // buffer so that the next paint rebuilds it at the new size.
        addComponentListener( new ComponentAdapter() {  
                                  public void componentResized(ComponentEvent e) {
                                      canvasResized(getSize().width, getSize().height);
                                  }
                              }
        );
    }

    public Paper(int w, int h) { this(); setSize(w,h); }
    public Paper() { this((GraphicsConfiguration) null); }

    /**
     * Both flags are read once, when the class loads; only whether the property exists matters,
     * not its value.
     */
    static boolean allowFlicker = (System.getProperties().getProperty("FLICKER")!=null);
    static boolean allowAlias   = (System.getProperties().getProperty("ALIAS")!=null);

    Painter painter;

    public boolean isDoubleBuffered() { return true; }

    public void refreshBuffer() {
        offscreenImage = null;
    }
    public void canvasResized(int width, int height) {
        refreshBuffer();
    }
    /**
     * createImage can return null, for example before the component is displayable; the offscreen
     * graphics and background are then left unchanged.
     */
    protected void constructImageBuffer(Dimension size) {
        offscreenImage = createImage(size.width,size.height);
        if (offscreenImage != null)
        {
            offscreen  = (Graphics2D) offscreenImage.getGraphics();
            // Antialiasing is turned on unless the ALIAS property was set.
            if (!allowAlias)
                offscreen.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                               RenderingHints.VALUE_ANTIALIAS_ON);
            background = getBackground();
        }
    }

    /**
     * Calling paint directly skips the default clear-to-background in update; the background fill
     * is done inside paint instead, limited to the clip.
     */
    public void update(Graphics g) { paint(g); }

    public void paint(Graphics g) {
        // When the buffer already exists, only the background colour is re-read, so a changed
        // background shows up without rebuilding the image.
        if ( offscreenImage==null && ! allowFlicker)
            constructImageBuffer(getSize());
        else 
            background = getBackground();

        // Only the clip rectangle is cleared, repainted and copied. The offscreen graphics is
        // clipped to the same rectangle before the painter runs.
        Rectangle clip = g.getClipBounds();

        if (allowFlicker) {
            g.setColor(background);
            g.fillRect(clip.x,clip.y,clip.width,clip.height);
            paint((Graphics2D)g);
        } else {
            offscreen.setClip(clip);
            offscreen.setColor(background);
            offscreen.fillRect(clip.x,clip.y,clip.width,clip.height);
            paint(offscreen);
            // Source and destination rectangles are identical, so buffer pixels map onto screen
            // pixels one for one. The background colour fills any transparent pixels in the copy.
            g.drawImage(offscreenImage, 
                        clip.x, clip.y, clip.x+clip.width, clip.y+clip.height,  /* dst */
                        clip.x, clip.y, clip.x+clip.width, clip.y+clip.height,  /* src */
                        background, 
                        this);
        }
    }

    public Paper setPainter(Painter painter) { this.painter=painter; return this; }

    /**
     * This overload is the one that runs the Painter; the Graphics overload above calls it with
     * either the screen graphics or the offscreen buffer.
     */
    public void paint(Graphics2D g) {
        if ( painter != null ) painter.paint(g);
        else {
            throw new Error("obol.canvas without Painter");
        }
    }
}
