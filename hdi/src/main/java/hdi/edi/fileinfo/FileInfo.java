/*
 * Describes an input to ingest, which can come from a local file, an uploaded stream, a reader, a
 * string or a ReaderOpener. Constructors derive the name, a normalized URL, an id, a last-modified
 * time and search words. getContent and openInputStream pick the first available source handle.
 * Transient fields carry runtime handles, stats and errors that are excluded from persistence and
 * JSON.
 */
package hdi.edi.fileinfo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.edi.stats.IngestStats;
import hdi.job.JobStat;
import hdi.util.SearchWordsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Transient;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@ToString
@Accessors(fluent = true)
public class FileInfo {
  /**
   * Constructors that take a File or a ReaderOpener assign a new ObjectId; the stream, reader and
   * string constructors leave it null.
   */
  @JsonIgnore
  @Setter
  @Accessors(fluent = true, chain = true)
  @Getter(onMethod = @__({@JsonIgnore}))
  private ObjectId id;

  @Setter
  @Accessors(fluent = true, chain = true)
  @JsonIgnore
  private FileSource fileSource;

  private String name;

  @Setter
  @Accessors(fluent = true, chain = true)
  @JsonIgnore
  private String dataSetName;

  @JsonIgnore
  private Set<String> searchWords;

  private String url;

  @Setter
  @Accessors(fluent = true, chain = true)
  private ZonedDateTime lastModifiedDateTime;

  /**
   * getContent wraps this same handle on every call rather than reopening it, so text already read
   * through one wrapper is not seen again.
   */
  @Transient
  @JsonIgnore
  @ToString.Exclude
  @Getter(onMethod = @__({@JsonIgnore}))
  private Reader reader;

  @Transient
  @JsonIgnore
  @ToString.Exclude
  @Getter(onMethod = @__({@JsonIgnore}))
  private InputStream inputStream;

  @Transient
  @JsonIgnore
  private File file;

  @Transient
  @JsonIgnore
  @Setter
  @Accessors(fluent = true, chain = true)
  private boolean isNewFile;

  @Transient
  @Setter
  @Accessors(fluent = true, chain = true)
  @JsonIgnore
  private JobStat jobStat;

  @Transient
  @Setter
  @Accessors(fluent = true, chain = true)
  @JsonIgnore
  private IngestStats ingestStat;

  @Transient
  @Setter
  @Accessors(fluent = true, chain = true)
  @JsonIgnore
  private Throwable exception;

  /**
   * The field initializer runs before every constructor body, so prepSearchWords sees EDI unless a
   * copy brings another value.
   */
  @Setter
  @Accessors(fluent = true, chain = true)
  private FileType fileType = FileType.EDI;

  // For in-memory or uploaded files; contains logic that knows how to open the reader.
  @Transient
  @JsonIgnore
  @Getter(onMethod = @__({@JsonIgnore}))
  private ReaderOpener readerOpener;

  public FileInfo() {
  }

  /**
   * The URL is the source URL followed by the percent-encoded name, so a name with spaces stays a
   * valid URI.
   */
  public FileInfo(FileSource fileSource, String name, ZonedDateTime lastModifiedDateTime, ReaderOpener readerOpener) {
    this.name = name;
    this.fileSource = fileSource;
    this.url = normalizeUrl(fileSource.url(), name);
    this.readerOpener = readerOpener;
    this.lastModifiedDateTime = lastModifiedDateTime;
    this.id = ObjectId.get();
    prepSearchWords();
  }

  /**
   * The copy shares the same handles and stat objects as the original, since references are
   * assigned rather than copied, and then rebuilds its own search-word set.
   */
  public FileInfo(FileInfo fileInfo) {
    this.id = fileInfo.id;
    this.fileSource = fileInfo.fileSource;
    this.url = fileInfo.url;
    this.name = fileInfo.name;
    this.file = fileInfo.file;
    this.reader = fileInfo.reader;
    this.lastModifiedDateTime = fileInfo.lastModifiedDateTime;
    this.searchWords = fileInfo.searchWords;
    this.fileType = fileInfo.fileType;
    this.jobStat = fileInfo.jobStat;
    this.dataSetName = fileInfo.dataSetName;
    this.isNewFile = fileInfo.isNewFile;
    this.inputStream = fileInfo.inputStream;
    this.ingestStat = fileInfo.ingestStat;
    this.exception = fileInfo.exception;
    this.readerOpener = fileInfo.readerOpener;
    prepSearchWords();
  }

  @SneakyThrows
  public FileInfo(File file) {
    this.file = file;
    this.name = file.getName();
    this.url = normalizeUrl(file.toURI().toURL().toString());
    this.id = ObjectId.get();
    this.fileSource = new FileSource(FileSourceType.FILE, url);
    populateFileLastModifiedDate(file);
    prepSearchWords();
  }

  public FileInfo(String name, InputStream inputStream) {
    this(null, name, inputStream);
  }

  /**
   * Streams are treated as uploads: the URL points under /uploads and the modification time is the
   * moment of construction.
   */
  public FileInfo(String dataSetName, String name, InputStream inputStream) {
    this.dataSetName = dataSetName;
    this.inputStream = inputStream;
    populateForNonFiles(name);
  }

  public FileInfo(String name, Reader reader) {
    this.reader = reader;
    populateForNonFiles(name);
  }

  public FileInfo(FileSource fileSource, File file) {
    this(file);
    this.fileSource = fileSource;
  }

  /**
   * Name, url and id stay null here.
   */
  public FileInfo(String s) {
    this.fileSource = FileSource.ofString();
    this.reader = new StringReader(s);
    prepSearchWords();
  }

  private void populateForNonFiles(String name) {
    this.name = name;
    this.fileSource = FileSource.ofInputStream();
    this.url = createUrlForUploads(name);
    this.lastModifiedDateTime = ZonedDateTime.now(ZoneId.systemDefault());
    prepSearchWords();
  }

  public String pathRelativeToFileSource() {
    // With no source, the full URL is returned. Otherwise the source prefix is stripped: source
    // "file:/data/" and URL "file:/data/in/a.edi" give "in/a.edi", and a URL without that prefix
    // is returned unchanged.
    if (fileSource == null) {
      return url;
    }
    return StringUtils.removeStart(url, fileSource.url());
  }

  @SneakyThrows
  private String createUrlForUploads(String name) {
    // Use file: URLs so uploads are modelled like files, e.g. upload "foo.txt" becomes
    // "/uploads/foo.txt".
    if (name == null) {
      return null;
    }
    File file = new File("/uploads/");
    file = new File(file, name);
    return normalizeUrl(file.toURI().toURL().toString());
  }

  private void prepSearchWords() {
    // This must run after name, url and dataSetName are assigned, because it reads them. It calls
    // add on the set returned by the tokenizer, so that set must accept additions.
    searchWords = SearchWordsUtils.tokenizeTextFields(name, url, dataSetName);
    if (fileType != null) {
      searchWords.add(fileType.name().toLowerCase());
    }
    if (name != null) {
      searchWords.add(name.toLowerCase()); // Adds full name as search word.
    }
    if (url != null) {
      searchWords.add(url.toLowerCase()); // Adds full url as search word.
    }
  }

  private void populateFileLastModifiedDate(File file) {
    // File.lastModified returns 0 for a missing file, which gives the epoch in the system zone.
    this.lastModifiedDateTime = ZonedDateTime.ofInstant(
        Instant.ofEpochMilli(file.lastModified()),
        ZoneId.systemDefault());
  }

  @JsonIgnore
  @SneakyThrows
  public BufferedReader getContent() {
    // The sources are checked in order, so a file wins even if other handles are set. A file opens
    // a fresh reader each time, decoded as UTF-8, while a raw stream is decoded with the platform
    // default charset.
    if (file != null) {
      return Files.newBufferedReader(file.toPath());
    } else if (reader != null) {
      return new BufferedReader(reader);
    } else if (inputStream != null) {
      return new BufferedReader(new InputStreamReader(inputStream));
    } else if (readerOpener != null) {
      return new BufferedReader(readerOpener.openReader());
    } else {
      throw new IllegalStateException("Don't know how to open reader for file info " + this);
    }
  }

  @SneakyThrows
  public InputStream openInputStream() {
    // Reader and readerOpener are not consulted here. A file yields a new stream per call, while a
    // held stream is returned as is.
    if (file != null) {
      return new FileInputStream(file);
    } else if (inputStream != null) {
      return inputStream;
    } else {
      throw new IllegalStateException("Don't know how to open inputstream for this file info " + this);
    }
  }

  public FileInfo name(String name) {
    this.name = name;
    // A name containing a slash gets a leading one, so "dir/a.edi" becomes "/dir/a.edi". Search
    // words are not rebuilt by this setter.
    if (StringUtils.contains(name, "/")) {
      this.name = StringUtils.prependIfMissing(name, "/");
    }
    return this;
  }

  public FileInfo url(String url) {
    // Unlike the constructors, which keep the percent-encoded form, this setter stores the decoded
    // URL, and URLDecoder also turns '+' into a space.
    this.url = URLDecoder.decode(url, StandardCharsets.UTF_8);
    return this;
  }

  public String fileContainer() {
    String filePath = this.url;
    // "file:/data/in/a.edi" gives "file:/data/in". A URL with no slash is returned whole, and one
    // whose only slash is first becomes "/", as does a null URL.
    filePath = StringUtils.substringBeforeLast(filePath, "/");
    if (StringUtils.isBlank(filePath)) {
      filePath = "/";
    }
    return filePath;
  }

  @SneakyThrows
  public static String normalizeUrl(String url) {
    // Removes "." and "name/.." segments, so "file:/a/./b/../c" becomes "file:/a/c". Malformed
    // input throws URISyntaxException unchecked.
    return new URI(url).normalize().toString();
  }

  public static String normalizeUrl(String parent, String fileName) {
    // Create a path escaped version of the file name part...
    String encodedFileName = percentEncodeFileName(fileName);
    if (!StringUtils.endsWith(parent, "/")) {
      parent = parent + "/";
    }
    String url = parent + encodedFileName;
    url = normalizeUrl(url); // Now also normalized :-)
    return url;
  }

  @SneakyThrows
  private static String percentEncodeFileName(String fileName) {
    // Let the file path to URL conversion do the escaping, then keep only the name part.
    var fakeFile = new File(fileName);
    // toUri resolves the path against the working directory and percent-escapes it, and getName
    // keeps only the last segment, so any directory part of fileName is dropped.
    var encodedUrl = fakeFile.toPath().toUri().toURL().toString();
    return FilenameUtils.getName(encodedUrl);
  }

  @SneakyThrows
  private static String percentDecodeFileName(String fileName) {
    var fakeFile = new File(fileName);
    var encodedUrl = fakeFile.toPath().toUri().toURL().toString();
    return FilenameUtils.getName(encodedUrl);
  }

  @JsonIgnore
  public boolean isNewFile() {
    return isNewFile;
  }
}
