/*
 * Draws a hue ring, a disc filled with the current colour and a horizontal black-to-white
 * brightness bar, and turns touches into a colour or a brightness from 0 to 255. onSizeChanged
 * derives every geometry value and both gradient shaders from the view size, so onDraw and
 * onTouchEvent depend on it having run. Drawing and touch handling share the colour and light
 * fields. The setters only store a value and redraw, while a touch also notifies the registered
 * listener.
 */
package com.valdetor.ioslightui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The lamp's colour picker: a hue ring around the chosen colour, and below it a brightness bar
 * from 0 to 255. A touch on the ring picks the fully saturated colour at that angle; a touch on
 * the bar sets the light. Only touches call the listeners.
 */
public class ColorPicker extends View {
    /**
     * Red sits at both ends so the sweep gradient closes the ring without a seam.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    private float centerX, centerY, ringRadius, ringWidth;
    private int color = Color.RED;
    private int light;
    private OnColorChangeListener colorChangeListener;
    private OnLightChangeListener lightChangeListener;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setColor(Color.DKGRAY);
        thumbPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 240 dp by default. The height is six fifths of the resolved width, so 600 px
        // wide gives 720 px, and the extra sixth of the height holds the bar.
        int size = (int) (240 * getResources().getDisplayMetrics().density);
        int width = resolveSize(size, widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width + width / 5, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The ring fits the smaller of the width and five sixths of the height. For 600 x 720 this
        // gives ringSize 600, ringWidth 75, centre (300, 300), ringRadius 262.5, and a bar from
        // (37.5, 637.5) to (562.5, 701.25).
        float ringSize = Math.min(w, h * 5f / 6f);
        ringWidth = ringSize / 8f;
        centerX = w / 2f;
        centerY = ringSize / 2f;
        ringRadius = (ringSize - ringWidth) / 2f;
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setShader(new SweepGradient(centerX, centerY, HUES, null));
        barRect.set(ringWidth / 2f, ringSize + ringWidth / 2f, w - ringWidth / 2f, h - ringWidth / 4f);
        barPaint.setShader(new LinearGradient(barRect.left, 0, barRect.right, 0,
                Color.BLACK, Color.WHITE, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, ringRadius, ringPaint);
        centerPaint.setColor(color);
        // The stroke's inner edge lies at ringRadius - ringWidth / 2, so the disc leaves a gap of
        // half a ring width inside it.
        canvas.drawCircle(centerX, centerY, ringRadius - ringWidth, centerPaint);
        canvas.drawRect(barRect, barPaint);
        // The thumb sits at light / 255 of the bar width, so 0 is the left edge and 255 the right
        // edge.
        float thumbX = barRect.left + barRect.width() * light / 255f;
        canvas.drawLine(thumbX, barRect.top, thumbX, barRect.bottom, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            // Up and cancel change nothing but still return true. Returning true on the down event
            // is what keeps the move events coming to this view.
            return true;
        }
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // A touch counts as the ring when it is within a full ringWidth of the stroke's centre
        // line, which is twice the half width that is drawn. The ring test is made before the bar
        // test.
        if (Math.abs(distance - ringRadius) <= ringWidth) {
            // Screen y grows downward, so atan2 gives the angle clockwise from the right, the same
            // way the sweep gradient is drawn. For example 120 degrees is green, and -90 at the
            // top becomes 270.
            float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
            color = Color.HSVToColor(new float[]{hue < 0 ? hue + 360 : hue, 1f, 1f});
            invalidate();
            if (colorChangeListener != null) {
                colorChangeListener.colorChanger(colorChangeListener);
            }
        } else if (event.getY() >= barRect.top && event.getY() <= barRect.bottom) {
            // x is clamped to the bar, so a touch beside the bar but within its height gives 0 or
            // 255. On the 525 px bar above, x = 300 gives round(262.5 * 255 / 525) = round(127.5)
            // = 128.
            float x = Math.max(barRect.left, Math.min(barRect.right, event.getX()));
            light = Math.round((x - barRect.left) * 255 / barRect.width());
            invalidate();
            if (lightChangeListener != null) {
                lightChangeListener.lightChanger(light);
            }
        }
        return true;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setLight(int light) {
        this.light = light;
        invalidate();
    }

    public void setOnClolrChanger(OnColorChangeListener listener) {
        colorChangeListener = listener;
    }

    public void setOnLightChangeListener(OnLightChangeListener listener) {
        lightChangeListener = listener;
    }

    public interface OnColorChangeListener {
        void colorChanger(OnColorChangeListener listener);
    }

    public interface OnLightChangeListener {
        void lightChanger(int light);
    }
}
