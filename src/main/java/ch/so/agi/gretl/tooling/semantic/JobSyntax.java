/*
 * Parses one job source into a Document of statements, ranges of multi-line lists, block comments
 * and SYNTAX diagnostics. The constructor splits the whole text into tokens up front; parse then
 * reads statements through top, task, value, item, ref and bracket, which share the token list and
 * the cursor pos. A failure throws Fail, and the statement loop of parse or the body loop of task
 * records it and drops the rest of that line. value resets the shared refs list that ref fills, so
 * references are collected per value.
 */
package ch.so.agi.gretl.tooling.semantic;

import ch.so.agi.gretl.language.PlanSemantics.EdgeKind;
import ch.so.agi.gretl.tooling.edit.EditableValue;
import ch.so.agi.gretl.tooling.edit.EditableValue.*;
import ch.so.agi.gretl.tooling.semantic.SemanticModel.*;
import ch.so.agi.gretl.tooling.source.SourceAnchor;
import java.math.*;
import java.net.URI;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Stream;

/** The parser of job sources; a syntax error skips to the next line. */
public final class JobSyntax {
    /**
     * For a string token, the anchor excludes the quotes, while text is the unescaped content.
     */
    public record Name(String text,SourceAnchor anchor){}
    /**
     * field is set only for task.field references; for file, workPath and secret, name is the
     * quoted argument.
     */
    public record Ref(EditableValue value,Name name,Name field){}
    /**
     * anchor spans the value's tokens, and refs lists the references found inside it.
     */
    public record Value(EditableValue value,SourceAnchor anchor,List<Ref> refs){}
    public sealed interface Statement {SourceAnchor anchor();}
    public record Apply(Name path,SourceAnchor anchor) implements Statement {}
    public record Defaults(List<Name> targets,SourceAnchor anchor) implements Statement {}
    public record Parameter(Name name,Map<String,Value> options,SourceAnchor anchor) implements Statement {}
    /**
     * close is the range of the closing brace, or the empty end-of-file range when the file ends
     * first.
     */
    public record Task(Name name,Name type,List<Field> fields,List<Edges> edges,SourceAnchor anchor,SourceAnchor close) implements Statement {}
    public record Field(Name name,Value value,SourceAnchor anchor){}
    public record Edges(EdgeKind kind,List<Name> names,SourceAnchor anchor){}
    public record Document(URI id,String text,List<Statement> statements,List<SourceAnchor> lists,List<SourceAnchor> comments,List<Diagnostic> errors){
        public <T extends Statement> Stream<T> all(Class<T> type){return statements.stream().filter(type::isInstance).map(type::cast);}
        /**
         * Covers parameter option values and task field values; edge names are not values.
         */
        public Stream<Value> values(){
            return statements.stream().flatMap(s->switch(s){
                case Parameter p->p.options().values().stream();case Task t->t.fields().stream().map(Field::value);default->Stream.<Value>empty();});
        }
        public Stream<Ref> refs(){return values().flatMap(v->v.refs().stream());}
        public List<Name> includes(){return all(Apply.class).map(Apply::path).toList();}
        /**
         * Collects the argument names of file(...) references.
         */
        public List<Name> resources(){return refs().filter(r->r.value() instanceof JobFileRef).map(Ref::name).toList();}
    }

    /**
     * kind is i for identifier, n for number, s for string, p for punctuation, a newline for a
     * line break, ! for anything else and e for end of file. is never matches a string, so a
     * quoted { is not a brace.
     */
    private record Tok(char kind,String text,int start,int end){boolean is(String x){return kind!='s' &&text.equals(x);}}
    /**
     * Tries, in order: newline, line comment, block comment (possibly running to the end of the
     * text), identifier, number with optional minus sign, fraction and L or G suffix, then quoted
     * strings, then any other non-space character. Groups 1 and 2 capture a closing quote when one
     * is present.
     */
    private static final Pattern TOKEN=Pattern.compile("\\n|//[^\\n]*|/\\*(?s:.*?)(?:\\*/|$)|[\\p{L}_$][\\w$]*|-?\\d+(?:\\.\\d+)?[LG]?|'(?:\\\\.|[^'\\\\\\n])*('?)|\"(?:\\\\.|[^\"\\\\\\n])*(\"?)|\\S"),
            ESCAPE=Pattern.compile("\\\\(.)");
    /**
     * Keeps the failing token for the diagnostic's range; no stack trace is filled in.
     */
    private static final class Fail extends RuntimeException {final Tok at;Fail(Tok at,String m){super(m,null,false,false);this.at=at;}}

    /**
     * pos is the parser's only cursor into toks.
     */
    final URI id;final String text;final List<Tok> toks=new ArrayList<>();int pos;List<Ref> refs;
    final List<SourceAnchor> lists=new ArrayList<>(),comments=new ArrayList<>();final List<Diagnostic> errors=new ArrayList<>();

    private JobSyntax(URI id,String text){
        this.id=id;this.text=text;
        for(Matcher m=TOKEN.matcher(text);m.find();){
            String t=m.group();int s=m.start(),e=m.end();
            // Block comments are recorded. One that spans lines still ends the statement, as a
            // newline token; one on a single line is dropped.
            if(t.startsWith("/*")){comments.add(at(s,e));if(!t.contains("\n")) continue;t="\n";}
            // A minus sign counts as a number only when digits follow; // comments get kind 0 and
            // are dropped.
            char c=t.charAt(0),k=Character.isJavaIdentifierStart(c)?'i':Character.isDigit(c)||c=='-' &&t.length()>1?'n':c=='\n'?c
                   :"(){}[],:.=".indexOf(c)>=0?'p':Character.isWhitespace(c)||t.startsWith("//")?0:'!';
            if(c=='\'' ||c=='"'){
                // Without a closing quote the token becomes ! with the text "unterminated string",
                // so the error reads "Unexpected unterminated string".
                k=m.start(1)<m.end(1)||m.start(2)<m.end(2)?'s':'!';
                // \n, \t, \r, \b and \f become control characters, and any other escaped character
                // stands for itself, so \' becomes '.
                t=k=='!'?"unterminated string":ESCAPE.matcher(t.substring(1,t.length()-1)).replaceAll(r->{
                    int i="ntrbf".indexOf(r.group(1));return Matcher.quoteReplacement(i<0?r.group(1):"\n\t\r\b\f".substring(i,i+1));});
            }
            if(k!=0) toks.add(new Tok(k,t,s,e));
        }
        // The end token has an empty range at the end of the text.
        toks.add(new Tok('e',"end of file",text.length(),text.length()));
    }

    public static Document parse(URI id,String text){
        var p=new JobSyntax(id,text);List<Statement> st=new ArrayList<>();
        // A statement must end at a line break, the end of the file or a }.
        for(p.skipLines();p.peek().kind!='e';p.skipLines()) try{var s=p.top();if(s!=null) st.add(s);p.endOfStatement();}catch(Fail f){p.recover(f);}
        return new Document(id,text,List.copyOf(st),List.copyOf(p.lists),List.copyOf(p.comments),List.copyOf(p.errors));
    }

    SourceAnchor at(int s,int e){return new SourceAnchor(id,s,e);}
    /**
     * Spans from the start of from to the end of the last consumed token.
     */
    SourceAnchor span(Tok from){return at(from.start,toks.get(pos-1).end);}
    Tok peek(){return toks.get(pos);}
    /**
     * Never moves past the end token, so peek stays valid however often a failed parse asks.
     */
    Tok next(){Tok t=peek();if(t.kind!='e') pos++;return t;}
    boolean is(String x){return peek().is(x);}
    boolean eol(){return peek().kind=='\n' ||peek().kind=='e';}
    Fail fail(Tok t){return new Fail(t,t.kind=='\n'?"Unexpected end of line":"Unexpected "+t.text);}
    Tok want(boolean ok){if(!ok) throw fail(peek());return next();}
    Tok expect(String p){return want(is(p));}
    Tok ident(){return want(peek().kind=='i');}
    /**
     * Drops one character at each end of a string token, so the anchor covers only the content.
     */
    Name name(Tok t){int q=t.kind=='s'?1:0;return new Name(t.text,at(t.start+q,t.end-q));}
    Name nameTok(){return name(want(peek().kind=='i' ||peek().kind=='s'));}
    /**
     * Reads one or more names or strings separated by commas.
     */
    List<Name> names(){List<Name> n=new ArrayList<>(List.of(nameTok()));while(is(",")){next();n.add(nameTok());} return List.copyOf(n);}
    void skipLines(){while(peek().kind=='\n') pos++;}
    Statement skipLine(){while(!eol()) pos++;return null;}
    /**
     * Allowing } lets a field share a line with the closing brace, as in task a { x = 1 }.
     */
    void endOfStatement(){if(!eol()&&!is("}")) throw fail(peek());}
    /**
     * The rest of the line is skipped, but the newline itself is not consumed.
     */
    void recover(Fail f){errors.add(new Diagnostic("SYNTAX",Severity.ERROR,f.getMessage(),at(f.at.start,f.at.end)));skipLine();}

    /**
     * Lines starting with import and lines of apply plugin: are skipped, and top returns null for
     * them. apply from: needs a string path.
     */
    Statement top(){
        Tok f=next();
        return switch(f.kind=='i'?f.text:""){
            case "import" ->skipLine();
            case "apply" ->{
                Tok k=ident();expect(":");
                if(k.text.equals("plugin")) yield skipLine();
                if(!k.text.equals("from")) throw fail(k);
                yield new Apply(name(want(peek().kind=='s')),span(f));
            }
            case "defaultTasks" ->new Defaults(names(),span(f));
            case "parameter" ->{
                Name n=nameTok();Map<String,Value> o=new LinkedHashMap<>();
                // Each option follows a comma and may start on the next line.
                while(is(",")){next();skipLines();Tok k=ident();expect(":");o.put(k.text,value());}
                yield new Parameter(n,o,span(f));
            }
            case "task" ->task(f);
            default->throw fail(f);
        };
    }

    Task task(Tok f){
        Name n=name(ident()),type=null;
        // The type must be written as ( type : identifier ).
        if(is("(")){next();expect("type");expect(":");type=name(ident());expect(")");}
        expect("{");
        var fs=new ArrayList<Field>();var es=new ArrayList<Edges>();
        for(skipLines();!is("}")&&peek().kind!='e';skipLines()) try{
            // An edge keyword followed by = is read as a field, so a field may still be named like
            // a keyword.
            Tok k=ident();var kind=EdgeKind.of(k.text);
            if(kind.isPresent()&&!is("=")) es.add(new Edges(kind.get(),names(),span(k)));
            else{expect("=");fs.add(new Field(name(k),value(),span(k)));}
            endOfStatement();
        }catch(Fail x){recover(x);}
        Tok c=next();
        // When the file ends before }, the error is placed on the task name and the task is still
        // returned.
        if(c.kind=='e') errors.add(new Diagnostic("SYNTAX",Severity.ERROR,"Missing } of task "+n.text(),n.anchor()));
        return new Task(n,type,List.copyOf(fs),List.copyOf(es),at(f.start,c.end),at(c.start,c.end));
    }

    /**
     * refs is replaced per value, so each Value gets only its own references.
     */
    Value value(){refs=new ArrayList<>();Tok s=peek();return new Value(item(),span(s),List.copyOf(refs));}

    EditableValue item(){
        Tok t=next();
        return switch(t.kind){
            case 's' ->new Literal(t.text);
            case 'n' ->new Literal(number(t));
            // true, false and null become literals; any other identifier is a reference.
            case 'i' ->t.text.matches("true|false")?new Literal(Boolean.valueOf(t.text)):t.text.equals("null")?new Literal(null):ref(t);
            case 'p' ->{if(!t.text.equals("[")) throw fail(t);yield bracket(t);}
            default->throw fail(t);
        };
    }

    EditableValue ref(Tok t){
        // Only file, workPath and secret followed by ( take a string argument; file alone is a
        // parameter reference.
        Name n=name(t),field=null;EditableValue v;int i=List.of("file","workPath","secret").indexOf(t.text);
        if(i>=0&&is("(")){
            next();n=name(want(peek().kind=='s'));expect(")");
            v=i==0?new JobFileRef(n.text()):i==1?new WorkPathRef(n.text()):new SecretAliasRef(n.text());
        }else if(is(".")){next();field=name(ident());v=new ResultFieldRef(new SymbolId(Namespace.TASK,t.text),field.text());}
        else v=new ParameterRef(new SymbolId(Namespace.PARAMETER,t.text));
        refs.add(new Ref(v,n,field));return v;
    }

    EditableValue bracket(Tok open){
        skipLines();EditableValue r;
        // [:] is an empty map; newlines may surround the colon.
        if(is(":")){next();skipLines();expect("]");r=new Mapping(Map.of());}
        else if((peek().kind=='i' ||peek().kind=='s')&&toks.get(pos+1).is(":")){
            Map<String,EditableValue> m=new LinkedHashMap<>();
            // A repeated key replaces the earlier value and keeps the earlier position.
            while(!is("]")){String k=nameTok().text();expect(":");skipLines();m.put(k,item());more();}
            next();r=new Mapping(m);
        }else{
            var l=new ArrayList<EditableValue>();
            while(!is("]")){l.add(item());more();}
            next();r=new Sequence(List.copyOf(l));
        }
        // Records the list's range when it spans lines, for folding.
        if(text.substring(open.start,toks.get(pos-1).end).contains("\n")) lists.add(span(open));
        return r;
    }

    /**
     * Newlines may come around items, and a trailing comma before ] is accepted.
     */
    void more(){skipLines();if(!is("]")){expect(",");skipLines();}}

    Object number(Tok t){
        String s=t.text,d=s.substring(0,s.length()-1);
        // L gives a Long, G a BigInteger, a dot a BigDecimal, and anything else an Integer.
        // 3000000000 fails as Integer and is reported as out of range, while 3000000000L parses.
        try{if(s.endsWith("L")) return Long.valueOf(d);if(s.endsWith("G")) return new BigInteger(d);return s.contains(".")?new BigDecimal(s):Integer.valueOf(s);}
        catch(NumberFormatException e){throw new Fail(t,"Number out of range "+s);}
    }
}
