/**
 * Records one sprite seen by the ray caster: its cell, type, distance, screen column span and
 * size. calc turns dist into distance ahead using roam.mc.cos(angle - MapCanvas.ManDir) and keeps
 * the smallest. It then derives the size as ManViewDistCubeSize divided by that distance, made
 * even and capped at 80, keeps the smallest size, and extends endx, setting startx once; a
 * distance of 128 gives 41, then 40.
 */
class ObjectInfo {
    public int gridx;
    public int gridy;
    public int type;
    public int ray;
    public int angle;
    public int dist;
    public int startx;
    public int endx;
    public int height;

    ObjectInfo(int gridx, int gridy, int type, int ray, int angle, int dist) {
        this.gridx = gridx;
        this.gridy = gridy;
        this.type = type;
        this.ray = ray;
        this.angle = angle;
        this.dist = dist;
        this.startx = -1;
        this.endx = -1;
        this.height = 999999999;
        calc(ray, angle, dist);
    }

    public void calc(int ray, int angle, int dist) {
        dist = dist * roam.mc.cos(angle - MapCanvas.ManDir) / 10000;
        if (dist < 0) {
            dist = -dist;
        }
        if (this.dist > dist) {
            this.dist = dist;
        }
        dist = MapCanvas.ManViewDistCubeSize / dist;
        if (dist % 2 != 0) {
            dist = dist - 1;
        }
        if (dist > 80) {
            dist = 80;
        }
        if (this.height > dist) {
            this.height = dist;
        }

        this.endx = ray;
        if (this.startx == -1) {
            this.startx = ray;
        }
    }
}
