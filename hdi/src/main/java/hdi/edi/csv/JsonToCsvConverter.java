/*
 * Flattens a Jackson object tree into CSV rows, either as header cells (each leaf's path) or as
 * data cells (each leaf's value), under the rules of the ConversionSchema. Objects are walked
 * field by field, and paths are built up with the schema's delimiter. Arrays either become extra
 * column groups inside the current row or separate rows for their own list. Header mode has to run
 * before data mode, because it caches each list's prefix and its first column-list element in the
 * shared schema, and data mode reads them back.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/** Converts a json object into records for a CSV-like output. */
@Getter
@AllArgsConstructor
@Accessors(fluent = true)
public class JsonToCsvConverter {

  /** The schema that determines included fields, column suffixes, etc. */
  private final ConversionSchema conversionSchema;

  /** @param rootNode Sample json on which to base headers */
  public CsvConversionResults createHeaders(ObjectNode rootNode) {
    // Header mode puts each included leaf's path in the row instead of its value, and for
    // row-style lists it stops after the first element.
    return convertValues(rootNode, true);
  }

  /** @param rootNode The node containing an entire JSON file's contents */
  public CsvConversionResults convertJson(ObjectNode rootNode) {
    return convertValues(rootNode, false);
  }

  /**
   * Starts at the root value list and the header list's meta with no path or key, so top-level
   * leaves land in results.rootValues().
   */
  private CsvConversionResults convertValues(ObjectNode rootNode, boolean isHeaderMode) {
    CsvConversionResults results = new CsvConversionResults();
    convertJsonObj(
        results, results.rootValues(), conversionSchema.getListMeta(ConversionSchema.HEADER_LIST_NAME), null, null, null,
        rootNode, isHeaderMode);
    return results;
  }

  private void convertJsonObj(
      CsvConversionResults results, List<Object> values, ListConversionMeta listMeta, String path,
      String nodePath, String nodeKey, ObjectNode parentObjectNode, boolean isHeaderMode)
  {
    // At the root nodeKey is null, so the object schema is looked up with a null key.
    ObjectConversionSchema objectSchema = conversionSchema.getObjectSchema(nodeKey);
    Iterator<Map.Entry<String, JsonNode>> fields = parentObjectNode.fields();
    while (fields.hasNext()) {
      Map.Entry<String, JsonNode> keyAndNode = fields.next();
      String fieldName = keyAndNode.getKey();
      if (objectSchema.isFieldIncluded(fieldName) && !objectSchema.isFieldExcluded(fieldName)) {
        // Hereafter use only key, not full path; nested objects will prepend parent path as needed
        convertNode(
            results, values, listMeta, path, fieldName, fieldName, keyAndNode.getValue(),
            isHeaderMode);
      }
    }
  }

  private void convertNode(
      CsvConversionResults results, List<Object> values, ListConversionMeta listMeta,
      String parentPath, String nodePath, String nodeKey, JsonNode node, boolean isHeaderMode) {
    // Exclusion is checked on the joined path before any recursion, so an excluded object or array
    // drops its whole subtree.
    String path = appendToPath(parentPath, nodePath);
    if (listMeta.isExcluded(path, isHeaderMode)) {
      return;
    }
    if (node instanceof ObjectNode objectNode) {
      convertJsonObj(results, values, listMeta, path, nodePath, nodeKey, objectNode, isHeaderMode);
    } else if (node instanceof ArrayNode arrayNode) {
      convertJsonArray(results, values, listMeta, path, nodeKey, arrayNode, isHeaderMode);
    } else if (listMeta.isIncluded(path, isHeaderMode)) {
      // primitive value; outputs to next table row or other array member
      Object val;
      if (isHeaderMode) {
        val = path;
      } else {
        val = extractValue(node);
      }
      values.add(val);
      // The first-row repeated values are recorded under the current list's name, so that child
      // row lists can put them in front of their own rows.
      if (listMeta.isRepeatedFirst(path, isHeaderMode)) {
        results.addRepeatedField(listMeta.name(), val);
      }
    }
  }

  /**
   * Null stays null and numbers keep their numeric type; any other node, such as text or a
   * boolean, becomes its text form.
   */
  private Object extractValue(JsonNode node) {
    Object val;
    if (node.isNull()) {
      val = null;
    } else if (node.isNumber()) {
      val = node.numberValue();
    } else {
      val = node.asText();
    }
    return val;
  }

  /**
   * The schema is looked up by the array's full path, while the depluralized key selects the
   * object schema used for each element.
   */
  private void convertJsonArray(
      CsvConversionResults results, List<Object> parentValues, ListConversionMeta parentListMeta,
      String path, String nodeKey, ArrayNode arrayNode, boolean isHeaderMode) {
    ListConversionSchema listSchema = conversionSchema.getListSchema(path);
    Iterator<JsonNode> iter = arrayNode.elements();
    // The path so far is current node/label, but here we need the label for each object in the
    // current list (ie, the local table/list)
    nodeKey = depluralize(nodeKey);
    if (listSchema.strategy() == ListConversionStrategy.ROWS) {
      convertArrayAsRows(results, parentListMeta, path, nodeKey, isHeaderMode, iter);
    } else {  // columns (fixed number)
      // Column groups are written into the parent's value list, so they widen the parent row
      // instead of adding rows.
      String listPrefix = getListPrefixAndSetIfNull(path);
      int nColGroupRepeat = listSchema.numberOfColumnRepeats();
      JsonNode nodeForHeader = null;
      // Header mode expects at least one element, because it reads the first element right away.
      if (isHeaderMode) {
        nodeForHeader = iter.next();
      }
      List<Object> values = parentValues;
      for (int i = 0; i < nColGroupRepeat; i++) {
        // With 3 repeats the groups are labelled "1", "2" and "3" after the prefix; with one
        // repeat the label is empty.
        String colIndex = nColGroupRepeat > 1 ? Integer.toString(i + 1) : "";
        if (nodeForHeader != null) {
          convertNode(
              results, values, parentListMeta, listPrefix, colIndex, nodeKey, nodeForHeader, true);
          // The element used for the header is stored under the list prefix, so data rows with
          // fewer elements can fill their missing groups from it.
          conversionSchema.headerJsonForLists().put(listPrefix, nodeForHeader);
        } else {
          JsonNode objToConvert;
          if (iter.hasNext()) {
            objToConvert = iter.next();
          } else {
            // Fewer elements than column repeats; fill the remaining columns from the header object
            objToConvert = conversionSchema.headerJsonForLists().get(listPrefix);
            // This is reached when data mode runs for a list that header mode never stored.
            if (objToConvert == null) {
              throw new IllegalStateException(
                  "Null object for " + listPrefix + " was not determined from the header.");
            }
          }
          convertNode(
              results, values, parentListMeta, listPrefix, colIndex, nodeKey, objToConvert,
              isHeaderMode);
        }
      }
    }
  }

  private void convertArrayAsRows(
      CsvConversionResults results, ListConversionMeta parentListMeta, String path, String nodeKey,
      boolean isHeaderMode, Iterator<JsonNode> arrayIter)
  {
    int rowI = 0;
    while (arrayIter.hasNext()) {
      // Repeated values recorded under this list by an earlier element are cleared, so they do not
      // leak into this row's child lists.
      results.clearRepeatedValues(path);  // values from prior list rows shouldn't repeat
      List<Object> values = new ArrayList<>();
      String listPrefix = getListPrefixAndSetIfNull(path);
      convertNode(
          results, values, conversionSchema.getListMeta(path), listPrefix, "", nodeKey,
          arrayIter.next(), isHeaderMode);
      // Parent repeated values go in front of each row's own values, so a row-list row starts with
      // its parent's key fields.
      List<Object> repeatedValues = getRepeatedValuesForList(parentListMeta, results, rowI);
      ArrayList<Object> valuesWithParentVals = new ArrayList<>(repeatedValues);
      valuesWithParentVals.addAll(values);
      results.add(path, valuesWithParentVals);
      // A single element is enough to produce the header row.
      if (isHeaderMode) {
        break;
      }
      rowI++;
    }
  }

  /**
   * The first call caches the derived prefix on the shared list meta, and later calls reuse it;
   * for example, "Diagnoses" becomes "Diagnose".
   */
  private String getListPrefixAndSetIfNull(String listName) {
    ListConversionMeta listMeta = conversionSchema.getListMeta(listName);
    String listPrefix = listMeta.prefix();
    if (listPrefix == null) {
      listPrefix = depluralize(listName);
      listMeta.prefix(listPrefix);
    }
    return listPrefix;
  }

  /**
   * Row 0 gets every repeated parent value. Later rows keep only the positions marked to repeat on
   * all rows and null the rest, so [A, B] with only index 0 marked gives [A, null] and the column
   * count stays the same.
   */
  private List<Object> getRepeatedValuesForList(
      ListConversionMeta parentListMeta, CsvConversionResults results, int iRow)
  {
    List<Object> repeatedValues = results.getRepeatedValues(parentListMeta.name());
    if (iRow > 0) {
      int i = 0;
      List<Object> allRowsRepeatedValues = new ArrayList<>();
      for (Object val : repeatedValues) {
        if (parentListMeta.isRepeatedAllRows(i)) {
          allRowsRepeatedValues.add(val);
        } else {
          allRowsRepeatedValues.add(null);
        }
        i++;
      }
      repeatedValues = allRowsRepeatedValues;
    }
    return repeatedValues;
  }

  /**
   * Appends n nulls; with n of zero or less nothing is added.
   */
  private void addNullValues(List<Object> results, int n) {
    for (int i = 0; i < n; i++) {
      results.add(null);
    }
  }

  /**
   * Given parent path "Subscriber" and key "lastNameOrOrgName", adjustKey gives "lastName", and
   * the result is "Subscriber", the delimiter, then "LastName".
   */
  private String appendToPath(String path, String key) {
    key = adjustKey(path, key);
    // A blank parent path adds no leading delimiter, so top-level paths are just the capitalized
    // key.
    if (StringUtils.isNotBlank(path))
      path = path + conversionSchema.pathDelimiter();
    else
      path = "";
    return path + StringUtils.capitalize(key);
  }

  /**
   * The prefix is compared with the whole parent path, so a renaming only applies when that path
   * is exactly one of the listed names; a "Person" key becomes empty.
   */
  private String adjustKey(String prefix, String key) {
    if (StringUtils.equalsIgnoreCase(key, "Person")) {
      key = "";
    } else if (StringUtils.equalsIgnoreCase(key, "LastNameOrOrgName")) {
      if (StringUtils.equalsAnyIgnoreCase(
          prefix, "Subscriber", "OtherSubscriber", "Patient", "CorrectedPatient"))
      {
        key = "lastName";
      } else if (StringUtils.equalsAnyIgnoreCase(
          prefix,
          "Payer", "CorrectedPayer", "CrossoverCarrier", "ServiceFacility", "LineServiceFacility",
          "SubscriberPayer", "OtherSubscriberPayer"
          ))
      {
        key = "Name";
      }
    }
    return key;
  }

  /**
   * "Quantities" becomes "Quantity" and "ServiceLines" becomes "ServiceLine"; a null name passes
   * through unchanged.
   */
  private String depluralize(String name) {
    if (StringUtils.endsWithIgnoreCase(name, "uantities")) {
      name = StringUtils.replace(name, "uantities", "uantity");
    }
    if (StringUtils.endsWithIgnoreCase(name, "Qties")) {
      name = StringUtils.replace(name, "Qties", "Qty");
    } else if (StringUtils.endsWith(name, "s")) {
      name = StringUtils.left(name, name.length() - 1);
    }
    return name;
  }
}
