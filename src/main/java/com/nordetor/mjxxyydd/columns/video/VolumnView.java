/*
 * Draws a circular volume/progress gauge: an outer stroked ring, a thicker middle track, a filled
 * inner disc with a bitmap and a line of text, and a white arc over the middle track whose sweep
 * follows progress. setProgress clamps the value to 0–100 and requests a redraw. onDraw recomputes
 * every radius from the measured width on each pass, so the gauge's size follows the view's width.
 */
package com.nordetor.mjxxyydd.columns.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.nordetor.mjxxyydd.R;

public class VolumnView extends View {

    public Paint paint;
    public float outerRadius = 0;
    public float middleRadius = 0;
    public float innerRadius = 0;
    public float outerStrokeWidth = 15;
    public float progressStrokeWidth = 30;
    public float progress = 0;
    public RectF arcRect;
    public Bitmap bitmap;

    /**
     * All three constructors call this, so the paint and bitmap exist before the first onDraw.
     */
    public void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_ling);
    }

    public VolumnView(Context context) {
        super(context);
        init();
    }

    public VolumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VolumnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = this.getMeasuredWidth();
        float cx = w / 2;
        float cy = this.getMeasuredHeight() / 2;

        // Radii shrink inward from half the width. With width 200 and the default strokes, cx is
        // 100, the outer radius is 92.5, the middle 77.5 and the inner 62.5.
        outerRadius = cx-outerStrokeWidth/2;
        middleRadius = cx-outerStrokeWidth/2-progressStrokeWidth/2;
        innerRadius = cx-outerStrokeWidth/2-progressStrokeWidth;

        //外圈
        paint.setStrokeWidth(outerStrokeWidth);
        paint.setColor(Color.parseColor(""));
        canvas.drawCircle(cx, cy, outerRadius, paint);

        //中圈底色
        paint.setColor(Color.parseColor(""));
        paint.setStrokeWidth(progressStrokeWidth);
        canvas.drawCircle(cx, cy, middleRadius, paint);

        //内圈底色
        paint.setColor(Color.parseColor(""));
        // FILL stays set for the bitmap and text draws below. The progress section switches back
        // to STROKE.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, innerRadius, paint);

        //内圈图片
        canvas.drawBitmap(bitmap, cx-bitmap.getWidth()/2, cx-bitmap.getHeight()/2, paint);
        //text
        String text = "";
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(0);
        paint.setTextSize(40);
        canvas.drawText(text, cx - paint.measureText(text)/2, cx + bitmap.getHeight()/2 + 40, paint);

        //中圈进度
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressStrokeWidth);
        paint.setColor(Color.WHITE);
        // The bounds are built only on the first draw and then reused, so they keep the centre and
        // middle radius measured on that pass.
        if (arcRect == null) {
            //构建扇形的矩形边界
            arcRect = new RectF(cx - middleRadius, cy  - middleRadius, cx + middleRadius, cy + middleRadius);
        }
        // 270° starts the arc at twelve o'clock, and the sweep maps 0–100 onto 0–360°. For
        // example, progress 25 sweeps 90° clockwise.
        canvas.drawArc(arcRect, 270f, progress * 360f / 100, false, paint);

        super.onDraw(canvas);
    }

    /**
     * Out-of-range input is clamped: 150 becomes 100 and -5 becomes 0. postInvalidate lets this be
     * called from a non-UI thread.
     */
    public void setProgress(float p) {
        progress = p;
        if (progress >= 100) {
            progress = 100;
        }
        if (progress <= 0) {
            progress = 0;
        }
        this.postInvalidate();
    }
}
