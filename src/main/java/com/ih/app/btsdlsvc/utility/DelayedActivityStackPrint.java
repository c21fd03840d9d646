/*
 * A Runnable that, when run, logs the running task list with "After 2s " put before the stored
 * message.
 */
package com.ih.app.btsdlsvc.utility;

class DelayedActivityStackPrint implements Runnable {

    final String message;

    DelayedActivityStackPrint(String message) {
        this.message = message;
    }

    @Override
    public void run() {
        ActivityStack._printActivityStack("After 2s " + message);
    }
}
