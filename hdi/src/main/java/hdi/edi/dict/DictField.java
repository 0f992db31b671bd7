/*
 * Holds one data-dictionary entry and renders it as an HTML table row. A caller sets the
 * transaction type first, then other properties through chained fluent setters, then adds EDI
 * element and qualifier pairs, which are filtered by a per-transaction segment exclusion map.
 * toDictRow builds the name, description, type and EDI cells, and genTableHeader writes the
 * matching header row.
 */
package hdi.edi.dict;

import hdi.edi.dict.annotations.ObjType;
import hdi.edi.parser.DataType;
import hdi.edi.parser.TransactionType;
import hdi.edi.qualifier.EdiQualifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates fluent accessors such as name() and name(value), with setters returning this so
 * calls chain; the hand-written codeLookupQuery() takes the place of the generated getter.
 */
@Data
@Accessors(fluent = true, chain = true)
@NoArgsConstructor
public class DictField {
    private TransactionType transactionType;
    private String name;
    private DataType type;
    private ObjType objType;
    private String typeName;
    private String desc;
    /**
     * Pairs appear in the EDI cell in insertion order, and duplicates are kept.
     */
    private List<EdiAndQualifier> ediAndQualifiers = new ArrayList<>();
    private boolean isDerived = false;
    private String codeLookupQuery;

    /**
     * Maps a transaction type to the segment it rejects: an INST entry never records SV1 elements
     * and a PROF entry never records SV2 elements, while other types exclude nothing.
     */
    private static Map<TransactionType, String> ediExcludes = new HashMap<>();
    static {
        ediExcludes.put(TransactionType.INST, "SV1");
        ediExcludes.put(TransactionType.PROF, "SV2");
    }

    public record EdiAndQualifier(String edi, EdiQualifier qualifier) {
        /**
         * An element CLM05 with a qualifier whose ediValue is X gives "CLM05 *X"; a blank element
         * leaves only the " *X" part.
         */
        public String toString() {
            String s = "";
            if (StringUtils.isNotBlank(edi)) {
                s += edi;
            }
            if (qualifier != null) {
                s += " *" + qualifier.ediValue();
            }
            return s;
        }
    }

    /**
     * A pair is dropped when both parts are empty or its segment is excluded; the check reads
     * transactionType, so that must be set before adding.
     */
    public void addEdiAndQualifier(String edi, EdiQualifier qualifier) {
        if ((StringUtils.isNotBlank(edi) || qualifier != null) && !isExcludedForTransaction(edi)) {
            ediAndQualifiers.add(new EdiAndQualifier(edi, qualifier));
        }
    }

    private boolean isExcludedForTransaction(String edi) {
        // Compares the first three characters case-insensitively, so SV101 under INST yields SV1
        // and is excluded; a null edi or a null or unmapped transaction type is never excluded.
        String seg = StringUtils.left(edi, 3);
        String excludes = ediExcludes.get(transactionType);
        return excludes != null && StringUtils.equalsIgnoreCase(excludes, seg);
    }

    /**
     * An explicit non-blank query wins; otherwise an object type other than NONE with a code type
     * yields "type=" plus that code type's constant name; otherwise null, which suppresses the
     * lookup link.
     */
    public String codeLookupQuery() {
        if (StringUtils.isNotBlank(codeLookupQuery)) {
            return codeLookupQuery;
        } else if (objType != null && objType != ObjType.NONE && objType.codeType() != null) {
            return "type=" + objType.codeType().name();
        } else {
            return null;
        }
    }

    public String toDictRow() {
        StringBuilder buf = new StringBuilder();

        appendToRow(buf, name, "name");
        appendToRow(buf, createDescription(), "desc");
        appendToRow(buf, typeDesc(), "type");

        StringBuilder ediStrBuf = new StringBuilder();
        for (var ediAndQualifier: ediAndQualifiers) {
            if (!ediStrBuf.isEmpty()) {
                ediStrBuf.append(", ");
            }
            ediStrBuf.append(ediAndQualifier.toString());
        }
        appendToRow(buf, ediStrBuf.toString(), "edi");

        return wrapInRowTags(buf.toString());
    }

    private static void appendToRow(StringBuilder buf, Object value, String className) {
        appendToRowWithTags(buf, value, "<td>", "</td>", className);
    }

    /**
     * Inserts the class into the opening tag, so a td tag with className name gains class='name';
     * a null className leaves the tag bare and a null value gives an empty cell.
     */
    private static void appendToRowWithTags(StringBuilder buf, Object value, String openTag, String closeTag, String className) {
        if (className != null) {
            openTag = StringUtils.replace(openTag, ">", " class='" + className + "'>");
        }
        buf.append(openTag);
        if (value != null) {
            buf.append(value);
        }
        buf.append(closeTag);
    }

    /**
     * Column titles follow the same order as the cells toDictRow writes.
     */
    public static List<String> HEADERS = List.of("Name", "Description", "Type", "EDI Element");
    public static String genTableHeader() {
        StringBuilder buf = new StringBuilder();
        for (String header: HEADERS) {
            appendToRowWithTags(buf, header, "<th>", "</th>", null);
        }
        return wrapInRowTags(buf.toString());
    }

    public static String wrapInRowTags(String row) {
        return "<tr>" + row + "</tr>\n";
    }

    public String typeDesc() {
        String desc = "";
        if (type == DataType.STR) desc = "String";
        else if (type == DataType.INT) desc = "Integer";
        else if (type == DataType.BIG_DEC) desc = "Number";
        else if (type == DataType.DATE) desc = "Date";
        else if (type == DataType.DATE_TIME) desc = "Date and Time";
        else if (type == DataType.TIME) desc = "Time";
        else if (type == DataType.LIST) desc = "List";
        else if (type != null) {
            // Any other non-null type becomes its lowercased, capitalised constant name; a null
            // type gives an empty string.
            desc = StringUtils.capitalize(type.name().toLowerCase());
        }

        // An object type other than NONE replaces the stored typeName and supplies a link; if its
        // type name is blank, only the data-type word remains.
        String typeName = this.typeName;
        String link = null;
        if (objType != null && objType != ObjType.NONE) {
            typeName = objType.typeName();
            link = objType.link();
        }

        if (StringUtils.isNotBlank(typeName)) {
            String typeNameStr = typeName;
            if (StringUtils.isNotBlank(link)) {
                typeNameStr = "<a href='" + link + "'>" + typeName + "</a>";
            }
            // A LIST gets the type name appended, as in "List of Provider"; any other data type is
            // replaced by the type name, linked when a link exists.
            if (type == DataType.LIST) {
                desc += " of " + typeNameStr;
            } else {
                desc = typeNameStr;
            }
        }
        return desc;
    }

    public static String createDescriptionFromName(String name) {
        if (StringUtils.isBlank(name)) return "";

        // Splits only where a lowercase letter meets an uppercase one, so claimAmount becomes
        // "claim amount" and then "Claim amount".
        String spaced = name.replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase();
        return StringUtils.capitalize(spaced);
    }

    private String createDescription() {
        String descStr = desc;
        if (StringUtils.isBlank(descStr)) {
            descStr = createDescriptionFromName(name);
        }

        // With a lookup query, a line break and an anchor that opens the code lookup page in a new
        // tab follow the description.
        String codeLookupUrl = createCodeLookupUrl();
        if (StringUtils.isNotBlank(codeLookupUrl)) {
            descStr = descStr + "<br/>" + codeLookupUrl;
        }
        return descStr;
    }

    private String createCodeLookupUrl() {
        String query = codeLookupQuery();
        if (StringUtils.isNotBlank(query)) {
            return "<a href='https://codes.example/code-lookup/?" + query + "' target='_blank'>View codes and descriptions</a>";
        } else {
            return null;
        }
    }
}
