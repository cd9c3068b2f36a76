package com.selteren.main;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

/**
 * One shape, text, drawable or clip step for a canvas. The constructor fixes the type and draw()
 * renders it. Elements are drawn in order, so a clip element limits every element drawn after it
 * on the same canvas.
 */
public class CanvasElement {

    /**
     * Internal type codes, set only by the constructors. draw() has no default case, so any other
     * value would draw nothing.
     */
    private static final int TYPE_RECT = 0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_DRAWABLE = 2;
    private static final int TYPE_PATH = 3;
    private static final int TYPE_DRAWABLE_SUBJECT = 4;
    private static final int TYPE_RECT_SUBJECT = 5;
    private static final int TYPE_TEXT_SUBJECT = 6;
    private static final int TYPE_CIRCLE = 7;
    private static final int TYPE_LINE = 8;

    /**
     * Alpha values on the Paint scale of 0 to 255. With 70, a holiday subject is about 27 %
     * opaque; 133 is about 52 %.
     */
    public static final int SUBJECT_OPACITY_HOLIDAY = 70;
    public static final int SUBJECT_OPACITY_OVER = 133;

    private String text;
    private int x0;
    private int y0;
    private int x1;
    private int y1;
    /**
     * Each constructor that takes a Paint copies it with set(). Later changes to the caller's
     * Paint do not reach this element, and alpha changes made in draw() stay on this copy.
     */
    private Paint pen = new Paint();
    private Path path;
    private int r;
    private Drawable drawable;
    private int dayOfSubject;
    private int type;

    protected static final String TAG = "* CanvasElement *";

    /**
     * Creates a new CanvasElement. Call draw() to draw the rectangle of a subject.
     * On holidays of the subject it is drawn with reduced opacity.
     *
     * @param x0
     *         X-coordinate of the first point
     * @param y0
     *         Y-coordinate of the first point
     * @param x1
     *         X-coordinate of the second point
     * @param y1
     *         Y-coordinate of the second point
     * @param pen
     *         Instance of {@link Paint}, that contains the information about the color and the width
     * @param day
     *         day of the subject, to which this element refers to
     */
    public CanvasElement(int x0, int y0, int x1, int y1, Paint pen, int day) {
        // This shares its parameter list with the line/rectangle constructor. An int last argument
        // selects this subject variant; a boolean selects the other.
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.pen.set(pen);
        this.dayOfSubject = day;
        type = TYPE_RECT_SUBJECT;
    }

    /**
     * Creates a new CanvasElement. Call draw() to draw the rectangle or line
     *
     * @param x0
     *         X-coordinate of the first point
     * @param y0
     *         Y-coordinate of the first point
     * @param x1
     *         X-coordinate of the second point
     * @param y1
     *         Y-coordinate of the second point
     * @param pen
     *         Instance of {@link Paint}, that contains the information about the color and the width
     * @param line
     *         true to draw a line, false to draw a rectangle
     */
    public CanvasElement(int x0, int y0, int x1, int y1, Paint pen, boolean line) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.pen.set(pen);
        if (line) {
            type = TYPE_LINE;
        } else {
            type = TYPE_RECT;
        }
    }

    /**
     * Creates a new CanvasElement. Call draw() to draw the circle
     *
     * @param x0
     *         X-coordinate of the middle point
     * @param y0
     *         Y-coordinate of the middle point
     * @param r
     *         Radius of the circle
     * @param pen
     *         Instance of {@link Paint}, that contains the information about the color and the width
     */
    public CanvasElement(int x0, int y0, int r, Paint pen) {
        this.x0 = x0;
        this.y0 = y0;
        this.r = r;
        this.pen.set(pen);
        // Only the circle uses r; x0 and y0 are its centre.
        type = TYPE_CIRCLE;
    }

    /**
     * Creates a new CanvasElement, which represents a clip path
     *
     * @param path
     *         {@link Path}, which represents the path
     */
    public CanvasElement(Path path) {
        // The Path is kept by reference, so later edits to it change the clip that draw() applies.
        this.path = path;
        type = TYPE_PATH;
    }

    /**
     * Creates a new CanvasElement, which supports drawables. Call draw() to draw.
     *
     * @param drawable
     *         {@link Drawable} to be drawn
     */
    public CanvasElement(Drawable drawable) {
        this.drawable = drawable;
        type = TYPE_DRAWABLE;
    }

    /**
     * Creates a new CanvasElement, which supports drawables of a subject. Call draw() to draw.
     *
     * @param drawable
     *         {@link Drawable} to be drawn
     * @param day
     *         day of the subject, to which this element refers to
     */
    public CanvasElement(Drawable drawable, int day) {
        this.drawable = drawable;
        dayOfSubject = day;
        type = TYPE_DRAWABLE_SUBJECT;
    }

    /**
     * Creates a new CanvasElement, which supports the drawing of text of a subject. Call draw() to draw.
     * The text is not drawn on holidays of the subject.
     *
     * @param text
     *         The text that shall be drawn
     * @param x
     *         X-coordinate of the start of the text
     * @param y
     *         Y-coordinate of the start of the text
     * @param pen
     *         {@link Paint} that contains the relevant information for the drawing, like the color
     * @param day
     *         day of the subject, to which this element refers to
     * @param path
     *         Path the text takes
     */
    public CanvasElement(String text, int x, int y, Paint pen, int day, Path path) {
        this.x0 = x;
        this.y0 = y;
        this.pen.set(pen);
        this.text = text;
        this.dayOfSubject = day;
        this.path = path;
        type = TYPE_TEXT_SUBJECT;
    }

    /**
     * Creates a new CanvasElement, which supports the drawing of text. Call draw() to draw.
     *
     * @param text
     *         The text that shall be drawn
     * @param x
     *         X-coordinate of the start of the text
     * @param y
     *         Y-coordinate of the start of the text
     * @param pen
     *         {@link Paint} that contains the relevant information for the drawing, like the color
     * @param path
     *         Path the text takes
     */
    public CanvasElement(String text, int x, int y, Paint pen, Path path) {
        this.x0 = x;
        this.y0 = y;
        this.pen.set(pen);
        this.text = text;
        this.path = path;
        type = TYPE_TEXT;
    }

    /**
     * Draws the element onto the passed {@link Canvas}
     *
     * @param c
     *         {@link Canvas}, on which the element shall be drawn
     * @param subjectHolidays
     *         Array containing all holidays of the course, to which this element refers to. null is allowed, if this
     *         element has no course.
     */
    public void draw(Canvas c, boolean[] subjectHolidays) {
        // A null array skips every holiday check. Otherwise dayOfSubject indexes it directly, so
        // it must lie within the array's bounds or the access throws.
        boolean hasHolidays = subjectHolidays != null;
        switch (type) {
            case TYPE_RECT:
                // A zero-width or zero-height rectangle is drawn as a line, so it still shows as a
                // stroke instead of an empty rectangle.
                if ((x0 == x1) || (y0 == y1)) {
                    c.drawLine(x0, y0, x1, y1, pen);
                } else {
                    c.drawRect(x0, y0, x1, y1, pen);
                }
                break;
            case TYPE_RECT_SUBJECT:
                // The reduced alpha is set on this element's own pen and restored after drawing.
                int penAlpha = pen.getAlpha();
                if (hasHolidays && subjectHolidays[dayOfSubject]) {
                    pen.setAlpha(SUBJECT_OPACITY_HOLIDAY);
                }
                if ((x0 == x1) || (y0 == y1)) {
                    c.drawLine(x0, y0, x1, y1, pen);
                } else {
                    c.drawRect(x0, y0, x1, y1, pen);
                }
                pen.setAlpha(penAlpha);
                break;
            case TYPE_LINE:
                c.drawLine(x0, y0, x1, y1, pen);
                break;
            case TYPE_TEXT_SUBJECT:
                // On a holiday the text is left out entirely, while rectangles and drawables are
                // only dimmed.
                if (hasHolidays && subjectHolidays[dayOfSubject]) {
                    // no text on holidays of the subject
                } else {
                    // Without a path, the text starts at (x0, y0) with y0 as the baseline. With a
                    // path, x0 and y0 are ignored and the text follows the path from its start.
                    if (path == null) {
                        c.drawText(text, x0, y0, pen);
                    } else {
                        c.drawTextOnPath(text, path, 0, 0, pen);
                    }
                }
                break;
            case TYPE_TEXT:
                if (path == null) {
                    c.drawText(text, x0, y0, pen);
                } else {
                    c.drawTextOnPath(text, path, 0, 0, pen);
                }
                break;
            case TYPE_DRAWABLE:
                // Drawable.draw() paints into the drawable's own bounds; this element holds no
                // coordinates for it.
                drawable.draw(c);
                break;
            case TYPE_DRAWABLE_SUBJECT:
                if (hasHolidays && subjectHolidays[dayOfSubject]) {
                    // setAlpha acts on the Drawable object held here, which the caller passed in
                    // by reference.
                    drawable.setAlpha(SUBJECT_OPACITY_HOLIDAY);
                }
                drawable.draw(c);
                break;
            case TYPE_CIRCLE:
                c.drawCircle(x0, y0, r, pen);
                break;
            case TYPE_PATH:
                // clipPath narrows the canvas clip for all later drawing on c; nothing here saves
                // or restores it.
                c.clipPath(path);
                break;
        }
    }

}
