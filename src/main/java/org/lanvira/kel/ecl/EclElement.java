package org.lanvira.kel.ecl;

/**
 * Defines the interface of all ECL Elements
 */
public abstract class EclElement {
    
    /**
     * Generates the desired text in an appropriate ECL program
     */
    public abstract void Print();
}
