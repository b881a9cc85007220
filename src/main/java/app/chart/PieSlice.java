/*
 * Holds one slice as two plain mutable values; the setters store what they get, and this class
 * does not check that all slices sum to 100.
 */
package app.chart;

/**
 * One slice of a PieChart: its share of the circle in percent and its color.
 */
public class PieSlice {
    private float percentage;
    private int color;

    public float getPercentage() {
        return percentage;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
