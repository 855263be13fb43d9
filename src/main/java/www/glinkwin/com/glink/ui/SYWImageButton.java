/*
 * The setters store the label, colour or size fraction and call invalidate, so the next onDraw
 * uses the new values. onDraw lets the ImageButton draw its image first and then paints the label
 * on top of it, so the text stays visible over the picture.
 */
package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button that draws a text label centred over its image. The text size is a fraction of
 * the button's height.
 */
public class SYWImageButton extends ImageButton {
    private String text = "";
    private int color = Color.BLACK;
    /**
     * On a button 100 px tall the default gives 35 px text.
     */
    private float textSizePercent = 0.35f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SYWImageButton(Context context) {
        super(context);
    }

    public SYWImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setTextSizePercent(float percent) {
        textSizePercent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(color);
        paint.setTextSize(getHeight() * textSizePercent);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative and descent positive, so this centres the glyph box instead of the
        // baseline: height 100, ascent -28, descent 7 gives y = 50 + 10.5 = 60.5.
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(text, getWidth() / 2f, y, paint);
    }
}
