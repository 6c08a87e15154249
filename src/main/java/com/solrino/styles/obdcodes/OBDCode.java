package com.solrino.styles.obdcodes;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One request to the ELM327 interpreter, run as a thread of its own: it sends the command and a
 * carriage return, then reads the reply up to the '>' prompt.
 */
public class OBDCode extends Thread {
    protected String code;
    private InputStream in;
    private OutputStream out;
    /**
     * run fills it on this thread, while getResult may be read from another.
     */
    private final StringBuffer result = new StringBuffer();

    public OBDCode(String code) {
        this.code = code;
    }

    public void setInputStream(InputStream in) {
        this.in = in;
    }

    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void run() {
        try {
            // The interpreter runs a command only once it receives the carriage return.
            out.write((code + "\r").getBytes());
            out.flush();
            int c;
            // Stops at the prompt or at the end of the stream; the prompt is not stored.
            while ((c = in.read()) != -1 && c != '>') {
                result.append((char) c);
            }
        } catch (IOException e) {
            // After an IO error the result keeps whatever was read until then.
            Log.i("myDebug", "OBDCode " + code + " IOException " + e);
        }
    }

    /** The reply as read, without the prompt, e.g. "41 0D 32 \r\r". */
    public String getResult() {
        return result.toString();
    }

    /** The reply without spaces or surrounding line breaks, e.g. "410D32" or "NODATA". */
    public String formatResult() {
        return getResult().replace(" ", "").trim();
    }

    /** The reply of an AT command as text, e.g. "ELM327 v1.5" or "OK". */
    public String formatResultATcommands() {
        return getResult().trim();
    }
}
