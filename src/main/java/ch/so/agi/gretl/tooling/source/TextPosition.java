/*
 * Zero-based line and UTF-16 character of a point in a text.
 */
package ch.so.agi.gretl.tooling.source;

public record TextPosition(int line,int character){}
