/*
 * Uses intOBDCode's parsing unchanged, so byte A of the PID 010D reply is returned as is.
 */
package com.solrino.styles.obdcodes;

public class speed extends intOBDCode{
    public speed() {
        super("010D");
    }
}
