package hdi.job;

/**
 * Statistics of the job that processed a FileInfo; it has no members yet.
 */
public class JobStat {
}
