// Stand-in for the Douyin OpenSDK, which no registry here serves: receives the answer that handleIntent reads.
package com.bytedance.sdk.open.aweme.common.handler;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;

public interface IApiEventHandler {
    void onResp(Authorization.Response resp);
}
