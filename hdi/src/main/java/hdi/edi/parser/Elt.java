/*
 * Elt holds one parsed EDI element value and records its data type by inspecting that value.
 * fromSimpleVal and fromEltHolder run the value through setSimpleVal, which chooses a DataType and
 * fills at most one typed field. A string is turned into a date when the caller supplies a
 * DateFormatType qualifier, or into a qualifier when the QualifierResolver finds one for the
 * owning segment. fromEltSet and fromElt instead wrap a nested EltSet. Output goes through
 * valAsStr for display, ediString for EDI text, toJsonNode for JSON and the shared static renderer
 * for formatted text.
 */
package hdi.edi.parser;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import hdi.codeent.CodeEntity;
import hdi.edi.legacyparser.EltValHolder;
import hdi.edi.parserhelper.EdiTextRenderer;
import hdi.edi.qualifier.DateFormatType;
import hdi.edi.qualifier.EdiQualifier;
import hdi.edi.qualifier.QualifierResolver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.substringBefore;

@Slf4j
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public @Getter @Accessors(fluent = true) class Elt {

    public static final String POSITION_NAME = "position";
    public static final String IS_DERIVED_NAME = "isDerived";
    public static final String RAW_EDI_NAME = "edi";
    /**
     * One renderer is shared by every Elt; it is configured to use raw names rather than friendly
     * ones and to build the loop hierarchy, and toFormattedString delegates to it.
     */
    @Transient
    static final EdiTextRenderer ediTextRenderer =
                new EdiTextRenderer().useFriendlyNames(false).buildLoopHierarchy(true);
    @Setter private String ncpdpId;
    @Setter private boolean isDerived;

    @Setter private String ediDelim;
    /**
     * Equality and hashCode use only position, name, index and parentIndex, so two elements with
     * different values can still compare equal.
     */
    @Setter @EqualsAndHashCode.Include private int position;
    @Setter private String rawEdiString;
    @Setter private boolean isFixedWidth;

    @Setter private DataType dataType;
    @Setter private boolean isCurrency;

    @Setter @EqualsAndHashCode.Include private int index;
    @Setter @EqualsAndHashCode.Include private int parentIndex;
    @Setter @Transient private Elt parentElement;

    @EqualsAndHashCode.Include private String name;
    /**
     * Holds the object as given, except where setSimpleVal or setDate replaces a string with the
     * resolved qualifier or the parsed date or time; the typed fields below mirror it.
     */
    private Object val;
    private EltSet eltSet;

    private LocalDate dateVal;
    private LocalDateTime dateTimeVal;
    private LocalTime timeVal;
    private Integer intVal;
    private Float floatVal;
    private Double doubleVal;
    private BigDecimal bigDecimalVal;
    @Setter(AccessLevel.NONE) private final List<EltSet> eltSets = new ArrayList<>();
    private EdiQualifier qualifier;
    private CodeEntity codeEntity;
    @Getter(AccessLevel.NONE)
    @JsonIgnore
    private final QualifierResolver qualifierResolver = new QualifierResolver();

    /**
     * Separates a base name from a suffix such as the indexes added by toNameAndIndexString;
     * friendlyName drops everything from the first delimiter on.
     */
    public static final String SPECIAL_NAME_SUFFIX_DELIM = "##";

    @Getter(AccessLevel.NONE)
    @Transient private final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;

    public String toFormattedString() {
        return ediTextRenderer.renderEltAsString(this);
    }


    /**
     * Goes through name() so the name is cleaned; the public copying constructor assigns the name
     * directly and skips that cleaning.
     */
    private Elt(String name) {
        name(name);
    }

    public Elt codeEntity(CodeEntity codeEntity) {
        this.codeEntity = codeEntity;
        return this;
    }

    /**
     * Copies most state from anotherElt under a new name; eltSet, qualifier, codeEntity and val
     * are shared references, not duplicated.
     */
    public Elt(String name, Elt anotherElt) {
        this.name = name;
        this.isDerived = anotherElt.isDerived;
        ediDelim = anotherElt.ediDelim;
        position = anotherElt.position;
        rawEdiString = anotherElt.rawEdiString;
        dataType = anotherElt.dataType;
        index = anotherElt.index;
        parentIndex = anotherElt.parentIndex;
        val = anotherElt.val;
        intVal = anotherElt.intVal;
        doubleVal = anotherElt.doubleVal;
        floatVal = anotherElt.floatVal;
        dateVal = anotherElt.dateVal;
        timeVal = anotherElt.timeVal;
        dateTimeVal = anotherElt.dateTimeVal;
        eltSet = anotherElt.eltSet;
        qualifier = anotherElt.qualifier;
        codeEntity = anotherElt.codeEntity;

    }


    /**
     * Picks the first non-null of bigDecimal, double, float and int. Doubles and floats are
     * rounded HALF_UP to two places from their exact binary value, so 3.14159 gives 3.14, and an
     * int 7 stays 7 at scale zero.
     */
    public BigDecimal bigDecimalVal() {
        if (bigDecimalVal != null) return bigDecimalVal;
        if (doubleVal != null) return new BigDecimal(doubleVal).setScale(2, RoundingMode.HALF_UP);
        if (floatVal != null) return new BigDecimal(floatVal).setScale(2, RoundingMode.HALF_UP);
        if (intVal != null) return new BigDecimal(intVal).setScale(0 , RoundingMode.HALF_UP);
        return null;
    }
    public String stringVal() {
        return valAsStr();
    }


    /**
     * True only when there is neither a single nested set nor any entry in eltSets.
     */
    public boolean isSimple() {
        return eltSet == null && eltSets.isEmpty();
    }

    /**
     * Matches a plain string element whose name equals EltSet.RAW_VALUE_NAME, ignoring case.
     */
    public boolean isRawValue() {
        return dataType == DataType.STR && equalsIgnoreCase(EltSet.RAW_VALUE_NAME, name);
    }


    /**
     * Dates and date-times use the default locale's FULL style, unlike the ISO text in toJsonNode;
     * TIME and all other types fall back to val.toString(), and a QUALIFIER type needs a non-null
     * qualifier.
     */
    public String valAsStr() {
        if (val == null) return null;
        return dataType == DataType.QUALIFIER ? qualifier.toSummaryString() :
                        dataType == DataType.ELT_SET ? "{...}" :
                                dataType == DataType.DATE ? dateVal.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)) :
                                        dataType == DataType.DATE_TIME ?
                                                dateTimeVal.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL, FormatStyle.MEDIUM)) :
                                                val.toString();
    }
    /**
     * A nested set yields its raw EDI text; every other type uses val.toString(), so a parsed date
     * comes out in ISO form rather than its original EDI text, and a null val throws.
     */
    public String ediString() {
        return dataType == DataType.ELT_SET ? eltSet.getRawValue() : val.toString();
    }

    /**
     * For example, "qty##0-3" becomes "qty" and is then passed to NameUtils.capitalize, while
     * "NDC##1" is returned as "NDC" because its first two characters are upper case.
     */
    public String friendlyName() {
        String cleanName = substringBefore(name, SPECIAL_NAME_SUFFIX_DELIM);
        // Don't capitalize names that start with 2 upper case
        if (StringUtils.isAllUpperCase(StringUtils.left(cleanName, 2)))
            return cleanName;
        return NameUtils.capitalize(cleanName);
    }


    public Elt name(String nm) {
        this.name = NameUtils.cleanName(nm);
        return this;
    }


    /**
     * With no owning set and no qualifier, a string is typed STR without any date parsing or enum
     * lookup.
     */
    public static Elt fromSimpleVal(String name, Object val) {
        return fromSimpleVal(null, name, val, null);
    }
    public static Elt fromSimpleVal(EltSet owningEltSet, String name, Object val, EdiQualifier qualifier) {
        Elt elt = new Elt(name);
        elt.setSimpleVal(owningEltSet, name, val, qualifier);
        return elt;
    }

    /**
     * Takes the name from the metadata's JSON name and position from its index, and keeps the
     * holder's raw text alongside the converted value.
     */
    public static Elt fromEltHolder(EltSet owningEltSet, EltValHolder eltValHolder, EdiQualifier qualifier) {
        String name = eltValHolder.eltMeta().getJsonName();
        Object val = eltValHolder.value();
        Elt elt = fromSimpleVal(owningEltSet, name, val, qualifier);
        elt.rawEdiString = eltValHolder.rawValue();
        elt.position = eltValHolder.eltMeta().getIndex();
        return elt;
    }
    /**
     * Links the set back to the new element and stores what parentElt returns as both eltSet and
     * val.
     */
    public static Elt fromEltSet(String name, EltSet eltSet) {
        Elt elt = new Elt(name);
        elt.eltSet = eltSet.parentElt(elt);
        elt.dataType = DataType.ELT_SET;
        elt.val = eltSet;
        return elt;
    }

    /**
     * Copies only index and parentIndex from anotherElt; unlike fromEltSet, the given set is not
     * linked back to the new element.
     */
    public static Elt fromElt(Elt anotherElt, String name, EltSet eltSet) {
        Elt elt = new Elt(name);
        elt.dataType = DataType.ELT_SET;
        elt.index = anotherElt.index;
        elt.parentIndex = anotherElt.parentIndex;
        elt.eltSet = eltSet;
        elt.val = eltSet;
        return elt;
    }

    /**
     * val is assigned first, so any branch that does not replace it keeps the original object. For
     * strings, a DateFormatType qualifier takes precedence over enum resolution, and enum
     * resolution needs an owning set because it looks up the set's parent segment. A resolved enum
     * replaces val; an unresolved string stays STR.
     */
    private void setSimpleVal(EltSet owningEltSet, String name, Object objVal, EdiQualifier currentQualifier) {
        this.val = objVal;
        if (objVal instanceof String strVal) {
            if (currentQualifier instanceof DateFormatType) {
                setDate((DateFormatType) currentQualifier, strVal);
            } else {
                EdiQualifier possibleEnum = null;
                if (owningEltSet != null) {
                    possibleEnum = qualifierResolver.resolveEnums(owningEltSet.parentSeg(), name, objVal);
                    if (possibleEnum != null) {
                        this.qualifier = possibleEnum;
                        this.val = possibleEnum;
                        dataType = DataType.QUALIFIER;
                    }
                }
                if (possibleEnum == null) {
                    dataType = DataType.STR;
                }
            }
        } else if (objVal instanceof EdiQualifier ediQualifier) {
            dataType = DataType.QUALIFIER;
            qualifier = ediQualifier;
        } else if (objVal instanceof CodeEntity) {
            dataType = DataType.CODE_ENTITY;
            this.codeEntity = (CodeEntity) objVal;
        } else if (objVal instanceof Float) {
            dataType = DataType.FLOAT;
            this.floatVal = (Float) objVal;
        } else if (objVal instanceof Double) {
            dataType = DataType.DOUBLE;
            this.doubleVal = (Double) objVal;
        } else if (objVal instanceof BigDecimal) {
            dataType = DataType.BIG_DEC;
            this.bigDecimalVal = (BigDecimal) objVal;
        } else if (objVal instanceof Integer) {
            dataType = DataType.INT;
            this.intVal = (Integer) objVal;
        } else if (objVal instanceof LocalDate) {
            dataType = DataType.DATE;
            this.dateVal = (LocalDate) objVal;
        } else if (objVal instanceof LocalDateTime) {
            dataType = DataType.DATE_TIME;
            this.dateTimeVal = (LocalDateTime) objVal;
        } else if (objVal instanceof LocalTime) {
            dataType = DataType.TIME;
            this.timeVal = (LocalTime) objVal;
        } else if (objVal instanceof EltSet) {
            dataType = DataType.ELT_SET;
            this.eltSet = (EltSet) objVal;
        } else {
            dataType = DataType.OBJ;
        }
    }

    /**
     * Whitespace is stripped before parsing, but on failure val still holds the unstripped
     * original string. A parse error is logged, and a DateFormatType other than these cases also
     * ends as STR.
     */
    private void setDate(DateFormatType dateFormatType, String dateStr) {
        dateStr = StringUtils.strip(dateStr);
        try {
            // Date periods are kept as a LocalDate
            if (dateFormatType == DateFormatType.DATE || dateFormatType == DateFormatType.DATE_PERIOD) {
                this.dateVal = EdiDateUtils.localDateFromStr(dateStr);
                dataType = DataType.DATE;
                this.val = this.dateVal;
                return;
            }
            if (dateFormatType == DateFormatType.DATE_TIME) {
                this.dateTimeVal = EdiDateUtils.localDateTimeFromStr(dateStr);
                dataType = DataType.DATE_TIME;
                this.val = this.dateTimeVal;
                return;
            }
            if (dateFormatType == DateFormatType.TIME) {
                this.timeVal = EdiDateUtils.localTimeFromStr(dateStr);
                dataType = DataType.TIME;
                this.val = this.timeVal;
                return;
            }
        } catch (DateTimeParseException dtpe) {
            log.error("Element: {}: Error parsing '{}' to '{}', error: {}", name, dateStr, dateFormatType.desc(), dtpe.toString());
        }
        dataType = DataType.STR;
    }


    /**
     * Orders by friendlyName ignoring case, so index suffixes do not affect the order.
     */
    public static int compareByName(Elt elt1, Elt elt2) {
        return elt1.friendlyName().compareToIgnoreCase(elt2.friendlyName());
    }
    /**
     * Both elements need a non-null val, since valAsStr returns null otherwise and
     * compareToIgnoreCase is called on it.
     */
    public static int compareByVal(Elt elt1, Elt elt2) {
        return elt1.valAsStr().compareToIgnoreCase(elt2.valAsStr());
    }


    @Override
    public String toString() {
        return name + ": " +  valAsStr();
    }
    /**
     * For example, name "qty" with parentIndex 0 and index 3 gives "qty##0-3".
     */
    public String toNameAndIndexString() {
        // friendlyName strips the indexes again. For example, "qty##0-3" becomes "qty".
        return name + SPECIAL_NAME_SUFFIX_DELIM +  parentIndex + "-" + index;
    }
    public static String toNameAndIndexString(Elt elt) {
        if (elt == null) return null;
        return elt.toNameAndIndexString();
    }

    /**
     * A Collection value becomes an array of each non-null item's toString(), skipping nulls.
     * Other values are chosen by dataType: numbers as numeric nodes, dates as ISO text, qualifiers
     * as objects, and everything else as valAsStr text.
     */
    @SuppressWarnings("unchecked")
    public JsonNode toJsonNode() {
        JsonNode node;
        if (val instanceof Collection) {
            ArrayNode arrayNode = nodeFactory.arrayNode();
            for (Object item : (Collection<Object>)val) {
                if (item != null) {
                    arrayNode.add(item.toString());
                }
            }
            node = arrayNode;
        } else {
            node = switch(dataType) {
                case FLOAT -> nodeFactory.numberNode(floatVal);
                case DOUBLE -> nodeFactory.numberNode(doubleVal);
                case INT -> nodeFactory.numberNode(intVal);
                case BIG_DEC ->  nodeFactory.numberNode(bigDecimalVal);
                case DATE -> nodeFactory.textNode(dateVal.format(DateTimeFormatter.ISO_LOCAL_DATE));
                case DATE_TIME -> nodeFactory.textNode(dateTimeVal.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
                case QUALIFIER -> createQualifierNode();
                default -> nodeFactory.textNode(valAsStr());
            };
        }
        return node;
    }

    /**
     * Always writes the qualifier's EDI code; "desc" is added only when the description is not
     * blank.
     */
    private JsonNode createQualifierNode() {
        ObjectNode node = nodeFactory.objectNode();
        node.set("code", nodeFactory.textNode(qualifier.ediValue()));
        if (StringUtils.isNotBlank(qualifier.desc())) {
            node.set("desc", nodeFactory.textNode(qualifier.desc()));
        }
        return node;
    }

}
