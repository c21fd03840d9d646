/*
 * Holds only a nested callback interface whose doWhile method returns a boolean.
 */
package com.ih.app.btsdlsvc.utility;

public class ThreadHelper {

    public interface WaitWhileListener {
        public boolean doWhile();
    }

}
