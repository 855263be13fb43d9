/*
 * A view that lets the user outline a detection area as a filled, semi-transparent quadrilateral
 * with four draggable corners. The corners start at the 1/8 and 7/8 marks of the view on the first
 * draw. On touch down the view picks the corner nearest the finger. Each move shifts that corner
 * by the finger's delta, keeps it at least 10 px from crossing its neighbours and clamps it inside
 * the view, then redraws. Touch up ends the drag.
 */
package www.glinkwin.com.glink.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import www.calimet.com.calimet.R;

public class BodyDetection extends View {
    private Paint paint;
    private float x, y;
    /**
     * Corner order is top-left, top-right, bottom-right, bottom-left; drawPoint and the path
     * depend on this order.
     */
    private MyPoint[] points = new MyPoint[4];
    /**
     * Index of the corner being dragged; -1 until the first touch down, and drawPoint ignores it.
     */
    int n = -1;
    private boolean firstDraw = true;
    private boolean dragging = false;

    public BodyDetection(Context context) {
        super(context);
    }

    public BodyDetection(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i("ondraw  ...", "on Draw.........");
        // Runs only once (firstDraw is cleared), on the first draw, when the view size is known. An
        // 800x400 view gives corners (100,50), (700,50), (700,350) and (100,350). Later draws keep
        // the dragged positions.
        while (firstDraw) {
            points[0] = new MyPoint(getWidth() / 8, getHeight() / 8);//左上角
            points[1] = new MyPoint(getWidth() * 7 / 8, getHeight() / 8); //右上角
            points[2] = new MyPoint(getWidth() * 7 / 8, getHeight() * 7 / 8);//右下角
            points[3] = new MyPoint(getWidth() / 8, getHeight() * 7 / 8); //左下角
            paint = new Paint();
            paint.setColor(getResources().getColor(R.color.colordraw));
            // Alpha 155 of 255 leaves the video underneath partly visible.
            paint.setAlpha(155);
            firstDraw = false;
        }
        // The path is never closed explicitly, but the Paint's default fill style fills it as a
        // closed shape.
        Path path = new Path();

        path.moveTo(points[0].x, points[0].y);
        path.lineTo(points[1].x, points[1].y);
        path.lineTo(points[2].x, points[2].y);
        path.lineTo(points[3].x, points[3].y);
        canvas.drawPath(path, paint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x1 = event.getX();
        float y1 = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // After a down, n is always 0 to 3, because getNearestPoint never returns -1.
                n = getNearestPoint(x1, y1);//获取离触摸点最近的点
                dragging = true;
                x = x1;
                y = y1;
                break;
            case MotionEvent.ACTION_MOVE:
                // dragging is set only by ACTION_DOWN, so moves without a preceding down are ignored. The
                // corner moves by the finger's change since the last event rather than jumping to
                // the finger.
                if (dragging) {
                    /**
                     * 根据所按的点，判别拖动的是哪一个点？
                     */
                    drawPoint(n, x1, y1, x, y);
                    x = x1;
                    y = y1;
                }
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                break;
        }
        // Returning true keeps the view receiving the MOVE and UP events that follow a DOWN.
        return true;
    }

    /**
     * The x and y arguments are the current finger position and oldX and oldY the previous one, so
     * only their difference is applied to the selected corner.
     */
    private void drawPoint(int n, float x, float y, float oldX, float oldY) {
        switch (n) {
            case -1:
                /**
                 * 上面没有选中任何一个点
                 */
                break;
            case 0:
                /**
                 * 左上角
                 */
                points[0].x += x - oldX;
                points[0].y += y - oldY;
                // Each corner is kept at least 10 px from its opposite-side neighbours. For
                // example, if the top-left corner at x=100 is dragged to 750 while the top-right
                // corner sits at x=700, it is set back to 690.
                if (points[0].x >= points[1].x) {//不能交叉
                    points[0].x = points[1].x - 10;
                }
                if (points[0].x >= points[2].x) {
                    points[0].x = points[2].x - 10;
                }
                if (points[0].y >= points[2].y) {//不能交叉
                    points[0].y = points[2].y - 10;
                }
                if (points[0].y >= points[3].y) {
                    points[0].y = points[3].y - 10;
                }
                // Bounds are clamped after the crossing checks, so the view edge wins if the two
                // rules conflict.
                boundrayHd(points[0]);//越界处理
                invalidate();
                break;
            case 1:
                /**
                 * 右上角
                 */
                points[1].x += x - oldX;
                points[1].y += y - oldY;
                if (points[1].x <= points[0].x) {//不能交叉
                    points[1].x = points[0].x + 10;
                }
                if (points[1].x <= points[3].x) {
                    points[1].x = points[3].x + 10;
                }
                if (points[1].y >= points[2].y) {//不能交叉
                    points[1].y = points[2].y - 10;
                }
                if (points[1].y >= points[3].y) {
                    points[1].y = points[3].y - 10;
                }
                boundrayHd(points[1]);//越界处理
                invalidate();
                break;
            case 2:
                /**
                 * 右下角
                 */
                points[2].x += x - oldX;
                points[2].y += y - oldY;
                // For the bottom-right corner the rules flip: it must stay at least 10 px right of
                // corners 0 and 3 and below corners 0 and 1.
                if (points[2].x <= points[0].x) {//不能交叉
                    points[2].x = points[0].x + 10;
                }
                if (points[2].x <= points[3].x) {
                    points[2].x = points[3].x + 10;
                }
                if (points[2].y <= points[0].y) {//不能交叉
                    points[2].y = points[0].y + 10;
                }
                if (points[2].y <= points[1].y) {
                    points[2].y = points[1].y + 10;
                }
                boundrayHd(points[2]);//越界处理
                invalidate();
                break;
            case 3:
                /**
                 * 左下角
                 */
                points[3].x += x - oldX;
                points[3].y += y - oldY;
                if (points[3].x >= points[1].x) {//不能交叉
                    points[3].x = points[1].x - 10;
                }
                if (points[3].x >= points[2].x) {
                    points[3].x = points[2].x - 10;
                }
                if (points[3].y <= points[0].y) {//不能交叉
                    points[3].y = points[0].y + 10;
                }
                if (points[3].y <= points[1].y) {
                    points[3].y = points[1].y + 10;
                }
                boundrayHd(points[3]);//越界处理
                invalidate();
                break;
        }

    }

    /**
     * 获取离触摸点最近的点
     *
     * @return 最近点的 索引
     */
    private int getNearestPoint(float x, float y) {
        double[] distance = new double[4];
        /**
         * 从x0,y0到x1,y1的距离⑵用下面公式
         * distance = Math.sqrt(Math.pow(x1-x0,2)+Math.pow(y1-y0,2));
         *
         */
        for (int i = 0; i < points.length; i++) {//获取所按点与记录点的距离
            distance[i] = getDistance(points[i], x, y);
        }
        // Returns the first corner whose distance is strictly below all three others; if no corner
        // qualifies, for example on a tie, 3 is returned.
        if (distance[0] < distance[1] && distance[0] < distance[2] && distance[0] < distance[3]) //判断哪个最近
            return 0; // 最小为0
        if (distance[1] < distance[0] && distance[1] < distance[2] && distance[1] < distance[3])
            return 1;//最小为1
        if (distance[2] < distance[0] && distance[2] < distance[1] && distance[2] < distance[3])
            return 2;//最小为2
        return 3;//最小为3
    }

    /**
     * 两点间的距离
     */
    private double getDistance(MyPoint point, float x, float y) {
        return Math.sqrt(Math.pow(point.x - x, 2) + Math.pow(point.y - y, 2));
    }

    /**
     * 越界处理
     */
    private void boundrayHd(MyPoint cPoint) {
        // Clamps the point into 0..width by 0..height of the view, so a corner can sit exactly on
        // the edge.
        if (cPoint.x > getWidth()) {
            cPoint.x = getWidth();
        }
        if (cPoint.x < 0) {
            cPoint.x = 0;
        }

        if (cPoint.y > getHeight()) {
            cPoint.y = getHeight();
        }
        if (cPoint.y < 0) {
            cPoint.y = 0;
        }
    }

    /**
     * Mutable float point; drawPoint changes its fields in place rather than replacing the array
     * entries.
     */
    class MyPoint {
        float x, y;

        MyPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

}
