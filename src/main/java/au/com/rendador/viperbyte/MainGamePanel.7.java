/*
 * Draws bitmaps on a canvas by building one shared transformation matrix per call from a scale, a
 * centering offset, an optional horizontal mirror and a rotation by the current device angle. The
 * directional variant decides mirroring from the target angle and the facing direction, and keeps
 * the last choice per player index for directions that do not decide it. The flash variant also
 * fades alpha as scale grows, then restores full opacity on the paint.
 */
package au.com.rendador.viperbyte;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// Helpers that draw bitmaps onto a canvas using a shared matrix, with optional mirroring,
// device-rotation handling and alpha fading.
public class MainGamePanel extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Holds the activity's static reference, read on every draw for targetAngle and deviceAngle.
     */
    MultiplayerActivity M = MultiplayerActivity.activity;

    /**
     * Every draw method resets this before use, so no transform carries over from an earlier call.
     */
    Matrix matrix;

    // Last horizontal flip state used for each player
    boolean[] last_flip;

    /**
     * Mirrors only along the axis the target angle makes horizontal; for example targetAngle 0
     * with direction 1 flips, and with direction 3 does not.
     */
    protected void myDrawBitmapDirection(int attacker, Canvas canvas, Bitmap image, float x, float y, float scale, int direction, Paint paint) {
        boolean flip = false;

        // An index of -1 skips the per-player memory, so only direction 1 flips.
        if (attacker != -1) {
            if (M.targetAngle == 0 && (direction == 3 || direction == 1)) {
                if (direction == 1)
                    flip = true;
                else
                    flip = false;
            } else if (M.targetAngle == -90 && (direction == 0 || direction == 2)) {
                if (direction == 0)
                    flip = true;
                else
                    flip = false;
            } else if (M.targetAngle == 90 && (direction == 0 || direction == 2)) {
                if (direction == 2)
                    flip = true;
                else
                    flip = false;
            } else if (M.targetAngle == 180 && (direction == 3 || direction == 1)) {
                if (direction == 3)
                    flip = true;
                else
                    flip = false;
            } else {
                // Directions along the other axis keep the previous flip, so the sprite does not
                // snap when moving vertically on screen.
                flip = last_flip[attacker];
            }

            last_flip[attacker] = flip;
        } else if (direction == 1) {
            flip = true;
        }

        matrix.reset();
        // For a 100px wide image at scale 0.5, x2 is 25, so after the final translate the image
        // spans x to x+50 when unrotated.
        float x2 = ((float) image.getWidth() / 2) * scale;
        float y2 = ((float) image.getHeight() / 2) * scale;

        // Scale bitmap
        matrix.postScale(scale, scale);

        // Position bitmap so that its center is at the origin (helps when rotating around center)
        matrix.postTranslate(-x2, -y2);

        // Flip the image horizontally
        matrix.postScale((flip) ? -1 : 1, 1);

        //Rotate about center
        matrix.postRotate((float) M.deviceAngle);

        //Translate to x,y
        matrix.postTranslate(x + x2, y + y2);

        canvas.drawBitmap(image, matrix, paint);
    }

    void FlashBitmap(Canvas canvas, Bitmap image, float x, float y, float scale, Paint paint) {
        // Moves x,y from the top-left corner to the bitmap's unscaled center.
        x += image.getWidth() / 2;
        y += image.getHeight() / 2;

        matrix.reset();

        float x2 = ((float) image.getWidth() / 2);
        float y2 = ((float) image.getHeight() / 2);

        // Position bitmap so that its center is at the origin (helps when rotating around center)
        matrix.postTranslate(-x2, -y2);

        matrix.postScale(scale + 1, scale + 1);

        //Rotate about center
        matrix.postRotate((float) M.deviceAngle);

        //Translate to x,y
        matrix.postTranslate(x, y * (scale + 1));

        // Alpha falls as scale grows: scale 0 gives 255, scale 1 gives 127, scale 2 gives 0.
        paint.setAlpha((int) ((1 - (scale / 2)) * 255));

        canvas.drawBitmap(image, matrix, paint);

        // Restores full opacity because the caller's paint is shared with later draws.
        paint.setAlpha((int) 255);
    }

    protected void myDrawBitmap(Canvas canvas, Bitmap image, float x, float y, float scale, Paint paint) {
        matrix.reset();
        float x2 = ((float) image.getWidth() / 2) * scale;
        float y2 = ((float) image.getHeight() / 2) * scale;

        // Scale bitmap
        matrix.postScale(scale, scale);

        // Position bitmap so that its center is at the origin (helps when rotating around center)
        matrix.postTranslate(-x2, -y2);

        //Rotate about center
        matrix.postRotate((float) M.deviceAngle);

        //Translate to x,y
        matrix.postTranslate(x + x2, y + y2);

        canvas.drawBitmap(image, matrix, paint);
    }

    /**
     * Here x,y is where the bitmap's center lands, and the device angle is ignored.
     */
    protected void myDrawBitmapUnrotated(Canvas canvas, Bitmap image, float x, float y, float scale, Paint paint) {
        matrix.reset();

        // Position bitmap so that its center is at the origin
        float x2 = ((float) image.getWidth() / 2);
        float y2 = ((float) image.getHeight() / 2);
        matrix.postTranslate(-x2, -y2);

        // Scale bitmap
        matrix.postScale(scale, scale);

        //Translate to x,y
        matrix.postTranslate(x, y);

        canvas.drawBitmap(image, matrix, paint);
    }
}
