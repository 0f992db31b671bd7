package hdi.edi.fileinfo;

/**
 * Kind of a {@link FileSource}.
 */
public enum FileSourceType {
  FILE,
  STRING,
  INPUT_STREAM
}
