// Stand-in for the Bytedance AppLog (Ocean Engine attribution) SDK's id/config observer.
package com.bytedance.applog;

import org.json.JSONObject;

public interface IDataObserver {

    void onIdLoaded(String deviceId, String installId, String ssId);

    void onRemoteIdGet(boolean isNewUser, String deviceId, String installId, String ssid,
                       String clientUdid, String openUdid, String aBDeviceId);

    void onRemoteConfigGet(boolean changed, JSONObject config);

    void onRemoteAbConfigGet(boolean changed, JSONObject abConfig);

    void onAbVidsChange(String vids, String extVids);
}
