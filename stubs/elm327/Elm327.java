/*
 * Stand-in for an ELM327 OBD-II Bluetooth adapter, a device that can't be had here. It reads
 * commands, each ended by a carriage return, from one stream and writes each reply followed by
 * the '>' prompt to another. The replies are encoded from the vehicle state that its caller sets;
 * a reading left null is answered "NO DATA", as a car without that sensor answers.
 */
package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Elm327 implements Runnable {
    public volatile Integer rpm, speed, throttle, coolant, intakeAir, ambientAir;
    public volatile Integer shortTermFuelTrim, longTermFuelTrim, intakePressure, barometricPressure, runTime;
    public volatile String vin;
    /** Stored trouble codes, e.g. "P0133"; the MIL is on while there is one. */
    public final List<String> troubleCodes = new CopyOnWriteArrayList<String>();
    /** Every command received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<String>();

    private final InputStream commands;
    private final OutputStream replies;
    private volatile boolean running = true;
    private boolean echo = true;

    public Elm327(InputStream commands, OutputStream replies) {
        this.commands = commands;
        this.replies = replies;
    }

    public void stop() {
        running = false;
    }

    // Piped streams report a dead peer thread between commands (the app sends each command from
    // a thread of its own), so a failed read or write is tried again until stop().
    public void run() {
        StringBuilder line = new StringBuilder();
        while (running) {
            try {
                int c = commands.read();
                if (c == -1) {
                    return;
                } else if (c != '\r') {
                    line.append((char) c);
                } else if (line.toString().trim().length() > 0) {
                    String command = line.toString().trim();
                    line.setLength(0);
                    received.add(command);
                    String reply = (echo ? command + "\r" : "") + answer(command) + "\r\r>";
                    while (!write(reply) && running) {
                        pause();
                    }
                }
            } catch (IOException e) {
                pause();
            }
        }
    }

    private boolean write(String reply) {
        try {
            replies.write(reply.getBytes("ISO-8859-1"));
            replies.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            running = false;
        }
    }

    String answer(String command) {
        String c = command.replace(" ", "").toUpperCase();
        if (c.startsWith("AT")) {
            return at(c.substring(2));
        } else if (c.equals("03")) {
            return troubleCodeFrames();
        } else if (c.equals("0902") && vin != null && vin.length() == 17) {
            return vinFrames();
        } else if (c.length() == 4 && c.startsWith("01")) {
            int pid = Integer.parseInt(c.substring(2), 16);
            int[] data = mode01(pid);
            if (data != null) {
                StringBuilder frame = new StringBuilder("41 " + hex(pid));
                for (int b : data) {
                    frame.append(' ').append(hex(b));
                }
                return frame.append(' ').toString();
            }
        }
        return "NO DATA";
    }

    private String at(String setting) {
        if (setting.equals("Z") || setting.equals("I")) {
            // A reset turns the echo back on.
            echo |= setting.equals("Z");
            return "ELM327 v1.5";
        } else if (setting.equals("DP")) {
            // Always the same here, while a real ELM327 reports the protocol it was set to or
            // found, so ATSP has no effect on this answer.
            return "AUTO, ISO 9141-2";
        } else if (setting.matches("E[01]")) {
            echo = setting.equals("E1");
            return "OK";
        } else if (setting.matches("M[01]|AT[012]|ST[0-9A-F]{1,2}|SP[0-9A-C]")) {
            return "OK";
        }
        // A real ELM327 also accepts other settings, such as ATH1, ATL0 or ATS0, which this stub
        // answers with "?".
        return "?";
    }

    /** The data bytes of a mode 01 reply, or null for a PID this car does not report. */
    private int[] mode01(int pid) {
        switch (pid) {
        case 0x00:
            long bits = 0;
            for (int p = 0x01; p <= 0x20; p++) {
                if (mode01(p) != null) {
                    bits |= 1L << (32 - p);
                }
            }
            return new int[] {(int) (bits >> 24) & 0xFF, (int) (bits >> 16) & 0xFF, (int) (bits >> 8) & 0xFF, (int) bits & 0xFF};
        case 0x01:
            return new int[] {(troubleCodes.isEmpty() ? 0 : 0x80) | Math.min(troubleCodes.size(), 0x7F), 0, 0, 0};
        case 0x05:
            return oneByte(coolant, 1, 40);
        case 0x06:
            return trim(shortTermFuelTrim);
        case 0x07:
            return trim(longTermFuelTrim);
        case 0x0B:
            return oneByte(intakePressure, 1, 0);
        case 0x0C:
            return twoBytes(rpm == null ? null : rpm * 4);
        case 0x0D:
            return oneByte(speed, 1, 0);
        case 0x0F:
            return oneByte(intakeAir, 1, 40);
        case 0x11:
            return throttle == null ? null : new int[] {Math.round(throttle * 255 / 100f)};
        case 0x1F:
            return twoBytes(runTime);
        case 0x33:
            return oneByte(barometricPressure, 1, 0);
        case 0x46:
            return oneByte(ambientAir, 1, 40);
        default:
            return null;
        }
    }

    private static int[] oneByte(Integer value, int scale, int offset) {
        return value == null ? null : new int[] {Math.max(0, Math.min(255, value * scale + offset))};
    }

    private static int[] twoBytes(Integer value) {
        return value == null ? null : new int[] {(value >> 8) & 0xFF, value & 0xFF};
    }

    /** A fuel trim of -100% to 99.2% is A = 128 + percent * 128 / 100. */
    private static int[] trim(Integer percent) {
        return percent == null ? null : new int[] {Math.max(0, Math.min(255, Math.round(128 + percent * 1.28f)))};
    }

    /** Three codes a "43" frame, the last frame padded with empty codes. */
    private String troubleCodeFrames() {
        StringBuilder frames = new StringBuilder();
        int n = Math.max(1, (troubleCodes.size() + 2) / 3) * 3;
        for (int i = 0; i < n; i++) {
            if (i % 3 == 0) {
                frames.append(i == 0 ? "43" : "\r43");
            }
            int code = 0;
            if (i < troubleCodes.size()) {
                String dtc = troubleCodes.get(i);
                code = ("PCBU".indexOf(dtc.charAt(0)) << 14) | Integer.parseInt(dtc.substring(1), 16);
            }
            frames.append(' ').append(hex(code >> 8)).append(' ').append(hex(code & 0xFF));
        }
        return frames.toString();
    }

    /** Five "49 02" frames: the first holds one character, the others four each. */
    private String vinFrames() {
        StringBuilder frames = new StringBuilder("49 02 01 00 00 00 " + hex(vin.charAt(0)));
        for (int frame = 0; frame < 4; frame++) {
            frames.append("\r49 02 ").append(hex(frame + 2));
            for (int i = 1 + frame * 4; i < 5 + frame * 4; i++) {
                frames.append(' ').append(hex(vin.charAt(i)));
            }
        }
        return frames.toString();
    }

    private static String hex(int b) {
        return String.format("%02X", b & 0xFF);
    }
}
