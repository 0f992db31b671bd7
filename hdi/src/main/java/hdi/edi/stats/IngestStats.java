package hdi.edi.stats;

/**
 * Ingestion statistics attached to a FileInfo; it has no members yet.
 */
public class IngestStats {
}
