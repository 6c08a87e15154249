/*
 * Tests the OBD-II command classes with no adapter. Each command reads a scripted reply from a
 * byte stream and writes to a buffer. decode checks that the command sent exactly its code plus a
 * carriage return, and returns formatResult(). The tests cover the mode 01 formulas, the replies
 * NO DATA and malformed bytes, VIN frames, the supported-PID bitmap, MIL status and trouble codes.
 * milStatus also writes the lamp state and the code count into the shareData singleton.
 */
package com.solrino.styles.obdcodes;

import static org.junit.Assert.assertEquals;

import com.solrino.styles.shareData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;

public class OBDCodeTest {

    /** Runs the command against an adapter that gives this reply, and decodes it. */
    private static String decode(OBDCode code, String reply) {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The reply ends with the adapter's ">" prompt. ISO-8859-1 turns each character into
        // exactly one byte.
        code.setInputStream(new ByteArrayInputStream((reply + "\r\r>").getBytes(StandardCharsets.ISO_8859_1)));
        code.setOutputStream(sent);
        code.run();
        assertEquals(code.code + "\r", sent.toString());
        return code.formatResult();
    }

    @Test
    public void mode01Formulas() {
        // rpm is (A*256+B)/4: 0x1AF8 = 6904, and 6904/4 = 1726.
        assertEquals("1726", decode(new rpm(), "41 0C 1A F8 "));
        assertEquals("50", decode(new speed(), "41 0D 32 "));
        // Throttle is A*100/255: 0x80 = 128 gives 50.2, shown as 50.
        assertEquals("50", decode(new throttlePosition(), "41 11 80 "));
        // The temperatures are A-40: 0x7B = 123 gives 83, and 0x00 gives -40.
        assertEquals("83", decode(new engineCoolantTemperature(), "41 05 7B "));
        assertEquals("-40", decode(new intakeAirTemperature(), "41 0F 00 "));
        assertEquals("50", decode(new ambientAirTemperature(), "41 46 5A "));
        // Fuel trim is (A-128)*100/128: 0xA0 = 160 gives 25, and 0x60 = 96 gives -25.
        assertEquals("25", decode(new shortTermFuelTrim(), "41 06 A0 "));
        assertEquals("-25", decode(new longTermFuelTrim(), "41 07 60 "));
        assertEquals("101", decode(new barometricPressure(), "41 33 65 "));
        assertEquals("33", decode(new intakeMainfoldAbsolutePressure(), "41 0B 21 "));
        // Run time 0x0E8D = 3725 s, which is 1 h 2 min 5 s and is shown unpadded as 1:2:5.
        assertEquals("1:2:5", decode(new runTimeSinceEngineStart(), "41 1F 0E 8D "));
    }

    @Test
    public void noDataAndMalformedReplies() {
        List<Supplier<OBDCode>> codes = Arrays.asList(rpm::new, speed::new, throttlePosition::new,
                engineCoolantTemperature::new, intakeAirTemperature::new, ambientAirTemperature::new,
                shortTermFuelTrim::new, longTermFuelTrim::new, barometricPressure::new,
                intakeMainfoldAbsolutePressure::new, runTimeSinceEngineStart::new);
        for (Supplier<OBDCode> code : codes) {
            // The PID is the command code after its first two characters. It also serves as the
            // assertion message, so a failure names the command.
            String pid = code.get().code.substring(2);
            assertEquals(pid, "NODATA", decode(code.get(), "NO DATA"));
            // A non-hex data byte gives "0" rather than an exception.
            assertEquals(pid, "0", decode(code.get(), "41 " + pid + " Z"));
        }
        assertEquals("NODATA", decode(new speed(), "SEARCHING...\r41 0D 32 "));
        assertEquals("83", decode(new engineCoolantTemperature(), "SEARCHING...\r41 05 7B "));
    }

    @Test
    public void vinJoinsTheCharactersOfItsFrames() {
        assertEquals("1HGCM82633A004352", decode(new vin(), "49 02 01 00 00 00 31\r49 02 02 48 47 43 4D\r"
                + "49 02 03 38 32 36 33\r49 02 04 33 41 30 30\r49 02 05 34 33 35 32"));
        assertEquals("NODATA", decode(new vin(), "NO DATA"));
        // A VIN reply cut short inside its last byte gives NODATA.
        assertEquals("NODATA", decode(new vin(), "49 02 01 00 00 00 3"));
    }

    @Test
    public void supportedPidsListsEachSetBit() {
        // Each set bit, from the high bit of the first byte, names PID index+1. For example, BE =
        // 10111110 gives 0x01 and 0x03 to 0x07, and the low bit of 13 gives 0x20.
        assertEquals("0x01\n0x03\n0x04\n0x05\n0x06\n0x07\n0x0C\n0x0D\n0x0E\n0x0F\n0x10\n0x11\n0x13\n0x15\n0x1C\n0x1F\n0x20\n",
                decode(new pidsECUSuppots(), "SEARCHING...\r41 00 BE 1F A8 13 "));
        assertEquals("NODATA", decode(new pidsECUSuppots(), "NO DATA"));
        // A bitmap shorter than four bytes gives "0".
        assertEquals("0", decode(new pidsECUSuppots(), "41 00 BE"));
    }

    @Test
    public void milStatusStoresTheLampAndTheNumberOfCodes() {
        String reply = "41 01 83 07 65 04 ";
        // formatResult returns the raw text read before the prompt, which here is the reply plus
        // the two carriage returns.
        assertEquals(reply + "\r\r", decode(new milStatus(), reply));
        assertEquals("ON", shareData.getInstance().getStatusMIL());
        // In 0x83 the high bit turns the lamp ON, and the low seven bits give 3 codes; 0x00 gives
        // OFF and 0.
        assertEquals(3, shareData.getInstance().getNumDTCs());
        decode(new milStatus(), "41 01 00 07 65 04 ");
        assertEquals("OFF", shareData.getInstance().getStatusMIL());
        assertEquals(0, shareData.getInstance().getNumDTCs());
        assertEquals("NODATA", decode(new milStatus(), "NO DATA"));
    }

    @Test
    public void troubleCodesOneALine() {
        // Each code is two bytes, and the top two bits pick P, C, B or U. For example, 0x92 = 10
        // 01 0010 gives B1234. All-zero pairs are skipped.
        assertEquals("P0133\nC0300\nU3FFF\nB1234\n", decode(new dtcs(), "43 01 33 43 00 FF FF\r43 92 34 00 00 00 00"));
        assertEquals("", decode(new dtcs(), "43 00 00 00 00 00 00"));
        // Unlike the other commands, NO DATA gives an empty list here, not NODATA.
        assertEquals("", decode(new dtcs(), "NO DATA"));
        // The pair holding 0G gives no code, while P0133 before it is kept.
        assertEquals("P0133\n", decode(new dtcs(), "43 01 33 0G 00"));
    }
}
