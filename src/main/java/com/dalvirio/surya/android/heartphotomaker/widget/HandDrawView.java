/*
 * Lets the user draw freehand strokes on a view and exports them as a small PNG. Touch events
 * build the stroke in progress in `path`; on lift it moves into `paths`, and both `onDraw` and
 * `saveBitmap` render the finished strokes and then the open one with the same `paint`. The stroke
 * width follows the view width from `onSizeChanged`.
 */
package com.dalvirio.surya.android.heartphotomaker.widget;

import app.selvatra.ImageFileUtils;
import app.selvatra.MediaUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvirio.surya.android.heartphotomaker.R;

import app.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HandDrawView extends View implements View.OnTouchListener {
    /**
     * Finished strokes in drawing order; the stroke in progress is held separately in `path` until
     * the finger lifts.
     */
    public final List<Path> paths = new ArrayList<>();
    public Paint paint;
    public Path path;
    /**
     * Smoothed pen position used by move events, not the raw touch point.
     */
    public float mX;
    public float mY;

    public HandDrawView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaint();
    }

    /**
     * Drops finished strokes only; a stroke still being drawn stays in `path`.
     */
    public void clearPaths() {
        paths.clear();
        invalidate();
    }

    /**
     * Being final, subclasses cannot change what the constructor runs here.
     */
    public final void initPaint() {
        setOnTouchListener(this);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setColor(0x88990000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Returns true only when the PNG was written; IO and out-of-memory failures are logged and
     * shown to the user as a toast.
     */
    public boolean saveBitmap() {
        boolean result = false;

        try {
            // Needs a laid-out view: a zero width or height makes bitmap creation fail.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Leaves a transparent background, so the PNG keeps the stroke colour's alpha of 0x88.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for (int i = 0; i < paths.size(); ++i) {
                canvas.drawPath(paths.get(i), paint);
            }
            if (path != null) {
                canvas.drawPath(path, paint);
            }

            int imageSize = 300;
            // Scales to 300×300 regardless of aspect ratio, so a non-square view is stretched or
            // squeezed.
            Bitmap cropBitmap = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, true);

            // Fixed name in the app files directory, so each save overwrites the previous image.
            File imageFile = new File(getContext().getFilesDir(), "image_file_");
            ImageFileUtils.savePng(cropBitmap, imageFile.getAbsolutePath());

            cropBitmap.recycle();
            result = true;
        } catch (IOException e) {
            Logger.INSTANCE.info(String.valueOf(e.getMessage()));
            MediaUtils.showTextToast(getContext(), e.getMessage());
        } catch (OutOfMemoryError e) {
            Logger.INSTANCE.info(String.valueOf(e.getMessage()));
            MediaUtils.showResourceToast(getContext(), R.string.msg_low_memory);
        }
        System.gc();
        return result;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < paths.size(); ++i) {
            canvas.drawPath(paths.get(i), paint);
        }
        if (path != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void onSizeChanged(int measuredWidth, int measuredHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(measuredWidth, measuredHeight, oldWidth, oldHeight);
        // Keeps the stroke proportional to the view: a 600-pixel-wide view gives a 20-pixel
        // stroke.
        paint.setStrokeWidth(measuredWidth / 30.0F);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // Cancel and other actions are ignored but still consumed.
            case MotionEvent.ACTION_DOWN:
                // Starts a new stroke; move and up events rely on this having created `path`.
                path = new Path();
                mX = motionEvent.getX();
                mY = motionEvent.getY();
                path.moveTo(motionEvent.getX(), motionEvent.getY());
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Ends the stroke at the real lift point rather than the smoothed one, then files
                // it.
                path.lineTo(motionEvent.getX(), motionEvent.getY());
                paths.add(path);
                path = null;
                invalidate();
                break;
            // Each move covers 1/1.4, about 71%, of the gap to the finger: from mX 100 with the
            // finger at 114, mX becomes 110.
            case MotionEvent.ACTION_MOVE:
                // 指の動きを平滑化して追従
                mX = (float) (mX + (motionEvent.getX() - mX) / 1.4);
                mY = (float) (mY + (motionEvent.getY() - mY) / 1.4);
                path.lineTo(mX, mY);
                invalidate();
        }
        // Returning true consumes every event so the gesture keeps arriving here.
        return true;
    }
}
