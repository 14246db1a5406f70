/*
 * Holds two public Vertex2D references, v0 and v1, with no behavior of its own.
 */
package com.brilator.gps.zones;

public class Edge {

    public Vertex2D v0;
    public Vertex2D v1;

}
