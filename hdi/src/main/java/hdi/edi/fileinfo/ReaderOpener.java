package hdi.edi.fileinfo;

import java.io.IOException;
import java.io.Reader;

/**
 * Opens the reader of an in-memory or uploaded file.
 */
@FunctionalInterface
public interface ReaderOpener {
  Reader openReader() throws IOException;
}
