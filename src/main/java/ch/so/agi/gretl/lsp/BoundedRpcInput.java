/*
 * Wraps the LSP input stream and watches every byte passing through either read method to enforce
 * limits on the base protocol framing. Header bytes collect into a line until a newline, then
 * header checks Content-Length; an empty line switches to counting down body bytes, after which
 * header tracking resumes.
 */
package ch.so.agi.gretl.lsp;

import java.io.*;

/** The LSP input; a header line over 8 KiB or a Content-Length over 16 MiB fails the read. */
public final class BoundedRpcInput extends FilterInputStream {
    private final StringBuilder line=new StringBuilder();private long length=-1,body;
    public BoundedRpcInput(InputStream in){super(in);}
    public int read() throws IOException {int b=in.read();if(b>=0) track(b);return b;}
    public int read(byte[] b,int off,int len) throws IOException {
        int n=in.read(b,off,len);for(int i=0;i<n;i++) track(b[off+i] & 255);return n;
    }
    private void track(int b) throws IOException {
        // Each byte counts as one char and carriage returns are dropped; body bytes are only
        // counted, never buffered.
        if(body>0) body--;else if(b=='\n') header();else if(b!='\r' &&line.append((char) b).length()>8192) throw new IOException("RPC_MESSAGE_LIMIT");
    }
    private void header() throws IOException {
        var s=line.toString();int i=s.indexOf(':');line.setLength(0);
        if(s.isEmpty()){body=Math.max(length,0);length=-1;}
        else if(i>=0&&s.substring(0,i).trim().equals("Content-Length")){
            try{length=Long.parseLong(s.substring(i+1).trim());}catch(NumberFormatException e){}
            // 16<<20 is 16777216 bytes; an unparsable value leaves the previous length in place.
            if(length>16<<20) throw new IOException("RPC_MESSAGE_LIMIT");
        }
    }
}
