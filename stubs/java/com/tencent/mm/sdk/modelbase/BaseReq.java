// Stand-in for the WeChat SDK request base class (com.tencent.mm.sdk.modelbase.BaseReq); the
// WeChat app is not installed, so no request is ever sent.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
