package hdi.codeedit;

/**
 * A problem found by the code edits on a claim or payment.
 */
public class Issue {
}
