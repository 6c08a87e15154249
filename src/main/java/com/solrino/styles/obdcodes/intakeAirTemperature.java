/*
 * Decodes PID 010F the same way as the other temperature readers: it takes the last reply line
 * with spaces removed, then stores byte A minus 40 in intValue and returns it in decimal.
 */
package com.solrino.styles.obdcodes;

/**
 * Retrieves the intake air temperature in Celcius degrees
 *
 */
public class intakeAirTemperature extends intOBDCode{
    public intakeAirTemperature() {
        super("010F");
    }

    @Override
    public String formatResult() {
        String res;
        String [] ress =  getResult().split("\r");
        res = ress[ress.length - 1].replace(" ", "");
        if ("NODATA".equals(res)) {
            return "NODATA";
        }
        String result = "0";
        try {
            // 3 positions refering to the PID 01 0F (mode 01, PID 0F)
            String intTemperature = res.substring(4, 6);
            // For "410F3C", byte "3C" is 60, so the reading is 20.
            int rawValue = Integer.parseInt(intTemperature, 16);
            intValue = transform(rawValue);
            result = String.format("%d", intValue);
        } catch (Exception ignored) {
        }
        // Parse failures are swallowed, leaving "0".
        return result;
    }

    protected int transform(int rawValue) {
        return rawValue - 40;
    }
}
