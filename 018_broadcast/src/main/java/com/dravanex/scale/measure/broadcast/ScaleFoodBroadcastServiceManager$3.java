/*
 * Runnable that keeps a reference to its manager and, when run, makes that manager stop its food
 * scan.
 */
package com.dravanex.scale.measure.broadcast;

class ScaleFoodBroadcastServiceManager$3 implements Runnable {
   final ScaleFoodBroadcastServiceManager this$0;

   ScaleFoodBroadcastServiceManager$3(ScaleFoodBroadcastServiceManager manager) {
      this.this$0 = manager;
   }

   public void run() {
      this.this$0.stopFoodScan();
   }
}
