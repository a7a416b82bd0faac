/*
 * Gives the editor read-only access to a bundled SQLite art database and a templates JSON array,
 * both taken from the app's assets when the object is built. Search pages through matching art
 * rows. Picture turns an art id or inline SVG text into a size-capped Picture kept in a
 * count-limited cache. Photo decodes image files from the app's files directory into a
 * memory-limited cache.
 */
package studio.zalveno.editor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.LruCache;

import com.caverock.androidsvg.SVG;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Library {
    final SQLiteDatabase db;
    final Context context;
    final JSONArray templates;
    /**
     * Holds at most 140 pictures, because the default entry size is one whatever the drawing's
     * complexity.
     */
    final LruCache<String, Picture> pictures = new LruCache<>(140);
    // Sized in kilobytes.
    final LruCache<String, Bitmap> photos = new LruCache<String, Bitmap>(16000) {
        // A bitmap below 1 KB still counts as 1, so the 16000 budget caps cached bitmaps at
        // roughly 16 MB.
        @Override protected int sizeOf(String key, Bitmap bitmap){ return Math.max(1, bitmap.getAllocationByteCount() / 1024); }
    };
    Library(Context c) throws Exception {
        context = c;
        // The copy is made only when this file is absent, so later launches reuse the existing
        // file as it is.
        File db = new File(c.getFilesDir(), "art-14001.db");
        if (!db.isFile()) {
            // Copy the bundled database out of the assets, then move it into place.
            File tmp = new File(c.getFilesDir(), "art.tmp");
            try (InputStream i = c.getAssets().open("library.db"); OutputStream o = new FileOutputStream(tmp)) { copy(i, o); }
            // A failed copy leaves only the temporary file, never a partial file under the real
            // name, so the next launch copies again.
            if (!tmp.renameTo(db)) throw new IOException("library");
        }
        this.db = SQLiteDatabase.openDatabase(db.toString(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try (InputStream i = c.getAssets().open("templates.json")) { templates = new JSONArray(read(i)); }
    }
    static void copy(InputStream i, OutputStream o) throws IOException {
        byte[] b = new byte[32768]; for (int n; (n = i.read(b)) != -1;) o.write(b, 0, n);
    }
    static String read(InputStream i) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream(); copy(i, o); return o.toString("UTF-8");
    }
    static JSONObject obj(Object... a) {
        JSONObject o = new JSONObject();
        // Arguments alternate key then value; an odd count throws ArrayIndexOutOfBoundsException
        // and a non-String key a ClassCastException.
        try { for (int i = 0; i < a.length; i += 2) o.put((String) a[i], a[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return o;
    }
    static void put(JSONObject o, String key, Object value) {
        try { o.put(key, value); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
    }
    /**
     * A missing or non-numeric field reads as 0.
     */
    static float n(JSONObject j, String n) { return (float) j.optDouble(n, 0); }
    Cursor search(String q, String category, int offset) {
        // An empty category matches every row, and the query is trimmed and lowercased before the
        // substring test; each page holds 60 rows, so offset 120 gives the third page.
        return db.rawQuery("SELECT id,name FROM art WHERE (?='' OR category=?) AND instr(terms,?)>0 LIMIT 60 OFFSET ?",
                new String[]{category, category, q.trim().toLowerCase(Locale.ROOT), offset + ""});
    }
    Picture picture(JSONObject o) {
        String type = o.optString("type"), value = o.optString("value");
        Picture cached = pictures.get(value);
        if (cached != null) return cached;
        // A missing row or a parse or render failure returns null without caching, so the next
        // call tries again.
        try {
            // Any type other than "art" means value already holds SVG text; for art it is a row
            // id.
            String svg = type.equals("art") ? null : value;
            if (svg == null) try (Cursor c = db.rawQuery("SELECT svg FROM art WHERE id=?", new String[]{value})) {
                if (!c.moveToFirst()) return null; svg = c.getString(0);
            }
            SVG s = SVG.getFromString(svg);
            float w = s.getDocumentWidth(), h = s.getDocumentHeight();
            // Falls back to the viewBox size, then to 100 by 100, when the document gives no
            // positive width and height.
            if (!(w > 0 && h > 0)) {
                RectF b = s.getDocumentViewBox(); w = b == null ? 100 : b.width(); h = b == null ? 100 : b.height();
            }
            // Only shrinks: a 2048 by 512 document gives scale 0.5 and a 1024 by 256 picture,
            // while 300 by 200 stays as it is.
            float scale = Math.min(1f, 1024f / Math.max(w, h));
            Picture p = s.renderToPicture(Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)));
            pictures.put(value, p); return p;
        } catch (Exception e) { return null; }
    }
    Bitmap photo(String name) {
        Bitmap b = photos.get(name);
        if (b == null) {
            b = BitmapFactory.decodeFile(new File(context.getFilesDir(), name).toString());
            // Failed decodes are not cached, so a missing file is looked up again on each call.
            if (b != null) photos.put(name, b);
        }
        return b;
    }
}
