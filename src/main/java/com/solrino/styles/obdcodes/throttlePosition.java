/*
 * Decodes PID 0111 from the last reply line and scales byte A to a whole percentage, kept in
 * intValue and returned in decimal.
 */
package com.solrino.styles.obdcodes;

/**
 * Retrieves the throttle position
 *
 */
public class throttlePosition extends intOBDCode{
    public throttlePosition() {
        super("0111");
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
            // 3 positions refering to the PID 01 11 (mode 01, PID 11)
            String intTemperature = res.substring(4, 6);
            int rawValue = Integer.parseInt(intTemperature, 16);
            intValue = transform(rawValue);
            result = String.format("%d", intValue);
        } catch (Exception ignored) {
        }
        // Failures return "0" and leave the previous intValue.
        return result;
    }

    // Value between 0% - 100%
    @Override
    protected int transform(int rawValue) {
        // Truncating division maps 0xFF to 100, and 0x80 (128) to 12800/255 = 50.19, so 50.
        return (int) ((rawValue*100)/255.0);
    }
}
