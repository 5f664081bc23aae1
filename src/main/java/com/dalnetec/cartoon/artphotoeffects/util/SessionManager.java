/*
 * Obtains a session id from the service and keeps it in a static field, so every SessionManager
 * instance sees the latest id; getSessionId returns null until a fetch succeeds.
 */
package com.dalnetec.cartoon.artphotoeffects.util;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class SessionManager {

    private static String sessionId;

    public interface SessionCallback{
        void onResult(boolean result);
    }

    public String getSessionId(){
        return sessionId;
    }

    public void fetchSession(final SessionCallback callback){
        ApiClient.getSessionToken(new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                boolean result = false;
                try {

                    // Expects {"data":{"sessionId":...}}; if parsing fails, the old id is kept and
                    // the callback gets false.
                    JSONObject obj = new JSONObject(new String(responseBody));
                    sessionId = obj.getJSONObject("data").getString("sessionId");
                    result = true;
                }catch (Exception e){

                }
                callback.onResult(result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
               // Network and HTTP errors also report false without changing the stored id.
               callback.onResult(false);
            }
        });
    }

}
