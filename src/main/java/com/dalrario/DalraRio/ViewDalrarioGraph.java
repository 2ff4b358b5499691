/*
 * Draws the byte array passed to setGraphData as a bar chart, reading each byte as unsigned 0–255.
 * onDraw finds the minimum and maximum, splits the width into equal slots and scales each bar
 * between them.
 */
package com.dalrario.DalraRio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ViewDalrarioGraph extends View {

    private byte[] graphData;

    public ViewDalrarioGraph(Context context) {
        super(context);
    }

    public ViewDalrarioGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewDalrarioGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGraphData(byte[] bytes) {
        graphData = bytes;
        // invalidate schedules onDraw; a null or empty array draws nothing.
        invalidate();
    }


    @Override
    public void onDraw(Canvas canvas) {
        if (graphData != null && graphData.length > 0) {
            // The extremes are set so that the first value replaces both.
            int maxValue = Integer.MIN_VALUE;
            int minValue = Integer.MAX_VALUE;

            for (int i = 0; i < graphData.length; i++) {
                int value = graphData[i] & 0xff;

                if (value > maxValue) {
                    maxValue = value;
                }
                if (value < minValue) {
                    minValue = value;
                }
            }

            // Integer division leaves any leftover width empty on the right; for example, 1000 px
            // and 24 values give 41-px slots, and each bar covers 10%–80% of its slot.
            int w = getWidth() / graphData.length;
            int h = getHeight();
            Paint paint = new Paint();
            paint.setColor(Color.rgb(62, 199, 244));

            for (int i = 0; i < graphData.length; i++) {
                int value = graphData[i] & 0xff;

                // When every value is equal the range is 0, so no bars are drawn and the division
                // is avoided.
                if ((maxValue - minValue) != 0) {
                    int rectStart = (int) (w * i + w * 0.1);
                    // This works out to h - 20 - (h - 40) × fraction. With h = 240 the minimum
                    // gets top 220, a 20-px bar, the maximum gets top 20, and the midpoint gets
                    // 120.
                    int rectTop = h - 40 - (h - 40) * (value - minValue) / (maxValue - minValue) + 20;
                    int rectEnd = (int) (w * i + w * 0.8);
                    int rectBottom = h;
                    Rect rect = new Rect(rectStart, rectTop, rectEnd, rectBottom);
                    canvas.drawRect(rect, paint);
                }
            }

        }
    }
}
