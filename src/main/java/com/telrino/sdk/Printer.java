package com.telrino.sdk;

/**
 * The terminal's printer. Setup keeps a reference; nothing of it is used yet.
 */
public class Printer {
}
