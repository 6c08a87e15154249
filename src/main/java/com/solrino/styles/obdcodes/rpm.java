/*
 * Decodes PID 010C from the last reply line. It reads bytes A and B from hex characters 4-7 and
 * computes (A*256 + B)/4, truncated, into intValue and the returned string.
 */
package com.solrino.styles.obdcodes;

/**
 * This function calculate the RPM based on (A * 256 + B)/4
 *
 */
public class rpm extends intOBDCode {
        public rpm() {
            super("010C");
        }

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
                // 3 positions refering to the PID 010C (mode 01, PID 0C)
                String byteStrOne = res.substring(4, 6);
                String byteStrTwo = res.substring(6, 8);
                int valueOne = Integer.parseInt(byteStrOne, 16);
                int valueTwo = Integer.parseInt(byteStrTwo, 16);
                intValue = transform(valueOne, valueTwo);
                result = String.format("%d", intValue);
            } catch (Exception ignored) {
            }
            return result;
        }

        /**
         * This two-argument overload does not replace the inherited one-byte transform. For A =
         * 0x1A (26) and B = 0xF8 (248) it gives (6656 + 248)/4 = 1726.
         */
        protected int transform(int highByte, int lowByte) {
            return (int) ((highByte * 256 + lowByte) / 4.0);
        }
}
