/*
 * Runs a design editor whose designs are JSON objects holding a page width "w", height "h",
 * background "bg" and a "layers" array, each kept as its own file in a private designs folder. A
 * Library is built on a background thread; the home screen then lists recent drafts and searchable
 * templates, and the editor screen puts a Board between toolbars. The fields doc, key, board and
 * undo are shared by every screen: doc being null means the home screen is showing. Every edit
 * follows the same order: remember() snapshots the document, the change is applied, then changed()
 * repaints and writes the whole file.
 */
package studio.zalveno.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Studio extends Activity {
    /**
     * ARGB colors used for the system bars, body text, headings and the heading text color.
     */
    static final int FOREST = 0xff183e34, MINT = 0xffd9f3b5;
    Library lib;
    LinearLayout root;
    /**
     * Serialized JSON snapshots of doc, newest at the tail; cleared whenever a design is started,
     * opened or the home screen is shown.
     */
    final ArrayDeque<String> undo = new ArrayDeque<>();
    /**
     * Directory holding one JSON file per design, each named by its key.
     */
    File folder;
    /**
     * The open design, or null while the home screen is showing; onPause, onSaveInstanceState,
     * onBackPressed and onActivityResult all test this.
     */
    JSONObject doc;
    /**
     * File name of doc inside folder; it is always assigned together with doc.
     */
    String key;
    Board board;

    /**
     * Converts density-independent units to pixels with rounding, e.g. at density 2.75 dp(9) is
     * 24.75, which rounds to 25.
     */
    int dp(float v) {return Math.round(v * getResources().getDisplayMetrics().density);}
    /**
     * Page size read from doc, giving 0 when the key is absent; doc must not be null here.
     */
    int height() {return doc.optInt("h");}
    int width() {return doc.optInt("w");}

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(FOREST);
        getWindow().setNavigationBarColor(FOREST);
        folder = new File(getFilesDir(), "designs");
        folder.mkdirs();
        root = column();
        setContentView(root);
        // Placeholder shown until the library has loaded and a real screen replaces it.
        root.addView(text("جارٍ فتح ZALVENO…", 22));

        // Pads root by the system window insets so content stays clear of the status and
        // navigation bars, then consumes them so children don't pad again.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        // The Library is built off the UI thread; the result is handed back through runOnUiThread
        // before any view uses it.
        new Thread(() -> {
            try {
                Library opened = new Library(this);
                runOnUiThread(() -> {
                    // If the activity was destroyed while loading, what was opened is released
                    // instead of building views for a dead activity.
                    if (isDestroyed()) {
                        opened.db.close();
                    } else {
                        lib = opened;
                        // After recreation, the design whose key was saved is reopened from disk;
                        // otherwise the home screen is built.
                        if (saved != null && saved.getString("doc") != null) open(saved.getString("doc"));
                        else home();
                    }
                });
            } catch (Exception e) {runOnUiThread(() -> message("تعذّر فتح المكتبة"));}
        }).start();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Only the key is stored, because the content itself is already on disk from the save in
        // onPause.
        if (doc != null) out.putString("doc", key);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause writes edits out before the activity can be stopped or killed.
        if (doc != null) save();
    }

    /**
     * Vertical right-to-left container with a light background, used for root and for every dialog
     * form.
     */
    LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        view.setBackgroundColor(0xfff7faf5);
        return view;
    }

    TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(FOREST);
        view.setPadding(dp(9), dp(6), dp(9), dp(6));
        return view;
    }

    void message(String value) {Toast.makeText(this, value, Toast.LENGTH_SHORT).show();}

    /**
     * Adds the button to parent and returns it so callers can restyle it, as colors() does with
     * its preset dots.
     */
    Button button(LinearLayout parent, String label, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setTextColor(FOREST);
        view.setTextSize(15);
        view.setOnClickListener(click -> action.run());
        parent.addView(view);
        return view;
    }

    /**
     * Wraps a horizontal row in a scroll view without a scroll bar, attaches the scroll view to
     * parent, and returns the inner row for buttons.
     */
    LinearLayout tools(LinearLayout parent) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setPadding(dp(4), 0, dp(4), 0);
        scroll.addView(row);
        parent.addView(scroll);
        return row;
    }

    void heading(String value) {
        TextView view = text(value, 22);
        view.setTextColor(MINT);
        view.setBackgroundColor(FOREST);
        root.addView(view);
    }

    /**
     * Clears all editor state first, then rebuilds the screen: a new-design button, a row of
     * recent drafts, and a filtered template list.
     */
    void home() {
        doc = null;
        key = null;
        board = null;
        undo.clear();
        root.removeAllViews();
        heading("ZALVENO Studio");
        button(root, "إنشاء تصميم جديد", this::newDesign);
        // listFiles returns null when the folder can't be listed, hence the null check below.
        File[] drafts = folder.listFiles(file -> file.getName().endsWith(".json"));
        if (drafts != null && drafts.length > 0) {
            // Comparing right against left sorts newest first.
            Arrays.sort(drafts, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
            root.addView(text("تصاميمي الأخيرة", 18));
            LinearLayout row = tools(root);
            for (File draft : drafts) {
                // Each draft is parsed in full just to read its title; a draft that fails to parse
                // gets no button.
                try {
                    String draftKey = draft.getName();
                    button(row, readDoc(draftKey).optString("title"), () -> open(draftKey));
                } catch (Exception ignored) {}
            }
        }
        root.addView(text("قوالب التصميم", 19));
        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setHint("ابحث عن قالب أو فئة");
        root.addView(search);
        ListView list = new ListView(this);
        // Zero height with weight 1 makes the list fill whatever height is left.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        ArrayList<JSONObject> matches = new ArrayList<>();
        BaseAdapter adapter = new BaseAdapter() {
            public int getCount() {return matches.size();}
            public Object getItem(int position) {return matches.get(position);}
            public long getItemId(int position) {return position;}
            // A new row is built on every call; the recycled view passed in is not reused.
            public View getView(int position, View view, ViewGroup parent) {
                JSONObject item = matches.get(position);
                LinearLayout row = new LinearLayout(Studio.this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                ImageView thumbnail = new ImageView(Studio.this);
                // Thumbnail comes from assets at thumbs/<id>.png; if the asset is missing, the
                // image view stays empty.
                try (InputStream stream = getAssets().open("thumbs/" + item.optString("id") + ".png")) {
                    thumbnail.setImageBitmap(BitmapFactory.decodeStream(stream));
                } catch (Exception ignored) {}
                row.addView(thumbnail, dp(102), dp(76));
                row.addView(text(item.optString("title") + "\n" + item.optString("category"), 16));
                return row;
            }
        };
        // Refilters lib.templates on each search change; an empty needle matches everything
        // because contains("") is true.
        Runnable loadTemplates = () -> {
            matches.clear();
            String needle = search.getText().toString().trim();
            for (int index = 0; index < lib.templates.length(); index++) {
                JSONObject item = lib.templates.optJSONObject(index);
                // Matching is a case-sensitive substring test on "title category", so with title
                // "Sale" and category "Food" the needle "e F" matches across the space.
                if ((item.optString("title") + ' ' + item.optString("category")).contains(needle)) matches.add(item);
            }
            adapter.notifyDataSetChanged();
        };
        loadTemplates.run();
        list.setAdapter(adapter);
        watch(search, loadTemplates);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Copying through toString keeps edits to the new design from changing the shared
            // template object.
            try {start(new JSONObject(matches.get(position).toString()));}
            catch (Exception e) {message("تعذّر فتح القالب");}
        });
    }

    /**
     * The callback runs after every text change, once per edit.
     */
    void watch(EditText field, Runnable callback) {
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {}
            public void afterTextChanged(Editable value) {callback.run();}
        });
    }

    EditText input(LinearLayout parent, String value, String hint, boolean number) {
        EditText field = new EditText(this);
        field.setText(value);
        field.setHint(hint);
        if (number) field.setInputType(InputType.TYPE_CLASS_NUMBER);
        parent.addView(field);
        return field;
    }

    void newDesign() {
        LinearLayout form = column();
        EditText title = input(form, "", "اسم التصميم", false);
        EditText width = input(form, "1080", "العرض", true);
        EditText height = input(form, "1080", "الارتفاع", true);
        new AlertDialog.Builder(this).setTitle("تصميم جديد").setView(form)
                .setNegativeButton("إلغاء", null).setPositiveButton("إنشاء", (dialog, choice) -> {
                    try {
                        int newWidth = Integer.parseInt(width.getText().toString());
                        int newHeight = Integer.parseInt(height.getText().toString());
                        // Sizes 64 to 4096 inclusive are accepted; empty or non-numeric input
                        // fails in parseInt and reaches the same catch and toast.
                        if (newWidth < 64 || newHeight < 64 || newWidth > 4096 || newHeight > 4096) throw new Exception();
                        String newTitle = title.getText().toString().trim();
                        // A blank title falls back to a default; a new design starts with a white
                        // background and no layers.
                        start(Library.obj("title", newTitle.isEmpty() ? "تصميم جديد" : newTitle,
                                "w", newWidth, "h", newHeight, "bg", "#ffffff", "layers", new JSONArray()));
                    } catch (Exception e) {message("اختر مقاسًا بين ٦٤ و٤٠٩٦ بكسل");}
                }).show();
    }

    /**
     * A fresh random key means starting from a template never overwrites an existing draft; saving
     * at once makes the design appear among the drafts.
     */
    void start(JSONObject newDoc) {
        key = UUID.randomUUID() + ".json";
        doc = newDoc;
        undo.clear();
        save();
        editor();
    }

    JSONObject readDoc(String name) throws Exception {
        // AtomicFile reads the backup file if one was left by an interrupted write, so a
        // half-written file is not parsed.
        try (InputStream input = new AtomicFile(new File(folder, name)).openRead()) {
            return new JSONObject(Library.read(input));
        }
    }

    void open(String name) {
        try {
            doc = readDoc(name);
            key = name;
            undo.clear();
            editor();
        } catch (Exception e) {
            home();
            message("تعذّر فتح التصميم");
        }
    }

    /**
     * Writes through AtomicFile; on failure failWrite discards the partial output so the previous
     * file content survives.
     */
    void save() {
        if (doc == null) return;
        AtomicFile file = new AtomicFile(new File(folder, key));
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(doc.toString().getBytes("UTF-8"));
            file.finishWrite(output);
        } catch (Exception e) {
            if (output != null) file.failWrite(output);
            message("تعذّر حفظ التصميم");
        }
    }

    // Keeps at most 25 earlier states for undo.
    void remember() {
        // Must be called before doc is mutated, since it stores the current serialized state as
        // the point to return to.
        undo.addLast(doc.toString());
        if (undo.size() > 25) undo.removeFirst();
    }

    /**
     * Every edit ends here, repainting the board and rewriting the whole design file.
     */
    void changed() {
        board.invalidate();
        save();
    }

    /**
     * Builds the editor around a new Board, so any earlier layer selection is lost.
     */
    void editor() {
        root.removeAllViews();
        heading(doc.optString("title"));
        LinearLayout upper = tools(root);
        button(upper, "الرئيسية", () -> {
            save();
            home();
        });
        // Request code 2 marks export; onActivityResult renders the page into the chosen document.
        button(upper, "تصدير PNG", () ->
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/png")
                        .putExtra(Intent.EXTRA_TITLE, doc.optString("title") + ".png"), 2));
        button(upper, "تراجع", () -> {
            if (!undo.isEmpty()) {
                try {
                    // The snapshot replaces doc outright; selection is cleared because layer
                    // indices may not match the restored layers.
                    doc = new JSONObject(undo.removeLast());
                    board.selected = -1;
                    changed();
                } catch (Exception ignored) {}
            }
        });
        button(upper, "الخلفية", () -> colors(false));
        board = new Board(this);
        root.addView(board, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout middle = tools(root);
        button(middle, "عناصر", this::gallery);
        button(middle, "نص", () -> editText(false));
        button(middle, "صورة", () ->
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                        .addCategory(Intent.CATEGORY_OPENABLE), 1));
        LinearLayout lower = tools(root);
        button(lower, "تعديل النص", () -> editText(true));
        button(lower, "تكبير", () -> scale(1.15f));
        button(lower, "تصغير", () -> scale(1 / 1.15f));
        button(lower, "لون النص", () -> colors(true));
        // Moves the selected layer to the end of the layers array and keeps it selected, e.g. with
        // 4 layers and index 1 selected, it ends at index 3.
        button(lower, "للأمام", () -> {
            if (selected()) {
                remember();
                Object moved = board.layers().remove(board.selected);
                board.layers().put(moved);
                board.selected = board.layers().length() - 1;
                changed();
            }
        });
        button(lower, "حذف العنصر", () -> {
            if (selected()) {
                remember();
                // Removing by index shifts later layers down, so the selection is cleared rather
                // than left pointing at another layer.
                board.layers().remove(board.selected);
                board.selected = -1;
                changed();
            }
        });
    }

    /**
     * Guard used before layer edits: true when the board has a current layer, otherwise it shows a
     * hint toast.
     */
    boolean selected() {
        if (board.current() != null) return true;
        message("اضغط على عنصر في التصميم أولًا");
        return false;
    }

    /**
     * Multiplies the layer's size and any font size by the same factor, e.g. 100×50 at 1.15
     * becomes 115×57.5.
     */
    void scale(float multiplier) {
        if (!selected()) return;
        JSONObject layer = board.current();
        float newWidth = Library.n(layer, "w") * multiplier;
        float newHeight = Library.n(layer, "h") * multiplier;
        // The bounds are checked before remember(), so a rejected step adds no undo entry: sides
        // under 2 px or over five times the page are refused.
        if (newWidth < 2 || newHeight < 2 || newWidth > width() * 5 || newHeight > height() * 5) return;
        remember();
        Library.put(layer, "w", newWidth);
        Library.put(layer, "h", newHeight);
        if (layer.has("font")) Library.put(layer, "font", Library.n(layer, "font") * multiplier);
        changed();
    }

    /**
     * With text true it edits the selected text layer's "color"; otherwise it edits the page's
     * "bg". The local key here shadows the file-name field.
     */
    void colors(boolean text) {
        if (text && (!selected() || !board.current().optString("type").equals("text"))) {
            message("حدّد طبقة نص");
            return;
        }
        LinearLayout form = column();
        JSONObject source = text ? board.current() : doc;
        String key = text ? "color" : "bg";
        EditText color = input(form, source.optString(key), "#RRGGBB", false);
        LinearLayout preset = tools(form);
        String[] colors = {"#183e34", "#ffffff", "#d9f3b5", "#ef8771", "#6da9d6", "#333333"};
        for (String choice : colors) {
            // Each preset dot is drawn in its own color and fills the field when tapped.
            button(preset, "●", () -> color.setText(choice)).setTextColor(Color.parseColor(choice));
        }
        new AlertDialog.Builder(this).setTitle("اختيار لون").setView(form)
                .setPositiveButton("تطبيق", (dialog, choice) -> {
                    String value = color.getText().toString().trim();
                    try {
                        // parseColor throws on an unknown code, so an invalid entry leaves doc
                        // untouched and records no undo entry.
                        Color.parseColor(value);
                        remember();
                        // The layer is looked up again at apply time rather than captured when the
                        // dialog opened.
                        Library.put(text ? board.current() : doc, text ? "color" : "bg", value);
                        changed();
                    } catch (Exception e) {message("تحقّق من رمز اللون");}
                }).setNegativeButton("إلغاء", null).show();
    }

    /**
     * Replaces the selected text layer's value, or adds a new text layer; blank input changes
     * nothing.
     */
    void editText(boolean replace) {
        if (replace && (!selected() || !board.current().optString("type").equals("text"))) {
            message("حدّد طبقة نص");
            return;
        }
        LinearLayout form = column();
        EditText field = input(form, replace ? board.current().optString("value") : "", "اكتب نصّك", false);
        new AlertDialog.Builder(this).setTitle("النص").setView(form).setPositiveButton("حفظ", (dialog, choice) -> {
            String value = field.getText().toString();
            if (value.trim().isEmpty()) return;
            if (replace) {
                remember();
                Library.put(board.current(), "value", value);
                changed();
            } else addLayer(Library.obj("type", "text", "value", value,
                    "x", width() * 0.1, "y", height() * 0.35, "w", width() * 0.8, "h", height() * 0.35,
                    "font", Math.min(width(), height()) * 0.075, "color", "#183e34", "align", "center"));
        }).setNegativeButton("إلغاء", null).show();
    }

    /**
     * Records undo, appends the layer on top of the array and selects it so the edit buttons act
     * on it at once.
     */
    void addLayer(JSONObject layer) {
        remember();
        board.layers().put(layer);
        board.selected = board.layers().length() - 1;
        changed();
    }

    void addGraphic(String svg) {
        JSONObject layer = Library.obj("type", "art", "value", svg);
        Picture pic = lib.picture(layer);
        // If lib.picture returns null, no layer is added.
        if (pic == null) {message("تعذّر فتح العنصر"); return;}
        // Scales the longer side to 38% of the page's shorter side, e.g. page 1080×1920 with a
        // 24×12 picture gives scale 17.1, so 410.4×205.2.
        float scale = Math.min(width(), height()) * 0.38f / Math.max(pic.getWidth(), pic.getHeight());
        place(layer, pic.getWidth() * scale, pic.getHeight() * scale);
    }

    /**
     * Centers the layer: for a 1080-wide page and a 410.4-wide layer, x is 334.8.
     */
    void place(JSONObject layer, float width, float height) {
        Library.put(layer, "x", (width() - width) / 2);
        Library.put(layer, "y", (height() - height) / 2);
        Library.put(layer, "w", width);
        Library.put(layer, "h", height);
        addLayer(layer);
    }

    /**
     * Shows a searchable, paged art picker; the offset lives in a one-element array so the lambdas
     * can change it.
     */
    void gallery() {
        LinearLayout panel = column();
        EditText search = input(panel, "", "ابحث مثل واتساب أو camera", false);
        Spinner category = new Spinner(this);
        ArrayList<String> categories = new ArrayList<>();
        categories.add("كل الفئات");
        // Categories come from the distinct values in the art table, sorted, after an
        // all-categories entry at position 0.
        try (Cursor cursor = lib.db.rawQuery("SELECT DISTINCT category FROM art ORDER BY category", null)) {
            while (cursor.moveToNext()) categories.add(cursor.getString(0));
        }
        category.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, categories));
        panel.addView(category);
        GridView pictures = new GridView(this);
        pictures.setNumColumns(3);
        panel.addView(pictures, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(300)));
        LinearLayout pager = tools(panel);
        ArrayList<String[]> found = new ArrayList<>();
        int[] offset = {0};
        BaseAdapter pictureAdapter = new BaseAdapter() {
            public int getCount() {return found.size();}
            public Object getItem(int position) {return found.get(position);}
            public long getItemId(int position) {return position;}
            public View getView(int position, View view, ViewGroup parent) {
                String[] item = found.get(position);
                LinearLayout cell = column();
                Picture pic = lib.picture(Library.obj("value", item[0], "type", "art"));
                ImageView svg = new ImageView(Studio.this);
                // A software layer lets the PictureDrawable draw without hardware acceleration.
                svg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                if (pic != null) svg.setImageDrawable(new PictureDrawable(pic));
                cell.addView(svg, LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
                TextView label = text(item[1], 12);
                label.setSingleLine();
                cell.addView(label);
                return cell;
            }
        };
        pictures.setAdapter(pictureAdapter);
        // Spinner position 0, or -1 when nothing is selected, passes an empty category, which
        // means no category filter.
        Runnable loadResults = () -> {
            found.clear();
            int selected = category.getSelectedItemPosition();
            try (Cursor cursor = lib.search(search.getText().toString(),
                    selected <= 0 ? "" : categories.get(selected), offset[0])) {
                while (cursor.moveToNext()) found.add(new String[] {cursor.getString(0), cursor.getString(1)});
            }
            pictureAdapter.notifyDataSetChanged();
            pictures.setSelection(0);
        };
        button(pager, "السابق", () -> {
            // Stepping back clamps at offset 0.
            offset[0] = Math.max(0, offset[0] - 60);
            loadResults.run();
        });
        button(pager, "التالي", () -> {
            // Only a full page of 60 suggests that more results exist. If the next page comes back
            // empty, the offset steps back and the last page is reloaded, e.g. with exactly 120
            // results, moving from offset 60 to 120 returns to 60.
            if (found.size() == 60) {
                offset[0] += 60;
                loadResults.run();
                if (found.isEmpty()) {
                    offset[0] -= 60;
                    loadResults.run();
                }
            }
        });
        // Any change to the search text restarts from the first page.
        watch(search, () -> {offset[0] = 0; loadResults.run();});
        category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                offset[0] = 0;
                loadResults.run();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        loadResults.run();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("مكتبة العناصر").setView(panel)
                .setNegativeButton("إغلاق", null).create();
        pictures.setOnItemClickListener((parent, view, position, id) -> {
            String value = found.get(position)[0];
            // The dialog closes before the graphic is added, so the board is showing when the new
            // layer appears.
            dialog.dismiss();
            addGraphic(value);
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers, missing data, or a result arriving after leaving the editor are all
        // ignored.
        if (result != RESULT_OK || data == null || data.getData() == null || doc == null) return;
        Uri uri = data.getData();
        try {
            if (request == 2) {
                // Export renders at the design's own pixel size; mode "wt" truncates any older
                // content in the chosen document, and the bitmap is recycled even when writing
                // fails.
                Bitmap page = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
                try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                    if (output == null) throw new IOException();
                    board.paintPage(new Canvas(page));
                    if (!page.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException();
                } finally {
                    page.recycle();
                }
                message("تم تصدير التصميم");
            } else if (request == 1) {
                // Image import decodes twice: first only the bounds, then with a power-of-two
                // sample size. For example, 6000×4000 tries 1 then 2 (3000 is still over 2048) and
                // settles on 4, giving 1500×1000.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream stream = getContentResolver().openInputStream(uri)) {BitmapFactory.decodeStream(stream, null, bounds);}
                // Halve the resolution until the longer side is at most 2048 px.
                int sample = 1;
                while (Math.max(bounds.outHeight, bounds.outWidth) / sample > 2048) sample *= 2;
                // The same options object is reused, so decode bounds mode must be switched off
                // before the real decode.
                bounds.inJustDecodeBounds = false;
                bounds.inSampleSize = sample;
                Bitmap bitmap;
                try (InputStream stream = getContentResolver().openInputStream(uri)) {bitmap = BitmapFactory.decodeStream(stream, null, bounds);}
                if (bitmap == null) throw new IOException();
                // The picked image is copied into private files as a PNG under a random name, and
                // the layer stores that file name rather than the picker URI.
                String file = "photo-" + UUID.randomUUID() + ".png";
                try (OutputStream output = openFileOutput(file, Context.MODE_PRIVATE)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException();
                }
                // Fits inside 65% of the page on both axes while keeping the aspect ratio, e.g.
                // page 1080×1080 and bitmap 1500×1000 gives min(0.468, 0.702), so 702×468.
                float scale = Math.min(width() * 0.65f / bitmap.getWidth(), height() * 0.65f / bitmap.getHeight());
                place(Library.obj("type", "image", "value", file),
                        bitmap.getWidth() * scale, bitmap.getHeight() * scale);
                // The bitmap is recycled only after its size has been read for placement.
                bitmap.recycle();
            }
        } catch (Exception | OutOfMemoryError e) {message("تعذّر فتح أو حفظ الملف");}
    }

    @Override
    public void onBackPressed() {
        // In the editor, back saves and returns home; on the home screen it falls through to the
        // default behavior.
        if (doc != null) {
            save();
            home();
        } else super.onBackPressed();
    }
}
