package org.lanvira.kel.ecl;

/**
 * Defines bit flags used by ECL containers
 */
public class EclContFlags {
    
    /**
     * Inhibits prepares
     */
    public final static int inhibitPrepare = 0x1;
    
    /**
     * Inhibits truncates
     */
    public final static int inhibitTruncate = 0x2;
}
