// Stand-in for the WeChat Open SDK's client (com.tencent.mm.opensdk.openapi.IWXAPI): the sign-in
// service of the store. Only the call the app makes.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
	/** Hands the request to the WeChat app; false when it was not sent. */
	boolean sendReq(BaseReq req);
}
