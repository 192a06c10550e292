/*
 * Serves a body either from a file on disk or from an in-memory byte array, such as an uploaded
 * form part. When the buffer is set it takes precedence for size and stream. saveAs copies the
 * current body to disk and then switches the object over to the written file.
 */
package jp.or.elneren.iis;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final
class FileContent extends iContent {
    public FileContent(File file){ this.file=file; filename=file.getName(); }
    /**
     * An explicit type (from an upload's Content-Type) wins; otherwise the type is looked up from
     * the file.
     */
    public final String getContentType(){
	if(type!=null)
	    return type;
	return iSystem.getContentType(file);
    }
    public final int getSize(){
	if(buffer!=null)
	    return buffer.length;
	// Files over Integer.MAX_VALUE bytes wrap to a wrong size in this int cast.
	return (int)file.length();
    }
    public final InputStream getInputStream() throws IOException {
	if(buffer!=null)
	    return new ByteArrayInputStream(buffer);
	return new BufferedInputStream(new FileInputStream(file));
    }
    protected File file=null;

    protected String filename=null;
    protected String type=null;
    protected byte[] buffer=null;
    public FileContent(String filename,String type,byte[] buffer){
	this.filename=filename;
	this.type=type;
	this.buffer=buffer;
    }
    public void saveAs(File newfile) throws IOException{
	// When saving into a directory, the stored filename is used, so an upload named a.txt saved to
	// /tmp lands at /tmp/a.txt.
	if(newfile.isDirectory()){
	    newfile=new File(newfile,filename);
	}
	try(BufferedOutputStream out=
	    new BufferedOutputStream(new FileOutputStream(newfile));
	    InputStream in=getInputStream()){
	byte[] buf=new byte[1024];
	int len;
	while((len=in.read(buf))==buf.length) out.write(buf);
	if(len>0) out.write(buf,0,len);
	}
	// After saving, the content reads from the new file, and the memory buffer is released.
	file=newfile;
	buffer=null;
    }
    public final String toString(){
	return filename+" [type="+getContentType()+", size="+getSize()+"]";
    }
}
