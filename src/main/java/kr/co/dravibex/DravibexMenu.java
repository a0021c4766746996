/*
 * Translucent SurfaceView overlay that shows up to three image buttons from app assets: close,
 * replay and sound. Each button is keyed 0, 1 and 2, and releasing a button reports its key
 * through ErrorListener.onError. A set*Path call enables a button. drawMenu computes the button
 * rectangles into buttonRects, and draw paints them. Touches redraw the pressed button at reduced
 * alpha, and handleTouch fires on ACTION_UP. Layout and hit-testing lock buttonRects, while
 * painting locks the surface holder.
 */
package kr.co.dravibex;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public class DravibexMenu extends SurfaceView {

    /**
     * Alpha out of 255 used to paint a button while it is pressed.
     */
    private final int menuAlpha = 100;

    /**
     * Receives the key of the button that was released, not an error code.
     */
    private ErrorListener clickListener;

    private Context context;
    SurfaceHolder holder;
    HashMap<Integer, Rect> buttonRects = new HashMap<Integer, Rect>();

    /**
     * buttonSize and margin start in dp and are converted to pixels in the constructor.
     */
    int buttonSize = 35;
    int margin = 5;

    boolean hasClosePath = false;
    boolean hasReplayPath = false;
    boolean hasSoundPath = false;

    private String closePath = "";
    private String replayPath = "";
    private String soundPath = "";

    private String customClosePath = "";

    public DravibexMenu(Context context, ErrorListener errorListener) {
        super(context);
        this.context = context;
        clickListener = errorListener;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        // With density 2.0, the 35 dp button becomes 70 px and the 5 dp margin becomes 10 px.
        buttonSize = (int) (buttonSize * dm.density);
        margin = (int) (margin * dm.density);

        holder = getHolder();
        // A translucent format lets the cleared pixels show whatever lies beneath the overlay.
        holder.setFormat(PixelFormat.TRANSLUCENT);
    }

    public final void draw() {

        // Locking the holder keeps draw and setMenuAlpha from painting the same surface at once.
        synchronized (this.holder) {
            Canvas canvas = this.holder.lockCanvas();

            // lockCanvas returns null while the surface does not exist, for example before it is
            // created. Nothing is drawn then.
            if (canvas == null) return;

            try {
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);

                // This return still passes through finally, so a cleared, empty canvas is posted.
                if (buttonRects.size() == 0) return;

                for (Iterator<Integer> keys = buttonRects.keySet().iterator(); keys.hasNext(); ) {
                    int key = keys.next();
                    Rect rect = buttonRects.get(key);

                    drawButton(canvas, pathFor(key), rect, null);
                }
            } finally {
                // Every canvas obtained from lockCanvas must be unlocked and posted, or later
                // lockCanvas calls cannot proceed.
                this.holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    public void setMenuAlpha(int x, int y, int action) {

        Paint p = new Paint();
        p.setAlpha(menuAlpha);

        synchronized (this.holder) {
            Canvas canvas = this.holder.lockCanvas();

            if (canvas == null) return;

            try {
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);

                if (buttonRects.size() == 0) return;

                for (Iterator<Integer> keys = buttonRects.keySet().iterator(); keys.hasNext(); ) {
                    int key = keys.next();
                    Rect rect = buttonRects.get(key);
                    // Only a button under an ACTION_DOWN gets the faded paint. On ACTION_MOVE
                    // nothing is drawn at all, but onTouchEvent never passes MOVE here. Every
                    // other action repaints all buttons at full alpha.
                    if (rect.contains(x, y) && action == MotionEvent.ACTION_DOWN) // 터치 down
                        drawButton(canvas, pathFor(key), rect, p);
                    else if (action == MotionEvent.ACTION_MOVE) { // 터치 move         
                    } else {// 보통
                        drawButton(canvas, pathFor(key), rect, null);
                    }
                }
            } finally {
                this.holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Decodes the asset again on every call, scales it to buttonSize and draws it into rect. If
     * the asset cannot be opened, the error is printed and that button is skipped.
     */
    private void drawButton(Canvas canvas, String path, Rect rect, Paint paint) {
        AssetManager assetMgr = context.getAssets();
        if (assetMgr == null) return;
        InputStream is = null;
        try {
            is = assetMgr.open(path);

            Bitmap buttonImage = BitmapFactory.decodeStream(is);
            buttonImage = Bitmap.createScaledBitmap(buttonImage, buttonSize, buttonSize, true);

            canvas.drawBitmap(buttonImage, null, rect, paint);
            // The scaled copy is released right after drawing, because a new one is made on every
            // repaint.
            buttonImage.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {

        super.onTouchEvent(evt);

        int x = (int) evt.getX();
        int y = (int) evt.getY();
        int action = evt.getAction();

        // Moves are ignored so a drag does not repaint the surface on every event.
        if (action != MotionEvent.ACTION_MOVE) setMenuAlpha(x, y, action);

        // Returning false for a touch that misses every button leaves it to the views beneath.
        // Android stops sending a gesture's later events to a view that returned false on
        // ACTION_DOWN, so a release counts only when the press began on a button.
        if (handleTouch(x, y, action)) return true;

        return false;
    }

    private boolean handleTouch(int x, int y, int action) {
        synchronized (buttonRects) {
            if (buttonRects.size() == 0) return false;
            for (Iterator<Integer> keys = buttonRects.keySet().iterator(); keys.hasNext(); ) {
                int key = keys.next();
                Rect rect = buttonRects.get(key);
                if (rect.contains(x, y)) {
                    // Only a release inside a button fires the listener. A press inside a button
                    // is still consumed.
                    if (action == MotionEvent.ACTION_UP) clickListener.onError(key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lays the buttons that have images (close, replay, sound) in a row at the right, just below
     * the content's top edge (layoutRatio is its y fraction of the view), and draws them.
     */
    public final void drawMenu(float layoutRatio) {
        synchronized (buttonRects) {
            buttonRects.clear();
            // With layoutRatio 0.1, height 1000 and margin 10, top is 110. With width 720 and
            // buttonSize 70, close spans x 640 to 710, replay 560 to 630 and sound 480 to 550.
            int top = (int) (layoutRatio * getHeight()) + margin;
            int right = getWidth() - margin;
            // The index matches pathFor's keys. Buttons without an image are skipped without
            // leaving a gap, so the row packs to the right.
            boolean[] has = { hasClosePath, hasReplayPath, hasSoundPath };
            for (int key = 0; key < has.length; key++) {
                if (!has[key]) continue;
                buttonRects.put(key, new Rect(right - buttonSize, top, right, top + buttonSize));
                right -= buttonSize + margin;
            }
        }
        // Painting happens after the buttonRects lock is released. draw reads the map again under
        // the holder lock.
        draw();
    }

    /** Takes every button away and clears the overlay. */
    public final void clearButtons() {
        synchronized (buttonRects) {
            buttonRects.clear();
        }
        draw();
    }

    public void setClosePath(String path) {
        // Enables the button for the next drawMenu call. A menu already on screen is not redrawn
        // here.
        hasClosePath = true;
        closePath = path;
    }

    public void setReplayPath(String path) {
        hasReplayPath = true;
        replayPath = path;
    }

    public void setSoundPath(String path) {
        hasSoundPath = true;
        soundPath = path;
    }

    public void setCustomClosePath(String path) {
    	customClosePath = path;
    }

    private String pathFor(int key) {
        String path = "";
        switch (key) {
            case 0:
            	// A non-empty custom close image takes precedence over closePath.
            	if(customClosePath != null && !customClosePath.equals("")) path = customClosePath;
            	else path = closePath;
                break;
            case 1:
                path = replayPath;
                break;
            case 2:
                path = soundPath;
                break;
        }
        // An unknown key yields "", which drawButton fails to open and so skips.
        return path;
    }

}
