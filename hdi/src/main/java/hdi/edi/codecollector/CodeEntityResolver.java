package hdi.edi.codecollector;

/**
 * Fills the collected code entities from code sets (descriptions, categories, ...).
 */
public interface CodeEntityResolver {

    void resolve(CodeEntityHolder holder);
}
