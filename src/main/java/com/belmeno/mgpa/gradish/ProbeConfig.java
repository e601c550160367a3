package com.belmeno.mgpa.gradish;

/**
 * Probe settings; TaskEntry names its file kinds by this type.
 */
public class ProbeConfig {
    public enum ProbeFile {
    }
}
