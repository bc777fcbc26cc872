/*
 * Start and stop contract for something that can report whether it is running.
 */
package com.lorsalor.usb.camera;

public interface StreamControl {
   boolean isRunning();

   void start();

   void stop();
}
