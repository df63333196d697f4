/*
 * Animates a window of randomly placed gears that mesh with one another or share axles. main
 * builds the frame and calls init after pack, so the panel is displayable and sized when init
 * creates the offscreen buffer; init then fills the gear list by repeated random placement. start
 * launches a thread that advances the tick counter t and repaints every 100 ms. paint redraws
 * every gear into the buffer level by level, and each Gear reads the enclosing panel's t to rotate
 * to startAngle + deltaAngle * t.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class Gears extends JPanel implements Runnable {

    /**
     * Gears in placement order; index 0 is the seed gear, and main pairs image arguments with
     * these indices.
     */
    Vector gears = new Vector();
    static int width = 800;
    static int height = 600;
    /**
     * Number of drawing layers: full spacing is enforced only between gears on the same level, and
     * paint draws level 0 first, so higher levels cover lower ones.
     */
    int levels = 4;
    /**
     * Animation time in ticks; every gear's angle is linear in t.
     */
    double t;
    Image bufferImage;
    Graphics bufferGraphics;
    Thread thread;

    public static void main(String[] args) throws Exception {

        JFrame frame = new JFrame("Gears");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        Gears gears = new Gears();
        gears.setPreferredSize(new Dimension(width, height));
        frame.getContentPane().add(gears);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        gears.init();
        // Each argument names an image file for the face of the gear placed at the same index.
        for (int i = 0; i < args.length && i < gears.gears.size(); i++) {
            Gear gear = (Gear) gears.gears.elementAt(i);
            gear.url = new File(args[i]).toURI().toURL();
            gear.image = gears.getToolkit().getImage(gear.url);
        }
        gears.start();
    }

    public void init() {
        // The buffer takes the panel's current size, which pack set from the preferred width by
        // height.
        bufferImage = createImage(getWidth(), getHeight());
        bufferGraphics = bufferImage.getGraphics();
        addGears(200);
    }

    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        // run checks this field each pass, so the loop ends after its current sleep.
        thread = null;
    }

    public void run() {
        while (thread != null) {
            move();
            try {
                // One tick per 100 ms, so deltaAngle is radians per 100 ms.
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }

    public void move() {
        t = t + 1;
        repaint();
    }

    public void addGears(int toAdd) {
        int attempts = 0;
        // attempts counts failures since the last accepted gear; 1000 in a row ends the loop, so
        // fewer than toAdd gears may be placed.
        while (gears.size() < toAdd && attempts < 1000) {
            Gear g = new Gear();
            Gear s = null;
            if (gears.size() == 0) {
                g.gears = this;
                // Taking the larger of two draws in 15..85 favours a large seed.
                g.r = Math.max(Math.random()*70+15, Math.random()*70+15);
                g.startAngle = 0;
                g.deltaAngle = 100*Math.PI / 180;
                if (Math.random() < 0.5) {
                    g.deltaAngle *= -1;
                }
                // Keeps the seed wholly inside width by height.
                g.x = g.r + Math.random()*(width - 2*g.r);
                g.y = g.r + Math.random()*(height - 2*g.r);
                // Circumference over one tooth plus an equal gap (2 * tw): r = 50 gives
                // floor(314.16 / 12) = 26.
                g.teeth = (int) Math.floor(Math.PI * 2 * g.r / (g.tw + g.tw));
                // Dividing by the tooth count fixes how fast teeth pass rather than how fast the
                // gear turns: with r = 50, teeth = 26 and deltaAngle ≈ 1.745 / 26 ≈ 0.067 rad per
                // tick.
                g.deltaAngle /= g.teeth;
                g.radiansPerTooth = 2 * Math.PI / g.teeth;
                g.level = levels - 1;
            } else {
                if (Math.random() < 0.75) {
                    // Three times in four the new gear extends from the newest gear, which tends
                    // to build chains.
                    s = (Gear) gears.lastElement();
                } else {
                    s = (Gear) gears.elementAt((int) (Math.random()*gears.size()));
                }
                g.gears = this;
                g.r = Math.random()*70 + 15;
                g.teeth = (int) Math.floor(Math.PI * 2 * g.r / (g.tw + g.tw));
                g.radiansPerTooth = 2 * Math.PI / g.teeth;
                if (Math.random() < 0.9) {
                    // mesh with the chosen gear at a random angle, phased so the teeth interlock
                    double Q = Math.random() * 2 * Math.PI;
                    double d = s.r + g.r;
                    // c is the tick at which s has rotated to angle Q.
                    double c = (-s.startAngle + Q) / s.deltaAngle;
                    g.startAngle = Math.PI + Q + g.radiansPerTooth / 2;
                    g.deltaAngle = -s.deltaAngle * s.r / g.r;
                    // Scaling by the ratio of tooth pitches makes both gears pass the same number
                    // of teeth per tick in opposite directions; a 13-tooth gear on a 26-tooth gear
                    // turns twice as fast.
                    g.deltaAngle = -s.deltaAngle * g.radiansPerTooth / s.radiansPerTooth;
                    // Shifts the start so that at tick c the new gear's angle is π + Q plus half a
                    // tooth, putting a gap opposite the tooth of s that points at Q.
                    g.startAngle -= g.deltaAngle * c;
                    g.x = s.x + d * Math.sin(Q);
                    g.y = s.y - d * Math.cos(Q);
                    g.level = s.level;
                } else {
                    // share the chosen gear's axle on another random level
                    g.deltaAngle = s.deltaAngle;
                    g.startAngle = Math.random() * 2 * Math.PI;
                    g.x = s.x;
                    g.y = s.y;
                    // Adds 1 to levels - 1 modulo levels, so the level always differs from
                    // s.level: with levels = 4 and s.level = 3, the result is 0, 1 or 2.
                    g.level = (s.level + 1 + (int) (Math.random() * (levels - 1))) % levels;
                }
            }
            boolean ok = true;
            if (g.x - g.r < 0) {
                ok = false;
            }
            if (g.y - g.r < 0) {
                ok = false;
            }
            if (g.x + g.r > width) {
                ok = false;
            }
            if (g.y + g.r > height) {
                ok = false;
            }
            boolean allowTight = false;
            for (int i = 0; ok && i < gears.size(); i++) {
                Gear other = (Gear) gears.elementAt(i);
                // The partner is skipped because a meshing gear sits at exactly s.r + g.r, inside
                // the 5-pixel margin.
                if (other == s) {
                    continue;
                }
                double d = Math.sqrt((g.x - other.x) * (g.x - other.x) + (g.y - other.y) * (g.y - other.y));
                // On one level, gears must clear each other by 5 pixels; across levels, the
                // centres need only be farther apart than the larger radius plus 5.
                double dd = g.r + other.r + 5;
                if (allowTight) {
                    dd -= Math.min(g.r, other.r);
                } else if (g.level != other.level) {
                    dd -= Math.min(g.r, other.r);
                }
                if (d < dd) {
                    // A too-close gear is still allowed when it shares the exact centre of the
                    // other gear on a different level, which is the shared-axle case.
                    if (g.x != other.x || g.y != other.y || g.level == other.level) {
                        ok = false;
                    }
                }
            }
            if (ok) {
                gears.add(g);
                attempts = 0;
            } else {
                attempts++;
            }
        }
    }

    public void paint(Graphics gg) {
        // The frame shows before init creates the buffer, so an early paint has nothing to draw.
        if (bufferGraphics == null) {
            return;
        }
        Graphics2D g = (Graphics2D) bufferGraphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        for (int level = 0; level < levels; level++) {
            // Backwards order paints earlier gears last within a level, so they appear on top.
            for (int i = gears.size()-1; i >= 0; i--) {
                Gear gear = (Gear) gears.elementAt(i);
                if (gear.level == level) {
                    gear.paint(g);
                }
            }
        }
        // The whole frame is composed offscreen and copied in one call.
        gg.drawImage(bufferImage, 0, 0, this);
    }

    /**
     * Inner class, so paint reads the enclosing panel's t and uses the panel as image observer.
     */
    public class Gear {

        Gears gears;
        double x, y, r;
        /**
         * Tooth width and height in pixels.
         */
        double tw = 6, th = 3;
        int teeth;
        double radiansPerTooth;
        double startAngle, deltaAngle;
        int level;
        java.awt.geom.GeneralPath polygon;
        java.awt.geom.Ellipse2D.Double ellipse;
        Color color = Color.gray;
        Image image;
        URL url;
        String title;
        Area shape;

        /**
         * Builds the outline around the origin with one rectangular tooth per radiansPerTooth,
         * each spanning radius r - th/2 to r + th/2. As side effects it sets the image clip
         * ellipse in panel coordinates, the holed shape, and a random grey.
         */
        public java.awt.geom.GeneralPath getGeneralPath() {
            AffineTransform rotation = new AffineTransform();
            java.awt.geom.GeneralPath polygon = new java.awt.geom.GeneralPath();
            for (int i = 0; i < teeth; i++) {
                // Tooth 0 is centred straight up at (0, -r); each later tooth is turned by the
                // accumulated rotation.
                java.awt.geom.Point2D.Double position = new java.awt.geom.Point2D.Double(-tw / 2, -r + th / 2);
                java.awt.geom.Point2D.Double coordinate = new java.awt.geom.Point2D.Double();
                rotation.transform(position, coordinate);
                if (i == 0) {
                    polygon.moveTo(coordinate.getX(), coordinate.getY());
                } else {
                    polygon.lineTo(coordinate.getX(), coordinate.getY());
                }
                rotation.transform(new java.awt.geom.Point2D.Double(-tw / 2, -r - th / 2), coordinate);
                polygon.lineTo(coordinate.getX(), coordinate.getY());
                rotation.transform(new java.awt.geom.Point2D.Double(tw / 2, -r - th / 2), coordinate);
                polygon.lineTo(coordinate.getX(), coordinate.getY());
                rotation.transform(new java.awt.geom.Point2D.Double(tw / 2, -r + th / 2), coordinate);
                polygon.lineTo(coordinate.getX(), coordinate.getY());
                rotation.rotate(radiansPerTooth);
            }
            polygon.closePath();
            int x = (int) (this.x - r + th);
            int y = (int) (this.y - r + th);
            // The cast binds before the doubling: r = 50.7 and th = 3 give (int) 47.7 * 2 = 94.
            int w = (int) (r - th) * 2;
            int h = (int) (r - th) * 2;
            this.ellipse = new java.awt.geom.Ellipse2D.Double(x, y, w, h);
            java.awt.geom.Ellipse2D.Double hole = new java.awt.geom.Ellipse2D.Double(-w / 4, -h / 4, w / 2, h / 2);
            shape = new Area(polygon);
            shape.subtract(new Area(hole));
            // d lies in 32..239; multiplying by 0x010101 copies it into each of red, green and
            // blue, giving a grey.
            int d = (int) (Math.random() * 208) + 32;
            color = new Color(d * 0x00010101);
            return polygon;
        }

        public void paint(Graphics2D g) {
            AffineTransform save = g.getTransform();
            g.translate(x, y);
            g.rotate(startAngle + deltaAngle * t);
            // Built lazily on first paint, so the colour is also fixed then.
            if (polygon == null) {
                polygon = getGeneralPath();
            }
            g.setColor(color);
            g.fill(polygon);
            g.setColor(Color.black);
            g.draw(polygon);
            g.setColor(Color.white);
            // A small white ring just inside the rim on tooth 0's axis makes the rotation visible.
            g.drawOval(-2, 2 - (int) r, 4, 4);
            // Restores panel coordinates before the image or the rings are drawn.
            g.setTransform(save);
            if (image != null) {
                int x = (int) (this.x - r + th);
                int y = (int) (this.y - r + th);
                int w = (int) (r - th) * 2;
                int h = (int) (r - th) * 2;
                g.setClip(ellipse);
                AffineTransform saveXform = g.getTransform();
                g.translate(x, y);
                // Rotates about the box centre, which is this.x - r + th + (r - th) = this.x up to
                // truncation, so the image turns on the gear's axle.
                g.translate(w / 2, h / 2);
                g.rotate(startAngle + deltaAngle * t);
                g.translate(-w / 2, -h / 2);
                g.drawImage(image, 0, 0, w, h, gears);
                g.setTransform(saveXform);
                g.setClip(null);
            } else {
                // Without an image, draws rings inset by 2 * th and 3 * th and a white hub of
                // radius th.
                int r = (int) (this.r - th * 2);
                int x = (int) (this.x - r);
                int y = (int) (this.y - r);
                int w = 2 * r;
                int h = 2 * r;
                g.setColor(Color.black);
                g.drawOval(x, y, w, h);

                r = (int) (this.r - th * 3);
                x = (int) (this.x - r);
                y = (int) (this.y - r);
                w = 2 * r;
                h = 2 * r;
                g.setColor(Color.black);
                g.drawOval(x, y, w, h);

                r = (int) th;
                x = (int) (this.x - r);
                y = (int) (this.y - r);
                w = 2 * r;
                h = 2 * r;
                g.setColor(Color.white);
                g.fillOval(x, y, w, h);

                g.setColor(Color.black);
                g.drawOval(x, y, w, h);
            }
        }
    }
}
