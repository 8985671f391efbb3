/*
 * States whether an edit is allowed, with coded reasons when it is not; refused uses its code as
 * the message as well.
 */
package ch.so.agi.gretl.tooling.edit;

import java.util.List;

public record EditCapability(State state,List<Reason> reasons){
    public enum State {ALLOWED,NOT_ALLOWED}
    public record Reason(String code,String message){}
    public static EditCapability allowed(){return new EditCapability(State.ALLOWED,List.of());}
    public static EditCapability refused(String code){return new EditCapability(State.NOT_ALLOWED,List.of(new Reason(code,code)));}
}
