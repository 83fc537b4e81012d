// Stand-in for the TopOn (AnyThink) SDK's extra info passed to NativeAd.prepare; it carries nothing here.
package com.anythink.nativead.api;

public class ATNativePrepareExInfo {
}
