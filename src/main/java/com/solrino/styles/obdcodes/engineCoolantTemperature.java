/*
 * Decodes the reply to PID 0105 from its last carriage-return-separated line. Byte A, at hex
 * characters 4-5 after the echoed mode and PID, minus 40 becomes intValue and the returned decimal
 * string.
 */
package com.solrino.styles.obdcodes;

/**
 * Retrieves the engine coolant temperature in Celcius degrees
 *
 */
public class engineCoolantTemperature extends intOBDCode {
    public engineCoolantTemperature() {
        super("0105");
    }

    @Override
    public String formatResult() {
        String result;
        String res;
        String [] ress =  getResult().split("\r");
        res = ress[ress.length - 1].replace(" ", "");
        if ("NODATA".equals(res)) {
            return "NODATA";
        }

        result = "0";

        try {
            // 3 positions refering to the PID 01 05 (mode 01, PID 05)
            String intTemperature = res.substring(4, 6);
            int rawValue = Integer.parseInt(intTemperature, 16);
            intValue = transform(rawValue);
            result = String.format("%d", intValue);

        } catch (Exception ignored) {
        }
        // A short or non-hex line leaves intValue unchanged and returns "0".
        return result;
    }

    protected int transform(int rawValue) {
        return rawValue - 40;
    }
}
