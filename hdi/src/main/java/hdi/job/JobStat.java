package hdi.job;

/**
 * Statistics of the job that processed a FileInfo.
 */
public class JobStat {
}
