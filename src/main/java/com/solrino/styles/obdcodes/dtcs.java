package com.solrino.styles.obdcodes;

/**
 * Retrieves the stored trouble codes (mode 03). Each "43" frame carries three codes of two bytes;
 * "43 01 33 00 00 00 00" holds P0133 and two empty slots.
 */
public class dtcs extends OBDCode {
    private static final String[] SYSTEMS = {"P", "C", "B", "U"};

    public dtcs() {
        super("03");
    }

    /** One code a line, e.g. "P0133\nC0300\n"; empty when there is none or no data. */
    @Override
    public String formatResult() {
        StringBuilder codes = new StringBuilder();
        // A reply may carry several frames, one per line.
        for (String frame : getResult().split("\r")) {
            String res = frame.replace(" ", "");
            if (!res.startsWith("43")) {
                continue;
            }
            // After the "43", each code takes four hex digits; a shorter tail is skipped.
            for (int i = 2; i + 4 <= res.length(); i += 4) {
                String dtc = res.substring(i, i + 4);
                try {
                    int first = Integer.parseInt(dtc.substring(0, 1), 16);
                    // A slot with a digit that is not hex drops only that slot.
                    Integer.parseInt(dtc, 16);
                    // The first two bits name the system, the next two the first digit.
                    if (!dtc.equals("0000")) {
                        // "4300": the first digit 4 is 0100, so system C and digit 0, giving
                        // C0300.
                        codes.append(SYSTEMS[first >> 2]).append(first & 3).append(dtc.substring(1)).append("\n");
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return codes.toString();
    }
}
