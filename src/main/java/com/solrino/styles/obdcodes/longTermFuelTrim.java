package com.solrino.styles.obdcodes;

/**
 *  Retrieves the long term fuel trim.
 *
 */
public class longTermFuelTrim extends intOBDCode{
    public longTermFuelTrim() {
        super("0107");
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
            // 3 positions refering to the PID 01 07 (mode 01, PID 07)
            String intTemperature = res.substring(4, 6);
            // Only the last frame's byte A is read; a search message before it is ignored.
            int rawValue = Integer.parseInt(intTemperature, 16);
            intValue = transform(rawValue);
            result = String.format("%d", intValue);
        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    protected int transform(int rawValue) {
        // Returns the value between -100% and 99.21875%
        double perc = (rawValue-128)*(100.0/128.0);

        return (int) perc;
    }
}
