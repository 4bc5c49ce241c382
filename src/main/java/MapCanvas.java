/*
 * Draws a title screen or, in state 1, a pseudo-3D view of a 16 by 16 tile map into an offscreen
 * image that paint centres on the canvas. All trigonometry uses integers, through degree-indexed
 * tables scaled by 10000. Each frame runs drawSky, drawFloor and drawWalls in that order. The sky
 * scrolls by quadrant and quadrantPos, and the floor samples road textures from wallMap along each
 * screen column. drawWalls ray-casts each column to the first non-empty cellMap cell, collects the
 * hits in objects and paints them as scaled sprites from far to near. Key and pointer input move
 * posX and posY or turn ManDir, and init must run before the first paint because it sizes the view
 * and loads every image.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MapCanvas extends Canvas {
    /**
     * Screen mode: 0 shows the title text and makes handleKey ignore input, and 1 renders the map
     * view; paint draws nothing for any other value.
     */
    int state = 0;

    int canvasWidth;
    int canvasHeight;
    /**
     * Top-left corner of the view on the canvas, chosen to centre viewImage; for a 128 by 128
     * canvas init sets 16 and 24.
     */
    int originX;
    int originY;
    Font font = null;

    String titleText = "roam (demo)";
    String siteText = "roam-site.example";
    String copyrightText = "2002 (C)";

    /**
     * Pointer zones: init splits the canvas into thirds across and down, and pointerPressed
     * compares each touch against these four edges.
     */
    int leftBound;
    int rightBound;
    int topBound;
    int bottomBound;

    /**
     * World units: each cell is 64 world pixels, so the 16-cell map spans mapPixels = 1024, and a
     * position divided by tileSize gives its cell index.
     */
    int tileSize = 64;
    int mapSize = 16;
    int mapPixels = tileSize * mapSize;
    /**
     * World pixels moved per forward or backward key press.
     */
    int moveStep = 8;
    /**
     * Degrees per turn; moveForward only moves for headings that are multiples of 45, so any
     * heading this step produces that is not a multiple of 45 leaves moveForward without effect.
     */
    int turnStep = 45;

    /**
     * The view is 96 columns, each with one cast ray, and 80 rows; drawFloor places the horizon at
     * row 40, which is half of viewHeight.
     */
    int viewWidth = 96;
    int viewHeight = 80;
    Image viewImage;
    Graphics viewGraphics;

    /**
     * Field of view in degrees, spread over the 96 columns: column 0 looks along ManDir + 30 and
     * column 95 along ManDir - 29, because 95 * 60 / 96 truncates to 59.
     */
    int fov = 60;
    int posX;
    int posY;
    /**
     * Heading in degrees, which turn keeps in 0..359; 0 points toward growing x and 90 toward
     * shrinking y, as moveForward shows. It is static so that ObjectInfo can read it.
     */
    public static int ManDir;
    /**
     * Distance from the eye to the projection plane: init sets it to 48 * 10000 / tan(30) = 480000
     * / 5773 = 83. It sets ManViewDistCubeSize to 83 * 64 = 5312, which ObjectInfo divides by a
     * distance to get a sprite size.
     */
    public static int ManViewDist;
    public static int ManViewDistCubeSize;
    /**
     * Sky band 1..4 and a position inside it; updateQuadrant sets both and drawSky turns them into
     * a scroll offset.
     */
    int quadrant;
    int quadrantPos;

    Image backImage;
    MatrixImage carImage;
    MatrixImage wayTile1;
    MatrixImage wayTile2;
    MatrixImage wayTile3;
    MatrixImage wayTile4;
    /**
     * Hits gathered for the current frame; drawWalls resets this at the start of every call.
     */
    ObjectInfoVector objects = new ObjectInfoVector();
    MatrixImage objTile1;
    MatrixImage objTile2;
    MatrixImage objTile3;
    MatrixImage objTile4;
    MatrixImage objTile5;

    /**
     * World distance for each floor row below the horizon, filled by init as 83 * 32 / i = 2656 /
     * i: row 1 is 2656 pixels away and row 39 is 68. drawFloor starts at row 1, so it never reads
     * entry 0.
     */
    int distTable[];

    /**
     * Cell kinds for cellMap. Any non-empty value stops a ray in drawWalls and blocks movement,
     * and the value also picks objTile1..objTile5 by number.
     */
    byte cellEmpty = 0;
    byte cellType1 = 1;
    byte cellType2 = 2;
    byte cellType3 = 3;
    byte cellType4 = 4;
    byte cellType5 = 5;

    /**
     * Object grid indexed [row y][column x], so a world point (wx, wy) falls in cellMap[wy /
     * tileSize][wx / tileSize].
     */
    byte cellMap[][] = {
        { cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, },
        { cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, },
        { cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellType1, cellEmpty, cellEmpty, cellType2, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, },
        { cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellType5, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellType4, cellEmpty, cellEmpty, },
        { cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, },
        { cellEmpty, cellEmpty, cellEmpty, cellType1, cellEmpty, cellType2, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, },
        { cellEmpty, cellEmpty, cellType4, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellType2, cellEmpty, cellEmpty, },
        { cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, },
        { cellEmpty, cellEmpty, cellType2, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellType1, cellEmpty, cellEmpty, },
        { cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellType3, cellEmpty, cellEmpty, cellEmpty, cellEmpty, },
        { cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellType1, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, },
        { cellEmpty, cellEmpty, cellType1, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, },
        { cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellType2, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, },
        { cellEmpty, cellEmpty, cellEmpty, cellType2, cellEmpty, cellEmpty, cellEmpty, cellType3, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, },
        { cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, },
        { cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, cellEmpty, }
    };

    /**
     * Road tile kinds for wallMap; drawFloor maps each kind to a texture and an index order.
     */
    byte wallNone = 0;
    byte wallType1 = 1;
    byte wallType2 = 2;
    byte wallType3 = 3;
    byte wallType4 = 4;
    byte wallType5 = 5;
    byte wallType6 = 6;

    /**
     * Floor grid, indexed [y][x] like cellMap: horizontal runs use 1, vertical runs use 2, and
     * 3..6 sit at the bends. Empty cells keep the green fill.
     */
    byte wallMap[][] = {
        { wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, },
        { wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, },
        { wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, },
        { wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallType3, wallType1, wallType1, wallType1, wallType1, wallType6, wallNone, wallNone, wallNone, },
        { wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallType2, wallNone, wallNone, wallNone, wallNone, wallType2, wallNone, wallNone, wallNone, },
        { wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallType2, wallNone, wallNone, wallNone, wallNone, wallType2, wallNone, wallNone, wallNone, },
        { wallNone, wallNone, wallNone, wallType3, wallType1, wallType1, wallType1, wallType4, wallNone, wallNone, wallNone, wallNone, wallType2, wallNone, wallNone, wallNone, },
        { wallNone, wallNone, wallNone, wallType2, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallType2, wallNone, wallNone, wallNone, },
        { wallNone, wallNone, wallNone, wallType2, wallNone, wallNone, wallNone, wallNone, wallType3, wallType1, wallType1, wallType1, wallType4, wallNone, wallNone, wallNone, },
        { wallNone, wallNone, wallNone, wallType2, wallNone, wallNone, wallNone, wallNone, wallType2, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, },
        { wallNone, wallNone, wallNone, wallType2, wallNone, wallNone, wallNone, wallNone, wallType2, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, },
        { wallNone, wallNone, wallNone, wallType2, wallNone, wallNone, wallNone, wallNone, wallType2, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, },
        { wallNone, wallNone, wallNone, wallType5, wallType1, wallType1, wallType1, wallType1, wallType4, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, },
        { wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, },
        { wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, },
        { wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, wallNone, }
    };

    // sine of 0..90 degrees, scaled by 10000
    int sinTable[] = {
        1,  174,  348,  523,  697,  871,  1045,  1218,
        1391,  1564,  1736,  1908,  2079,  2249,  2419,  2588,
        2756,  2923,  3090,  3255,  3420,  3583,  3746,  3907,
        4067,  4226,  4383,  4539,  4694,  4848,  5000,  5150,
        5299,  5446,  5591,  5735,  5877,  6018,  6156,  6293,
        6427,  6560,  6691,  6819,  6946,  7071,  7193,  7313,
        7431,  7547,  7660,  7771,  7880,  7986,  8090,  8191,
        8290,  8386,  8480,  8571,  8660,  8746,  8829,  8910,
        8987,  9063,  9135,  9205,  9271,  9335,  9396,  9455,
        9510,  9563,  9612,  9659,  9702,  9743,  9781,  9816,
        9848,  9876,  9902,  9925,  9945,  9961,  9975,  9986,
        9993,  9998,  10000
    };

    // tangent of 0..90 degrees, scaled by 10000
    int tanTable[] = {
        1,  174,  348,  523,  698,  874,  1050,  1227,
        1404,  1583,  1762,  1943,  2125,  2308,  2493,  2679,
        2867,  3056,  3249,  3442,  3639,  3838,  4040,  4244,
        4452,  4662,  4877,  5094,  5316,  5543,  5773,  6008,
        6248,  6494,  6744,  7001,  7264,  7535,  7812,  8098,
        8390,  8692,  9004,  9324,  9656,  10000,  10355,  10724,
        11105,  11504,  11918,  12348,  12800,  13270,  13765,  14282,
        14827,  15398,  16003,  16642,  17320,  18040,  18809,  19629,
        20504,  21445,  22461,  23560,  24749,  26053,  27473,  29047,
        30776,  32716,  34876,  37322,  40107,  43321,  47046,  51446,
        56728,  63145,  71186,  81486,  95167,  114362,  143113,  190936,
        287155,  574597,  999999999
    };

    /**
     * Returns sin(angle) times 10000 for any integer degree. A negative angle's sign is set aside
     * and restored afterwards because sine is odd; the magnitude is reduced modulo 360, and each
     * quadrant is folded onto the 0..90 table. For example, sin(210) reads -sinTable[30] = -5000,
     * and sin(-30) also gives -5000.
     */
    int sin(int angle) {
        boolean nonNegative = true;
        int base = 0;
        if (angle < 0) {
            nonNegative = false;
            angle = -angle;
        }
        // Only values above 360 are reduced, so 360 itself reaches the last branch and returns
        // -sinTable[0].
        if (angle > 360) {
            angle = angle % 360;
        }
        if (angle <= 90) {
            base = sinTable[angle];
        } else if (angle <= 180) {
            base = sinTable[180 - angle];
        } else if (angle <= 270) {
            base = -sinTable[angle - 180];
        } else {
            base = -sinTable[360 - angle];
        }

        if (nonNegative) {
            return base;
        } else {
            return -base;
        }
    }

    /**
     * Returns cos(angle) times 10000; cosine is even, so a negative angle is simply made positive.
     * cos(120) reads -sinTable[30] = -5000, and cos(300) reads sinTable[30] = 5000.
     */
    int cos(int angle) {
        if (angle < 0) {
            angle = -angle;
        }
        if (angle > 360) {
            angle = angle % 360;
        }

        int base = 0;
        if (angle <= 90) {
            base = sinTable[90 - angle];
        } else if (angle <= 180) {
            base = -sinTable[angle - 90];
        } else if (angle <= 270) {
            base = -sinTable[270 - angle];
        } else {
            base = sinTable[angle - 270];
        }
        return base;
    }

    /**
     * Returns tan(angle) times 10000, with the same folding as sin. tan(135) gives -tanTable[45] =
     * -10000, while tan(90) and tan(270) both return the table's last entry, 999999999, so any
     * division by that result comes out 0.
     */
    int tan(int angle) {
        boolean nonNegative = true;
        int base = 0;
        if (angle < 0) {
            nonNegative = false;
            angle = -angle;
        }
        if (angle > 360) {
            angle = angle % 360;
        }
        if (angle <= 90) {
            base = tanTable[angle];
        } else if (angle <= 180) {
            base = -tanTable[180 - angle];
        } else if (angle <= 270) {
            base = tanTable[angle - 180];
        } else {
            base = -tanTable[360 - angle];
        }

        if (nonNegative) {
            return base;
        } else {
            return -base;
        }
    }

    /**
     * Decodes a GIF resource from the class path into a MatrixImage through GifDecoder; if any
     * step throws, the method returns null.
     */
    MatrixImage loadMatrixImage(String resourceName) {
        try {
            InputStream in = getClass().getResourceAsStream(resourceName);
            GifDecoder decoder = new GifDecoder(in);
            MatrixImage image = decoder.decodeMatrix();
            in.close();
            in = null;
            decoder.clear();
            decoder = null;
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets up the geometry, the start pose, the floor distance table and every image, all of which
     * paint and the draw methods read. Sizes come from getWidth and getHeight at the time of the
     * call.
     */
    public void init() {
        canvasWidth = getWidth();
        canvasHeight = getHeight();

        // A canvas narrower than 96 or shorter than 80 gives a negative centre, which is clamped
        // so the view starts at the canvas edge.
        originX = (canvasWidth - viewWidth) / 2;
        if (originX < 0) {
            originX = 0;
        }
        originY = (canvasHeight - viewHeight) / 2;
        if (originY < 0) {
            originY = 0;
        }

        // Example: a 128-pixel-wide canvas gives leftBound 42 and rightBound 86; the same split is
        // applied to the height.
        leftBound = canvasWidth / 3;
        rightBound = canvasWidth - leftBound;
        topBound = canvasHeight / 3;
        bottomBound = canvasHeight - topBound;

        // Start at world point (543, 543), which is 31 pixels into cell (8, 8); cellMap[8][8] is
        // empty.
        posX = 543;
        posY = 543;
        ManDir = 0;
        ManViewDist = viewWidth / 2 * 10000 / tan(fov / 2);
        ManViewDistCubeSize  = ManViewDist * tileSize;
        quadrant = 1;
        // This matches what updateQuadrant gives for heading 0: quadrant 1 with quadrantPos posY /
        // 64 = 8.
        quadrantPos = posY / tileSize;

        viewImage = Image.createImage(viewWidth, viewHeight);
        viewGraphics = viewImage.getGraphics();

        distTable = new int[40];
        distTable[0] = 9999;
        for (int i = 1; i < 40; i++) {
            distTable[i] = ManViewDist * 32 / i;
        }

        // A failed load is ignored and leaves backImage null.
        try {
            backImage = Image.createImage("/back.png");
        } catch (Exception e) {
        }
        carImage = loadMatrixImage("/car.gif");

        // way.gif holds the four road textures side by side; each crop copies one 64 by 64 square
        // that starts 64 pixels further right.
        MatrixImage waymap = loadMatrixImage("/way.gif");
        wayTile1 = waymap.crop(0, 0, 64, 64);
        wayTile2 = waymap.crop(64, 0, 64, 64);
        wayTile3 = waymap.crop(128, 0, 64, 64);
        wayTile4 = waymap.crop(192, 0, 64, 64);

        // Dropping the strip and requesting a collection lets the full decoded strip be reclaimed
        // before obj.gif is decoded, so only the cropped tiles stay referenced.
        waymap = null;
        Runtime.getRuntime().gc();

        // obj.gif holds five 64 by 64 sprites in a row, matched to cell types 1..5 in drawWalls.
        MatrixImage objmap = loadMatrixImage("/obj.gif");
        objTile1 = objmap.crop(0, 0, 64, 64);
        objTile2 = objmap.crop(64, 0, 64, 64);
        objTile3 = objmap.crop(128, 0, 64, 64);
        objTile4 = objmap.crop(192, 0, 64, 64);
        objTile5 = objmap.crop(256, 0, 64, 64);

        objmap = null;
        Runtime.getRuntime().gc();
    }

    public void paint(Graphics g) {
        // The font is taken from the first Graphics passed in and reused for the title layout.
        if (font == null) {
            font = g.getFont();
        }

        if (state == 0) {
            //back
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(0, 0, 0);

            //title
            int x = canvasWidth / 2;
            // Text is anchored by its bottom edge, so the first line ends half a font height above
            // the middle and the next two lines follow one font height apart.
            int y = (canvasHeight - font.getHeight()) / 2;
            g.drawString(titleText, x, y, Graphics.BOTTOM | Graphics.HCENTER);
            y = y + font.getHeight();
            g.drawString(siteText, x, y, Graphics.BOTTOM | Graphics.HCENTER);
            y = y + font.getHeight();
            g.drawString(copyrightText, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (state == 1) {
            // Order matters: the sky covers the whole view, and the floor repaints the lower half.
            // Sprites go over both, and the car goes last at view position (40, 64) so nothing
            // hides it. Only then is the finished image copied to the canvas.
            drawSky();
            drawFloor();
            drawWalls();
            carImage.paint(viewGraphics, 40, 64);
            g.drawImage(viewImage, originX, originY, Graphics.LEFT | Graphics.TOP);
            // Cleared once a frame has been fully drawn.
            Demo.paint = false;
        }
    }

    /**
     * Scrolls back.png horizontally in 8-pixel steps. The offset runs 16..31 in quadrant 1, 0..15
     * in quadrant 2, 49..64 in quadrant 3 and 32..48 in quadrant 4, for the quadrantPos values
     * updateQuadrant can produce.
     */
    void drawSky() {
        int offset = 0;
        switch (quadrant) {
            case 1:
                offset = 16 + quadrantPos;
                break;
            case 2:
                offset = 0 + quadrantPos;
                break;
            case 3:
                offset = 48 + (16 - quadrantPos);
                break;
            case 4:
                offset = 32 + (16 - quadrantPos);
                break;
        }

        // The image is drawn at x = -8 * offset. Once offset passes 48, a second copy is placed
        // 512 pixels to the right of the first, so back.png repeats with a 512-pixel period.
        // Example: offset 62 puts the two copies at -496 and 16.
        viewGraphics.drawImage(backImage, -8 * offset, 0, Graphics.LEFT | Graphics.TOP);
        if (offset > 48) {
            viewGraphics.drawImage(backImage, 8 * (64 - offset), 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Textures the floor. For each column and each of the 39 rows below the horizon, it finds the
     * world point that row shows along that column's ray; if the point lies on a road cell, it
     * plots that texture pixel, and all other points keep the flat green.
     */
    void drawFloor() {
        viewGraphics.setColor(0, 128, 0);
        viewGraphics.fillRect(0, 40, viewWidth, viewHeight / 2);

        int ray, angle, dx, dy, wx, wy, gx, gy, color, dist, distCorrect;
        for (ray = 0; ray < viewWidth; ray++) {
            // Ray angle for this column, wrapped into 0..360; ManDir 0 with column 95 gives -29 +
            // 360 = 331.
            angle = ManDir + fov / 2 - ray * fov / viewWidth;
            if (angle < 0) {
                angle = angle + 360;
            }
            if (angle > 360) {
                angle = angle - 360;
            }

            for (dist = 1; dist < 40; dist++) {
                // distTable holds the distance straight ahead; dividing by the cosine of the ray's
                // offset from ManDir gives the distance along this slanted ray, so each row keeps
                // one straight-ahead distance across the view. Example: an offset of 30 turns 2656
                // into 2656 * 10000 / 8660 = 3066.
                distCorrect = distTable[dist] * 10000 / cos(angle - ManDir);
                dx = distCorrect * cos(angle) / 10000;
                // Signs are forced from the angle rather than taken from the tables: x shrinks for
                // 90 < angle < 270 and grows otherwise. y, which grows down the screen, shrinks
                // for 0 < angle < 180.
                if (angle > 90 && angle < 270) {
                    if (dx > 0) {
                        dx = -dx;
                    }
                } else {
                    if (dx < 0) {
                        dx = -dx;
                    }
                }
                dy = distCorrect * sin(angle) / 10000;
                if (angle > 0 && angle < 180) {
                    if (dy > 0) {
                        dy = -dy;
                    }
                } else {
                    if (dy < 0) {
                        dy = -dy;
                    }
                }
                // World point of the sample; dividing by tileSize picks its wallMap cell, and
                // points off the map are skipped.
                wx = posX + dx;
                wy = posY + dy;
                gx = wx / tileSize;
                gy = wy / tileSize;

                if (gx >= 0 && gx < mapSize && gy >=  0 && gy < mapSize) {
                    if (wallMap[gy][gx] != wallNone) {
                        wx = wx % tileSize;
                        wy = wy % tileSize;
                        color = -1;
                        // Each paired case uses the same texture with the two indexes swapped,
                        // which mirrors it across its diagonal, so one tile serves both a
                        // horizontal and a vertical piece. wayTile2 appears only in its [wy][wx]
                        // form and wayTile3 only in its [wx][wy] form.
                        switch (wallMap[gy][gx]) {
                            case 1:
                                color = wayTile1.matrix[wy][wx];
                                break;
                            case 2:
                                color = wayTile1.matrix[wx][wy];
                                break;
                            case 3:
                                color = wayTile2.matrix[wy][wx];
                                break;
                            case 4:
                                color = wayTile3.matrix[wx][wy];
                                break;
                            case 5:
                                color = wayTile4.matrix[wy][wx];
                                break;
                            case 6:
                                color = wayTile4.matrix[wx][wy];
                                break;
                        }
                        // -1 marks a transparent texture pixel and leaves the green showing; color
                        // also stays -1 for road kinds outside 1..6.
                        if (color != -1) {
                            viewGraphics.setColor(color);
                            // A zero-length line plots the single pixel for this column on row 40
                            // + dist.
                            viewGraphics.drawLine(ray, 40 + dist, ray, 40 + dist);
                        }
                    }
                }
            }
        }
    }

    /**
     * For each column, casts the ray twice: once stepping across horizontal grid lines and once
     * across vertical ones. Each cast stops at the map edge or at the first non-empty cellMap
     * cell, and hands that hit to objects with its distance along the ray. All hits are then
     * painted as sprites.
     */
    void drawWalls() {
        objects.reset();

        int ray, angle, dx, dy, wx, wy, gx, gy, dist, counts;
        for (ray = 0; ray < viewWidth; ray++) {
            angle = ManDir + fov / 2 - ray * fov / viewWidth;
            if (angle < 0) {
                angle = angle + 360;
            }
            if (angle > 360) {
                angle = angle - 360;
            }

            // Horizontal run for one 64-pixel vertical step, 64 * 10000 / tan: this is 64 at 45
            // degrees, 0 at 90, and 640000 at 0 degrees, where tan returns 1, so that cast leaves
            // the map at once.
            dx = tileSize * 10000 / tan(angle);
            if (angle > 90 && angle < 270) {
                if (dx > 0) {
                    dx = -dx;
                }
            } else {
                if (dx < 0) {
                    dx = -dx;
                }
            }
            dy = tileSize;
            // Rays pointing up (0 < angle < 180) start at the last pixel row of the cell above and
            // step -64; all others start at the first row of the cell below and step +64. From
            // posY 543, that is 511 (cell 7) or 576 (cell 9), so wy / tileSize names the cell
            // being entered.
            if (angle > 0 && angle < 180) {
                wy = posY / tileSize * tileSize - 1;
                dy = -dy;
            } else {
                wy = posY / tileSize * tileSize + tileSize;
            }
            // x where the ray meets that row. Example: angle 45 from (543, 543) going up gives 543
            // + 32 * 10000 / 10000 = 575.
            wx = posX + (posY - wy) * 10000 / tan(angle);
            while (true) {
                // On a cell boundary, wx is pushed one pixel in the ray's x direction so that gx
                // names the cell the ray enters. Going left, a multiple of 64 becomes the last
                // pixel of the cell to the left; going right, a last pixel 63 becomes the first
                // pixel of the next cell. For 575 going right, this gives 576, which is cell 9.
                if (angle >= 90 && angle <= 270) {
                    if (wx % tileSize <= 0) {
                        wx = wx / tileSize * tileSize - 1;
                    }
                } else {
                    if (wx % tileSize >= tileSize - 1) {
                        wx = (wx / tileSize + 1) * tileSize;
                    }
                }
                gx = wx / tileSize;
                if (gx < 0 || gx >= mapSize) {
                    break;
                }
                gy = wy / tileSize;
                if (gy < 0 || gy >= mapSize) {
                    break;
                }
                // Empty cell: advance to the next horizontal grid line.
                if (cellMap[gy][gx] == cellEmpty) {
                    wx = wx + dx;
                    wy = wy + dy;
                } else {
                    // Distance along the ray, from the vertical offset divided by the sine; it is
                    // made positive because the offset and the sine may have either sign.
                    dist = (posY - wy) * 10000 / sin(angle);
                    if (dist < 0) {
                        dist = -dist;
                    }
                    objects.add(gx, gy, cellMap[gy][gx], ray, angle, dist);
                    break;
                }
            }

            // Second cast: the vertical rise for one 64-pixel horizontal step, 64 * tan / 10000,
            // forced to point up the screen for 0 < angle < 180. At 45 degrees, this is -64.
            dy = tileSize * tan(angle) / 10000;
            dx = tileSize;
            // Leftward rays start at the last column of the cell to the left, and all others at
            // the first column of the next cell: from posX 543, that is 511 or 576.
            if (angle > 90 && angle < 270) {
                wx = posX / tileSize * tileSize - 1;
                dx = -dx;
            } else {
                wx = posX / tileSize * tileSize + tileSize;
            }
            if (angle > 0 && angle < 180) {
                if (dy > 0) {
                    dy = -dy;
                }
            } else {
                if (dy < 0) {
                    dy = -dy;
                }
            }
            // y where the ray meets that column. Example: angle 45 with wx 576 gives 543 + (-33) *
            // 10000 / 10000 = 510.
            wy = posY + (posX - wx) * tan(angle) / 10000;
            while (true) {
                gx = wx / tileSize;
                if (gx < 0 || gx >= mapSize) {
                    break;
                }

                // The same boundary nudge as for wx, applied along y. Angles above 180 point down
                // the screen, so a last pixel row moves into the next cell; for other angles, a
                // row at a multiple of 64 moves into the cell above.
                if (angle > 180) {
                    if (wy % tileSize >= tileSize - 1) {
                        wy = (wy / tileSize + 1) * tileSize;
                    }
                } else {
                    if (wy % tileSize <= 0) {
                        wy = wy / tileSize * tileSize - 1;
                    }
                }
                gy = wy / tileSize;
                if (gy < 0 || gy >= mapSize) {
                    break;
                }
                if (cellMap[gy][gx] == cellEmpty) {
                    wx = wx + dx;
                    wy = wy + dy;
                } else {
                    // Distance along the ray, from the horizontal offset divided by the cosine,
                    // made positive.
                    dist = (posX - wx) * 10000 / cos(angle);
                    if (dist < 0) {
                        dist = -dist;
                    }
                    objects.add(gx, gy, cellMap[gy][gx], ray, angle, dist);
                    break;
                }
            }
        }

        // draw objects from farthest to nearest
        ObjectInfo objectInfo = null;
        int maxDist;
        int drawWidth, skipPoints, drawStart, top;
        // Draws from far to near so nearer sprites overwrite farther ones. Each pass takes the
        // entry with the largest dist, then zeroes that dist so later passes skip it; the loop
        // runs once per entry.
        for (counts = objects.vector.size(); counts > 0; counts--) {
            maxDist = 0;
            for (int i = 0; i <objects.vector.size(); i++) {
                ObjectInfo any = (ObjectInfo)objects.vector.elementAt(i);
                if (any.dist > maxDist) {
                    maxDist = any.dist;
                    objectInfo = any;
                }
            }
            objectInfo.dist = 0;

            // Sizing: the drawn square always ends up height pixels wide. If the hit's column span
            // is wider than that, the square is centred on the span; if it is narrower, skipPoints
            // shifts the square so its left edge lands on startx. Example: startx 10, endx 30 and
            // height 40 give skipPoints 10, drawStart 0, and a square at x 10.
            drawWidth = objectInfo.endx - objectInfo.startx;
            if (drawWidth > objectInfo.height) {
                drawWidth = objectInfo.height;
            }
            skipPoints = 0;
            if (objectInfo.height > drawWidth) {
                skipPoints = (objectInfo.height - drawWidth) / 2;
                drawWidth = objectInfo.height;
            }
            drawStart =  (objectInfo.endx + objectInfo.startx - drawWidth) / 2;

            // Centres the square on the horizon; ObjectInfo.calc keeps height at most 80, so top
            // stays at or above 0.
            top = (viewHeight - drawWidth) / 2;
            switch (objectInfo.type) {
                case 1:
                    objTile1.paint(viewGraphics, drawStart + skipPoints, top, drawWidth, drawWidth);
                    break;
                case 2:
                    objTile2.paint(viewGraphics, drawStart + skipPoints, top, drawWidth, drawWidth);
                    break;
                case 3:
                    objTile3.paint(viewGraphics, drawStart + skipPoints, top, drawWidth, drawWidth);
                    break;
                case 4:
                    objTile4.paint(viewGraphics, drawStart + skipPoints, top, drawWidth, drawWidth);
                    break;
                case 5:
                    objTile5.paint(viewGraphics, drawStart + skipPoints, top, drawWidth, drawWidth);
                    break;
            }
        }
    }

    /**
     * Moves step world pixels along ManDir, where a negative step moves backward; diagonal
     * headings move step on both axes. Headings that are not multiples of 45 leave the position
     * unchanged. The move is then undone if it leaves the map, enters a non-empty cell or ends
     * against one.
     */
    void moveForward(int step) {
        int oPosX = posX;
        int oPosY = posY;

        switch (ManDir) {
            case 0:
                posX = posX + step;
                break;
            case 45:
                posX = posX + step;
                posY = posY - step;
                break;
            case 90:
                posY = posY - step;
                break;
            case 135:
                posX = posX - step;
                posY = posY - step;
                break;
            case 180:
                posX = posX - step;
                break;
            case 225:
                posX = posX - step;
                posY = posY + step;
                break;
            case 270:
                posY = posY + step;
                break;
            case 315:
                posX = posX + step;
                posY = posY + step;
                break;
        }

        // A move off the map, or onto its last pixel, which touches the cells past its edge, is
        // reverted here, so that px and py below always name a cell of the map.
        if (posX < 0 || posY < 0 || posX >= mapPixels - 1 || posY >= mapPixels - 1) {
            posX = oPosX;
            posY = oPosY;
        }

        int px = posX / tileSize;
        int py = posY / tileSize;

        // Undoes a move whose end point lies inside an object cell.
        if (cellMap[py][px] != cellEmpty) {
            posX = oPosX;
            posY = oPosY;
        }

        // block moves that end on the edge of an occupied neighbour cell
        boolean blocked = false;
        // A remainder of 63 means the last pixel column of the cell, which touches the cell to the
        // right; when the point is also on the last row, the diagonal neighbour is tested too.
        // Example: posX 575 gives 575 % 64 = 63, so cellMap[py][px + 1] is tested.
        if (posX % tileSize + 1 == tileSize) {
            if (cellMap[py][px + 1] != cellEmpty) {
                blocked = true;
            } else {
                if (posY % tileSize + 1 == tileSize) {
                    if (cellMap[py + 1][px + 1] != cellEmpty) {
                        blocked = true;
                    }
                }
            }
        }
        if (posY % tileSize + 1 == tileSize) {
            if (cellMap[py + 1][px] != cellEmpty) {
                blocked = true;
            } else {
                if (posX % tileSize + 1 == tileSize) {
                    if (cellMap[py + 1][px + 1] != cellEmpty) {
                        blocked = true;
                    }
                }
            }
        }
        if (blocked) {
            posX = oPosX;
            posY = oPosY;
        }
    }

    /**
     * Maps the heading and position to a sky band and a position inside it. Axis headings use one
     * fixed band and a plain coordinate. Each diagonal heading picks between two bands, depending
     * on which side of a map diagonal the player stands.
     */
    void updateQuadrant() {
        int tmp;
        switch (ManDir) {
            case 0:
                quadrant = 1;
                quadrantPos = posY / tileSize;
                break;
            case 45:
                // posX + posY - 1024 decides the side: from (543, 543) it is 62, which gives
                // quadrant 1 with quadrantPos 62 / 64 = 0.
                tmp = posY - (mapPixels - posX);
                if (tmp >= 0) {
                    quadrant = 1;
                    quadrantPos = tmp / tileSize;
                } else {
                    quadrant = 2;
                    quadrantPos = (posX + posY) / tileSize;
                }
                break;
            case 90:
                quadrant = 2;
                quadrantPos = posX / tileSize;
                break;
            case 135:
                tmp = posY - posX;
                if (tmp >= 0) {
                    quadrant = 3;
                    quadrantPos = tmp / tileSize;
                } else {
                    quadrant = 2;
                    quadrantPos = (posX - posY) / tileSize;
                }
                break;
            case 180:
                quadrant = 3;
                quadrantPos = posY / tileSize;
                break;
            case 225:
                tmp = posX - (mapPixels - posY);
                if (tmp >= 0) {
                    quadrant = 4;
                    quadrantPos = tmp / tileSize;
                } else {
                    quadrant = 3;
                    quadrantPos = (posY + posX) / tileSize;
                }
                break;
            case 270:
                quadrant = 4;
                quadrantPos = posX / tileSize;
                break;
            case 315:
                // Here posX + 1024 - posY stays at most 1024 while posX <= posY, which gives
                // quadrant 4 with a quadrantPos of up to 16.
                tmp = posX + (mapPixels - posY);
                if (tmp <= mapPixels) {
                    quadrant = 4;
                    quadrantPos = tmp / tileSize;
                } else {
                    quadrant = 1;
                    quadrantPos = (posY + (mapPixels - posX)) / tileSize;
                }
                break;
        }
    }

    /**
     * Adds step and wraps ManDir back into 0..359, which works for any step between -360 and 360;
     * it then refreshes the sky band for the new heading.
     */
    void turn(int step) {
        ManDir = ManDir + step;
        if (ManDir < 0) {
            ManDir = ManDir + 360;
        }
        if (ManDir >= 360) {
            ManDir = ManDir - 360;
        }
        updateQuadrant();
    }

    /**
     * Turns a key into a move or a turn; input is ignored on the title screen and while Demo.play
     * is set. UP and DOWN move by moveStep forward or back, LEFT raises ManDir, and RIGHT lowers
     * it.
     */
    void handleKey(int keyCode) {
        if (state == 0) {
            return;
        }

        if (Demo.play) {
            return;
        }

        int action = getGameAction(keyCode);
        if (action == Canvas.UP) {
            moveForward(moveStep);
        } else if (action == Canvas.DOWN) {
            moveForward(-moveStep);
        } else if (action == Canvas.LEFT) {
            turn(turnStep);
        } else if (action == Canvas.RIGHT) {
            turn(-turnStep);
        }

        // Repaints after any accepted key, including keys with no mapped action.
        repaint();
    }

    public void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    public void keyRepeated(int keyCode) {
        handleKey(keyCode);
    }

    /**
     * Touch zones come from init's thirds: the left or right third within the middle band turns,
     * the top and bottom thirds of the centre column move, and the centre itself sends FIRE.
     * Touches in the four corner areas do nothing. On a 128 by 128 canvas, a touch at x 20, y 60
     * turns left.
     */
    public void pointerPressed(int x, int y) {
        if (x < leftBound) {
            if (y >= topBound && y <= bottomBound) {
                handleKey(getKeyCode(Canvas.LEFT));
            }
        } else if (x > rightBound) {
            if (y >= topBound && y <= bottomBound) {
                handleKey(getKeyCode(Canvas.RIGHT));
            }
        } else {
            if (y < topBound) {
                handleKey(getKeyCode(Canvas.UP));
            } else if (y > bottomBound) {
                handleKey(getKeyCode(Canvas.DOWN));
            } else {
                // handleKey maps no action to FIRE, so this only repaints.
                handleKey(getKeyCode(Canvas.FIRE));
            }
        }
    }
}
