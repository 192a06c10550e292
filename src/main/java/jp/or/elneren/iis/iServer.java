/*
 * Starts the server: main parses --root, --port and --debug, initialises iSystem, and opens a
 * listening socket on a background thread. Each accepted connection is handed to a new iSession
 * thread. Any bad option prints usage and exits.
 */
package jp.or.elneren.iis;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/* Server class */

public final
class iServer extends Thread {
    public static void main(String[] args){
	int port=80;
	// A value-taking option given last makes it.next() throw, which the catch below turns into the
	// usage message.
	ArrayIterator it=new ArrayIterator(args);
	try{
	while(it.hasNext()){
	    String p=(String)it.next();
	    if(p.equals("--root")){ iSystem.rootDirectory=new File((String)it.next());
				    // A --root that is not an existing directory stops the program with usage.
				    if(!iSystem.rootDirectory.isDirectory()) usage();
				  }
	    else if(p.equals("--port")){ port=new Integer((String)it.next()).intValue(); }
	    else if(p.equals("-d") || p.equals("--debug")){ iSystem.DEBUG=true; }
	    else usage();
	}
	} catch(Exception e){ usage(); }
	// Runs after options are parsed so that a --root or --debug setting is already in place.
	iSystem.initialize();
	new iServer(port);
    }
    public final static void usage(){
	System.out.println("Usage: iServer [options]");
	System.out.println("  option:");
	System.out.println("       --root [dir] : root directory");
	System.out.println("       --port [num] : port number");
        System.out.println("       -d --debug   : debug mode");
        System.out.println("       -h help");
	// Exits with status 0 even for invalid options.
	System.exit(0);
    }
    public iServer(int port){
        super(null,null,"iServer");
	try {
	    // If binding fails (port in use or not permitted), the error is printed, the accept thread
	    // never starts, and main returns with nothing listening.
	    server=new ServerSocket(port);
	    start();
	    System.out.println(iSystem.getServerName()+" (port = "+port+") ready.");
	} catch (IOException e){ System.err.println(e); }
    }
    /**
     * Loops forever; an accept failure is logged and the next connection is awaited.
     */
    public void run(){
	while(true){
	    try{
		Socket socket=server.accept();
		// Each connection runs in its own thread, which closes the socket itself.
		new iSession(socket);
	    } catch(Exception e){System.err.println(e); e.printStackTrace();}
	}
    }
    private ServerSocket server;
}
