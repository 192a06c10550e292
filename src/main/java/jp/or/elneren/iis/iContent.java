/*
 * Base of every response body: subclasses give size, type and a stream, and writeTo frames them as
 * an HTTP/1.1 response. The headers disable caching and close the connection. The body is left out
 * when setHead(true) marks a HEAD request.
 */
package jp.or.elneren.iis;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public abstract
class iContent {
    public String getStatus(){ return "200 OK"; }
    public String getContentType(){ return "application/octet-stream"; }
    public abstract int getSize();
    public abstract InputStream getInputStream() throws IOException;

    /**
     * The connection closes after each response, so Content-Length is the only framing the client
     * gets.
     */
    public final void writeTo(OutputStream out) throws IOException {
	PrintStream res=new PrintStream(out);
	res.print("HTTP/1.1 "+getStatus()+"\r\n");
	res.print("Date: "+iSystem.getTimeStamp()+"\r\n");
	res.print("Server: "+iSystem.getServerName()+"\r\n");
	res.print("Cache-Control: no-cache\r\n");
	res.print("Pragma: no-cache\r\n");
	// Content-Length is omitted for an empty body; with Connection: close the client reads until
	// the socket closes.
	if(getSize()>0){
	    res.print("Content-Length: "+getSize()+"\r\n");
	}
	res.print("Connection: close\r\n");
	res.print("Content-Type: "+getContentType()+"\r\n");
	res.print("\r\n");
	if(!isHead()){
	    // Content body
	    InputStream in=getInputStream();
	    byte[] buf=new byte[1024];
	    int len;
	    while((len=in.read(buf))==buf.length) res.write(buf);
	    if(len>0) res.write(buf,0,len);
	    in.close();
	}
	// Closing the PrintStream also closes the socket's output stream.
	res.close();
    }
    private boolean head=false;
    public final void setHead(boolean head){ this.head=head; }
    public final boolean isHead(){ return head; }
}
