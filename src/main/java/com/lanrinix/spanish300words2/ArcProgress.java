/*
 * Paints a grey 270-degree track, a coloured arc over it sized by progress out of 100, and the
 * number centred inside; each setter stores its value and calls invalidate so onDraw repaints with
 * it.
 */
package com.lanrinix.spanish300words2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Today's progress on the home screen: an open arc of 270 degrees whose filled part follows the
 * progress out of 100, with the number in its middle.
 */
public class ArcProgress extends View {
    /**
     * Angles run clockwise from three o'clock, so starting at 135 and sweeping 270 leaves the gap
     * at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;
    private float strokeWidth;

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = Utils.dp2px(getResources(), 8);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(Utils.sp2px(getResources(), 32));
        textPaint.setColor(getResources().getColor(R.color.green));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the path, so insetting the oval by half its width keeps the
        // stroke from being clipped at the view edges.
        float inset = strokeWidth / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        arcPaint.setColor(textPaint.getColor());
        // Drawn over the grey track in the text's colour; progress 15 gives 270 * 15 / 100 = 40.5
        // degrees in float arithmetic.
        canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE * progress / 100, false, arcPaint);
        // ascent is negative, so this baseline puts the middle of the glyphs at half the height.
        canvas.drawText(String.valueOf(progress), getWidth() / 2f,
                (getHeight() - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
    }
}
