/*
 * Requests PID 0100 and turns the reply's four data bytes into a list of supported PID names from
 * 0x01 to 0x20. formatResult splits the reply on carriage returns and drops frames that mention
 * SEARCHING. It decodes each remaining frame bit by bit through addPIDToList, which fills
 * supportedPids without duplicates, and formattedResult then joins that list into
 * newline-terminated text.
 */
package com.solrino.styles.obdcodes;

import java.util.ArrayList;

/**
 * Gets the PIDs supported by the ECU. 
 * Return a list with the PID's that the ECU supports.
 *
 */


public class pidsECUSuppots extends OBDCode{
    
    /**
     * Rebuilt on every formatResult call after the frames are filtered, so entries never carry
     * over between replies; it stays null until the first call.
     */
    private ArrayList<String> supportedPids;

    public pidsECUSuppots() {
        super("0100");
    }
    
    @Override
    public String formatResult() {
        String res = getResult();
        String [] ress =  res.split("\r");
        ArrayList<String> stringsAnalize = new ArrayList<>();
        
        for(String s: ress) {
            String frame = s.replace(" ", "");
            // Search progress lines are dropped so they neither trigger the NODATA check nor fail
            // byte parsing.
            if(!frame.contains("SEARCHING")){
                stringsAnalize.add(frame);
            }
        }
        supportedPids = new ArrayList<>();
        
        // Verify if NODATA is included
        if( !stringsAnalize.contains("NODATA") ){
            // When several frames report bits, their PIDs are merged into one list.
            for(String s:stringsAnalize) {
                String result = "0";
                try{
                    // 8 positions refering to the PIDs 0100 (mode 01, PID 00)
                    String byteStrOne = s.substring(4, 6);
                    String byteStrTwo = s.substring(6, 8);
                    String byteStrThree = s.substring(8, 10);
                    String byteStrFour = s.substring(10, 12);

                    // Bytes A to D are the hex pairs at characters 4-11; a frame shorter than 12
                    // characters or with non-hex text throws here or above.
                    int valueOne = Integer.parseInt(byteStrOne, 16);
                    int valueTwo = Integer.parseInt(byteStrTwo, 16);
                    int valueThree = Integer.parseInt(byteStrThree, 16);
                    int valueFour = Integer.parseInt(byteStrFour, 16);

                    // Bits run from the top bit of A to the bottom bit of D, mapping to PIDs 0x01
                    // to 0x20 in order. For A = 0xBE (10111110), PIDs 0x01, 0x03, 0x04, 0x05, 0x06
                    // and 0x07 are added.
                    if( ((valueOne&0x80)>>7) ==1 )
                        addPIDToList("0x01");
                    if( ((valueOne&0x40)>>6) ==1 )
                        addPIDToList("0x02");
                    if( ((valueOne&0x20)>>5) ==1 )
                        addPIDToList("0x03");
                    if( ((valueOne&0x10)>>4) ==1 )
                        addPIDToList("0x04");
                    if( ((valueOne&0x08)>>3) ==1 )
                        addPIDToList("0x05");
                    if( ((valueOne&0x04)>>2) ==1 )
                        addPIDToList("0x06");
                    if( ((valueOne&0x02)>>1) ==1 )
                        addPIDToList("0x07");
                    if( ((valueOne&0x01)>>0) ==1 )
                        addPIDToList("0x08");

                    if( ((valueTwo&0x80)>>7)==1 )
                        addPIDToList("0x09");
                    if( ((valueTwo&0x40)>>6)==1 )
                        addPIDToList("0x0A");
                     
                    if( ((valueTwo&0x20)>>5)==1 )
                        addPIDToList("0x0B");
                    if( ((valueTwo&0x10)>>4)==1 )
                        addPIDToList("0x0C");

                    if( ((valueTwo&0x08)>>3)==1 )
                        addPIDToList("0x0D");
                    if( ((valueTwo&0x04)>>2)==1 )
                        addPIDToList("0x0E");

                    if( ((valueTwo&0x02)>>1)==1 )
                        addPIDToList("0x0F");
                    if( ((valueTwo&0x01)>>0)==1 )
                        addPIDToList("0x10");

                    if( ((valueThree&0x80)>>7)==1) 
                        addPIDToList("0x11");
                    if( ((valueThree&0x40)>>6)==1) 
                        addPIDToList("0x12");

                    if( ((valueThree&0x20)>>5)==1) 
                        addPIDToList("0x13");
                    if( ((valueThree&0x10)>>4)==1) 
                        addPIDToList("0x14");

                    if( ((valueThree&0x08)>>3)==1) 
                        addPIDToList("0x15");
                    if( ((valueThree&0x04)>>2)==1) 
                        addPIDToList("0x16");

                    if( ((valueThree&0x02)>>1)==1) 
                        addPIDToList("0x17");
                    if( ((valueThree&0x01)>>0)==1) 
                        addPIDToList("0x18");

                    if( ((valueFour&0x80)>>7)==1) 
                        addPIDToList("0x19");
                    if( ((valueFour&0x40)>>6)==1) 
                        addPIDToList("0x1A");

                    if( ((valueFour&0x20)>>5)==1) 
                        addPIDToList("0x1B");
                    if( ((valueFour&0x10)>>4)==1) 
                        addPIDToList("0x1C");

                    if( ((valueFour&0x08)>>3)==1) 
                        addPIDToList("0x1D");
                    if( ((valueFour&0x04)>>2)==1) 
                        addPIDToList("0x1E");
                     
                    if( ((valueFour&0x02)>>1)==1) 
                        addPIDToList("0x1F");
                    if( ((valueFour&0x01)>>0)==1) 
                        addPIDToList("0x20");
                    
                }catch(Exception e){
                    // One bad frame ends the call with "0", even if earlier frames were decoded;
                    // the PIDs already added stay in supportedPids until the next call resets it.
                    return result;
                }
            }
            // If every frame was filtered out, the list is empty and an empty string is returned.
            return formattedResult();
        } else {
            return "NODATA";
        }
    }
    
    private void addPIDToList(String PID) {
        // Avoid repeat the PID in the list
        if (!supportedPids.contains(PID)){
            supportedPids.add(PID);
        }
    }

    private String formattedResult() {
        String res = "";
        for (String pid : supportedPids) {
            // Each PID is followed by a newline, including the last one.
            res = res + pid + "\n";
        }
        return res;
    }
}
