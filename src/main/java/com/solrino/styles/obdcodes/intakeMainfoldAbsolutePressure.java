package com.solrino.styles.obdcodes;

/**
 *  Retrieves the intake main absolute pressure
 *
 */

public class intakeMainfoldAbsolutePressure extends intOBDCode{
    public intakeMainfoldAbsolutePressure() {
        // Single byte A, inherited identity transform, so raw A is the result.
        super("010B");
    }
}
