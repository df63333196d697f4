/*
 * Tests for the Gears panel. Two tests launch it through main, find its window by title and reach
 * into its fields (gears, t, bufferImage, bufferGraphics); each stops the panel and disposes the
 * frame in a finally block. The other tests build panels directly to check gear placement,
 * meshing, timing and painting.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GearsTest {

    /**
     * Only displayable frames match, so frames disposed by earlier tests are skipped. If no frame
     * matches this returns null, and the caller's getContentPane call then throws.
     */
    static JFrame frame(String title) {
        for (Frame f : Frame.getFrames()) {
            if (f.isDisplayable() && f.getTitle().equals(title)) {
                return (JFrame) f;
            }
        }
        return null;
    }

    /**
     * Polls up to 100 times at 50 ms intervals, about five seconds. The final assertion fails the
     * test if the condition never became true.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    void startShowsTurningGears() throws Exception {
        Gears.main(new String[0]);
        JFrame frame = frame("Gears");
        Gears gears = (Gears) frame.getContentPane().getComponent(0);
        try {
            assertEquals(800, gears.getWidth());
            assertEquals(600, gears.getHeight());
            assertFalse(gears.gears.isEmpty());
            waitFor(() -> gears.t >= 2);
        } finally {
            gears.stop();
            frame.dispose();
        }
    }

    @Test
    void imageArgumentShowsOnFirstGear(@TempDir File dir) throws Exception {
        BufferedImage red = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        Graphics paint = red.getGraphics();
        paint.setColor(Color.red);
        paint.fillRect(0, 0, 20, 20);
        File png = new File(dir, "red.png");
        ImageIO.write(red, "png", png);
        Gears.main(new String[] {png.getPath()});
        JFrame frame = frame("Gears");
        Gears gears = (Gears) frame.getContentPane().getComponent(0);
        Gears.Gear first = (Gears.Gear) gears.gears.elementAt(0);
        try {
            // The first gear's centre is truncated to whole pixels and read from the off-screen
            // buffer until it shows the image's red.
            waitFor(() -> ((BufferedImage) gears.bufferImage).getRGB((int) first.x, (int) first.y) == Color.red.getRGB());
        } finally {
            gears.stop();
            frame.dispose();
        }
    }

    /**
     * Gives how far through a tooth pitch gear g is at time t, measured from direction q, reduced
     * to [0, 1). For example, if the angle minus q is 1.25 pitches, p is 1.25 and the result is
     * 0.25.
     */
    static double phase(Gears.Gear g, double t, double q) {
        double p = (g.startAngle + g.deltaAngle * t - q) / g.radiansPerTooth;
        return p - Math.floor(p);
    }

    @Test
    void placedGearsStayInsideAndMeshOrKeepApart() {
        // Repeats the check on 50 fresh panels, each asked to add 200 gears.
        for (int run = 0; run < 50; run++) {
            Gears panel = new Gears();
            panel.addGears(200);
            for (int i = 0; i < panel.gears.size(); i++) {
                Gears.Gear a = (Gears.Gear) panel.gears.elementAt(i);
                // Every gear must lie wholly within the 800 by 600 area, edges included.
                assertTrue(a.x - a.r >= 0 && a.y - a.r >= 0 && a.x + a.r <= 800 && a.y + a.r <= 600);
                for (int j = i + 1; j < panel.gears.size(); j++) {
                    Gears.Gear b = (Gears.Gear) panel.gears.elementAt(j);
                    double d = Math.hypot(b.x - a.x, b.y - a.y);
                    // Gears sharing a centre must sit on different levels and turn at the same
                    // rate.
                    if (a.x == b.x && a.y == b.y) {
                        assertNotEquals(a.level, b.level);
                        assertEquals(a.deltaAngle, b.deltaAngle);
                    } else if (a.level != b.level) {
                        assertTrue(d >= Math.max(a.r, b.r) + 5);
                    } else if (d < a.r + b.r + 5) {
                        assertEquals(a.r + b.r, d, 1e-9);
                        assertEquals(-a.deltaAngle / a.radiansPerTooth, b.deltaAngle / b.radiansPerTooth, 1e-12);
                        // Direction from a to b, measured from straight up on screen. Seen from b,
                        // the contact point lies at q + π.
                        double q = Math.atan2(b.x - a.x, -(b.y - a.y));
                        for (double t = 0; t < 100; t += 37) {
                            // At the contact point the two phases must add to half a pitch modulo
                            // 1, so a tooth faces a gap; this is checked at t = 0, 37 and 74.
                            double sum = phase(a, t, q) + phase(b, t, q + Math.PI);
                            assertEquals(0.5, sum - Math.floor(sum), 1e-6);
                        }
                    }
                }
            }
        }
    }

    @Test
    void startAdvancesTimeUntilStopped() throws Exception {
        Gears panel = new Gears();
        panel.start();
        Thread.sleep(1050);
        panel.stop();
        // After about one second of running, t must lie between 8 and 12.
        assertTrue(panel.t >= 8 && panel.t <= 12, "t = " + panel.t);
        // The pause lets any step already under way finish. After that, t must stay fixed.
        Thread.sleep(150);
        double t = panel.t;
        Thread.sleep(300);
        assertEquals(t, panel.t);
    }

    Gears.Gear gear(Gears panel, int level, double x) {
        // Builds a gear by hand at y = 200 with radius 50 and 26 teeth; its angle fields keep
        // their defaults.
        Gears.Gear g = panel.new Gear();
        g.gears = panel;
        g.x = x;
        g.y = 200;
        g.r = 50;
        g.teeth = 26;
        g.radiansPerTooth = 2 * Math.PI / g.teeth;
        g.level = level;
        panel.gears.add(g);
        return g;
    }

    @Test
    void paintDrawsLevelsUpwardWithColourAndHub() {
        Gears panel = new Gears();
        BufferedImage screen = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        // A paint before init, as the event thread may do once the frame shows, draws nothing.
        panel.paint(screen.getGraphics());
        BufferedImage buffer = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        panel.bufferImage = buffer;
        panel.bufferGraphics = buffer.getGraphics();
        Gears.Gear low = gear(panel, 0, 200);
        Gears.Gear high = gear(panel, 1, 240);
        // Paints once before any colour is set; this call only has to complete.
        panel.paint(screen.getGraphics());
        low.color = Color.red;
        high.color = Color.blue;
        panel.paint(screen.getGraphics());
        // The corner stays white, and the point 30 left of the low gear's centre is red. At 220
        // both gears overlap and the higher level wins with blue. The high gear's centre at 240 is
        // white, its hub. The screen matching the buffer shows the buffer was drawn onto it.
        assertEquals(Color.white.getRGB(), buffer.getRGB(5, 5));
        assertEquals(Color.red.getRGB(), buffer.getRGB(170, 200));
        assertEquals(Color.blue.getRGB(), buffer.getRGB(220, 200));
        assertEquals(Color.white.getRGB(), buffer.getRGB(240, 200));
        assertEquals(Color.blue.getRGB(), screen.getRGB(220, 200));
    }
}
