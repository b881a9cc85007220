/*
 * setPieData stores the slices and either starts or skips the sweep animation; onDraw multiplies
 * the resulting progress into every sweep. onDraw sizes a ring from the view's padded box and
 * walks the slices, accumulating angles as it goes. Each slice is drawn as up to two stroked arcs:
 * an opaque outer band and a translucent inner band. The optional center number is the first
 * slice's percentage.
 */
package io.seldatra.android.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import app.chart.PieSlice;

/**
 * Draws its slices as a ring, clockwise from the start angle, each sweeping its percentage of the
 * circle. Between radiusScaleInside and radiusScaleTransparent the ring is drawn translucent.
 */
public class PieChart extends View {

    private ArrayList<PieSlice> pieData = new ArrayList<>();

    /**
     * The outer radius as a fraction of half the smaller padded side.
     */
    private double widthScaleRadius = 1.0;
    /**
     * Fractions of the outer radius: inside marks the edge of the hole, and transparent marks
     * where the opaque band starts. A transparent value below inside is treated as inside.
     */
    private double radiusScaleTransparent = 0;
    private double radiusScaleInside = 0.6;
    private float centerTextSize;
    // Kept for the callers; no per-slice labels are drawn.
    private float percentTextSize;
    private boolean animatedFlag;
    private long animatorDuration = 400;
    /**
     * Measured in degrees, using Canvas angles: 0 is three o'clock and sweeps go clockwise.
     */
    private float startAngle;

    // The share of each sweep drawn so far: 0..1 while animating, otherwise 1.
    private float progress = 1f;
    private ValueAnimator animator;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWidthScaleRadius(double widthScaleRadius) { this.widthScaleRadius = widthScaleRadius; }
    public void setRadiusScaleTransparent(double radiusScaleTransparent) { this.radiusScaleTransparent = radiusScaleTransparent; }
    public void setRadiusScaleInside(double radiusScaleInside) { this.radiusScaleInside = radiusScaleInside; }
    public void setCenterTextSize(float centerTextSize) { this.centerTextSize = centerTextSize; }
    public void setPercentTextSize(float percentTextSize) { this.percentTextSize = percentTextSize; }
    public void setAnimatedFlag(boolean animatedFlag) { this.animatedFlag = animatedFlag; }
    public void setAnimatorDuration(long animatorDuration) { this.animatorDuration = animatorDuration; }
    public void setStartAngle(float startAngle) { this.startAngle = startAngle; }

    /**
     * Set last, after the other setters: with the animated flag the slices sweep in from 0 over
     * the animator duration.
     */
    public void setPieData(ArrayList<PieSlice> pieData) {
        // A null list becomes an empty one, so onDraw never needs a null check.
        this.pieData = pieData != null ? pieData : new ArrayList<PieSlice>();

        if (animator != null) {
            // Stops any earlier sweep so it cannot overwrite progress for the new data.
            animator.cancel();
        }
        if (animatedFlag) {
            progress = 0f;
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(animatorDuration);
            animator.addUpdateListener(animation -> {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            progress = 1f;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // For example, a 200x100 px view with no padding and scale 1 gives outer = 50 and a center
        // of (100, 50).
        float outer = (float) (Math.min(width, height) / 2f * widthScaleRadius);
        if (outer <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float inner = (float) (outer * radiusScaleInside);
        // With the defaults and outer 50, inner and transparent are both 30, so only the opaque
        // band from 30 to 50 is drawn. A transparent scale of 0.8 would add a translucent band
        // from 30 to 40.
        float transparent = (float) (outer * Math.max(radiusScaleTransparent, radiusScaleInside));

        paint.setStyle(Paint.Style.STROKE);
        float angle = startAngle;
        for (PieSlice slice : pieData) {
            // For example, a 25% slice sweeps 90 degrees at progress 1, and 45 degrees halfway
            // through the animation.
            float sweep = slice.getPercentage() / 100f * 360f * progress;
            paint.setColor(slice.getColor());
            if (outer > transparent) {
                drawBand(canvas, cx, cy, transparent, outer, angle, sweep);
            }
            if (transparent > inner) {
                // Set after setColor, because setColor resets the alpha for each slice. An opaque
                // color gives 255 * 2 / 5 = 102.
                paint.setAlpha(Color.alpha(slice.getColor()) * 2 / 5);
                drawBand(canvas, cx, cy, inner, transparent, angle, sweep);
            }
            // Each slice starts where the previous one ended, so totals above 100 wrap past the
            // start angle.
            angle += sweep;
        }

        // The center shows the first slice's share when a center text size is set.
        if (centerTextSize > 0 && !pieData.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pieData.get(0).getColor());
            paint.setTextSize(centerTextSize);
            paint.setTextAlign(Paint.Align.CENTER);
            // ascent is negative, so this expression shifts the baseline to center the glyphs on
            // cy. A first slice of 66.6 shows 67.
            canvas.drawText(String.valueOf(Math.round(pieData.get(0).getPercentage())), cx,
                    cy - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }

    /**
     * A stroke is centered on its path, so an arc at the middle radius with a width of to - from
     * covers exactly the range from..to. For example, 30..50 gives radius 40 and width 20.
     */
    private void drawBand(Canvas canvas, float cx, float cy, float from, float to, float angle, float sweep) {
        float middle = (from + to) / 2f;
        paint.setStrokeWidth(to - from);
        rect.set(cx - middle, cy - middle, cx + middle, cy + middle);
        canvas.drawArc(rect, angle, sweep, false, paint);
    }
}
