package hdi.edi.fileinfo;

/**
 * Where files come from: its type and url (null for in-memory sources).
 */
public record FileSource(FileSourceType type, String url) {

  public static FileSource ofString() {
    return new FileSource(FileSourceType.STRING, null);
  }

  public static FileSource ofInputStream() {
    return new FileSource(FileSourceType.INPUT_STREAM, null);
  }
}
