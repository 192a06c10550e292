/*
 * Answers non-CGI requests by mapping PATH_INFO to a file under the document root. It sends the
 * file, the directory's index.html, a generated HTML listing, or a 403/404 page. The result is
 * built as iContent and written to the socket with HTTP headers. A HEAD request gets the same
 * headers without a body.
 */
package jp.or.elneren.iis;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final
class FileExplorer extends iProgram {
    /**
     * Accepts every request environment.
     */
    public static final boolean canLaunch(HashMap env){ return true; }
    public static final String getName(){ return "iServer.FileExplorer"; }
    public final void run() throws IOException {
	String path=getEnv("PATH_INFO");
	// A null file means the document root mapping refused the path, answered with 403 instead of
	// 404.
	File file=iSystem.getDocumentFile(path);
	iContent result=null;
	if(file==null){
	    result=HTMLContent.error("403 Forbidden");
	} else if(file.exists() && file.canRead()){
	    if(file.isFile())
		result=new FileContent(file);
	    else if(file.isDirectory()){
		// A readable index.html is served in place of the generated listing.
		File indexFile=new File(file,"index.html");
		if(indexFile.exists() && indexFile.canRead())
		    result=new FileContent(indexFile);
		else
		    result=getFileList(file);
	    }
	    else result=HTMLContent.error("403 Forbidden");
	} else {
	    result=HTMLContent.error("404 NotFound");
	}
	if(equalsEnv("REQUEST_METHOD","HEAD"))
	    result.setHead(true);
	result.writeTo(getOutputStream());
    }
    private final HTMLContent getFileList(File file){
	// The page title is the full request URL, escaped because it echoes the client's Host header
	// and path.
	HTMLContent html=new HTMLContent(escape("http://"+getEnv("HTTP_HOST")+getEnv("PATH_INFO")));
	html.println("<body>");
	html.println("<h1> フォルダの一覧 "+escape(getEnv("PATH_INFO"))+"</h1>");
	html.println("<p></p>");
	html.println("<table width=\"100%\">");
	html.println("<tr>");
	html.println("<td><b>ファイル名</b></td><td align=\"right\"><b>サイズ</b></td><td><b>最終更新日</b></td>");
	html.println("</tr>");
	String base=getEnv("PATH_INFO");
	// Links must resolve relative to the request URL. For "/docs/" a bare name resolves inside
	// docs. For "/docs" the browser's base is "/", so "docs/" is prefixed and "a b.txt" becomes
	// "docs/a%20b.txt".
	base=base.endsWith("/")?"":encode(base.substring(base.lastIndexOf('/')+1))+"/";
	File[] ls=file.listFiles();
	for(int i=0;i<ls.length;i++){
	    File f=ls[i];
	    String fname=f.getName();
	    String href=base+encode(fname);
	    if(f.isDirectory()){
		// Directories get a trailing slash in both label and link, so following the link yields
		// the slash form of base.
		fname=fname+'/'; href=href+'/'; }
	    html.println("<tr>");
	    html.println("<td><a href=\""+href+"\">"+escape(fname)+"</a></td>");
	    // The size rounds up by one whole KB, so 0 bytes shows "1 KB" and 1024 bytes shows "2 KB".
	    String size=""+(f.length()/1024+1)+" KB";
	    html.println("<td align=\"right\">"+size+"</td>");
	    html.println("<td>"+getTimeStamp(f.lastModified())+"</td>");
	    html.println("</tr>");
	}
	html.println("</table>");
	html.println("<hr/>");
	html.println("<i>"+getName()+"</i>");
	html.println("</body>");
	html.close();
	return html;
    }
    /**
     * The pattern is shared by all listings, e.g. 2024/01/05 13:07:09 in the JVM's default time
     * zone.
     */
    public static final SimpleDateFormat DateFormatter=
	new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.US);
    public final String getTimeStamp(long l){
	return DateFormatter.format(new Date(l));
    }
    // Encodes a path segment for a link
    private static String encode(String s){ return URLEncoder.encode(s).replace("+","%20"); }
    // Escapes text for HTML output
    private static String escape(String s){
	// URLEncoder turns spaces into '+', which in a path means a literal plus, so the encode helper
	// above swaps them for %20. This helper also covers the single quote, unlike the CGI one.
	StringBuffer sb=new StringBuffer();
	for(int i=0;i<s.length();i++){
	    char c=s.charAt(i);
	    if(c=='<') sb.append("&lt;");
	    else if(c=='>') sb.append("&gt;");
	    else if(c=='&') sb.append("&amp;");
	    else if(c=='"') sb.append("&quot;");
	    else if(c=='\'') sb.append("&#39;");
	    else sb.append(c);
	}
	return sb.toString();
    }
}
