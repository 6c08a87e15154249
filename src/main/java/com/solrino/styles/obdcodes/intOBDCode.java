package com.solrino.styles.obdcodes;

public class intOBDCode extends OBDCode {
    protected int intValue;

    public intOBDCode(String code){
        super(code);
        // Sentinel kept until a frame parses; getInt returns it if no parse ever succeeded.
        intValue = -9999;
    }

    public String formatResult() {
        String result;
        String res = super.formatResult();

        // This check, unlike the subclasses' last-frame checks, also rejects a reply still
        // searching for a protocol.
        if ("NODATA".equals(res) || res.contains("SEARCHING"))
            return "NODATA";

        result = "0";
        try {
            // Byte A follows the mode and PID bytes
            String byteStrOne = res.substring(4, 6);
            // Any exception below is swallowed, so malformed replies yield "0".
            int rawValue = Integer.parseInt(byteStrOne, 16);
            intValue = transform(rawValue);
            result = String.format("%s", Integer.toString(intValue));
        } catch (Exception ignored) {
        }
        return result;
    }

    protected int transform(int rawValue) {
        return rawValue;
    }

    public int getInt() {
        return intValue;
    }
}
