/*
 * Holds an image as an int array indexed [x][y] of RGB colours, where -1 marks a transparent pixel
 * that both paint methods skip. crop copies a rectangle into a new image, and setColor writes one
 * pixel. paint draws a 1 by 1 rectangle for each visible pixel, at the original size or scaled. A
 * static linear congruential generator keeps its state in LAST.
 */
import javax.microedition.lcdui.Graphics;

class MatrixImage {
    public int width;
    public int height;
    public int matrix[][];
    public static int IM = 139968;
    public static int IA = 3877;
    public static int IC = 29573;
    public static long LAST = 42;

    MatrixImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.matrix = new int[width][height];
    }

    public MatrixImage crop(int x0, int y0, int width, int height) {
        MatrixImage newMatrix = new MatrixImage(width, height);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                newMatrix.matrix[x][y] = matrix[x0 + x][y0 + y];
            }
        }
        return newMatrix;
    }

    public void setColor(int x, int y, int color) {
        matrix[x][y] = color;
    }

    /**
     * Returns 0..99: LAST stays in 0..139967, so 100 * LAST / 139968 is below 100. Starting from
     * LAST 42, the first call sets LAST to 52439 and returns 37.
     */
    public static int randomInt() {
        MatrixImage.LAST = (MatrixImage.LAST * MatrixImage.IA + MatrixImage.IC) % MatrixImage.IM;
        long n = 100 * MatrixImage.LAST;
        n = n / MatrixImage.IM;
        return (int)n;
    }

    public void paint(Graphics g, int x0, int y0) {
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (matrix[x][y] != -1) {
                    g.setColor(matrix[x][y]);
                    g.fillRect(x0 + x, y0 + y, 1, 1);
                }
            }
        }
    }

    /**
     * Nearest-neighbour scaling: target pixel nx reads source column nx * width / newWidth, so a
     * 64-wide tile drawn 32 wide reads every second column.
     */
    public void paint(Graphics g, int x0, int y0, int newWidth, int newHeight) {
        for (int nx = 0; nx < newWidth; nx++) {
            int xx = nx * width / newWidth;
            for (int ny = 0; ny < newHeight; ny++) {
                int yy = ny * height / newHeight;
                if (matrix[xx][yy] != -1) {
                    g.setColor(matrix[xx][yy]);
                    g.fillRect(x0 + nx, y0 + ny, 1, 1);
                }
            }
        }
    }
}
