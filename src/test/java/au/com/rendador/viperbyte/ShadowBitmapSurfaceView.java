/*
 * Gives Robolectric's SurfaceView a surface that always reports valid and draws into ARGB bitmaps,
 * so a render loop can lock, draw and post frames and tests can read the last posted one. Lock and
 * post must alternate: lock picks a back bitmap, post makes it the frame and keeps the previous
 * frame as the spare for the next lock.
 */
package au.com.rendador.viperbyte;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** The device's part of a SurfaceView: a valid surface whose frames are Bitmaps. */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
    /**
     * One holder per view, returned by both getHolder and getFakeSurfaceHolder, so the app and
     * Robolectric see the same frames.
     */
    private final BitmapHolder holder = new BitmapHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    public Bitmap getLatestFrame() {
        return holder.frame;
    }

    public class BitmapHolder extends FakeSurfaceHolder {
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        private Bitmap back;
        private Bitmap spare;
        volatile Bitmap frame;

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        /**
         * Two buffers in turn, as a device's surface has: a new Bitmap each frame would pile up
         * native memory far faster than the collector frees it.
         */
        @Override
        public synchronized Canvas lockCanvas(Rect dirty) {
            // At least 1 pixel each way, because createBitmap rejects a zero size before the view
            // is laid out.
            int w = Math.max(1, realView.getWidth());
            int h = Math.max(1, realView.getHeight());
            // The spare is reused only at the current size; after a resize a new bitmap is made.
            back = spare != null && spare.getWidth() == w && spare.getHeight() == h ? spare : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            return new Canvas(back);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas c) {
            // frame is volatile, so getLatestFrame reads the newest posted bitmap without the
            // lock.
            spare = frame;
            frame = back;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, realView.getWidth(), realView.getHeight());
        }
    }
}
