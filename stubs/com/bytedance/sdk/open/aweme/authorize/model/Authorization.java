// Stand-in for the Douyin OpenSDK, which no registry here serves: the authorization request and answer.
package com.bytedance.sdk.open.aweme.authorize.model;

public class Authorization {

    public static class Request {
        public String scope;
        public String state;
        /** 回跳入口 Activity 的全限定类名 */
        public String callerLocalEntry;
    }

    public static class Response {
        public int errorCode;
        public String authCode;
        public String state;

        public boolean isSuccess() {
            return errorCode == 0;
        }

        public boolean isCancel() {
            return errorCode == -2;
        }
    }
}
