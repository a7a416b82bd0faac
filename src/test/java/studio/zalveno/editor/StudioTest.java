/*
 * Drives Studio through its widgets as a user would. Helpers find views by type and label in the
 * live tree, fill in and confirm dialogs, pick templates, and send touches in page coordinates
 * once a draw has set the board's zoom. Pickers and save dialogs are answered with receiveResult
 * over content URIs registered on the shadow resolver. Most assertions reread the design from
 * storage through saved(), so they check what was persisted, not only what is in memory. Every
 * test starts with launch(), which waits for the art library that Studio opens on a thread of its
 * own.
 */
package studio.zalveno.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Studio driven as a user drives it: buttons by their labels, dialogs, pickers and touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StudioTest {
    ActivityController<Studio> controller;
    Studio studio;

    Studio launch() throws Exception {
        controller = Robolectric.buildActivity(Studio.class).setup();
        studio = controller.get();
        // Up to 100 rounds of 50 ms, about five seconds, idling the looper each round so that the
        // library's hand-off to the main thread can run.
        for (int wait = 0; wait < 100 && studio.lib == null; wait++) { Thread.sleep(50); idle(); }
        assertNotNull("library opened", studio.lib);
        return studio;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Every view under root of the given type, with the given text when label is not null. */
    static <T extends View> List<T> all(View root, Class<T> type, String label) {
        List<T> found = new ArrayList<>();
        // The label check casts to TextView, so a label may be given only for TextView types. The
        // walk is depth-first, parents before children.
        if (type.isInstance(root) && (label == null || ((TextView) root).getText().toString().equals(label))) found.add(type.cast(root));
        if (root instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), type, label));
        return found;
    }

    /**
     * Buttons are TextViews, so the first view with exactly this text gets the click; if none is
     * found, get(0) throws.
     */
    void click(String label) { all(studio.root, TextView.class, label).get(0).performClick(); idle(); }

    /**
     * Hidden views are included too, unlike in Launch.print.
     */
    List<String> texts() { return all(studio.root, TextView.class, null).stream().map(v -> v.getText().toString()).toList(); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Fills the latest dialog's fields in order and presses its positive button. */
    static void answer(String... values) {
        // Fields beyond the given values keep their text, and giving more values than there are
        // fields throws.
        List<EditText> fields = all(shadowOf(dialog()).getView(), EditText.class, null);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    void template(String title) {
        ListView list = all(studio.root, ListView.class, null).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((JSONObject) list.getAdapter().getItem(i)).optString("title").equals(title)) list.performItemClick(null, i, i);
        idle();
    }

    /** Draws the board once, as the screen would, so that it knows its zoom. */
    void draw() {
        idle();
        // touch() needs the board's zoom and paper, and only drawing sets them.
        studio.board.draw(new Canvas(Bitmap.createBitmap(studio.board.getWidth(), studio.board.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Touches the board at page coordinates. */
    void touch(int action, float x, float y) {
        // Maps a page point to a view point as paper edge plus page coordinate times zoom. For
        // example, with zoom 0.25 and paper.left 20, page x 540 lands at view x 155.
        studio.board.onTouchEvent(MotionEvent.obtain(0, 0, action,
            studio.board.paper.left + x * studio.board.zoom, studio.board.paper.top + y * studio.board.zoom, 0));
    }

    /**
     * A down and an up at the same point make a tap.
     */
    void select(float x, float y) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y); }

    /**
     * Reads the stored file for the current key, not the in-memory doc.
     */
    JSONObject saved() throws Exception { return studio.readDoc(studio.key); }

    Intent picked(Uri uri) { return new Intent().setData(uri); }

    @Test public void opensWithLibraryAndTemplates() throws Exception {
        launch();
        // The art database file exists in the files folder after launch.
        assertTrue(new File(studio.getFilesDir(), "art-14001.db").isFile());
        assertTrue(texts().contains("إنشاء تصميم جديد"));
        ListView list = all(studio.root, ListView.class, null).get(0);
        // Three templates are offered.
        assertEquals(3, list.getAdapter().getCount());
        ImageView thumb = all(list.getAdapter().getView(0, null, list), ImageView.class, null).get(0);
        assertNotNull("thumbnail", thumb.getDrawable());
    }

    @Test public void homeListsDraftsNewestFirstAndSearchesTemplates() throws Exception {
        File designs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "designs");
        designs.mkdirs();
        String[] titles = {"قديم", "حديث"};
        for (int i = 0; i < 2; i++) {
            File draft = new File(designs, "draft" + i + ".json");
            java.nio.file.Files.writeString(draft.toPath(), "{\"title\":\"" + titles[i] + "\",\"w\":100,\"h\":100,\"layers\":[]}");
            // The timestamps are one minute apart, which makes the second draft the newer one.
            draft.setLastModified(1_000_000_000_000L + i * 60_000L);
        }
        launch();
        List<String> shown = texts();
        // The newer draft must be listed above the older one.
        assertTrue(shown.indexOf("حديث") >= 0 && shown.indexOf("حديث") < shown.indexOf("قديم"));
        all(studio.root, EditText.class, null).get(0).setText("أعمال");
        // Typing in the first field filters the templates list down to one match.
        assertEquals(1, all(studio.root, ListView.class, null).get(0).getAdapter().getCount());
        click("قديم");
        // Opening a draft keeps its file name as the key.
        assertEquals("draft0.json", studio.key);
        assertEquals("قديم", studio.doc.optString("title"));
    }

    @Test public void templateStartsANewDraft() throws Exception {
        launch();
        template("تواصل معنا");
        assertTrue(texts().contains("تواصل معنا"));
        assertNotNull(studio.board);
        // Choosing a template writes a new draft at once, and its first layer is the expected art.
        assertEquals("whatsapp", saved().getJSONArray("layers").getJSONObject(0).getString("value"));
    }

    @Test public void newDesignChecksItsSize() throws Exception {
        launch();
        click("إنشاء تصميم جديد");
        answer("ملصق", "20", "600");
        // A width of 20 is under the 64-pixel minimum, so no design is created.
        assertEquals("اختر مقاسًا بين ٦٤ و٤٠٩٦ بكسل", ShadowToast.getTextOfLatestToast());
        assertEquals(null, studio.doc);
        click("إنشاء تصميم جديد");
        answer("ملصق", "800", "600");
        assertEquals(800, saved().getInt("w"));
        assertEquals("ملصق", saved().getString("title"));
    }

    @Test public void boardTapSelectsTopmostAndDragMovesAndSaves() throws Exception {
        launch();
        template("إعلان تخفيضات");
        draw();
        // The title's box overlaps the sun's lower edge.
        select(540, 500);
        // The title layer, index 1, lies above the sun, so it wins where both boxes cover the
        // point.
        assertEquals(1, studio.board.selected);
        select(540, 300);
        // Lower on the page only the sun, layer 0, is hit.
        assertEquals(0, studio.board.selected);
        touch(MotionEvent.ACTION_DOWN, 540, 300);
        // The pointer moves 100 right and 50 down in page units, and the saved position afterwards
        // must be 440 by 150.
        touch(MotionEvent.ACTION_MOVE, 640, 350);
        touch(MotionEvent.ACTION_UP, 640, 350);
        JSONObject sun = saved().getJSONArray("layers").getJSONObject(0);
        assertEquals(440, sun.getDouble("x"), 0.5);
        assertEquals(150, sun.getDouble("y"), 0.5);
        // A tap on an empty corner clears the selection to -1.
        select(5, 5);
        assertEquals(-1, studio.board.selected);
    }

    @Test public void textIsAddedAndEdited() throws Exception {
        launch();
        template("تواصل معنا");
        click("نص");
        // Blank text adds no layer, which leaves the template's two.
        answer("   ");
        assertEquals(2, saved().getJSONArray("layers").length());
        click("نص");
        answer("مرحبا");
        assertEquals("مرحبا", saved().getJSONArray("layers").getJSONObject(2).getString("value"));
        // The edit goes to the newly added layer at index 2.
        click("تعديل النص");
        answer("أهلا");
        assertEquals("أهلا", saved().getJSONArray("layers").getJSONObject(2).getString("value"));
    }

    @Test public void galleryFindsArtByItsTermsAndAddsIt() throws Exception {
        launch();
        template("تواصل معنا");
        click("عناصر");
        View panel = shadowOf(dialog()).getView();
        AdapterView<?> grid = all(panel, android.widget.GridView.class, null).get(0);
        // Before any search, the grid holds eight items.
        assertEquals(8, grid.getAdapter().getCount());
        all(panel, EditText.class, null).get(0).setText("واتساب");
        // The search puts the matching art first. Each grid item is a String array whose first
        // element is the art id.
        assertEquals("whatsapp", ((String[]) grid.getAdapter().getItem(0))[0]);
        all(panel, EditText.class, null).get(0).setText("");
        android.widget.Spinner category = all(panel, android.widget.Spinner.class, null).get(0);
        // The third category narrows the grid to three items.
        category.setSelection(2);
        idle();
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        idle();
        JSONObject added = saved().getJSONArray("layers").getJSONObject(2);
        assertEquals("art", added.getString("type"));
        // The new art's longer side is 0.38 of the 1080-pixel design width, about 410.
        assertEquals(1080 * 0.38, Math.max(added.getDouble("w"), added.getDouble("h")), 0.5);
    }

    @Test public void galleryPagesBySixty() throws Exception {
        // The database is written before launch with 120 rows, a000 to a119, all in one category,
        // so the gallery pages through these rows.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(RuntimeEnvironment.getApplication().getFilesDir(), "art-14001.db"), null);
        db.execSQL("CREATE TABLE art(id TEXT PRIMARY KEY, name TEXT, category TEXT, terms TEXT, svg TEXT)");
        for (int i = 0; i < 120; i++) {
            ContentValues row = new ContentValues();
            row.put("id", String.format("a%03d", i));
            row.put("name", "n" + i);
            row.put("category", "c");
            row.put("terms", "shape");
            row.put("svg", "<svg xmlns='http://www.w3.org/2000/svg' width='10' height='10'><rect width='10' height='10'/></svg>");
            db.insert("art", null, row);
        }
        db.close();
        launch();
        click("إنشاء تصميم جديد");
        answer("", "100", "100");
        click("عناصر");
        View panel = shadowOf(dialog()).getView();
        AdapterView<?> grid = all(panel, android.widget.GridView.class, null).get(0);
        all(panel, TextView.class, "التالي").get(0).performClick();
        // There are sixty items per page, so the second page starts at a060.
        assertEquals("a060", ((String[]) grid.getAdapter().getItem(0))[0]);
        // The third page is empty, so the grid stays on the second.
        all(panel, TextView.class, "التالي").get(0).performClick();
        assertEquals("a060", ((String[]) grid.getAdapter().getItem(0))[0]);
        all(panel, TextView.class, "السابق").get(0).performClick();
        // Going back returns to the first page.
        assertEquals("a000", ((String[]) grid.getAdapter().getItem(0))[0]);
    }

    @Test public void pickedImageIsDownsampledAndCopied() throws Exception {
        launch();
        click("إنشاء تصميم جديد");
        answer("", "1080", "1080");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The source picture is 3000 by 1500, twice the width of the copy checked below.
        Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://pictures/big.png");
        shadowOf(studio.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        click("صورة");
        shadowOf(studio).receiveResult(shadowOf(studio).getNextStartedActivity(), Activity.RESULT_OK, picked(uri));
        JSONObject layer = saved().getJSONArray("layers").getJSONObject(0);
        assertEquals("image", layer.getString("type"));
        assertTrue(layer.getString("value").matches("photo-[0-9a-f-]{36}\\.png"));
        // The copy in the files folder is half as wide, 1500, and the layer keeps the 2:1 ratio at
        // 702 by 351 page units.
        Bitmap copy = BitmapFactory.decodeFile(new File(studio.getFilesDir(), layer.getString("value")).toString());
        assertEquals(1500, copy.getWidth());
        assertEquals(702, layer.getDouble("w"), 0.5);
        assertEquals(351, layer.getDouble("h"), 0.5);
    }

    @Test public void layerControlsNeedASelection() throws Exception {
        launch();
        template("إعلان تخفيضات");
        draw();
        click("تكبير");
        // Resizing with nothing selected only shows a hint.
        assertEquals("اضغط على عنصر في التصميم أولًا", ShadowToast.getTextOfLatestToast());
        select(540, 300);
        click("تكبير");
        // The resize control sets the sun's width to 460.
        assertEquals(460, saved().getJSONArray("layers").getJSONObject(0).getDouble("w"), 0.5);
        click("للأمام");
        // Moving forward puts the sun last of three, on top, and the selection follows it to index
        // 2.
        assertEquals("sun", saved().getJSONArray("layers").getJSONObject(2).getString("value"));
        assertEquals(2, studio.board.selected);
        click("حذف العنصر");
        assertEquals(2, saved().getJSONArray("layers").length());
        // Each undo reverts one step: first the delete, then the reorder. The earlier resize stays
        // in place.
        click("تراجع");
        assertEquals("sun", saved().getJSONArray("layers").getJSONObject(2).getString("value"));
        click("تراجع");
        assertEquals("sun", saved().getJSONArray("layers").getJSONObject(0).getString("value"));
        assertEquals(460, saved().getJSONArray("layers").getJSONObject(0).getDouble("w"), 0.5);
    }

    @Test public void coloursAreCheckedAndApplied() throws Exception {
        launch();
        template("إعلان تخفيضات");
        draw();
        click("لون النص");
        // The text colour needs a selected text layer.
        assertEquals("حدّد طبقة نص", ShadowToast.getTextOfLatestToast());
        // This point hits the text layer at index 2.
        select(540, 820);
        click("لون النص");
        // A code with five hex digits is rejected with a toast and changes nothing.
        answer("#12345");
        assertEquals("تحقّق من رمز اللون", ShadowToast.getTextOfLatestToast());
        click("لون النص");
        answer("#ef8771");
        assertEquals("#ef8771", saved().getJSONArray("layers").getJSONObject(2).getString("color"));
        click("الخلفية");
        answer("#ffffff");
        // The background colour is stored on the design itself as bg.
        assertEquals("#ffffff", saved().getString("bg"));
    }

    @Test public void exportWritesThePng() throws Exception {
        launch();
        template("إعلان تخفيضات");
        Uri uri = Uri.parse("content://documents/sale.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(studio.getContentResolver()).registerOutputStream(uri, out);
        click("تصدير PNG");
        Intent request = shadowOf(studio).getNextStartedActivity();
        // The suggested file name is the design's title plus .png.
        assertEquals("إعلان تخفيضات.png", request.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(studio).receiveResult(request, Activity.RESULT_OK, picked(uri));
        Bitmap png = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        assertEquals(1080, png.getWidth());
        // Pixel (5,5) shows the background and (540,300) shows the sun, in an image 1080 wide, the
        // template's own size.
        assertEquals(0xff183e34, png.getPixel(5, 5));
        assertEquals(0xfff5a623, png.getPixel(540, 300));
    }

    @Test public void homeAndBackSaveAndGoHome() throws Exception {
        launch();
        template("قصة طبيعة");
        // Going home saves and closes the design, and the draft then appears on the home list.
        click("الرئيسية");
        assertEquals(null, studio.doc);
        assertTrue(texts().contains("قصة طبيعة"));
        click("قصة طبيعة");
        // Back inside a design returns home, and back on home finishes the activity.
        studio.onBackPressed();
        assertEquals(null, studio.doc);
        studio.onBackPressed();
        assertTrue(studio.isFinishing());
    }

    @Test public void pauseSavesAndRecreatedStudioReopensTheDesign() throws Exception {
        launch();
        template("قصة طبيعة");
        String key = studio.key;
        // This changes the title in memory only, so the pause must be what writes it out.
        Library.put(studio.doc, "title", "معدّل");
        controller.pause();
        assertEquals("معدّل", saved().getString("title"));
        // The recreated activity must reopen the same design by key. The loop waits for the
        // reload, which follows the library opening.
        controller.stop().recreate();
        studio = controller.get();
        for (int wait = 0; wait < 100 && studio.doc == null; wait++) { Thread.sleep(50); idle(); }
        assertEquals(key, studio.key);
        assertTrue(texts().contains("معدّل"));
    }
}
