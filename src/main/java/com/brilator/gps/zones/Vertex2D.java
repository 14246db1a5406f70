/*
 * Mutable 2D point with an integer id and double x and y, set through setters or the two-argument
 * constructor; the no-argument constructor leaves all three at zero.
 */
package com.brilator.gps.zones;

public class Vertex2D { 
    
    private int vertId;
    private double x;
    private double y;
    
    public Vertex2D() { }
    
    public Vertex2D(double x, double y) {
        setX(x);
        setY(y);
    }
    
    public void setVertId(int vertId) {
        this.vertId = vertId;
    }
    
    public int getVertId() {
        return vertId;
    }
    
    public void setX(double x) {
        this.x = x;
    }

    public double getX() {
        return x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getY() {
        return y;
    }
    
    public String toString() {
        String msg = "(X: " + getX() + " Y : " + getY() + ")"; 
        return msg;
    }
    
    /**
     * Equality uses only x and y with ==, so the id is ignored, a NaN coordinate never matches,
     * and 0.0 equals -0.0.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Vertex2D)) {
            return false;
        }
        return (((Vertex2D)obj).getX() == getX() && ((Vertex2D)obj).getY() == getY());
    }
    
}
