package com.solrino.styles.obdcodes;

import com.solrino.styles.shareData;

import java.util.ArrayList;

/**
 *  Retrieves the MIL status from the ECU using "0101" OBD PID 
 *  The result is a hexadecimal number where each position contains the following information:
 *  - A: Bit field.
 *      A0-A6: Number of DTC.
 *      A7: MIL status (0: Off, 1: On).
 *  - B: Bit field
 *      B0-B2: Avaliability (0: Available, 1: Not Available).
 *             (180?: Misfire, 181?: Fuel System, 182?: Components).
 *             Note: B0 - services $01 and $04 supported.
 *             Note: B1 - services $02 and $07 supported.
 *             Note: B2 - services $03, $06, $09 supported.
 *      B3-B6: Readiness (0: Ready, 1: No Ready).
 *             (Single spark, Multiple spark, PM filters...) 
 *      B7: Continuous test caps. Reserved.
 *  - C, D: Readiness. Similar to B3-B6.
 */

public class milStatus extends OBDCode {

    shareData shareDataSingleton;
    // Determines number of DTC's
    private static int DTCsCount = -1;
    // MIL status
    private String stateMIL;
    
    public milStatus() {
        super("0101");
        stateMIL = "OFF";
        shareDataSingleton = shareData.getInstance();
    }
    
    @Override
    public String formatResult() {
        String [] stringsAnalize;
        ArrayList<String> frames;
        String frame, res = getResult();

        // Split the result to analise the PID 0101 that have 2 frames
        // One frame must be discarted
        stringsAnalize = res.split("\r");
        frames = new ArrayList<>();
        try {
            // Remove all spaces and the frame 
            for(String s: stringsAnalize){
                frame = s.replace(" ", "");
                // Discard the "SEARCHING" frame
                if(!frame.contains("SEARCHING")){
                    frames.add(frame);
                }
            }
            // Verify if the result is NODATA
            if(frames.contains("NODATA")){
                return "NODATA"; 
            }
            // Each reply gives the lamp and the count afresh, so cleared codes report "OFF" and 0
            stateMIL = "OFF";
            DTCsCount = 0;
            // Once the bad value has been discarted, analize the other frame
            for(String s: frames){
                // 3 positions refering to the PID 01 01 (mode 01, PID 01)
                String ret = s.substring(4, 6);
                int rOutput = Integer.parseInt(ret,16);

                int aux;
                // Extract MIL and generate the bit mask (select first bit)
                aux = (rOutput&0x80)>>7;
                if( aux==1 ){
                    stateMIL = "ON";
                }

                // Extract first 7 bits from byte A
                aux = (rOutput&0x7F);
                // Verify if there are DTCs
                if( aux!=0 ){
                    // Extract DTCs and generate the bit mask
                    DTCsCount = (rOutput&0x7F);
                }
            }
            //Aqui es donde se almacena informacion importante para su reutilizacion
            shareDataSingleton.setStatusMIL(stateMIL);
            shareDataSingleton.setNumDTCs(DTCsCount);

        } catch (Exception ignored) {
        }
        // Returns the raw reply, not the decoded state.
        return res;
    }
}
