/*
 * Forwards handled events to the page listener's onEvent and cancellations to its onCancel, and
 * does nothing on finish. handle skips forwarding when the page is null.
 */
package app.gateway;

import intercept.InterceptResponse;

public final class DefaultHandler extends ResponseHandler {
   @Override
   public final void handle(int order, int sub, PageListener page, InterceptResponse interceptResponse) {
      if (page != null) {
         page.onEvent(order, sub, page);
      }

   }

   @Override
   public final void finish(PageListener page, InterceptResponse interceptResponse) {
   }

   @Override
   public final void cancel(PageListener page) {
      page.onCancel();
   }
}
