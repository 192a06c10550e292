/*
 * Runs a CGI-style program for paths under /ProgramFiles/. The form body of a POST is decoded into
 * params, execute builds the response, and it is written with HTTP headers. URL-encoded bodies go
 * through parseParams. Multipart bodies are split into CRLF-terminated lines, grouped into parts
 * at boundary lines, and stored as strings or FileContent uploads. The default execute shows the
 * environment and form data; subclasses override it and must call setContent.
 */
package jp.or.elneren.iis;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public
class iCGIProgram extends iProgram {
    /**
     * The body must be parsed before execute so params is filled, and content is fetched after
     * execute because execute sets it.
     */
    public final void run() throws IOException {
	parseHTTPBody(getInputStream());
	execute(params);
	iContent content=getContent();
	if(equalsEnv("REQUEST_METHOD","HEAD"))
	    content.setHead(true);
	content.writeTo(getOutputStream());
    }

    /**
     * Each value is a String, a Vector of Strings for repeated names, or a FileContent for an
     * uploaded file.
     */
    private HashMap params=new HashMap();
    private iContent content;

    /**
     * Repeated names accumulate in arrival order: "a=1&a=2&a=3" gives a Vector [1, 2, 3].
     */
    private void setParam(String name,String value){
	Object obj=params.get(name);
	if(obj==null){
	    params.put(name,value);
	}
	else if(obj instanceof String){
	    Vector v=new Vector();
	    v.add(obj);
	    v.add(value);
	    params.put(name,v);
	}
	else if(obj instanceof Vector){
	    Vector v=(Vector)obj;
	    v.add(value);
	}
    }
    private void setParam(String name,String file,String type,byte[] value){
	// A file field submitted with no file chosen has an empty filename and is not stored; a later
	// upload with the same name replaces an earlier one.
	if(file.equals("")) return;
	params.put(name,new FileContent(file,type,value));
    }

    private final void parseHTTPBody(InputStream in) throws IOException {
	if(equalsEnv("REQUEST_METHOD","POST")){
	    String type=getEnv("CONTENT_TYPE");
	    // startsWith tolerates parameters such as "; charset=UTF-8" after the media type.
	    if(type.startsWith("application/x-www-form-urlencoded")){
		parseFormURLEncode(in);
	    }
	    else if(type.startsWith("multipart/form-data")){
		iSystem.print("| "+type);
		// The boundary parameter is stripped from CONTENT_TYPE, so the environment shows only the
		// media type.
		setEnv("CONTENT_TYPE","multipart/form-data");
		// Everything after "boundary=" (9 characters) is taken, so "multipart/form-data;
		// boundary=XYZ" gives "XYZ".
		String boundary=type.substring(type.indexOf("boundary=")+9);
		parseFormMIMEEncode(in,boundary.getBytes());
	    }
	    else
		System.out.println("iCGIProgram.parseHTTPBody: "+type);
	}
    }
    private final void parseFormURLEncode(InputStream in) throws IOException {
	// Exactly CONTENT_LENGTH bytes are read. A missing header makes Integer.valueOf throw
	// NumberFormatException, and an early end of stream throws InterruptedException. Bytes are
	// widened to chars one by one, so the query is treated as single-byte text before decoding.
	int len=Integer.valueOf( getEnv("CONTENT_LENGTH") ).intValue();
	StringBuffer sb=new StringBuffer();
	for(int i=0;i<len;i++){
	    int ch=in.read();
	    if(ch==-1) throw new InterruptedException(i,len);
	    sb.append((char)ch);
	}
	iSystem.println("|"+sb.toString());
	parseParams(sb.toString());
    }
    /** クエリー文字列などを解析し、Request の各値をセットします。**/
    protected void parseParams(String query){
	StringTokenizer st1=new StringTokenizer(query,"&");
	while(st1.hasMoreTokens()){
	    String pair=st1.nextToken();
	    // A pair with no '=' is dropped. StringTokenizer skips empty tokens, so "a=" gives value
	    // "" and "a=b=c" keeps only "b".
	    if(pair.indexOf("=")==-1) continue;
	    StringTokenizer st2=new StringTokenizer(pair,"=");
	    String name=st2.nextToken();
	    String value=st2.hasMoreTokens()?st2.nextToken():"";
	    setParam(URLDecoder.decode(name),URLDecoder.decode(value));
	}
    }
    /**
     * The body is read fully, then cut after every CR LF into lines that keep their line ending.
     * Boundary lines flush the previous part's collected lines as its value, then the following
     * header lines up to a blank line set name, file and type for the next part.
     */
    private final void parseFormMIMEEncode(InputStream in,byte[] boundary) throws IOException {
	int len=Integer.valueOf( getEnv("CONTENT_LENGTH") ).intValue();
	Vector v=new Vector();
	ByteArrayOutputStream buf=new ByteArrayOutputStream();
	int prev=0;
	for(int i=0;i<len;i++){
	    int ch=in.read();
	    if(ch==-1) throw new InterruptedException(i,len);
	    buf.write(ch);
	    // The CR LF stays in each line, so binary file data is rebuilt byte for byte when lines
	    // are rejoined.
	    if(prev==0x0d && ch==0x0a){
		v.add(buf.toByteArray());
		buf.reset();
	    }
	    prev=ch;
	}
	buf.reset();
	Iterator it=v.iterator();
	String name=null;
	String file=null;
	String type=null;
	while(it.hasNext()){
	    byte[] b=(byte[])it.next();
	    // A boundary line begins with "--" and then the boundary bytes.
	    if(b[0]==0x2d && b[1]==0x2d && match(boundary,b)){
		// The last two bytes are the CR LF that belongs to the boundary line, not to the value, so
		// they are cut; Math.max keeps an empty part from going negative.
		byte[] data=Arrays.copyOf(buf.toByteArray(),Math.max(buf.size()-2,0));
		// name is still null for the preamble before the first boundary, so that text is
		// discarded.
		if(name!=null){
		    if(file==null)
			setParam(name,new String(data));
		    else
			setParam(name,file,type,data);
		}
		buf.reset();
		iSystem.print("| "+new String(b));
		name=null; file=null; type=null;
		while(it.hasNext()){
		    String line=new String((byte[])it.next());
		    iSystem.print("| "+line);
		    // The blank CR LF line ends the part headers; the following lines are the part's data.
		    if(line.equals("\r\n")) break;
		    StringTokenizer st=new StringTokenizer(line,":");
		    String tname=st.nextToken().trim().toUpperCase();
		    if(tname.equals("CONTENT-DISPOSITION")){
			// The uppercase header name has the same length as the original, so substring leaves
			// ": form-data; name=..." to split on ';'.
			st=new StringTokenizer( line.substring(tname.length()) ,";");
			while(st.hasMoreTokens()){
			    String tvalue=st.nextToken();
			    if(tvalue.indexOf("=")==-1) continue;
			    StringTokenizer st1=new StringTokenizer(tvalue,"=");
			    String n1=st1.nextToken().trim();
			    // Quotes become spaces and are trimmed away, so "\"f1\"" becomes f1.
			    String v1=st1.nextToken().replace('"',' ').trim();
			    if(n1.equals("name")) name=v1;
			    // getName drops any client-side directory, so "C:\dir\a.txt" sent by some browsers
			    // becomes a plain file name on a Windows host.
			    if(n1.equals("filename")) file=new File(v1).getName();
			}
		    }
		    else if(tname.equals("CONTENT-TYPE")){
			type=st.nextToken().trim();
		    }
		}
	    }
	    else {
		// Non-boundary lines collect, with their CR LF, as data of the current part.
		buf.write(b);
	    }
	}
	buf.close();
    }
    /**
     * Compares the boundary against b starting after the leading "--".
     */
    private final boolean match(byte[] b1,byte[] b2){
	for(int i=0;i<b1.length;i++)
	    if(b1[i]!=b2[i+2]) return false;
	return true;
    }
    /**
     * Default program: a test page listing the environment and form data. Overriding programs set
     * their own content.
     */
    public void execute(HashMap params){
	HTMLContent html=new HTMLContent("CGI テスト");
	// getName here is iProgram's static method, so the heading shows "(iProgram)".
	html.println("<h2> CGI プログラム: "+getName()+"の動作テスト </h2>");
	dmsg(html);
	html.close();
	setContent(html);
    }
    public final void dmsg(HTMLContent html){
	html.println("<hr/>");
	html.println("<h3> 環境変数 </h3>");
	html.println("<ul>");
	Iterator it=listEnv();
	while(it.hasNext()){
	    String k=(String)it.next();
	    html.println("<li><tt>"+escape(k)+"</tt>: <small>"+escape(getEnv(k))+"</small></li>");
	}
	html.println("</ul>");
	html.println("<hr/>");
	html.println("<h3> フォームデータ </h3>");
	html.println("<ul>");
	it=params.keySet().iterator();
	while(it.hasNext()){
	    String k=(String)it.next();
	    Object v=params.get(k);
	    html.println("<li><tt>"+escape(k)+"</tt>: <small>"+escape(v)+"</small></li>");
	}
	html.println("</ul>");
	html.println("<hr/>");
    }
    // Escapes text for HTML output
    private static String escape(Object obj){
	// String.valueOf renders a Vector as "[a, b]" and a FileContent through its toString, so
	// uploads show name, type and size.
	String s=String.valueOf(obj);
	StringBuffer sb=new StringBuffer();
	for(int i=0;i<s.length();i++){
	    char c=s.charAt(i);
	    if(c=='<') sb.append("&lt;");
	    else if(c=='>') sb.append("&gt;");
	    else if(c=='&') sb.append("&amp;");
	    else if(c=='"') sb.append("&quot;");
	    else sb.append(c);
	}
	return sb.toString();
    }
    public final void setContent(iContent content){ this.content=content; }
    public final iContent getContent(){
	// If execute never called setContent, the client gets a 501 page.
	if(content==null) return HTMLContent.error("501 Not Implemented");
	return content;
    }
}
