package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import hdi.util.GlobUtils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/** Describes how a JSON list is converted: as separate rows or as repeated column groups. */
@Getter
@ToString
@NoArgsConstructor
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ListConversionSchema {

  /** Name(s) or glob patterns of the lists this schema applies to */
  private final Set<String> names = new LinkedHashSet<>();

  /** Short name/key to use as prefix for column headers */
  private String prefix;

  /** Content to append to output file name */
  private String fileSuffix;

  private boolean isDisabled;

  private ListConversionStrategy strategy = ListConversionStrategy.COLUMNS;

  /** Number of column groups when the list is converted as columns */
  private int numberOfColumnRepeats = 3;

  /**
   * Bound to the JSON key "output".
   */
  @JsonProperty("output")
  private boolean isWriteOutput = true;

  private final Set<String> repeatFields = new LinkedHashSet<>();

  private final Set<String> repeatEachRow = new LinkedHashSet<>();


  public ListConversionSchema(String listName, ListConversionStrategy strategy) {
    names.add(listName);
    setStrategy(strategy);
  }


  /**
   * ROWS forces a single column group. Switching back to COLUMNS does not restore the earlier
   * count, and a numberOfColumnRepeats value deserialized afterwards overrides it.
   */
  @JsonSetter
  public void setStrategy(ListConversionStrategy strategy) {
    this.strategy = strategy;
    if (strategy == ListConversionStrategy.ROWS) {
      numberOfColumnRepeats = 1;
    }
  }

  /**
   * Replaces the existing set, unlike setNames, which adds to it.
   */
  @JsonSetter
  public void setRepeatFields(Collection<String> repeatFields) {
    this.repeatFields.clear();
    this.repeatFields.addAll(repeatFields);
  }

  @JsonSetter
  public void setNames(Collection<String> namesToSet) {
    // A name equal to "Main", ignoring case, forces the ROWS strategy. Names accumulate, so a name
    // given to the constructor is kept.
    for (String name : namesToSet) {
      if (StringUtils.equalsIgnoreCase(ConversionSchema.HEADER_LIST_NAME, name)) {
        setStrategy(ListConversionStrategy.ROWS);
      }
      names.add(name);
    }
  }

  /**
   * True if the name matches any entry, with each entry treated as a glob pattern.
   */
  public boolean matches(String name) {
    return GlobUtils.matchesOneOfPatterns(name, names);
  }
}
