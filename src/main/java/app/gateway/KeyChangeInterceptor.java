/*
 * Checks a pay request at one of two points, chosen by type. Type 0 runs before the request: when
 * no network is available, it replaces the response with a failed 20006 response. Any other type
 * runs after the request: it scans the JSON body for a ret code that needs a key refresh,
 * refreshes keys through the session's executor, resets the page config and reruns the session
 * chain. In every other case the incoming response is returned unchanged, so the chain goes on.
 */
package app.gateway;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.centauri.oversea.newapi.CTIPayNewAPI;

import call.InterceptCall;
import intercept.InterceptResponse;
import intercept.Interceptor;
import log.AppLogger;
import org.json.JSONException;
import org.json.JSONObject;
import request.InterceptConfig;

public final class KeyChangeInterceptor implements Interceptor {
   public final int type; // 类型标识：0 网络检查, 其他 密钥变更检查
   public final PaySession session;

   public KeyChangeInterceptor(PaySession session, int type) {
      this.type = type;
      this.session = session;
   }

   @Override
   public final InterceptResponse intercept(PageListener page, InterceptResponse interceptResponse) {
      switch (type) {
         case 0:
            // Without a session or a context, the network check is skipped and the request goes on
            // as if connected.
            if (session != null && session.context != null) {
               ConnectivityManager cm = (ConnectivityManager)
                       session.context.getSystemService("connectivity");
               // Starts false, so a null manager or no active network counts as disconnected.
               boolean connected = false;
               if (cm != null) {
                  NetworkInfo info = cm.getActiveNetworkInfo();
                  if (info != null) {
                     connected = info.isAvailable();
                  }
               }
               if (!connected) {
                  interceptResponse = ResponseFactory.create(20006, "The network is not connected, please check");
                  interceptResponse.failed = true;
               }
            }
            break;
         default:
            if (page != null && interceptResponse != null && !TextUtils.isEmpty(interceptResponse.body)) {
               try {
                  JSONObject jsonObject = new JSONObject(interceptResponse.body);
                  // Only these top-level keys are checked, in this order, and the first one whose
                  // object has ret 1094 or 1099 ends the scan; for example {"order":{"ret":1094}}
                  // matches. A key whose value is not an object throws JSONException, which is
                  // printed and leaves the response unchanged.
                  String[] keys = new String[]{"order", "provide", "get_ip", "get_key", "info"};
                  boolean match = false;

                  for(String key : keys) {
                     if (jsonObject.has(key)) {
                        // 取到对应的key的json
                        int ret = jsonObject.getJSONObject(key).optInt("ret");
                        if (ret == 1094 || ret == 1099) {
                           match = true;
                           break;
                        }
                     }
                  }

                  if (match) {
                     AppLogger.debug("APEndGetKeyInterceptor", "NeedChangeKey|" + interceptResponse.body);
                     if (this.session != null) {
                        String orderId = page.getOrderId();
                        String merchantId = page.getMerchantId();
                        Context applicationContext = CTIPayNewAPI.singleton().getApplicationContext();
                        this.session.executor.refresh(applicationContext, merchantId, orderId);
                     }
// 刷新密钥后重新请求
                     if (page instanceof InterceptConfig) {
                        ((InterceptConfig) page).reset();
                        // The retry reruns the whole chain, starting again with the network check.
                        // A page that is not an InterceptConfig gets the original response back
                        // after the refresh.
                        return new InterceptCall(this.session.chain, page).proceed(true);
                     }
                  }
               } catch (JSONException e) {
                  e.printStackTrace();
               }
            }
            break;
      }

      return interceptResponse;
   }
}
