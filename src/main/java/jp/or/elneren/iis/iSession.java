/*
 * Handles one connection on its own thread. It records client and server addresses, parses the
 * request line and headers into a CGI-style environment, picks iCGIProgram for /ProgramFiles/
 * paths and FileExplorer otherwise, and runs it. The request body is left unread in the socket
 * stream for the program. The socket is closed in all cases, and errors are only logged.
 */
package jp.or.elneren.iis;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.StringTokenizer;

public final
class iSession extends Thread {
    /**
     * The thread starts inside the constructor, so creating an iSession is enough to serve the
     * connection.
     */
    public iSession(Socket socket){
        super(null,null,"iSession");
	this.socket=socket;
	start();
    }
    private Socket socket;
    private iProgram process=null;
    public void run(){
	try{
	// Get client address
	InetAddress ia=socket.getInetAddress();
	env.put("REMOTE_ADDR",ia.getHostAddress());
	env.put("REMOTE_HOST",ia.getHostName());
	env.put("REMOTE_PORT",""+socket.getPort());
	ia=socket.getLocalAddress();
	// Get server address
	env.put("SERVER_ADDR",ia.getHostAddress());
	env.put("SERVER_HOST",ia.getHostName());
	env.put("SERVER_PORT",""+socket.getLocalPort());
	// Parse request line and headers
	parseHTTPHeader(socket.getInputStream());
	String path=(String)env.get("PATH_INFO");
	// Anything outside /ProgramFiles/ is served as a file from the document root.
	if(path.startsWith("/ProgramFiles/"))
	    process=new iCGIProgram();
	if(process==null)
	    process=new FileExplorer();
	process.init(socket,env);
	process.run();
	process=null;
	} catch(Exception e){ System.err.println(e); }
	finally{ try{ socket.close(); } catch(IOException e){} }
    }
    private HashMap env=new HashMap();
    private void parseHTTPHeader(InputStream in) throws IOException {
	int read; StringBuffer sb=new StringBuffer();
	while( (read=in.read()) != -1 ){
	    // The request line ends at LF; CR bytes are dropped, so CRLF and bare LF both work.
	    if(read==0x0a) break;
	    if(read!=0x0d) sb.append( (char)read );
	}
	String cmd=sb.toString();
	iSystem.println("|"+cmd);
	StringTokenizer st=new StringTokenizer(cmd);
	// An empty request line makes nextToken throw, which run catches before closing the socket.
	env.put("REQUEST_METHOD",st.nextToken());
	if(st.hasMoreTokens()){
	    String path=st.nextToken();
	    int l=path.indexOf("?");
	    // The query is split off before decoding, so an encoded "%3F" in the path stays part of
	    // PATH_INFO; QUERY_STRING stays undecoded.
	    if(l>0){
		env.put("PATH_INFO",URLDecoder.decode(path.substring(0,l)));
		env.put("QUERY_STRING",path.substring(l+1));
	    } else {
		env.put("PATH_INFO",URLDecoder.decode(path));
	    }
	}
	// A request line with no protocol is treated as HTTP/0.9 and no headers are read.
	if(!st.hasMoreTokens()){
	    env.put("SERVER_PROTOCOL","HTTP/0.9");
	    return;
	}
	else
	    env.put("SERVER_PROTOCOL",st.nextToken());
	sb=new StringBuffer();
	int ch;
	while( (ch=in.read()) != -1 ){
	    if(ch==0x0a){
		String head=sb.toString().trim();
		iSystem.println("|"+head);
		// The blank line ends the headers, leaving the stream at the first body byte.
		if(head.equals("")) return;
		int l=head.indexOf(":");
		if(l>0){
		    // Names become CGI style: "Content-Type" → CONTENT_TYPE and "Host" → HTTP_HOST. A
		    // repeated header keeps its last value.
		    String key=head.substring(0,l).trim().toUpperCase().replace('-','_');
		    String value=head.substring(l+1).trim();
		    if(key.startsWith("CONTENT"))
			env.put(key,value);
		    else
			env.put("HTTP_"+key,value);
		}
		sb=new StringBuffer();
	    }
	    if(ch!=0x0d) sb.append((char)ch);
        }
    }
}
