/*
 * Reads the reply to PID 0146 and keeps only its last carriage-return-separated line, with spaces
 * removed. It parses byte A from hex characters 4-5 and subtracts 40, storing the result in the
 * inherited intValue and returning it as a decimal string.
 */
package com.solrino.styles.obdcodes;

/**
 * Retrieves the ambient air temperature.
 *
 */
public class ambientAirTemperature extends intOBDCode {
    public ambientAirTemperature() {
        super("0146");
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
            // 3 positions refering to the PID 01 46 (mode 01, PID 46)
            String intTemperature = res.substring(4, 6);
            // For "41465A", byte "5A" is 90, so 50 is returned; a short or non-hex line returns
            // "0" instead.
            int rawValue = Integer.parseInt(intTemperature, 16);
            intValue = transform(rawValue);
            result = String.format("%d", intValue);
        } catch (Exception ignored) {
        }
        return result;
    }

    protected int transform(int rawValue) {
        return rawValue - 40;
    }
}
