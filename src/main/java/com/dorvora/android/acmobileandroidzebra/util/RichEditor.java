package com.dorvora.android.acmobileandroidzebra.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvora.android.acmobileandroidzebra.R;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class RichEditor extends WebView {

    /**
     * Set only by onPageFinished; until it is true, runJavascript keeps deferring scripts.
     */
    private boolean editorReady;
    private String html;
    private OnKeyEventListener keyEventListener;
    private OnTextChangeListener textChangeListener;
    private OnInitialLoadListener initialLoadListener;
    private OnCallbackResultListener callbackListener;

    @SuppressWarnings("unused")
    public interface OnKeyEventListener {
        void onKeyEvent(String key);

        void onEditorClick(int ele, String type);
    }

    @SuppressWarnings("unused")
    public interface OnCallbackResultListener {
        void onCallbackResult(String script);
    }

    @SuppressWarnings("unused")
    public interface OnTextChangeListener {
        void onHtmlChanged(String html);
    }


    @SuppressWarnings("unused")
    public interface OnDecorationChangeListener {
    }

    @SuppressWarnings("unused")
    public interface OnInitialLoadListener {
        void onInitialLoad(boolean isReady);
    }

    @SuppressWarnings("unused")
    public enum Type {
        BOLD,
        ITALIC,
        SUBSCRIPT,
        SUPERSCRIPT,
        STRIKETHROUGH,
        UNDERLINE,
        H1,
        H2,
        H3,
        H4,
        H5,
        H6,
        ORDEREDLIST,
        UNORDEREDLIST,
        JUSTIFYCENTER,
        JUSTIFYFULL,
        JUSTIFYLEFT,
        JUSTIFYRIGHT
    }

    public RichEditor(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public RichEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.editorReady = false;

        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.getSettings().setJavaScriptEnabled(true);
        this.setWebChromeClient(new WebChromeClient());
        this.setWebViewClient(this.createWebViewClient());
        this.addJavascriptInterface(new JsBridge(), "RichTextJsInterface");

        // set redirect for dark mode
        if(ToastHelper.isNightMode(context)) { // dark mode when the application launch
            String lang = Locale.getDefault().getDisplayLanguage().toLowerCase();
            if(lang.contains(Objects.requireNonNull(ContextHolder.getStringResource(R.string.japanese))) || lang.contains(Objects.requireNonNull(ContextHolder.getStringResource(R.string.japan)))) {
                this.loadUrl("file:///android_asset/richtext_darkmode_jp.html");
            } else {
                this.loadUrl("file:///android_asset/richtext_darkmode.html");
            }
        } else {	// light mode when the application launch
            this.loadUrl("file:///android_asset/richtext.html");

        }
        // The gravity scripts issued here run only after page load marks the editor ready, because
        // runJavascript defers them.
        applyGravity(context, attrs);
    }

    @SuppressWarnings("all")
    protected EditorWebViewClient createWebViewClient() {
        return new EditorWebViewClient();
    }

    /**
     * Reads android:gravity from the layout XML, -1 when absent, and maps single values to CSS
     * alignment scripts; combined flags such as top|right equal none of the cases and apply
     * nothing.
     */
    private void applyGravity(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.gravity });
        int gravity = a.getInt(0, -1);

        switch (gravity) {
            case Gravity.CENTER:
                runJavascript("javascript:RE.setVerticalAlign(\"middle\")");
                runJavascript("javascript:RE.setTextAlign(\"center\")");
                break;
            case Gravity.CENTER_HORIZONTAL:
                runJavascript("javascript:RE.setTextAlign(\"center\")");
                break;
            case Gravity.CENTER_VERTICAL:
                runJavascript("javascript:RE.setVerticalAlign(\"middle\")");
                break;
            case Gravity.RIGHT:
                runJavascript("javascript:RE.setTextAlign(\"right\")");
                break;
            case Gravity.LEFT:
                runJavascript("javascript:RE.setTextAlign(\"left\")");
                break;
            case Gravity.TOP:
                runJavascript("javascript:RE.setVerticalAlign(\"top\")");
                break;
            case Gravity.BOTTOM:
                runJavascript("javascript:RE.setVerticalAlign(\"bottom\")");
                break;
        }
        // The TypedArray must be recycled once its values are read.
        a.recycle();
    }

    @SuppressWarnings("all")
    protected class EditorWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String decode = Uri.decode(url);
            if (TextUtils.indexOf(url, RichEditor.CALLBACK_SCHEME) == 0) {
                handleCallback(decode);
                return true;
            } else if (TextUtils.indexOf(url, RichEditor.STATE_SCHEME) == 0) {
                handleStateChange(decode);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Same dispatch for the request-based overload used from API 21 on.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
            String url = r.getUrl().toString();
            String decode = Uri.decode(url);
            if (TextUtils.indexOf(url, RichEditor.CALLBACK_SCHEME) == 0) {
                handleCallback(decode);
                return true;
            } else if (TextUtils.indexOf(url, RichEditor.STATE_SCHEME) == 0) {
                handleStateChange(decode);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, r);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // the light page, or the dark one that night mode loads in its language
            RichEditor.this.editorReady = url.matches("(?i)file:///android_asset/richtext(_darkmode(_jp)?)?\\.html");
            // The listener hears about every page load, with false for any page other than the
            // three editor assets.
            if (RichEditor.this.initialLoadListener != null) {
                RichEditor.this.initialLoadListener.onInitialLoad(RichEditor.this.editorReady);
            }
        }
    }

    /**
     * Exposed to page scripts as RichTextJsInterface; WebView calls these methods on a thread of
     * its own, not the UI thread, and both drop the event when no key listener is set.
     */
    class JsBridge {

        @JavascriptInterface
        public void onClickEditor(String ele, String type) {
            if(keyEventListener != null) {
                // Empty ids are ignored; any other value must be a decimal integer because it goes
                // through Integer.parseInt.
                if (ele == null || ele.isEmpty()) {
                    return;
                }
                keyEventListener.onEditorClick(Integer.parseInt(ele), type);
            }
        }

        @JavascriptInterface
        public void onKeyEvent(String code) {
            if (keyEventListener != null) {
                if (code == null) return;
                keyEventListener.onKeyEvent(code);
            }
        }
    }

    private void handleCallback(String text) {
        String decode = text.replaceFirst(RichEditor.CALLBACK_SCHEME, "");
        this.html = decode;
        if (this.textChangeListener != null) {
            runJavascript("javascript:RE.prepareInsert();");
            this.textChangeListener.onHtmlChanged(decode);
        }
    }

    private void handleStateChange(String text) {
        String decode = text.replaceFirst(RichEditor.STATE_SCHEME, "").toUpperCase(Locale.ENGLISH);
        ArrayList<Type> types = new ArrayList<>();
        for (Type type : Type.values()) {
            if (TextUtils.indexOf(decode, type.name()) != -1) {
                types.add(type);
            }
        }
    }

    private static final String CALLBACK_SCHEME = "re-callback://";
    private static final String STATE_SCHEME = "re-state://";

    /**
     * Runs the script at once if the editor page has loaded; otherwise it re-posts the same call
     * every 100 ms until editorReady becomes true.
     */
    protected void runJavascript(final String trigger) {
        if (this.editorReady) {
            evaluateScript(trigger);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    runJavascript(trigger);
                }
            }, 100L);
        }
    }

    /**
     * Drops the alpha byte and formats the RGB part as six hex digits, e.g. 0x80336699 becomes
     * #336699.
     */
    private String colorToHex(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Set the callback listener that will be notified when a javascript
     * callback is dispatched when a script should trigger the
     * returning of some result back to the java code.
     *
     * @param listener
     *            The listener.
     */
    public void setOnCallbackResultListener(OnCallbackResultListener listener) {
        this.callbackListener = listener;
    }

    @SuppressWarnings("unused")
    private void dispatchCallbackResult(String result) {
        if (this.callbackListener != null) {
            this.callbackListener.onCallbackResult(result);
        }
    }

    /**
     * Each script's result, a JSON-encoded string, is forwarded to dispatchCallbackResult.
     */
    private void evaluateScript(String trigger) {
        evaluateJavascript(trigger, result -> dispatchCallbackResult(result));
    }

    /**
     * The page's result arrives asynchronously through the callback listener, not as a return
     * value.
     */
    public void getInnerTextEditor() {
        runJavascript("javascript:getInnerTextEditor();");
    }

    public void setOnInitialLoadListener(OnInitialLoadListener listener) {
        this.initialLoadListener = listener;
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        this.textChangeListener = listener;
    }

    public void setOnDecorationChangeListener(OnDecorationChangeListener listener) {

    }

    public void setKeyEventCallback(OnKeyEventListener listener) {
        this.keyEventListener = listener;
    }

    public void setEditorHeight(int px) {
        // Sizes are sent as CSS pixel strings, e.g. 300 becomes '300px'.
        this.runJavascript("javascript:RE.setHeight('" + px + "px');");
    }

    public void setEditorWidth(int px) {
        this.runJavascript("javascript:RE.setWidth('" + px + "px');");
    }

    public void setEditorFontSize(int px) {
        this.runJavascript("javascript:RE.setBaseFontSize('" + px + "px');");
    }

    public void setEditorFontColor(int color) {
        this.runJavascript("javascript:RE.setBaseTextColor('" + this.colorToHex(color) + "');");
    }

    public void setEditorBackgroundColor(int color) {
        // The colour is applied to the WebView itself, not through a page script.
        this.setBackgroundColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    @Override
    public void setBackgroundResource(int resId) {
        // The resource is turned into a bitmap by ListUtil, base64-encoded and set as a CSS
        // data-URL background image; the bitmap is recycled because only the string is used
        // afterwards.
        Bitmap bitmap = ListUtil.decodeResource(getContext(), resId);
        String base64 = ListUtil.toBase64(bitmap);
        bitmap.recycle();

        this.runJavascript("javascript:RE.setBackgroundImage('url(data:image/png;base64," + base64 + ")');");
    }

    @Override
    public void setBackground(Drawable drawable) {
        Bitmap bitmap = ListUtil.toBitmap(drawable);
        String base64 = ListUtil.toBase64(bitmap);
        bitmap.recycle();
        this.runJavascript("javascript:RE.setBackgroundImage('url(data:image/png;base64," + base64 + ")');");
    }

    public void setBackground(String url) {
        this.runJavascript("javascript:RE.setBackgroundImage('url(" + url + ")');");
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Padding is applied both to the view and, as CSS pixel values, to the editor page.
        super.setPadding(left, top, right, bottom);
        this.runJavascript("javascript:RE.setPadding('" + left + "px', '" + top + "px', '" + right + "px', '" + bottom + "px');");
    }

    @Override
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        // Start and end map directly to left and right.
        this.setPadding(start, top, end, bottom);
    }

    public void setHtml(String contents) {
        // Null becomes an empty string. The content is URL-encoded as UTF-8 for the script so
        // quotes and line breaks cannot end the single-quoted literal, while the html field keeps
        // the raw string.
        if (contents == null) {
            contents = "";
        }
        try {
            this.runJavascript("javascript:RE.setHtml('" + URLEncoder.encode(contents, "UTF-8") + "');");
        } catch (UnsupportedEncodingException e) {
        }
        this.html = contents;
    }

    public String getHtml() {
        return this.html;
    }

    public void setInputEnabled(Boolean inputEnabled) {
        this.runJavascript("javascript:RE.setInputEnabled(" + inputEnabled + ");");
    }

    public void removeCurrentElement() {
        this.runJavascript("javascript:removeCurrentEl();");
    }

    public int getSelectionStart() {
        // Returns the length of the cached html string, or 0 when none is cached, rather than a
        // caret position from the page.
        return this.html != null ? html.length() : 0;
    }

    public void insertText(String text) {
        // JSONObject.quote produces a double-quoted, escaped JavaScript string literal, so any
        // text is passed intact.
        this.runJavascript("javascript:RE.insertTextAtCaret(" + JSONObject.quote(text) + ");");
    }

    public void focusEditor() {
        // Gives the view Android focus before asking the page to focus its editable area.
        this.requestFocus();
        this.runJavascript("javascript:RE.focus();");
    }

    public void setPlaceholder(String placeholder) {
        String PLACEHOLDER_STR = "javascript:RE.setPlaceholder('" + placeholder + "');";
        this.runJavascript(PLACEHOLDER_STR);
    }


}
