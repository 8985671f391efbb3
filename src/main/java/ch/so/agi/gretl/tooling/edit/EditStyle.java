/*
 * Holds the indent and quote text that planned edits write into sources.
 */
package ch.so.agi.gretl.tooling.edit;

public record EditStyle(String indent,String quote){
    public static EditStyle defaults(){return new EditStyle("    ","'");}
}
