package com.valrovo.reader.engine;

/**
 * One laid-out piece of text of the reader engine, which is not rebuilt; only used as a type.
 */
public class TextElement {
}
