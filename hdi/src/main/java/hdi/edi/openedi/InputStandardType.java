package hdi.edi.openedi;

/**
 * Standard of an input text.
 */
public enum InputStandardType {
  EDI,
  NCPDP
}
