/*
 * Holds small static helpers for null-tolerant equality and for masking wallet settings in
 * configuration text.
 */
package oracle.repackaged.ucp.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util  {    
    /**
     * True when both are null.
     */
    public static boolean sameOrEqual(Object obj1, Object obj2) {
        return (obj1 == obj2)  || ((null != obj1) && (obj1.equals(obj2)));
    }
    
    // Matches wallet file and wallet password settings up to the end of their line.
    static final Pattern onsMaskPattern = Pattern.compile("(walletfile=|walletpassword=).*(\n|$)");
    
    public static String maskONSConfigurationString(String onsConfigStr) {
        
        if (onsConfigStr == null || "".equals(onsConfigStr))
            return "";
                        
        Matcher matcher = onsMaskPattern.matcher(onsConfigStr);        
        // Each match, key and trailing newline included, becomes *****, e.g.
        // "walletpassword=x\nnodes=h" gives "*****nodes=h".
        return matcher.replaceAll("*****");
    }   

}
