/*
 * Converts between zero-based line and character positions and UTF-16 offsets within one text, and
 * gives a lowercase hex SHA-256 of its UTF-8 bytes.
 */
package ch.so.agi.gretl.tooling.source;

import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.HexFormat;

/** The text of one source, with line and offset conversion. */
public record SourceText(String text){
    /**
     * Lines end at \n with a trailing \r left out, and the character is clamped to the line end:
     * in "ab\r\ncd", (0,5) gives 2 and (1,1) gives 5. A line past the last one or a negative value
     * throws.
     */
    public int offset(TextPosition position){
        int start=0;
        for(int line=0;line<position.line();line++){
            int next=text.indexOf('\n',start);
            if(next<0) throw new IllegalArgumentException("POSITION_OUT_OF_RANGE");
            start=next+1;
        }
        if(position.line()<0||position.character()<0) throw new IllegalArgumentException("POSITION_OUT_OF_RANGE");
        int end=text.indexOf('\n',start);if(end<0) end=text.length();
        if(end>start&&text.charAt(end-1)=='\r') end--;
        return Math.min(start+position.character(),end);
    }
    public TextPosition position(int offset){
        int line=0,start=0,bound=Math.max(0,Math.min(offset,text.length()));
        for(int i=text.indexOf('\n');i>=0&&i<bound;i=text.indexOf('\n',i+1)){line++;start=i+1;}
        return new TextPosition(line,bound-start);
    }
    public String sha256(){
        try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));}
        catch(NoSuchAlgorithmException e){throw new IllegalStateException("INTERNAL_ERROR",e);}
    }
}
