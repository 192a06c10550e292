/*
 * IOException raised when a request body ends before CONTENT_LENGTH bytes arrive, with message
 * "read/expected", e.g. "12/40".
 */
package jp.or.elneren.iis;

import java.io.IOException;

class InterruptedException extends IOException {
    public InterruptedException(int size,int len){
	super(""+size+"/"+len);
    }
}
