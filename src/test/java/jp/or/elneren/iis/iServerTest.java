package jp.or.elneren.iis;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class iServerTest {
    static File root; static int port;

    @BeforeClass public static void start() throws Exception {
	root=Files.createTempDirectory("iserver").toFile();
	write("htdocs/a.txt","hello");
	write("htdocs/dir/index.html","<p>index</p>");
	write("htdocs/list/f.txt","x");
	write("htdocs/list/a b#c?.txt","odd");
	new File(root,"htdocs/list/sub").mkdirs();
	write("htdocs/dir.v2/readme","no dot");
	write("htdocs/INDEX.HTML","<p>upper</p>");
	write("htdocs/b.own","own");
	write("htdocs/c.json","{}");
	write("secret.txt","secret");
	write("etc/mime.txt","# own types\ntext/x-own OWN\napplication/x-mine json\n");
	iSystem.rootDirectory=root;
	iSystem.initialize();
	ServerSocket s=new ServerSocket(0); port=s.getLocalPort(); s.close();
	new iServer(port);
    }
    static void write(String name,String text) throws Exception {
	File f=new File(root,name); f.getParentFile().mkdirs();
	Files.write(f.toPath(),text.getBytes("UTF-8"));
    }
    static String http(String request) throws Exception {
	return http(request.getBytes("ISO-8859-1"));
    }
    static String http(byte[] request) throws Exception {
	Socket s=new Socket("127.0.0.1",port);
	s.getOutputStream().write(request);
	String res=new String(s.getInputStream().readAllBytes(),"UTF-8");
	s.close();
	return res;
    }
    static String get(String path) throws Exception {
	return http("GET "+path+" HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
    }

    @Test public void busyPort() throws Exception {
	ByteArrayOutputStream err=new ByteArrayOutputStream(); PrintStream old=System.err;
	System.setErr(new PrintStream(err,true));
	try{ new iServer(port); } finally{ System.setErr(old); }
	assertTrue(err.toString().contains("BindException"));
    }
    @Test public void staticFile() throws Exception {
	String res=get("/a.txt");
	assertTrue(res.startsWith("HTTP/1.1 200 OK\r\n"));
	assertTrue(res.contains("Content-Length: 5\r\n"));
	assertTrue(res.contains("Content-Type: text/plain\r\n"));
	assertTrue(res.endsWith("\r\n\r\nhello"));
    }
    @Test public void ownMimeTypes() throws Exception {
	assertTrue(get("/b.own").contains("Content-Type: text/x-own\r\n"));
	assertTrue(get("/c.json").contains("Content-Type: application/x-mine\r\n"));
    }
    @Test public void contentTypeRules() throws Exception {
	assertEquals("text/plain",new FileContent(new File(root,"htdocs/dir.v2/readme")).getContentType());
	assertEquals("text/html",new FileContent(new File(root,"htdocs/INDEX.HTML")).getContentType());
	assertEquals("application/octet-stream",iSystem.getContentType("d.zzz"));
    }
    @Test public void folder() throws Exception {
	assertTrue(get("/dir/").endsWith("<p>index</p>"));
	Calendar c=Calendar.getInstance(); c.set(2026,0,2,19,30,5);
	new File(root,"htdocs/list/f.txt").setLastModified(c.getTimeInMillis());
	String res=get("/list/");
	assertTrue(res.startsWith("HTTP/1.1 200 OK\r\n"));
	assertTrue(res.contains("<a href=\"f.txt\">f.txt</a></td>\n<td align=\"right\">1 KB</td>\n<td>2026/01/02 19:30:05</td>"));
	assertTrue(res.contains("<a href=\"sub/\">sub/</a>"));
	assertTrue(get("/list").contains("<a href=\"list/a%20b%23c%3F.txt\">a b#c?.txt</a>"));
	assertTrue(get("/list/a%20b%23c%3F.txt").endsWith("odd"));
    }
    @Test public void notFoundAndNoEscape() throws Exception {
	String res=get("/missing.txt");
	assertTrue(res.startsWith("HTTP/1.1 404 NotFound\r\n"));
	assertTrue(res.contains("<h2>404 NotFound</h2>"));
	assertTrue(get("/../secret.txt").startsWith("HTTP/1.1 404 NotFound\r\n"));
	assertTrue(get("/list/./../a.txt").endsWith("hello"));
    }
    @Test public void head() throws Exception {
	String res=http("HEAD /a.txt HTTP/1.1\r\n\r\n");
	assertTrue(res.startsWith("HTTP/1.1 200 OK\r\n"));
	assertTrue(res.contains("Content-Length: 5\r\n"));
	assertTrue(res.endsWith("Content-Type: text/plain\r\n\r\n"));
	res=http("HEAD /ProgramFiles/x HTTP/1.1\r\n\r\n");
	assertTrue(res.contains("Content-Length: "));
	assertTrue(res.endsWith("Content-Type: text/html\r\n\r\n"));
    }
    @Test public void cgiTestPage() throws Exception {
	String res=http("GET /ProgramFiles/x%3Fy?q=1%26r HTTP/1.1\r\nX-Test: yes\r\n\r\n");
	assertTrue(res.startsWith("HTTP/1.1 200 OK\r\n"));
	assertTrue(res.contains("<tt>REQUEST_METHOD</tt>: <small>GET</small>"));
	assertTrue(res.contains("<tt>PATH_INFO</tt>: <small>/ProgramFiles/x?y</small>"));
	assertTrue(res.contains("<tt>QUERY_STRING</tt>: <small>q=1%26r</small>"));
	assertTrue(res.contains("<tt>HTTP_X_TEST</tt>: <small>yes</small>"));
	assertTrue(res.contains("<tt>REMOTE_ADDR</tt>: <small>127.0.0.1</small>"));
	assertTrue(res.contains("<tt>SERVER_PORT</tt>: <small>"+port+"</small>"));
	assertTrue(new String(new HTMLContent("t").getInputStream().readAllBytes()).trim().endsWith("</html>"));
    }
    @Test public void formPost() throws Exception {
	String body="a=1&b=x%20y&a=2&c=x%26d%3De";
	String res=http("POST /ProgramFiles/f HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded; charset=UTF-8\r\n"
			+"Content-Length: "+body.length()+"\r\n\r\n"+body);
	assertTrue(res.contains("<tt>a</tt>: <small>[1, 2]</small>"));
	assertTrue(res.contains("<tt>b</tt>: <small>x y</small>"));
	assertTrue(res.contains("<tt>c</tt>: <small>x&amp;d=e</small>"));
    }

    static final byte[] DATA="line1\r\n--\r\n\u00ff\u0000end\r\n".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    static byte[] multipart(String boundary) throws Exception {
	ByteArrayOutputStream b=new ByteArrayOutputStream();
	String d="--"+boundary+"\r\nContent-Disposition: form-data; ";
	b.write((d+"name=\"f1\"\r\n\r\nval1\r\n"
		 +d+"name=\"up\"; filename=\"up.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
	b.write(DATA);
	b.write(("\r\n"+d+"name=\"none\"; filename=\"\"\r\nContent-Type: application/octet-stream\r\n\r\n\r\n"
		 +"--"+boundary+"--\r\n").getBytes("UTF-8"));
	return b.toByteArray();
    }
    @Test public void fileUpload() throws Exception {
	byte[] body=multipart("XyZ");
	ByteArrayOutputStream req=new ByteArrayOutputStream();
	req.write(("POST /ProgramFiles/u HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XyZ\r\n"
		   +"Content-Length: "+body.length+"\r\n\r\n").getBytes("UTF-8"));
	req.write(body);
	String res=http(req.toByteArray());
	assertTrue(res.contains("<tt>f1</tt>: <small>val1</small>"));
	assertTrue(res.contains("<tt>up</tt>: <small>up.bin [type=application/octet-stream, size="+DATA.length+"]</small>"));
	assertFalse(res.contains("<tt>none</tt>"));
    }
    @Test public void saveUpload() throws Exception {
	final HashMap saved=new HashMap();
	iCGIProgram p=new iCGIProgram(){
	    public void execute(HashMap params){ saved.putAll(params); super.execute(params); }
	};
	byte[] body=multipart("b0");
	HashMap env=new HashMap();
	env.put("REQUEST_METHOD","POST");
	env.put("CONTENT_TYPE","multipart/form-data; boundary=b0");
	env.put("CONTENT_LENGTH",""+body.length);
	ServerSocket ss=new ServerSocket(0);
	Socket c=new Socket("127.0.0.1",ss.getLocalPort()); Socket s=ss.accept();
	c.getOutputStream().write(body);
	p.init(s,env); p.run();
	c.close(); ss.close();
	FileContent up=(FileContent)saved.get("up");
	File dir=new File(root,"saved"); dir.mkdirs();
	up.saveAs(dir);
	assertArrayEquals(DATA,Files.readAllBytes(new File(dir,"up.bin").toPath()));
	byte[] big=new byte[2500];
	for(int i=0;i<big.length;i++) big[i]=(byte)i;
	File to=new File(dir,"big.dat");
	new FileContent("x.dat","application/octet-stream",big).saveAs(to);
	assertArrayEquals(big,Files.readAllBytes(to.toPath()));
    }
}
