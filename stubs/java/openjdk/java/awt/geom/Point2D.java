/*
 * Stand-in for the repackaged java.awt.geom.Point2D (package openjdk.java.awt.geom), which no
 * package registry serves. It holds only what this project calls: Point2D.Double(x, y) and the
 * getX()/getY() that Polygon2D reads.
 */
package openjdk.java.awt.geom;

/**
 * A point in two dimensions.
 */
public abstract class Point2D {

    public abstract double getX();

    public abstract double getY();

    /**
     * A point with double coordinates.
     */
    public static class Double extends Point2D {

        public double x;
        public double y;

        public Double(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }
    }

}
