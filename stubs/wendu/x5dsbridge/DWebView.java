// Stand-in for DSBridge's DWebView on the Tencent X5 WebView (the JS bridge library is not on Maven).
package wendu.x5dsbridge;

import android.content.Context;
import android.util.AttributeSet;

import com.talbeto.common.view.HddWebView;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import wendu.dsbridge.BridgeCore;

/**
 * X5 WebView with the bridge of {@link BridgeCore} exposed to the page as window._dsbridge.
 * setWebContentsDebuggingEnabled is inherited from the X5 WebView.
 */
public class DWebView extends WebView implements HddWebView {
    private final BridgeCore core = new BridgeCore(script -> evaluateJavascript(script, (ValueCallback<String>) null));

    public DWebView(Context context) {
        this(context, null);
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(core, "_dsbridge");
    }

    /** Registers obj's @JavascriptInterface methods under namespace (null or "" = default). */
    public void addJavascriptObject(Object obj, String namespace) {
        core.addJavascriptObject(obj, namespace);
    }

    @Override
    public void callHandler(String method, Object[] args) {
        core.callHandler(method, args);
    }
}
