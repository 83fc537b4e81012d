// Stand-in for DSBridge's DWebView on the system WebView (the JS bridge library is not on Maven).
package wendu.dsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.talbeto.common.view.HddWebView;

/**
 * System WebView with the bridge of {@link BridgeCore} exposed to the page as window._dsbridge.
 */
public class DWebView extends WebView implements HddWebView {
    private final BridgeCore core = new BridgeCore(script -> evaluateJavascript(script, null));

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
