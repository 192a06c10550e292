/*
 * Builds an HTML page in memory: the constructor writes the head, callers print body lines, and
 * close appends </html>. getSize and getInputStream close the page first, so once sizing or
 * sending begins the page is final. Later prints are silently dropped. error builds a complete
 * status page whose status line is the given code.
 */
package jp.or.elneren.iis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

public class HTMLContent extends iContent {
    public HTMLContent(String title){ this(title,null); }
    public HTMLContent(String title,String cssfile){
	bOut=new ByteArrayOutputStream();
	hOut=new PrintStream(bOut,true);
	hOut.println("<html>");
	hOut.println("<head>");
	// Title and stylesheet path are inserted raw, so callers escape any client-supplied text
	// first.
	hOut.println("<title>"+title+"</title>");
	if(cssfile!=null) hOut.println("<link rel=\"stylesheet\" href=\""+cssfile+"\"/>");
	hOut.println("</head>");
    }
    private ByteArrayOutputStream bOut;
    private PrintStream hOut; private boolean opened=true;
    /**
     * Once closed, print calls do nothing rather than throwing.
     */
    public void println(Object obj){ if(opened) hOut.println(obj); }
    public void print(Object obj){ if(opened) hOut.print(obj); }
    public void println(){ if(opened) hOut.println(); }
    public void printException(Exception e){
	if(opened){
	    hOut.println("<pre>");
	    e.printStackTrace(hOut);
	    hOut.println("</pre>");
	}
    }
    /**
     * Calling close again would append a second </html> to the closed PrintStream, so getSize and
     * getInputStream guard it with the opened flag.
     */
    public void close(){ hOut.println("</html>"); hOut.close(); opened=false; }

    String status="200 OK";
    public final void setStatus(String status){ this.status=status; }
    public final String getStatus(){ return status; }

    public final String getContentType(){ return "text/html"; }
    /**
     * Closing before measuring makes Content-Length include the closing tag that getInputStream
     * will send.
     */
    public final int getSize(){ if(opened) close(); return bOut.size(); }
    public final InputStream getInputStream(){
	if(opened) close();
	return new ByteArrayInputStream(bOut.toByteArray());
    }
    /**
     * The code doubles as title, heading and HTTP status, e.g. "404 NotFound" gives "HTTP/1.1 404
     * NotFound".
     */
    public static HTMLContent error(String code){
	HTMLContent html=new HTMLContent(code);
	html.setStatus(code);
	html.println("<body>");
	html.println("<h2>"+code+"</h2>");
	html.println("<hr/>");
	html.println("<i>"+iSystem.getServerName()+"</i>");
	html.println("</body>");
	html.close();
	return html;
    }
}
