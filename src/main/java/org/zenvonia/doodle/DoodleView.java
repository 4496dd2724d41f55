/*
 * Canvas view that holds placed vector items and lets the user pick the topmost one under a
 * finger, drag it with one finger, and scale and rotate it with two, by editing that item's own
 * matrix. While no item is held, onDraw starts a background task that renders all items with a
 * blurred dark outline into a bitmap; when it finishes the view redraws once with that bitmap and
 * then recycles it. getBitmap renders the same outlined image at another size for export. Touch
 * handling, item adding and shadow rendering share this view's lock. The hosting context must
 * implement DoodleListener.
 */
package org.zenvonia.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pixplicity.sharp.SharpPicture;

import java.util.ArrayList;

public class DoodleView extends View {

    private static String TAG = "DoodleView";
    private static int MODE_DRAW = 1;
    private static int MODE_TEXT = 2;
    private static int MODE_ERASE = 3;

    /**
     * Items in draw order; later entries are drawn on top and are hit-tested first.
     */
    private ArrayList<Drawable2> drawables = new ArrayList<Drawable2>();
    private ArrayList<Object> pendingItems = new ArrayList<Object>();
    private ArrayList<Object> history = new ArrayList<Object>();
    private DoodleListener listener;
    /**
     * Copy of the previous touch event, used to measure how far the fingers moved since then;
     * owned by this view and recycled when replaced or when a finger lifts.
     */
    private MotionEvent lastEvent;
    /**
     * Item held by the current gesture, or null when the touch started on empty space.
     */
    private Drawable2 selectedDrawable = null;
    /**
     * Outlined render from ShadowTask; drawn for one frame and then recycled, and a recycled or
     * null value lets the next idle onDraw start a new task.
     */
    private Bitmap shadowBitmap;
    /**
     * Last size seen by onDraw; getBitmap and drawShadow scale from it.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * True while an item is held; it stops shadow tasks from starting and makes items draw from
     * their bitmaps instead of their pictures.
     */
    private boolean isDragging;
    private int mode = MODE_DRAW;
    private Color pencilColor;
    private Color textColor;
    private Typeface textTypeface;

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(android.graphics.Color.TRANSPARENT);
    }

    /**
     * Clears the canvas, then draws either the finished shadow bitmap at the origin and unscaled,
     * or, when none is ready, every item in list order. The bitmap is recycled right after
     * drawing, so each shadow render is shown for a single frame and the following idle draw asks
     * for a new one. isSvg chooses each item's picture over its bitmap.
     */
    protected void drawDrawables(Canvas canvas, float xScale, float yScale, boolean isSvg) {
        if(canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR );
            if(shadowBitmap != null && !shadowBitmap.isRecycled()) {
                canvas.drawBitmap(shadowBitmap, 0, 0, null);
                shadowBitmap.recycle();
            } else {
                for (int i = 0; i < drawables.size(); i++) {
                    Drawable2 drawable = drawables.get(i);
                    drawable.draw(canvas, xScale, yScale, isSvg);
                }
            }
        }
        else {
            Log.d(TAG, "drawDrawables: canvas null");
        }
    }

    /**
     * Renders the items at xScale/yScale, then puts a blurred dark outline under them. Relies on
     * viewWidth/viewHeight from a prior onDraw; while either is 0 nothing is drawn. It runs on
     * worker threads, so it holds this view's lock, which adding and moving items take too.
     */
    private synchronized void drawShadow(Canvas canvas, float xScale, float yScale) {
        if(viewHeight > 0 && viewWidth > 0) {
            // draw all drawables into a temporary bitmap
            int shadowWidth = (int) (viewWidth * xScale);
            int shadowHeight = (int) (viewHeight * yScale);
            Bitmap temp = Bitmap.createBitmap(shadowWidth, shadowHeight, Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(temp);
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for(int i=0; i < drawables.size(); i++) {
                // Items are drawn from their pictures here, even during a drag.
                drawables.get(i).draw(maskCanvas, xScale, yScale, true);
            }
            // prepare background
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // creating shadow based on draw bitmap
            Paint shadow = new Paint();
            // OUTER blur keeps only the halo outside the shapes; the radius is an integer share of
            // the scaled width, e.g. 540 / 36 = 15 pixels.
            shadow.setMaskFilter(new BlurMaskFilter(shadowWidth / 36, BlurMaskFilter.Blur.OUTER));
            int[] offset = new int[2];
            // extractAlpha turns the blurred mask into an alpha-only bitmap and writes into offset
            // where it must be placed relative to temp, since the halo reaches past the shapes'
            // edges.
            Bitmap shadowBitmap = temp.extractAlpha(shadow, offset);
            // assign paint for shadow
            Paint shadowColor = new Paint();
            shadowColor.setColor(android.graphics.Color.parseColor("#96000000"));
            // draw shadow
            canvas.drawBitmap(shadowBitmap, offset[0], offset[1], shadowColor);
            // draw bitmap
            canvas.drawBitmap(temp, 0, 0, null);
            // release bitmap
            temp.recycle();
            shadowBitmap.recycle();
        }
    }

    /**
     * Binds the listener on attach; a context that is not a DoodleListener fails here with a
     * ClassCastException naming it, rather than at the first touch.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            listener = (DoodleListener)getContext();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getContext().toString()
                    + " must implement DoodleListener");
        }
    }

    /**
     * Records the current size for getBitmap and the shadow task. When idle and no unshown shadow
     * exists, a ShadowTask is queued; this frame still draws plain items, and the task's
     * completion triggers the redraw that shows the outline. During a drag items are drawn from
     * bitmaps and no task starts.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        viewWidth = this.getWidth();
        viewHeight = this.getHeight();

        if(!isDragging && (shadowBitmap == null || shadowBitmap.isRecycled())) {
            new ShadowTask().execute();
        }
        drawDrawables(canvas, 1, 1, !isDragging);
    }

    /**
     * Renders the outlined image at the requested size. Scale is the target over the last drawn
     * size, e.g. 2160 wide on a 1080 wide view gives xScale 2.0. Before any onDraw the stored size
     * is 0, drawShadow skips its work and the result is a blank bitmap.
     */
    public Bitmap getBitmap(int width, int height) {
        float xScale = (float)width / viewWidth;
        float yScale = (float)height / viewHeight;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Log.e(TAG, "getBitmap: xScale = " + xScale + " yScale = " + yScale + " " + width + " " + viewWidth);
        drawShadow(canvas, xScale, yScale);
        return bitmap;
    }

    /**
     * Appends the item on top of existing ones; x and y give its center, not its corner.
     * invalidate redraws, which also starts a new shadow render when idle.
     */
    public synchronized void addDrawable(SharpPicture svg, Bitmap bitmap, int x, int y, int width, int height) {
        SvgDrawable drawable = new SvgDrawable(svg, bitmap, x, y, width, height);
        drawables.add(drawable);
        invalidate();
    }

    /**
     * Scans from the last-added item down, so the topmost item under the point wins. Each item's
     * unscaled box is mapped through its matrix and the test uses the bounding box of the result,
     * so a rotated item also catches touches in that box's corners. Example: center 100,100, size
     * 50 by 50 gives 75,75 to 125,125; after a drag of 20 to the right it spans 95 to 145 across,
     * and a touch at 140,100 hits. Returns null when no box contains the point.
     */
    private Drawable2 findDrawableAt(float x, float y) {
        Drawable2 localDrawable = null;
        Log.d(TAG, "getDrawableAtLocation: x = " + x + " y = " + y);
        for(int i = drawables.size() - 1; i >= 0; i--) {
            localDrawable = drawables.get(i);
            float[] coords = { x, y };
            Matrix matrix = localDrawable.getMatrix();
            RectF r = new RectF(getDrawableRect(localDrawable));
            matrix.mapRect(r);
            if(r.contains((int)coords[0], (int)coords[1])) {
                Log.d(TAG, "getDrawableAtLocation: found drawable at " + i);
                return localDrawable;
            } else {
                Log.d(TAG, "getDrawableAtLocation: couldn't find drawable at " + r);
            }
        }
        Log.d(TAG, "getDrawableAtLocation: didn't find drawable");
        return null;
    }

    /**
     * Builds the box centered on the item's position using integer halves, so an odd size loses a
     * pixel: width 51 gives half 25 and a box 50 wide. Returns null for a null item.
     */
    private Rect getDrawableRect(Drawable2 drawable) {
        Rect drawableRect = null;
        if (drawable != null) {
            int x = (int)drawable.getX();
            int y = (int)drawable.getY();
            int width = (int)drawable.getWidth();
            int height = (int)drawable.getHeight();
            drawableRect = new Rect(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
            Log.d(TAG, "getDrawableRect: drawableRect = " + drawableRect);
        } else {
            Log.d(TAG, "getDrawableRect: drawable null");
        }
        return drawableRect;
    }

    /**
     * Runs under the view lock, shared with addDrawable and the shadow render, and consumes every
     * event. The saved event is dropped when a finger lifts or the gesture ends, so the next move
     * starts fresh instead of comparing against a stale position.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        if((event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) &&
            lastEvent != null) {
            lastEvent.recycle();
            lastEvent = null;
        }
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Selection happens only at the first finger down; isDragging and the listener are
                // set only when an item was hit.
                selectedDrawable = findDrawableAt(event.getX(), event.getY());
                if(selectedDrawable != null) {
                    listener.onDrawableSelected(true);
                    isDragging = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move after a down or a lift only records the event, since there is no
                // previous one to compare with.
                if(selectedDrawable != null && lastEvent != null) {
                    // One finger drags; two or more transform only when the count matches the
                    // saved event, so the move on which a finger is added only updates the saved
                    // event.
                    if(event.getPointerCount() == 1) {
                        // Drag object.
                        PointF last = new PointF(lastEvent.getX(0), lastEvent.getY(0));
                        PointF curr = new PointF(event.getX(0), event.getY(0));
                        // The change of the first pointer since the last event is added after the
                        // existing transform.
                        selectedDrawable.getMatrix().postTranslate(curr.x - last.x, curr.y - last.y);
                    } else if(event.getPointerCount() > 1 &&
                              event.getPointerCount() == lastEvent.getPointerCount()) {
                        // compute zoom and rotation
                        PointF lastP1 = new PointF(lastEvent.getX(0), lastEvent.getY(0));
                        PointF currP1 = new PointF(event.getX(0), event.getY(0));
                        PointF lastP2 = new PointF(lastEvent.getX(1), lastEvent.getY(1));
                        PointF currP2 = new PointF(event.getX(1), event.getY(1));
                        // translation
                        Matrix drawableMatrix = selectedDrawable.getMatrix();
                        // The first pointer is the anchor: the item follows it, then scales and
                        // rotates around its current position.
                        drawableMatrix.postTranslate(currP1.x - lastP1.x, currP1.y - lastP1.y);
                        // scale
                        float lastPointerScale = (float)Math.sqrt(Math.pow(lastP1.x - lastP2.x, 2) +
                                                                  Math.pow(lastP1.y - lastP2.y, 2));
                        float currentPointerScale = (float)Math.sqrt(Math.pow(currP1.x - currP2.x, 2) +
                                                                     Math.pow(currP1.y - currP2.y, 2));
                        // Scale is the ratio of finger spacing, e.g. 100 apart then 150 apart
                        // gives 1.5.
                        float scale = currentPointerScale / lastPointerScale;
                        drawableMatrix.postScale(scale, scale, currP1.x, currP1.y);
                        // rotate
                        float lastAngle = (float)Math.toDegrees(Math.atan2(lastP2.x - lastP1.x, lastP2.y - lastP1.y));
                        float currentAngle = (float)Math.toDegrees(Math.atan2(currP2.x - currP1.x, currP2.y - currP1.y));
                        // atan2 takes x first here, so angles are measured from the downward y
                        // axis and the matrix turns by last minus current. Example: the second
                        // finger moving from straight below the first to straight right of it
                        // gives 0 then 90 degrees, so postRotate(-90), a counterclockwise turn on
                        // screen, as the fingers made.
                        drawableMatrix.postRotate(lastAngle - currentAngle, currP1.x, currP1.y);
                    }
                }
                // obtain copies the event, since the framework reuses the one it passes in. The
                // previous copy goes back to the pool.
                if(lastEvent != null) {
                    lastEvent.recycle();
                }
                lastEvent = MotionEvent.obtain(event);
                invalidate();
                break;
            // A lift or cancel releases the item and reports deselection, even when nothing was
            // held.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                selectedDrawable = null;
                listener.onDrawableSelected(false);
                isDragging = false;
                // Redraw here to draw shadow.
                invalidate();
                break;
        }

        return true;
    }

    public  int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public android.graphics.Color getPencilColor() {
        return pencilColor;
    }

    public void setPencilColor(android.graphics.Color pencilColor) {
        this.pencilColor = pencilColor;
    }

    public android.graphics.Color getTextColor() {
        return textColor;
    }

    public void setTextColor(android.graphics.Color textColor) {
        this.textColor = textColor;
    }

    public Typeface getTextTypeface() {
        return textTypeface;
    }

    public void setTextTypeface(Typeface textTypeface) {
        this.textTypeface = textTypeface;
    }

    /**
     * Callback to the host: true when a touch picks up an item, false at each gesture end.
     */
    public interface DoodleListener {
        void onDrawableSelected(boolean selected);
    }

    /**
     * Renders the outlined image off the UI thread and hands it back. doInBackground calls
     * drawShadow, which waits for the view lock, and onPostExecute, on the UI thread, stores the
     * result and redraws so drawDrawables can show it.
     */
    private class ShadowTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            return createShadowBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showShadow(bitmap);
        }

        protected Bitmap createShadowBitmap(Void[] params) {
            // Sized from the view dimensions read when the task runs, at scale 1, matching the
            // view's own canvas.
            Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawShadow(canvas, 1, 1);
            return bitmap;
        }

        protected void showShadow(Bitmap bitmap) {
            Log.d(TAG, "onPostExecute: created shadow");
            // Setting the field before invalidate makes the next onDraw draw this bitmap instead
            // of starting another task.
            shadowBitmap = bitmap;
            invalidate();
        }
    }
}
