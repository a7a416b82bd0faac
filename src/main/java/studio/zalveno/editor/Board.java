/*
 * Renders a page document held in the host as JSON and lets the user select and drag its layers.
 * onDraw fits the page inside the view, paints it through paintPage, and outlines the selected
 * layer. onTouchEvent converts touches back into document units using the zoom and paper rectangle
 * stored by the most recent onDraw, so touches are ignored until a draw has run. A touch picks the
 * topmost layer under the finger. Dragging calls host.remember() before the first change and
 * host.save() when the finger lifts.
 */
package studio.zalveno.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

final class Board extends View {
    final Studio host;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF paper = new RectF();
    final Typeface face;
    /**
     * zoom is the document-to-screen scale from the last onDraw and stays 0 until then.
     * downX/downY hold the touch-down point and startX/startY the selected layer's position at
     * that moment, all in document units.
     */
    float zoom, downX, downY, startX, startY;
    boolean moved;
    /**
     * current() returns null for -1 or for any index past the end of the layers array.
     */
    int selected = -1;

    Board(Studio host) {
        super(host);
        this.host = host;
        face = Typeface.createFromAsset(host.getAssets(), "Tajawal.ttf");
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setContentDescription("لوحة التصميم");
    }

    JSONArray layers() { return host.doc.optJSONArray("layers"); }

    JSONObject current() {
        return selected >= 0 && selected < layers().length() ? layers().optJSONObject(selected) : null;
    }

    /**
     * Returns the fallback for any string parseColor rejects, including the empty string optString
     * gives for a missing key.
     */
    static int color(String value, int fallback) {
        try { return Color.parseColor(value); } catch (Exception ignored) { return fallback; }
    }

    /** Paints the page background and every layer in document coordinates. */
    void paintPage(Canvas canvas) {
        canvas.drawColor(color(host.doc.optString("bg"), Color.WHITE));
        for (int index = 0; index < layers().length(); index++) {
            JSONObject layer = layers().optJSONObject(index);
            float x = Library.n(layer, "x"), y = Library.n(layer, "y");
            float width = Library.n(layer, "w"), height = Library.n(layer, "h");
            // Skipping happens before save(), so every save() here is paired with the restore()
            // below.
            if (width <= 0 || height <= 0) continue;
            canvas.save();
            canvas.translate(x, y);
            // Translating before clipping gives each layer its own 0..w by 0..h box, and anything
            // drawn past that box is cut off.
            canvas.clipRect(0, 0, width, height);
            String type = layer.optString("type"), value = layer.optString("value");
            if (type.equals("text")) {
                TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                text.setTypeface(Typeface.create(face, layer.optBoolean("bold") ? Typeface.BOLD : Typeface.NORMAL));
                text.setColor(color(layer.optString("color"), Color.BLACK));
                // The size is floored at 4 document units, so a zero or negative value still draws
                // readable text.
                text.setTextSize(Math.max(4, Library.n(layer, "font")));
                Layout.Alignment alignment = layer.optString("align").equals("center")
                    ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL;
                // Text wraps at the layer width, never below 1. FIRSTSTRONG_RTL takes the
                // direction from the first strong character and falls back to right-to-left, and
                // ALIGN_NORMAL aligns to that start side.
                StaticLayout.Builder.obtain(value, 0, value.length(), text, Math.max(1, (int) width))
                    .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_RTL)
                    .setAlignment(alignment).setIncludePad(false).build().draw(canvas);
            } else if (type.equals("image")) {
                Bitmap photo = host.lib.photo(value);
                if (photo != null) canvas.drawBitmap(photo, null, new RectF(0, 0, width, height), paint);
            } else {
                // Any other type, including a missing one, passes the whole layer to the library,
                // and a null picture draws nothing.
                Picture picture = host.lib.picture(layer);
                if (picture != null) canvas.drawPicture(picture, new RectF(0, 0, width, height));
            }
            canvas.restore();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE8EEE8);
        if (host.doc == null) return;
        int width = host.doc.optInt("w"), height = host.doc.optInt("h");
        // A 10-pixel margin is kept on each side. For example, a 1000x700 view with a 500x300 page
        // gives min(980/500, 680/300) = 1.96, a paper 980 by 588, left 10 and top 56.
        zoom = Math.min((getWidth() - 20f) / width, (getHeight() - 20f) / height);
        if (zoom <= 0) return;
        float left = (getWidth() - width * zoom) / 2f, top = (getHeight() - height * zoom) / 2f;
        paper.set(left, top, left + width * zoom, top + height * zoom);
        canvas.save();
        canvas.clipRect(paper);
        canvas.translate(left, top);
        canvas.scale(zoom, zoom);
        paintPage(canvas);
        JSONObject layer = current();
        if (layer != null) {
            Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
            frame.setStyle(Paint.Style.STROKE);
            frame.setColor(0xFF4779BC);
            // Dividing by zoom cancels the canvas scale, so the outline stays 2 screen pixels
            // wide.
            frame.setStrokeWidth(2f / zoom);
            canvas.drawRect(Library.n(layer, "x"), Library.n(layer, "y"),
                Library.n(layer, "x") + Library.n(layer, "w"),
                Library.n(layer, "y") + Library.n(layer, "h"), frame);
        }
        canvas.restore();
    }

    @SuppressWarnings("ClickableViewAccessibility")
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (zoom <= 0) return false;
        // This undoes the translate and scale applied in onDraw.
        float px = (event.getX() - paper.left) / zoom, py = (event.getY() - paper.top) / zoom;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selected = -1; moved = false;
                // Scanning from the end makes the last-drawn layer win where layers overlap. A
                // touch on empty space leaves selected at -1, which clears the selection.
                for (int index = layers().length() - 1; index >= 0; index--) {
                    JSONObject layer = layers().optJSONObject(index);
                    RectF hit = new RectF(Library.n(layer, "x"), Library.n(layer, "y"),
                        Library.n(layer, "x") + Library.n(layer, "w"),
                        Library.n(layer, "y") + Library.n(layer, "h"));
                    if (hit.contains(px, py)) { selected = index;
                        startX = Library.n(layer, "x"); startY = Library.n(layer, "y"); break; }
                }
                downX = px; downY = py; invalidate(); return true;
            case MotionEvent.ACTION_MOVE:
                if (current() != null) {
                    // a drag only starts once the finger travels more than 4 screen pixels
                    if (!moved && Math.hypot(px - downX, py - downY) * zoom > 4) { host.remember(); moved = true; }
                    // moved stays true until the next ACTION_DOWN, so remember() runs once per
                    // drag.
                    if (moved) {
                        // The offset is measured from the down point each time rather than added
                        // up per move. For example, start x 100, down x 50 and finger x 70 give x
                        // 120.
                        Library.put(current(), "x", startX + px - downX);
                        Library.put(current(), "y", startY + py - downY);
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag is persisted, while a touch without a drag is reported as a click.
                if (moved) host.save(); else performClick();
                return true;
            default: return false;
        }
    }

    @Override public boolean performClick() { super.performClick(); return true; }
}
