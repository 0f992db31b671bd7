package hdi.edi.dict;

/**
 * X12 release (version) a property belongs to; NONE when it is not tied to one.
 */
public enum Release {
    V4010,
    V5010,
    NONE
}
