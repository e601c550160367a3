/*
 * Holds per-payment state and the interceptor chain that every dispatched request runs through.
 * The constructor builds the chain once, in a fixed order. dispatch wraps a config in a call on
 * that chain and submits it as a DispatchTask to the pool of the chain's load task.
 */
package app.gateway;

import android.content.Context;

import call.InterceptCall;
import intercept.DispatchTask;
import intercept.InterceptChain;
import intercept.RequestInterceptor;
import keys.KeyExecutor;
import request.InterceptConfig;
import request.PageState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 支付进程流程
 */
public final class PaySession {

   public final AtomicBoolean started = new AtomicBoolean(false);
   public String merchantId;
   public String orderId;
   public Context context;
   public final InterceptChain chain; // 拦截器链
   public final boolean cancellable;
   public final KeyExecutor executor;
   public PageState secondaryTask;
   public PageState primaryTask;

   public PaySession() {
      this.cancellable = true;
      this.chain = new InterceptChain();
      this.executor = new KeyExecutor();
      // The chain: network check, the request to the payment server, key-change check.
      this.chain.interceptors.add(new KeyChangeInterceptor(this, 0));
      this.chain.interceptors.add(new RequestInterceptor(this.executor));
      this.chain.interceptors.add(new KeyChangeInterceptor(this, 1));
   }

   public final void dispatch(InterceptConfig config, PayResult payResult) {
      // The result carries its config into the DispatchTask along with the call.
      payResult.config = config;
      InterceptCall interceptCall = new InterceptCall(this.chain, config);
      InterceptChain callChain = interceptCall.chain;
      if (callChain != null) {
         PageLoadTask loadTask = callChain.loadTask;
         // When the chain has no load task, the method returns without running the request.
         if (loadTask != null) {
            DispatchTask dispatchTask = new DispatchTask(interceptCall, payResult, false);
            // Submission happens while holding the load task's lock, so it is serialized with any
            // other code that synchronizes on the same object.
            synchronized (loadTask) {
               ((ExecutorService) loadTask.pool).execute(dispatchTask);
            }
         }
      }

   }
}
