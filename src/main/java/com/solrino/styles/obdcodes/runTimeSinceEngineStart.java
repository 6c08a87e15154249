/*
 * Decodes PID 011F from the last reply line: bytes A and B form a count of seconds, A*256 + B,
 * which transform splits into an hours:minutes:seconds string. intValue is never set here, so
 * getInt keeps the -9999 set by the intOBDCode constructor.
 */
package com.solrino.styles.obdcodes;

/**
 * It returns the run time since the engine started
 *
 */
public class runTimeSinceEngineStart extends intOBDCode {
    public runTimeSinceEngineStart() {
        super("011F");
    }

    public String formatResult() {
        String res;
        String [] ress =  getResult().split("\r");

        res = ress[ress.length - 1].replace(" ", "");
        if ("NODATA".equals(res)) {
            return "NODATA";
        }

        String result = "0";
        try {
            // 3 positions refering to the PID 01 1F (mode 01, PID 1F)
            String byteStrOne = res.substring(4, 6);
            String byteStrTwo = res.substring(6, 8);
            int valueOne = Integer.parseInt(byteStrOne, 16);
            int valueTwo = Integer.parseInt(byteStrTwo, 16);
            result = transform(valueOne, valueTwo);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Fields are not zero-padded: A = 0x1D and B = 0x4C give 7500 seconds, which is 2 hours, 5
     * minutes and 0 seconds, returned as "2:5:0".
     */
    protected String transform(int highByte, int lowByte) {
        double segundos = ((double)highByte*256)+lowByte;
        int horas = (int) (segundos/3600.0);
        segundos-=horas*3600.0;
        int minutos = (int) (segundos/60.0);
        int secondint = (int) (segundos-minutos*60.0);

        return horas+":"+minutos+":"+secondint;
    }
}
