// Stand-in for the Bytedance AppLog (Ocean Engine attribution) SDK's deep-link listener.
package com.bytedance.applog.alink;

import java.util.Map;

public interface IALinkListener {

    void onALinkData(Map<String, String> map, Exception e);

    void onAttributionData(Map<String, String> map, Exception e);
}
