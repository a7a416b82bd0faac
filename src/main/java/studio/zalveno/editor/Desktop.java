/*
 * Hosts an HTML editor in a WebView, serving its pages from bundled assets and SVG graphics from a
 * database under one fixed HTTPS origin, and refusing every other request. A JavaScript interface
 * lets the page read legacy design files and photos from app storage, export a file in base64
 * chunks through a staged cache file and the system save dialog, and relay POST requests to a
 * remote API. Replies to those requests come back through window.zalvenoReply. Exports need the
 * call order begin, then any number of chunk calls, then finishExport. The staged file, its stream
 * and the picking flag are shared state, guarded by the activity's lock and reset by clearStage.
 * If the WebView engine is too old or its renderer dies, the user is offered the Studio activity
 * instead.
 */
package studio.zalveno.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Desktop extends Activity {
    /**
     * Legacy design names are 36 hex-or-hyphen characters followed by .json. The pattern is
     * applied with matches(), so the whole name must fit, which keeps path separators out of names
     * passed in from JavaScript.
     */
    static final Pattern DOC = Pattern.compile("[0-9a-fA-F-]{36}\\.json");
    static final Pattern PHOTO = Pattern.compile("photo-[0-9a-fA-F-]{36}\\.png");
    static final String HOST = "zalveno.example";
    /**
     * Requests are served only when scheme, "://" and authority together equal this string
     * exactly, so an added port or a different host fails the check.
     */
    static final String ORIGIN = "https://zalveno.example";
    /**
     * Default base URL for api(); a system property named zalveno.api overrides it.
     */
    static final String API = "https://assistant.zalveno.example";
    /**
     * Three worker threads shared by network relays and export copies; shut down in onDestroy.
     */
    WebView web; final ExecutorService io = Executors.newFixedThreadPool(3);
    /**
     * chooser holds the page's pending file-picker callback (request code 1); picking is true
     * while the save dialog (request code 2) is open for the staged export.
     */
    ValueCallback<Uri[]> chooser; boolean picking; File staged;
    FileOutputStream stream; String exportName; Library graphics;
    /**
     * Callable from bridge or worker threads because the toast is posted to the UI thread.
     */
    void toast(String m){ runOnUiThread(()->Toast.makeText(this,m,Toast.LENGTH_LONG).show()); }

    @Override protected void onCreate(Bundle state){
        super.onCreate(state);
        getWindow().setStatusBarColor(Studio.FOREST);
        getWindow().setNavigationBarColor(Studio.FOREST);
        FrameLayout root=new FrameLayout(this); root.setBackgroundColor(Studio.FOREST); setContentView(root);
        // Padding the root by the system insets keeps the WebView clear of the status and
        // navigation bars; consuming them stops children from applying them again.
        root.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i.consumeSystemWindowInsets();});
        web=new WebView(this); root.addView(web);
        var settings=web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With file and content access off, the page reaches resources only through
        // shouldInterceptRequest.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The engine's major version is read from the user agent: "Chrome/110.0" gives 110, which
        // is below 111, so the update dialog appears and the editor is not loaded. A user agent
        // without that token skips the check.
        var version=Pattern.compile("Chrome/(\\d+)").matcher(settings.getUserAgentString());
        if(version.find()&&Integer.parseInt(version.group(1))<111){
            new AlertDialog.Builder(this)
                    .setTitle("تحديث محرّك العرض")
                    .setMessage("لتشغيل محرر الكمبيوتر، حدّث Android System WebView وChrome من متجر Google Play، ثم أعد فتح ZALVENO. يمكنك فتح المحرر السابق الآن.")
                    .setCancelable(false)
                    .setPositiveButton("فتح المتجر",(d,w)->{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")));finish();})
                    .setNegativeButton("المحرر السابق",(d,w)->{legacy();finish();})
                    .show();
            // Returning here leaves the WebView empty and without the bridge; each dialog button
            // finishes the activity.
            return;
        }
        // Registered before loadUrl so the object exists from the page's first script.
        web.addJavascriptInterface(new Bridge(),"ZalvenoHost");
        web.setWebViewClient(new WebViewClient(){
            @Override public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail){
                // WebView rendering must never terminate the host process.
                if(view.getParent() instanceof ViewGroup p)p.removeView(view);
                // A WebView whose renderer is gone can't be reused, so web is nulled and js() and
                // onPause skip it. Returning true tells the system the crash was handled.
                view.destroy(); web=null;
                if(!isFinishing())new AlertDialog.Builder(Desktop.this)
                        .setTitle("تعذّر تشغيل محرّر التصميم")
                        .setMessage("أعد فتح المحرّر. إذا تكرر ذلك، حدّث Android System WebView.")
                        .setCancelable(false)
                        .setPositiveButton("إعادة فتح",(d,w)->recreate())
                        .setNegativeButton("المحرر السابق",(d,w)->{legacy();finish();})
                        .show();
                return true;
            }
            // Every navigation is cancelled, so the page stays on the document loaded in onCreate.
            @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return true;}
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){
                Uri uri=request.getUrl(); String path=uri.getPath();
                // Only same-origin paths made of letters, digits, dots, slashes, underscores and
                // hyphens, with no "..", pass; anything else gets an empty 404.
                if(!ORIGIN.equals(uri.getScheme()+"://"+uri.getAuthority())||path==null||!path.matches("/[a-zA-Z0-9./_-]+")||path.contains("..")) return denied();
                if(path.startsWith("/art/")&&path.endsWith(".svg")){
                    try{
                        // "/art/leaf.svg" yields id "leaf", after stripping the 5 characters of
                        // "/art/" and the 4 of ".svg". The id is passed as a bound query
                        // parameter.
                        String id=path.substring(5,path.length()-4);
                        try(var cursor=artLibrary().db.rawQuery("SELECT svg FROM art WHERE id=?",new String[]{id})){
                            // A missing row, or a failure opening the library, falls through to
                            // denied().
                            if(cursor.moveToFirst())return new WebResourceResponse("image/svg+xml","UTF-8",new ByteArrayInputStream(cursor.getString(0).getBytes("UTF-8")));
                        }
                    }catch(Exception e){Log.e("ZALVENO","Graphic library unavailable",e);}
                    return denied();
                }
                String name=path.substring(1);
                // The text after the last dot picks the MIME type: "index.html" gives "html". A
                // name with no dot uses the whole name as the extension and gets
                // application/octet-stream.
                String extension=name.substring(name.lastIndexOf('.')+1).toLowerCase(Locale.ROOT);
                String type=extension.equals("js")?"application/javascript":extension.equals("html")?"text/html":extension.equals("css")?"text/css":extension.equals("ttf")?"font/ttf":extension.equals("ico")?"image/x-icon":"application/octet-stream";
                // Assets are looked up under editor/, so "/app/main.js" opens editor/app/main.js;
                // a missing asset becomes a 404 instead of an exception.
                try{return new WebResourceResponse(type,null,getAssets().open("editor/"+name));}catch(IOException e){return denied();}
            }
        });
        web.setWebChromeClient(new WebChromeClient(){
            @Override public boolean onShowFileChooser(WebView view,ValueCallback<Uri[]> callback,FileChooserParams params){
                // Only one picker can be pending, so an earlier callback is completed with null
                // and that page request doesn't wait forever.
                if(chooser!=null)chooser.onReceiveValue(null);
                chooser=callback; String accept=Arrays.toString(params.getAcceptTypes());
                // The accept types are joined as text; if any contains "image/", only images are
                // offered, otherwise any file.
                Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(accept.contains("image/")?"image/*":"*/*");
                // If no activity can handle the intent, the callback is answered with null at
                // once. Returning true claims the request.
                try{startActivityForResult(intent,1);}catch(Exception e){chooser.onReceiveValue(null);chooser=null;}return true;
            }
            @Override public boolean onJsConfirm(WebView v,String url,String message,JsResult result){
                // The cancel listener makes a back press or an outside tap also complete the
                // JsResult.
                new AlertDialog.Builder(Desktop.this).setMessage(message).setPositiveButton("موافق",(d,w)->result.confirm()).setNegativeButton("إلغاء",(d,w)->result.cancel()).setOnCancelListener(d->result.cancel()).show();
                return true;
            }
        });
        web.loadUrl(ORIGIN+"/index.html");
    }

    /**
     * Synchronized because request interception runs off the UI thread and could otherwise build
     * two Library instances.
     */
    synchronized Library artLibrary()throws Exception{ if(graphics==null)graphics=new Library(this); return graphics; }
    /**
     * A 404 with an empty body, used for every refused or missing resource.
     */
    WebResourceResponse denied(){return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));}
    void legacy(){startActivity(new Intent(this,Studio.class));}
    /**
     * Scripts from worker threads are posted to the UI thread and dropped once the WebView is gone
     * or the activity is ending.
     */
    void js(String script){runOnUiThread(()->{if(web==null||isDestroyed()||isFinishing())return;web.evaluateJavascript(script,null);});}
    /**
     * Resets all export state: it closes the stream, deletes the temp file and clears picking. The
     * activity lock keeps it from interleaving with begin, chunk or finishExport.
     */
    synchronized void clearStage(){try{if(stream!=null)stream.close();}catch(IOException ignored){}stream=null;if(staged!=null)staged.delete();staged=null;picking=false;}
    @Override protected void onActivityResult(int code,int result,Intent data){
        super.onActivityResult(code,result,data);
        // Completes the page's file picker with the chosen URI, or with null on cancel.
        if(code==1&&chooser!=null){chooser.onReceiveValue(result==RESULT_OK&&data!=null&&data.getData()!=null?new Uri[]{data.getData()}:null);chooser=null;}
        if(code==2){
            // Request code 2 is the save dialog; a cancel or a missing destination discards the
            // staged file.
            if(result!=RESULT_OK||data==null||data.getData()==null||staged==null){clearStage();return;}
            Uri destination=data.getData();
            // The copy runs on the io pool. Mode "wt" truncates an existing document, and
            // clearStage in finally removes the temp file whether the copy succeeded or not.
            io.execute(()->{try(InputStream in=new FileInputStream(staged);OutputStream out=getContentResolver().openOutputStream(destination,"wt")){if(out==null)throw new IOException();Library.copy(in,out);toast("تم حفظ الملف");}catch(Exception e){toast("تعذّر حفظ الملف");}finally{clearStage();}});
        }
    }
    /**
     * Lets the page persist unsaved work if it defines zalvenoFlush; the optional call does
     * nothing otherwise.
     */
    @Override protected void onPause(){super.onPause();if(web!=null)web.evaluateJavascript("window.zalvenoFlush?.()",null);}
    @Override public void onBackPressed(){
        // The script closes an open dialog, or returns to home when the editor is ready and home
        // is hidden, and yields true if it handled back. Any other result flushes the page, then
        // finishes the activity in the flush callback.
        web.evaluateJavascript("(()=>{if(document.querySelector('dialog[open]')){document.querySelector('dialog[open]').close();return true}if(window.zalvenoReady&&document.getElementById('home').hidden){openHome();return true}return false})()",v->{if(!"true".equals(v))web.evaluateJavascript("window.zalvenoFlush?.()",done->finish());});
    }
    /**
     * While the save dialog is open, the staged export is left in place rather than cleared.
     */
    @Override protected void onDestroy(){io.shutdown();if(web!=null){web.removeJavascriptInterface("ZalvenoHost");web.destroy();}if(!picking)clearStage();super.onDestroy();}

    /**
     * These methods run on a WebView background thread, so view work is posted with runOnUiThread
     * and export state is guarded by the activity lock.
     */
    final class Bridge{
        @JavascriptInterface public String legacyFiles(){
            // Returns a JSON array of matching names under files/designs; a missing folder gives
            // "[]".
            File[] files=new File(getFilesDir(),"designs").listFiles(); JSONArray list=new JSONArray();
            if(files!=null)for(File f:files)if(DOC.matcher(f.getName()).matches())list.put(f.getName());
            return list.toString();
        }
        @JavascriptInterface public String legacyDoc(String name){
            if(!DOC.matcher(name).matches())return "";
            // The DOC check keeps the name inside designs; any read failure returns "" instead of
            // throwing into JavaScript.
            try(InputStream input=new AtomicFile(new File(new File(getFilesDir(),"designs"),name)).openRead()){return Library.read(input);}
            catch(Exception e){return "";}
        }
        @JavascriptInterface public String photo(String name){
            if(!PHOTO.matcher(name).matches())return "";
            // Returns the whole photo as a PNG data URL; "" means an invalid name or an unreadable
            // file.
            try(InputStream input=openFileInput(name);ByteArrayOutputStream out=new ByteArrayOutputStream()){Library.copy(input,out);return "data:image/png;base64,"+Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP);}
            catch(Exception e){return "";}
        }
        @JavascriptInterface public void openLegacy(){runOnUiThread(()->legacy());}
        /**
         * Refused while another export is staged or when the name exceeds 180 characters. Only the
         * last path segment is kept as the suggested title: "a/b/poster.png" becomes "poster.png".
         */
        @JavascriptInterface public boolean begin(String filename){
            synchronized(Desktop.this){
                if(staged!=null||filename.length()>180)return false;
                try{staged=File.createTempFile("zalveno-export-",".tmp",getCacheDir());stream=new FileOutputStream(staged);exportName=new File(filename).getName();return true;}
                catch(IOException e){clearStage();return false;}
            }
        }
        @JavascriptInterface public boolean chunk(String data){
            synchronized(Desktop.this){
                // A chunk is at most 400,000 base64 characters, about 300,000 bytes decoded. A
                // decode or write failure discards the whole export.
                if(stream==null||data.length()>400_000)return false;
                try{stream.write(Base64.decode(data,Base64.DEFAULT));return true;}catch(Exception e){clearStage();return false;}
            }
        }
        /**
         * Ignored once the save dialog is showing, since onActivityResult then owns the staged
         * file.
         */
        @JavascriptInterface public void abortExport(){synchronized(Desktop.this){if(!picking)clearStage();}}
        @JavascriptInterface public void finishExport(String type){
            synchronized(Desktop.this){
                // Closing the stream first makes the file complete; setting picking blocks aborts
                // and repeat calls until the result arrives.
                if(stream==null||picking)return;try{stream.close();stream=null;picking=true;}catch(IOException e){clearStage();return;}
            }
            runOnUiThread(()->{
                // type becomes the document's MIME type and exportName its suggested title; the
                // result returns with request code 2.
                try{startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE,exportName),2);}
                catch(Exception e){clearStage();toast("تعذّر فتح نافذة الحفظ");}
            });
        }
        @JavascriptInterface public void api(String id,String endpoint,String body,String token){
            // A request that fails validation is dropped without any zalvenoReply call.
            if(!id.matches("[a-zA-Z0-9-]{1,50}")||!Arrays.asList("chat","settle","code","verify","logout","account").contains(endpoint)||body.length()>2_500_000||token.length()>256)return;
            io.execute(()->{
                // If the connection, upload or read throws before a status is known, the page gets
                // status 503 with this JSON error body.
                int status=503;String response="{\"error\":\"تعذر الاتصال بخادم ZALVENO.\"}";HttpURLConnection connection=null;
                try{
                    connection=(HttpURLConnection)new URL(System.getProperty("zalveno.api",API)+"/"+endpoint).openConnection();
                    // Redirects aren't followed, so a 3xx status is passed back to the page
                    // unchanged.
                    connection.setInstanceFollowRedirects(false);connection.setRequestMethod("POST");connection.setDoOutput(true);
                    connection.setConnectTimeout(18000);connection.setReadTimeout(135000);
                    // An empty token sends no Authorization header.
                    connection.setRequestProperty("Content-Type","application/json");if(!token.isEmpty())connection.setRequestProperty("Authorization","Bearer "+token);
                    try(OutputStream upload=connection.getOutputStream()){upload.write(body.getBytes("UTF-8"));}
                    status=connection.getResponseCode();
                    // Bodies for status 400 and above come from the error stream; if that stream
                    // is null, the default message is kept while the real status is reported.
                    try(InputStream input=status<400?connection.getInputStream():connection.getErrorStream()){if(input!=null)response=Library.read(input);}
                }catch(Exception ignored){}finally{if(connection!=null)connection.disconnect();}
                // id and response are JSON-quoted so they enter the script as string literals: id
                // "a1", status 200 and body {"ok":true} give
                // window.zalvenoReply("a1",200,"{\"ok\":true}").
                js("window.zalvenoReply("+JSONObject.quote(id)+","+status+","+JSONObject.quote(response)+")");
            });
        }
    }
}
