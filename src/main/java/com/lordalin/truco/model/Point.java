/*
 * Pairs a point type with a value. compareTo follows the declaration order of PointType, so
 * sorting groups points by type.
 */
package com.lordalin.truco.model;

import com.lordalin.truco.enums.PointType;

public class Point implements Comparable<Point> {

    public PointType type;

    public Point(PointType type, int value) {
        this.type = type;
        this.value = value;
    }

    public Point() {

    }

    public int value;

    @Override
    public String toString() {
        return this.type.toString() + ", value: " + this.value;
    }

    @Override
    public int compareTo(Point o) {
        return this.type.ordinal() - o.type.ordinal();
    }
}
