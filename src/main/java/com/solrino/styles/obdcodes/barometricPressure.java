package com.solrino.styles.obdcodes;

/**
 * Retrieves the barometric pressure
 *
 */
public class barometricPressure extends intOBDCode {
    public barometricPressure() {
        // Uses the inherited single-byte parse with no scaling, so raw A is returned as is.
        super("0133");
    }
}
