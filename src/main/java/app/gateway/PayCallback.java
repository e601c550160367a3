/*
 * Receives the PayResult when a payment fails, succeeds or stops.
 */
package app.gateway;

public interface PayCallback {
   void onFailure(PayResult payResult);

   void onSuccess(PayResult payResult);

   void onStop(PayResult payResult);
}
