/*
 * Base class for request handlers. iSession calls init with the socket and the parsed environment,
 * then run. Subclasses read the request body through getInputStream and write a complete HTTP
 * response to getOutputStream. The environment map is shared with the session and holds CGI-style
 * keys such as PATH_INFO and REQUEST_METHOD.
 */
package jp.or.elneren.iis;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

public abstract
class iProgram {
    /**
     * Static, so a subclass's own getName hides it rather than overriding it; calls compiled
     * against iProgram return "(iProgram)".
     */
    public static String getName(){ return "(iProgram)"; }

    private HashMap env;
    private InputStream iIn; private OutputStream iOut;
    /**
     * Must be called before any env or stream accessor, which would otherwise hit null fields.
     */
    protected final void init(Socket socket,HashMap env) throws IOException {
	iIn=socket.getInputStream();
	iOut=socket.getOutputStream();
	this.env=env;
    }
    protected final void setEnv(String key,String value){
	// Null keys or values are ignored, so getEnv never finds a stored null.
	if(key==null || value==null) return;
	env.put(key,value);
    }
    protected final String getEnv(String key){
	String v=(String)env.get(key);
	// A missing key reads as "", so callers can use string methods without null checks.
	if(v==null) return "";
	return v;
    }
    protected final boolean equalsEnv(String key,String value){
	String v=(String)env.get(key);
	if(v==null) return false;
	return v.equals(value);
    }
    protected final Iterator listEnv(){ return env.keySet().iterator(); }
    protected InputStream getInputStream(){ return iIn; }
    protected OutputStream getOutputStream(){ return iOut; }
    
    protected abstract void run() throws IOException;
}
