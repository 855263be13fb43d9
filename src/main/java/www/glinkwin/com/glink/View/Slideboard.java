/*
 * A horizontally draggable time ruler whose board is twice the screen width, with a fixed cursor
 * bar at the view's centre. Each draw paints the board, a shadow strip half the view width beyond
 * each edge, the cursor, and tick marks spaced a fifth of a fifth of the view width apart. Touch
 * moves shift the board by the finger's delta. boardMove clamps the shift so that either board
 * edge can go no further than the centre cursor.
 */
package www.glinkwin.com.glink.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import www.calimet.com.calimet.R;
import www.glinkwin.com.glink.Utils.FileController;

public class Slideboard extends View {

    private Paint mPaint;
    private Paint curPaint;
    private Paint uPaint;
    private Paint textPaint;
    private Paint shadowPaint;

    private float x_l;
    private float y_l;
    private float x_r;
    private float y_r;
    private float boardWidth;
    private float screenWidth;

    private float temp_x;
    private float width;

    private FileController fileC = FileController.getInstance();

    public Slideboard(Context context) {
        this(context, null);
    }

    public Slideboard(Context context, AttributeSet attrs) {
        super(context, attrs);

        screenWidth = fileC.ScreenWidth(context.getApplicationContext());
        // boardWidth is fixed at construction from the screen width, not the view width, so the
        // tick count depends on the screen.
        boardWidth = 2 * screenWidth;
        Log.i("screenWidth ", "" + screenWidth);
        x_l = 0;
        Log.i(" x_ l", "" + x_l);
        y_l = 0;
        x_r = x_l + boardWidth;
        Log.i(" x_r", "" + x_r);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getResources().getColor(R.color.slide_board));

        curPaint = new Paint();
        curPaint.setColor(getResources().getColor(R.color.color_cursor));

        uPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        uPaint.setColor(getResources().getColor(R.color.unit_line));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(50);
        textPaint.setColor(getResources().getColor(R.color.textColor));

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(getResources().getColor(R.color.shadow_board));


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        y_r = getHeight();
        // width is refreshed on every draw, and boardMove uses the value from the last draw.
        width = getWidth();
        canvas.drawRect(x_l, y_l, x_r, y_r, mPaint);

        //画两边
        canvas.drawRect(x_l - width / 2, 0, x_l, y_r, shadowPaint);
        canvas.drawRect(x_r, 0, x_r + width / 2, y_r, shadowPaint);

        // A 20 px cursor bar centred on the view, drawn over the board.
        canvas.drawRect(width / 2 - 10, 0, width / 2 + 10, y_r, curPaint);

        // each unit is 6 minutes
        float space = (getWidth() / 5) / 5.0f;
        // With a 1080 px view and screen, space is 43.2 and countUnit is 2160/43.2 = 50, giving
        // ticks 0 to 49.
        float countUnit = boardWidth / space;
        for (int i = 0; i < countUnit; i++) {
            float unitHeight = y_r / 3 * 2;
            // Every fifth tick runs from a third of the height down to the bottom and is labelled;
            // the other ticks start at two thirds of the height.
            if (i % 5 == 0) {
                unitHeight = y_r / 3;
                // The label time is (i + 45) * 6 minutes, so tick 0 reads 4:30 and tick 5 reads
                // 5:00. Because i is a multiple of 5 here, the minutes are always 0 or 30.
                int tm = i + 45;
                tm = tm * 6;
                int min = tm % 60;
                int hour = tm / 60 % 24;
                // Appending "0" only when the minute is 0 turns "5:0" into "5:00".
                String time = hour + ":" + min + (min != 0 ? "" : "0"); // fill "00" min
                canvas.drawText(time, x_l + i * space, 50, textPaint);
            }
            canvas.drawRect(x_l + i * space, unitHeight, x_l + i * space + 5, y_r, uPaint); //unit_line
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                temp_x = x;
                break;
            case MotionEvent.ACTION_MOVE:
                boardMove(temp_x, x);
                temp_x = x;
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return true;
    }

    private void boardMove(float temp, float current) {
        x_l += current - temp;
        // The lower limit puts the board's right edge at the centre cursor, and the upper limit
        // width/2 puts its left edge there.
        if (x_l < -(boardWidth - width / 2)) {
            x_l = -(boardWidth - width / 2);
        }
        if (x_l > width / 2) {
            x_l = width / 2;
        }
        // x_r is recomputed from x_l so the board keeps its width after clamping.
        x_r = x_l + boardWidth;

        invalidate();
    }


}
