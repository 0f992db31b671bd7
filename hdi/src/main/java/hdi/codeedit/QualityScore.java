package hdi.codeedit;

/**
 * The score the code edits give a claim or payment.
 */
public class QualityScore {
}
