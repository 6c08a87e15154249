/*
 * Reads the reply to 0902 as one string with every carriage return and space removed, then turns
 * selected hex pairs into characters to build the returned text.
 */
package com.solrino.styles.obdcodes;

/**
 * Retrieves the VIN of the Vehicle.
 *
 */
public class vin extends OBDCode {
    public vin(){
            super("0902");
    }
    @Override
    public String formatResult(){
        String res;
        String finalResult;
  
        res = getResult();
        res = res.replace("\r", "");
        res = res.replace(" ","");
  
        if ("NODATA".equals(res)){
            return "NODATA";
        }
        finalResult = "";
        try {
            // Only even positions from 12 are read, and of those only 12, 20-26, 34-40, 48-54 and
            // 62 onward pass the filter.
            for(int i = 12; i < res.length(); i+=2){
                if( (i> 5 && i < 14) ||
                    (i > 19 && i < 28) ||
                    (i > 33 && i < 42) ||
                    (i > 47 && i < 56) ||
                    (i > 61)){
                        String substring = res.substring(i, i+2);
                        int tmpInt = Integer.parseInt(substring, 16);
                        char characterInt = (char) tmpInt;
                        finalResult += characterInt;                        
                    }
            }
        }catch(Exception e){
            // A failed substring or parse discards the characters already decoded.
            finalResult = "NODATA";
        }
        return finalResult;
    }
}
