/*
 * Represents one healthcare code, such as a diagnosis, procedure or modifier, keyed by a primary
 * type and an EdiQualifier subtype, with reference-data descriptions and dates plus claim values
 * mapped from EDI elements. The qualifier-and-code constructor strips the code and may turn an
 * HCPCS qualifier into CPT; id() always rebuilds the key from subType and code. prepSearchWords
 * gathers text fields, modifier codes, edit-rule words and category words, recursing into each
 * category, into one token set with prefixed variants. mapFromEdi turns modifier elements into
 * nested modifier entities. trimNiceToHave later drops optional data, recursing into modifiers.
 */
package hdi.codeent;

import static hdi.codeent.PrimaryCodeType.DIAGNOSIS;
import static hdi.codeent.PrimaryCodeType.PROCEDURE;
import static hdi.codeent.PrimaryCodeType.UB04_OCCURRENCE_CODE;
import static hdi.edi.dict.annotations.ObjType.CODE;
import static hdi.edi.parser.DataType.STR;
import static hdi.edi.parser.TransactionType.INST;
import static hdi.model.enumtype.ProcType.CPT;
import static hdi.model.enumtype.ProcType.HCPCS;
import static hdi.model.enumtype.UbCodeType.REVENUE_CODE;
import static hdi.util.FormattingUtils.concat;
import static hdi.util.FormattingUtils.formatCategoriesPath;
import static hdi.util.FormattingUtils.formatCodeDesc;
import static hdi.util.NdcUtils.productNdcTo54;
import static hdi.util.SearchWordsUtils.addWordWithPrefix;
import static hdi.util.SearchWordsUtils.addWordsWithPrefix;
import static hdi.util.SearchWordsUtils.tokenizeTextFields;
import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.strip;
import static org.apache.commons.lang3.StringUtils.toRootLowerCase;
import static org.apache.commons.lang3.StringUtils.trim;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeedit.CodeEditRule;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.objmapper.annotations.EdiElt.Exclude;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.ServiceLine;
import hdi.model.enumtype.DrugIdentificationType;
import hdi.model.enumtype.ModifierType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.ProviderTaxonomyType;
import hdi.model.enumtype.RbcsCategoryType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UbCodeType;
import hdi.util.SearchWordsPrefix;
import hdi.util.WordStringUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

/**
 * Fluent accessors mean getters are named like the field (code(), not getCode()) and setters
 * return this. Equality and hash code use only index, id, type, subType and code, so descriptions,
 * dates and modifiers never affect them.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@Data
@Accessors(fluent = true)
@NoArgsConstructor
@ToString
@EqualsAndHashCode(of = {"index", "id", "type", "subType", "code"})
@Slf4j
public class CodeEntity {

    // These two constants hold exactly the field names of type and subType.
    public static final String TYPE_NAME = "type";
    public static final String SUB_TYPE_NAME = "subType";

    // The id() method below never reads this field; it recomputes the id from subType and code.
    @Exclude
    @JsonIgnore
    private String id;

    @Exclude
    @Transient
    @JsonIgnore
    private int index;

    @Transient
    @JsonIgnore
    @ToString.Exclude
    private EltSet eltSet;

    @Exclude
    @ToString.Exclude
    private String enumName;

    @Exclude
    @Schema(example = "PROCEDURE")
    private PrimaryCodeType type;

    // prepSearchWords, codeAndType, codeTypeAndDesc and isSameCode dereference subType without a
    // null check, so it must be set before any of them is called.
    @Exclude
    @Schema(type = "String", example = "HCPCS")
    private EdiQualifier subType;


    @Exclude
    @Prop(desc = "Healthcare code")
    private String code;

    @Exclude
    @Prop(desc = "Code description ")
    private String desc;

    @Exclude
    private String fullDesc;

    @Exclude
    private String instructionDesc;

    @Exclude
    private String shortDesc;

    @Setter
    @Exclude
    @JsonIgnore
    private String category;

    @Exclude
    private LocalDate startDate;

    @Exclude
    private LocalDate endDate;

    // When blank, formattedCode() falls back to code, so callers should use the accessor rather
    // than this field.
    @Exclude
    private String formattedCode;


    // isPresentOnAdmission treats only "Y", in any case, as true.
    @Prop(tran = INST, edi = "HI01-9", codeTypeFieldFilter = DIAGNOSIS)
    private String presentOnAdmissionIndicator;

    @Prop(tran = INST, edi = "HI01-4", codeTypeFieldFilter = UB04_OCCURRENCE_CODE)
    @EdiElt({"date_time_period", "date"})
    private LocalDate occurrenceDate;

    @EdiElt({"date_time_period_to", "date_to"})
    private LocalDate occurrenceEndDate;

    @EdiElt(value = "value_code_amount")
    private BigDecimal amount;

    @EdiElt("description")
    private String descFromClaim;

    @ToString.Exclude
    private String issuingOrg;

    // Created lazily by addModifier; the copy constructor shares this list instead of copying it.
    @Exclude
    @Prop(edi = "SV101-3", objType = CODE, codeTypeFieldFilter = PROCEDURE)
    @ToString.Exclude
    private List<CodeEntity> modifiers;

    @Exclude
    @JsonIgnore
    @ToString.Exclude
    private Set<String> searchWords;

    // Kept as a Boolean so null means unset; isModifiersAllowed() reports null as false.
    @JsonIgnore
    private Boolean isModifiersAllowed;

    @JsonIgnore
    private CodeEditRule editsHolder;

    @Exclude
    @Setter
    @Transient
    @JsonIgnore
    @ToString.Exclude
    private ServiceLine line;

    @Exclude
    @ToString.Exclude
    private List<CodeEntity> categories;

    @Exclude
    @Setter
    @Transient
    @JsonIgnore
    private String fileName;


    @JsonIgnore
    @ToString.Exclude
    private LocalDateTime createTimestamp;

    // Only type is set here; code and subType stay null until assigned.
    public CodeEntity(PrimaryCodeType primaryCodeType) {
        this.type = primaryCodeType;
    }

    // Delegates first so the code is stripped and the qualifier adjusted, then adds the primary
    // type.
    public CodeEntity(PrimaryCodeType primaryCodeType, EdiQualifier ediQualifier, String code) {
        this(ediQualifier, code);
        this.type = primaryCodeType;
    }

    // Stripping happens before adjustment so the five-character check sees the trimmed value: "
    // 99213 " with HCPCS becomes "99213" with CPT.
    public CodeEntity(EdiQualifier ediQualifier, String code) {
        code = strip(code);
        this.code = code;
        this.subType = adjustQualifierBasedOnCode(ediQualifier, code);
    }

    // Copies field by field; modifiers, categories and line are shared references, and
    // editsHolder, searchWords, eltSet, enumName and createTimestamp are left unset.
    public CodeEntity(CodeEntity another) {
        this.id = another.id;
        this.index = another.index;
        this.type = another.type;
        this.subType = another.subType;
        this.code = another.code;
        this.desc = another.desc;
        this.fullDesc = another.fullDesc;
        this.instructionDesc = another.instructionDesc;
        this.shortDesc = another.shortDesc;
        this.category = another.category;
        this.startDate = another.startDate;
        this.endDate = another.endDate;
        this.formattedCode = another.formattedCode;

        this.presentOnAdmissionIndicator = another.presentOnAdmissionIndicator;
        this.occurrenceDate = another.occurrenceDate;
        this.occurrenceEndDate = another.occurrenceEndDate;
        this.amount = another.amount;
        this.descFromClaim = another.descFromClaim;
        this.issuingOrg = another.issuingOrg;

        this.modifiers = another.modifiers;
        this.isModifiersAllowed = another.isModifiersAllowed;

        this.line = another.line;
        this.categories = another.categories;
        this.fileName = another.fileName;
    }

    // For subType CPT and code "99213" this returns "CPT:99213"; with a null subType it returns
    // just the code.
    public String id() {
        return createId(subType, code);
    }

    public String presentOnAdmissionIndicatorAsYesNo() {
        return WordStringUtils.decodeYN(presentOnAdmissionIndicator);
    }


    // String concatenation turns a null code into the text "null", so a CPT qualifier with no code
    // gives "CPT:null".
    public static String createId(EdiQualifier q, String code) {
        String s = (q != null) ? q.name() + ":" : "";
        return s + code;
    }

    @JsonIgnore
    public boolean isModifiersAllowed() {
        return isModifiersAllowed != null && isModifiersAllowed;
    }

    // Appends the qualifier's class name rather than its constant name, so two constants of the
    // same enum give the same suffix.
    public String codeAndType() {
        return code + subType.getClass().getName();
    }

    // Any code whose desc was never filled counts as unknown.
    @JsonIgnore
    public boolean isUnknownCode() {
        return desc == null;
    }

    // Matching goes through isSameCode, so a category matches when its subtype class and code
    // equal those of catCodeEnt.
    public boolean containsCategory(CodeEntity catCodeEnt) {
        if (categories == null) {
            return false;
        }
        for (CodeEntity cat : categories) {
            if (isSameCode(cat, catCodeEnt)) {
                return true;
            }
        }
        return false;
    }

    public Set<String> prepSearchWords() {

        // These fields are tokenized together below; header() repeats the subtype description and
        // formatted code.
        List<String> textFields = WordStringUtils.
                createList(code, formattedCode, desc, header(), descFromClaim, subType.desc(), subType.shortDesc(), enumName);

        if (modifiers != null && !modifiers.isEmpty()) {
            for (CodeEntity modEnt : modifiers) {
                textFields.add(modEnt.code());
            }
        }


        Set<String> searchWords = tokenizeTextFields(textFields);
        addWordWithPrefix(searchWords, SearchWordsPrefix.SUBTYPE, subType.name());
        searchWords.add(EdiQualifier.enumNameToNameWithDashes(subType.name()));


        if (editsHolder != null) {
            searchWords.addAll(editsHolder.prepSearchWordsWithPTPCodes());
        }

        // Taxonomy and RBCS codes skip the lowercase formatted code and the CODE-prefixed code
        // words; all other types get them.
        if (!(subType instanceof ProviderTaxonomyType) && !(subType instanceof RbcsCategoryType)) {
            searchWords.add(toRootLowerCase(formattedCode()));
            addWordWithPrefix(searchWords, SearchWordsPrefix.CODE, code);
            addWordWithPrefix(searchWords, SearchWordsPrefix.CODE, formattedCode);

            // also index the NDC product code in 5-4 format
            if (subType instanceof DrugIdentificationType) {
                // NDC product codes are also indexed in 5-4 form, both plain and with the CODE
                // prefix.
                String ndc54ProductCode = productNdcTo54(code);
                searchWords.add(ndc54ProductCode);
                addWordWithPrefix(searchWords, SearchWordsPrefix.CODE, ndc54ProductCode);
            }
        }

        // Each category's words are added twice, once as-is and once with the CAT prefix, and a
        // category's own categories are reached through the recursive call.
        if (categories != null) {
            for (CodeEntity cat : categories) {
                Set<String> catSearchWords = cat.prepSearchWords();
                searchWords.addAll(cat.prepSearchWords());
                addWordsWithPrefix(searchWords, SearchWordsPrefix.CAT, catSearchWords);
            }
        }

        addWordWithPrefix(searchWords, SearchWordsPrefix.CODEDATE, startDate);
        // Both the subtype and primary type names are also indexed under the CAT prefix, so
        // filtering by category also matches the code's own type.
        if (subType != null) {
            addWordWithPrefix(searchWords, SearchWordsPrefix.CAT, subType.name());
        }
        if (type != null) {
            addWordWithPrefix(searchWords, SearchWordsPrefix.CAT, type.name());
        }

        return searchWords;
    }

    public String formattedCode() {
        if (StringUtils.isBlank(formattedCode)) {
            return code;
        }
        return formattedCode;
    }

    public String codeAndDescription() {
        return formatCodeDesc(formattedCode(), desc);
    }

    // Joins the formatted code, subtype description and desc with " - " as the separator.
    public String codeTypeAndDesc() {
        String s = formattedCode();
        s = concat(s, subType.desc(), " - ");
        s = concat(s, desc, " - ");
        return s;
    }

    // Procedure types, revenue codes and RBCS categories count as line level; other UbCodeType
    // values do not.
    @JsonIgnore
    public boolean isLineLevel() {
        return (subType instanceof ProcType) ||
                (subType instanceof UbCodeType && subType == REVENUE_CODE) ||
                subType instanceof RbcsCategoryType;
    }

    // With a null subType the header starts with a space, e.g. " 99213".
    public String header() {
        // code type description followed by the formatted code

        String header = "";
        if (subType != null) {
            header += trim(subType.desc());
        }

        String code = formattedCode();
        if (code != null) {
            header += " " + code;
        }
        return header;
    }

    // The short description is stored only when it differs from desc ignoring case; otherwise any
    // earlier shortDesc is kept. Set desc first, or the comparison sees null.
    public CodeEntity shortDesc(String shortDescription) {
        if (!equalsIgnoreCase(desc, shortDescription)) {
            this.shortDesc = shortDescription;
        }
        return this;
    }

    public String fullDescOrDesc() {
        return fullDesc != null ? fullDesc : desc;
    }

    public String shortDescOrDesc() {
        return shortDesc != null ? shortDesc : desc;
    }

    public boolean containsModifiers() {
        return modifiers != null && !modifiers.isEmpty();
    }

    // Each string element whose name ends in "modifier", in any case, becomes an HCPCS modifier
    // that is linked back onto the element and appended. Calling this twice with the same elements
    // adds duplicate modifiers.
    public void mapFromEdi(List<Elt> elts) {
        for (Elt elt : elts) {
            if (elt.dataType() == STR && StringUtils.endsWithIgnoreCase(elt.name(), "modifier")) {
                String val = StringUtils.strip(elt.valAsStr());

                CodeEntity modifierCodeEnt = new CodeEntity(PrimaryCodeType.MODIFIER, ModifierType.HCPCS_MODIFIER, val);
                elt.codeEntity(modifierCodeEnt);
                this.addModifier(modifierCodeEnt);
            }
        }
    }

    public void addModifier(CodeEntity modifierCodeEnt) {
        if (this.modifiers == null) {
            this.modifiers = new ArrayList<>();
        }
        this.modifiers.add(modifierCodeEnt);
    }

    // Only an HCPCS qualifier with a five-character code whose first character is a digit becomes
    // CPT: "99213" turns to CPT while "J1100" stays HCPCS. A null qualifier yields null.
    public EdiQualifier adjustQualifierBasedOnCode(EdiQualifier qualifier, String code) {
        if (qualifier == null) {
            return null;
        }

        if (qualifier == HCPCS &&
                StringUtils.length(code) == 5 &&
                StringUtils.isNumeric(StringUtils.left(code, 1))) {
            return CPT;
        } else {
            return qualifier;
        }
    }

    // Compares the subtype's class, not its constant, so HCPCS "99213" and CPT "99213" count as
    // the same code, both being ProcType. A null subType or code on either side throws.
    public static boolean isSameCode(CodeEntity codeEnt1, CodeEntity codeEnt2) {

        if (codeEnt1 == null || codeEnt2 == null) {
            return false;
        }

        if (codeEnt1.subType().getClass() != codeEnt2.subType().getClass()) {
            return false;
        }

        return codeEnt1.code().equals(codeEnt2.code());
    }


    // Collects codes into a set, so repeated modifiers collapse to one; with no list it returns an
    // empty immutable set.
    public Set<String> modifierCodes() {
        if (modifiers == null) {
            return Set.of();
        }
        return modifiers.stream().map(CodeEntity::code).collect(Collectors.toSet());
    }

    @JsonIgnore
    public boolean isWithoutDesc() {
        // Taxonomy codes and the HIPPS, ABC and place-of-service sets are the cases treated as
        // having no description.
        return subType() instanceof ProviderTaxonomyType || isNotLoadedDataSet(subType());
    }

    @JsonIgnore
    public boolean isPresentOnAdmission() {
        return equalsIgnoreCase(presentOnAdmissionIndicator, "Y");
    }


    public static boolean isNotLoadedDataSet(EdiQualifier ediQualifier) {
        return ediQualifier == ProcType.HIPPS ||
                ediQualifier == ProcType.ABC ||
                ediQualifier == UbCodeType.PLACE_OF_SERVICE;
    }

    // Returns null when there are no categories. Otherwise each category gives one level name from
    // its subtype description and one value from its desc, or its code when desc is blank, in list
    // order.
    @JsonIgnore
    public CategoriesRenderingInfo getCategoriesRenderingInfo() {
        if (categories == null || categories.isEmpty()) {
            return null;
        }

        String header = getHeaderForCategories(this);

        List<String> catLevelNames = new ArrayList<>();
        List<String> catLevelValues = new ArrayList<>();

        for (CodeEntity codeEnt : categories) {
            catLevelNames.add(codeEnt.subType().desc());
            String catLevelValue = codeEnt.desc();
            if (StringUtils.isBlank(catLevelValue)) {
                catLevelValue = codeEnt.code();
            }
            catLevelValues.add(catLevelValue);
        }

        String catLevelNamesPath = formatCategoriesPath(catLevelNames);
        String catLevelValuesPath = formatCategoriesPath(catLevelValues);

        return new CategoriesRenderingInfo(header, catLevelNamesPath, catLevelValuesPath);
    }

    // Only provider taxonomy gets the taxonomy header; every other subtype gets the RBCS heading.
    private String getHeaderForCategories(CodeEntity codeEntity) {
        if (codeEntity.subType() == ReferenceType.PROVIDER_TAXONOMY) {
            return "Taxonomy Categories";
        } else {
            return "RBCS (BETOS) Classification";
        }
    }

    // Short and full descriptions are dropped only when desc exists, so shortDescOrDesc and
    // fullDescOrDesc still return text. The type is cleared only when subType remains, and
    // modifiers are trimmed recursively.
    public void trimNiceToHave() {
        this.categories = null;
        if (this.desc != null) {
            this.shortDesc = null;
            this.fullDesc = null;
        }
        this.startDate = null;
        this.endDate = null;
        if (this.modifiers != null) {
            this.modifiers.forEach(CodeEntity::trimNiceToHave);
        }

        if (this.type != null && this.subType != null) {
            this.type = null;
        }
    }
}
