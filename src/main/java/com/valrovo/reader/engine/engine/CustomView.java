package com.valrovo.reader.engine.engine;

/**
 * The reader engine's page view, which is not rebuilt; only used as a type.
 */
public class CustomView {
}
