/*
 * Drives the roam MIDlet end to end inside MicroEmulator's headless host, then checks its pure
 * helpers (trigonometry, the object list, the GIF decoder and MatrixImage) on their own. Each test
 * gets a freshly started MIDlet from startMidlet, and exitMidlet sends Exit and joins any Demo
 * threads so no demo keeps moving the static canvas state into the next test. Input and painting
 * go through onEventThread, which queues a step behind the host's own events and waits for it.
 * Assertions therefore read state only after the host has handled that step in order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs roam in MicroEmulator's headless host, as the host itself starts a MIDlet. */
public class RoamTest {
    /**
     * Opaque ARGB colours the tests expect for sky pixels, the car sprite and object art, both in
     * the loaded tiles and in painted frames.
     */
    static final int SKY = 0xFF6080C0;
    static final int CAR = 0xFFC02020;
    static final int OBJ = 0xFF806020;

    /**
     * Both are reset by startMidlet; mc comes from the static roam.mc, so it is the canvas the
     * most recently started MIDlet published.
     */
    roam midlet;
    MapCanvas mc;

    @Before
    public void startMidlet() throws Exception {
        // The last argument names the MIDlet class to start. Loading it through the system class
        // loader makes it the same roam class this test sees, so the cast on the next line does
        // not fail.
        Headless.main(new String[] {"--usesystemclassloader", "roam"});
        midlet = (roam) MIDletBridge.getCurrentMIDlet();
        mc = roam.mc;
        // Waits until the host has shown the canvas.
        onEventThread(() -> {});
    }

    @After
    public void exitMidlet() throws Exception {
        // Exit is sent only while this test's MIDlet is still current, so a test that already
        // exited it is not sent Exit a second time.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            command(midlet.exitCommand);
        }
        // Each join waits at most 2 seconds, so a demo that never stops delays teardown instead of
        // hanging it.
        for (Thread demo : demoThreads()) {
            demo.join(2000);
        }
    }

    static List<Thread> demoThreads() {
        List<Thread> demos = new ArrayList<Thread>();
        // getAllStackTraces covers every live thread, so this finds Demo threads whatever started
        // them.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof Demo) {
                demos.add(thread);
            }
        }
        return demos;
    }

    /** The labels of the commands on the MIDlet's canvas (MIDP gives no public getter). */
    static List<String> commandLabels() throws Exception {
        // getCommands is not public on Displayable, so it is reached by reflection and made
        // accessible. It returns the Vector of Command objects in the order they were added.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        List<String> labels = new ArrayList<String>();
        for (Object command : (Vector) getCommands.invoke(roam.mc)) {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    /** Runs a step on the host's event thread, where the host delivers input and paints. */
    static void onEventThread(Runnable step) throws Exception {
        // callSerially runs the task on the event thread. get waits up to 5 seconds, throws
        // TimeoutException past that, and rethrows anything the step threw wrapped in
        // ExecutionException, so a failing assertion inside a step still fails the test.
        FutureTask<Void> task = new FutureTask<Void>(step, null);
        roam.display.callSerially(task);
        task.get(5, TimeUnit.SECONDS);
    }

    void command(Command command) throws Exception {
        onEventThread(() -> midlet.commandAction(command, roam.mc));
    }

    void press(int gameAction) throws Exception {
        // Converting the game action to a key code lets the canvas decode it back through its own
        // key handling, as a real key press would be.
        onEventThread(() -> mc.keyPressed(mc.getKeyCode(gameAction)));
    }

    void touch(int x, int y) throws Exception {
        onEventThread(() -> mc.pointerPressed(x, y));
    }

    /** The 96x80 view of one frame as the canvas paints it, row by row. */
    int[] paintFrame() throws Exception {
        int[] view = new int[mc.viewWidth * mc.viewHeight];
        onEventThread(() -> {
            // The whole canvas is painted off screen and only the view rectangle at originX,
            // originY is copied. With scanlength viewWidth, pixel (x, y) of the view lands at y *
            // viewWidth + x, so view[70 * viewWidth + 48] is row 70, column 48.
            Image screen = Image.createImage(mc.canvasWidth, mc.canvasHeight);
            mc.paint(screen.getGraphics());
            screen.getRGB(view, 0, mc.viewWidth, mc.originX, mc.originY, mc.viewWidth, mc.viewHeight);
        });
        return view;
    }

    /** The index of the Demo.path row the canvas stands on, or -1. */
    int pathStep(int[][] path) {
        // A row matches on x, y and the static heading together; the first match wins, and a
        // position between rows gives -1.
        for (int i = 0; i < path.length; i++) {
            if (path[i][0] == mc.posX && path[i][1] == mc.posY && path[i][2] == MapCanvas.ManDir) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void startsOnTheTitleWithTheArtInTilesAndIgnoresKeys() throws Exception {
        // State 0 is the title. The art checks show tiles are cut before Start: wayTile4 is 64
        // wide and objTile5's corner pixel is object brown. Unchanged posX 543 and heading 0 show
        // the keys did nothing.
        assertEquals(0, mc.state);
        assertEquals(Arrays.asList("Start", "Demo"), commandLabels());
        assertEquals(64, mc.wayTile4.width);
        assertEquals(OBJ, mc.objTile5.matrix[63][63]);
        press(Canvas.UP);
        press(Canvas.LEFT);
        assertEquals(543, mc.posX);
        assertEquals(0, MapCanvas.ManDir);
    }

    @Test
    public void startCommandDrawsSkyObjectsAndCar() throws Exception {
        command(midlet.startCommand);
        assertEquals(1, mc.state);
        assertEquals(Arrays.asList("Exit"), commandLabels());
        int[] view = paintFrame();
        assertEquals(SKY, view[0]);
        assertEquals(CAR, view[70 * mc.viewWidth + 48]);
        assertTrue(mc.objects.vector.size() > 0);
        assertTrue(Arrays.stream(view).anyMatch(color -> color == OBJ));
    }

    @Test
    public void keysMoveAlongTheHeadingTurnAndStopBeforeAnOccupiedCell() throws Exception {
        command(midlet.startCommand);
        // One step is 8 pixels along the heading: at heading 0, UP takes x from 543 to 551 and
        // DOWN takes it back.
        press(Canvas.UP);
        assertEquals(551, mc.posX);
        press(Canvas.DOWN);
        assertEquals(543, mc.posX);
        press(Canvas.LEFT);
        assertEquals(45, MapCanvas.ManDir);
        assertEquals(1, mc.quadrant);
        // At heading 45 a repeated UP moves +8 in x and -8 in y, from (543, 543) to (551, 535).
        onEventThread(() -> mc.keyRepeated(mc.getKeyCode(Canvas.UP)));
        assertEquals(551, mc.posX);
        assertEquals(535, mc.posY);
        // Turning right twice from 45 wraps below zero to 315, and LEFT then returns to 0 for the
        // collision checks.
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        assertEquals(315, MapCanvas.ManDir);
        press(Canvas.LEFT);
        // cellMap[8][13] is occupied: its left edge is x 832.
        onEventThread(() -> {
            mc.posX = 823;
            mc.posY = 543;
        });
        press(Canvas.UP);
        assertEquals(823, mc.posX);
        // A move onto the map's last pixel or below 0 is reverted like one into an occupied cell.
        onEventThread(() -> mc.posX = 1015);
        press(Canvas.UP);
        assertEquals(1015, mc.posX);
        onEventThread(() -> mc.posX = 7);
        press(Canvas.DOWN);
        assertEquals(7, mc.posX);
    }

    @Test
    public void touchingTheThirdsActsAsTheKeys() throws Exception {
        command(midlet.startCommand);
        int middleX = mc.canvasWidth / 2;
        int middleY = mc.canvasHeight / 2;
        // The canvas is split into thirds: the top middle acts as UP, the bottom as DOWN, the left
        // as LEFT and the right as RIGHT, with the same 8-pixel steps and 45-degree turns as the
        // keys.
        touch(middleX, 0);
        assertEquals(551, mc.posX);
        touch(middleX, mc.canvasHeight - 1);
        assertEquals(543, mc.posX);
        touch(0, middleY);
        assertEquals(45, MapCanvas.ManDir);
        touch(mc.canvasWidth - 1, middleY);
        assertEquals(0, MapCanvas.ManDir);
    }

    @Test
    public void demoDrivesAlongItsPathAndIgnoresKeys() throws Exception {
        // Each path row holds x, y and heading. The loop polls every millisecond for up to 5
        // seconds until the demo stands on a row from 30 to 60.
        int[][] path = new Demo().path;
        command(midlet.demoCommand);
        assertEquals(1, mc.state);
        long end = System.currentTimeMillis() + 5000;
        int step;
        do {
            Thread.sleep(1);
            step = pathStep(path);
        } while ((step < 30 || step > 60) && System.currentTimeMillis() < end);
        assertTrue("demo reached the run north, at row " + step, step >= 30 && step <= 60);

        // After the pause the demo must have held at or past the row already seen, which also
        // rules out -1. Keys pressed meanwhile must leave it on that same row.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Thread.sleep(300);
        int held = pathStep(path);
        assertTrue(held >= step);
        assertEquals(2, mc.quadrant);
        press(Canvas.UP);
        press(Canvas.LEFT);
        assertEquals(held, pathStep(path));
    }

    @Test
    public void exitStopsTheDemoAndDestroysTheMidlet() throws Exception {
        command(midlet.demoCommand);
        List<Thread> demos = demoThreads();
        // Demo starts exactly one thread; Exit must end it within 2 seconds and replace the
        // current MIDlet.
        assertEquals(1, demos.size());
        command(midlet.exitCommand);
        demos.get(0).join(2000);
        assertFalse(demos.get(0).isAlive());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void pauseHoldsTheDemoAndResumeGoesOnWithIt() throws Exception {
        command(midlet.demoCommand);
        // The first sleep lets the demo move. The sleep after pauseApp lets a step already under
        // way finish, so posX is sampled only once the demo has settled, and must then stay fixed
        // for 300 ms.
        Thread.sleep(200);
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        host.pauseApp();
        Thread.sleep(200);
        int posX = mc.posX;
        Thread.sleep(300);
        assertEquals(posX, mc.posX);

        // Resuming must reuse the same canvas with only Exit on it, clear Demo.still, move the car
        // within 5 seconds and keep a single Demo thread rather than start a second one.
        host.startApp();
        onEventThread(() -> {});
        assertFalse(Demo.still);
        assertSame(mc, roam.mc);
        assertEquals(Arrays.asList("Exit"), commandLabels());
        long end = System.currentTimeMillis() + 5000;
        while (mc.posX == posX && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        assertNotEquals(posX, mc.posX);
        assertEquals(1, demoThreads().size());
    }

    @Test
    public void sineCosineAndTangentTakeTheSignOfEachQuadrant() {
        // Results are scaled by 10000, so sin 30 is 5000. Negative angles behave as their positive
        // equivalents: sin(-30) matches sin(330).
        assertArrayEquals(new int[] {5000, 5000, -5000, -5000, -5000},
                new int[] {mc.sin(30), mc.sin(150), mc.sin(210), mc.sin(330), mc.sin(-30)});
        assertArrayEquals(new int[] {5000, -5000, -5000, 5000, 5000},
                new int[] {mc.cos(60), mc.cos(120), mc.cos(240), mc.cos(300), mc.cos(-60)});
        assertArrayEquals(new int[] {10000, -10000, 10000, -10000, -10000},
                new int[] {mc.tan(45), mc.tan(135), mc.tan(225), mc.tan(315), mc.tan(-45)});
    }

    @Test
    public void objectVectorMergesACellDropsFarHitsAndKeepsHeightsEvenAndCapped() {
        ObjectInfoVector objects = new ObjectInfoVector();
        // ManViewDistCubeSize is 83 * 64 = 5312: dist 190 gives 27, made even.
        objects.add(3, 4, 1, 10, 0, 190);
        // A second add for cell (3, 4) merges into the first entry: it keeps the nearer dist 150,
        // start x 10 from the first add, end x 12 from the second and height 26. Dist 513 is
        // dropped, and dist 20 would give 5312 / 20 = 265, so 80 is the cap.
        objects.add(3, 4, 1, 12, 0, 150);
        objects.add(5, 5, 2, 20, 0, 513);
        objects.add(6, 6, 2, 30, 0, 20);
        assertEquals(2, objects.vector.size());
        ObjectInfo merged = (ObjectInfo) objects.vector.elementAt(0);
        assertArrayEquals(new int[] {150, 26, 10, 12},
                new int[] {merged.dist, merged.height, merged.startx, merged.endx});
        assertEquals(80, ((ObjectInfo) objects.vector.elementAt(1)).height);
    }

    @Test
    public void gifDecoderKeepsTransparencyAndInterlacedRowOrderAndRefusesOtherData() throws Exception {
        // Palette index i is grey i * 16, and index 15 is transparent. Column 0 holds index y on
        // row y, so row y must decode to 0xFF000000 | y * 0x101010, for example 0xFF303030 on row
        // 3.
        byte[] greys = new byte[16];
        for (int i = 0; i < 16; i++) {
            greys[i] = (byte) (i * 16);
        }
        BufferedImage picture = new BufferedImage(2, 10, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(4, 16, greys, greys, greys, 15));
        for (int y = 0; y < 10; y++) {
            picture.getRaster().setSample(0, y, 0, y);
        }
        picture.getRaster().setSample(1, 0, 0, 15);
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(picture, "gif", gif);

        GifDecoder decoder = new GifDecoder(gif.toByteArray());
        MatrixImage image = decoder.decodeMatrix();
        for (int y = 0; y < 10; y++) {
            assertEquals(0xFF000000 | y * 0x101010, image.matrix[0][y]);
        }
        // The transparent pixel at (1, 0) decodes to -1.
        assertEquals(-1, image.matrix[1][0]);
        assertNull(decoder.decodeImage(0));
        assertNull(new GifDecoder("not a gif".getBytes()).decodeMatrix());

        // Noise makes a GIF of over 32 KiB, read from a stream that hands it on in short reads.
        BufferedImage noise = new BufferedImage(256, 256, BufferedImage.TYPE_BYTE_INDEXED);
        // A fixed seed keeps the noise, and so the GIF size, the same on every run.
        Random random = new Random(1);
        for (int x = 0; x < 256; x++) {
            for (int y = 0; y < 256; y++) {
                noise.getRaster().setSample(x, y, 0, random.nextInt(256));
            }
        }
        gif.reset();
        ImageIO.write(noise, "gif", gif);
        assertTrue(gif.size() > 32 * 1024);
        MatrixImage read = new GifDecoder(new ByteArrayInputStream(gif.toByteArray()) {
            public int read(byte[] bytes, int offset, int length) {
                // Capping each read at 1000 bytes makes the decoder handle partial reads; every
                // pixel must still match ImageIO's own colour.
                return super.read(bytes, offset, Math.min(length, 1000));
            }
        }).decodeMatrix();
        for (int x = 0; x < 256; x++) {
            for (int y = 0; y < 256; y++) {
                assertEquals(noise.getRGB(x, y), read.matrix[x][y]);
            }
        }
    }

    @Test
    public void matrixImageCropsAndPaintsScaledOverTransparentPixels() {
        MatrixImage sheet = new MatrixImage(3, 3);
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                sheet.setColor(x, y, x * 10 + y);
            }
        }
        // crop takes x, y, width and height, and matrix is indexed [x][y], so tile.matrix[0] is
        // column 1 of the sheet, rows 1 and 2.
        MatrixImage tile = sheet.crop(1, 1, 2, 2);
        assertArrayEquals(new int[] {11, 12}, tile.matrix[0]);
        assertArrayEquals(new int[] {21, 22}, tile.matrix[1]);

        MatrixImage sprite = new MatrixImage(2, 1);
        sprite.setColor(0, 0, 0xFF0000);
        sprite.setColor(1, 0, -1);
        Image image = Image.createImage(8, 4);
        // Scaled to 4x2, the red pixel fills x 0 to 1 while the -1 pixel leaves the white
        // background. Unscaled at y 3, only x 0 turns red.
        sprite.paint(image.getGraphics(), 0, 0, 4, 2);
        sprite.paint(image.getGraphics(), 0, 3);
        int[] row = new int[4];
        image.getRGB(row, 0, 4, 0, 0, 4, 1);
        assertArrayEquals(new int[] {0xFFFF0000, 0xFFFF0000, 0xFFFFFFFF, 0xFFFFFFFF}, row);
        image.getRGB(row, 0, 4, 0, 3, 4, 1);
        assertArrayEquals(new int[] {0xFFFF0000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF}, row);
    }
}
