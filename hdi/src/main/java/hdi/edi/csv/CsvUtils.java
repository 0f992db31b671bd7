package hdi.edi.csv;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.edient.Reference;
import hdi.model.orgperson.Address;
import hdi.model.orgperson.ContactInfo;
import hdi.model.orgperson.ContactNumber;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.orgperson.ProviderHolder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CsvUtils {
    static OrgOrPerson prepProvider(ProviderHolder providerHolder, EntityRole entityRole) {
        return prepOrgOrPerson(providerHolder.getProvider(entityRole), entityRole);
    }

    /**
     * Make an organization or person object ready for csv dump. Performs a copy
     * of the object.
     * @param orgOrPerson Org or person object to copy. Can be null
     */
    static OrgOrPerson prepOrgOrPerson(OrgOrPerson orgOrPerson, EntityRole entityRole) {
        // The result is always a new object, so the caller's instance is never modified. The
        // entityRole argument only fills a missing role and never overrides an existing one.
        if (orgOrPerson == null) {
            // Use a new object because we'll be inserting some default modifiers etc.. But if
            // we pass the null oop in, we'd gotta handle the lists, codeEnts, etc. So run it through the
            // code below which creates a new object
            orgOrPerson = new OrgOrPerson();
            orgOrPerson.entityRole(entityRole);
        } else {
            orgOrPerson = new OrgOrPerson(orgOrPerson); // Now we have a copy
            // Set EntityRole if not set
            if (orgOrPerson.entityRole() == null) {
                orgOrPerson.entityRole(entityRole);
            }
        }

        if (orgOrPerson.address() == null) {
            orgOrPerson.address(new Address());
        }

        // Ensure required fields exist
        var role = orgOrPerson.entityRole();
        // role must be non-null here: either the input carried one or entityRole was passed.
        // Otherwise oneOf throws a NullPointerException.
        if (role.oneOf(EntityRole.PAYER, EntityRole.PAYEE, EntityRole.RENDERING, EntityRole.BILLING_PROVIDER, EntityRole.REFERRING, EntityRole.SERVICE_FACILITY, EntityRole.SUPERVISING, EntityRole.PURCHASE_SERVICE, EntityRole.ORDERING, EntityRole.ATTENDING, EntityRole.OPERATING, EntityRole.OTHER_OPERATING)) {
            prepOrgOrPersonWithAdditionalIds(orgOrPerson);
        }
        if (role.oneOf(EntityRole.PAYER, EntityRole.BILLING_PROVIDER, EntityRole.SERVICE_FACILITY, EntityRole.ORDERING)) {
            prepContactInfo(orgOrPerson);
        }
        if (role.oneOf(EntityRole.BILLING_PROVIDER, EntityRole.RENDERING, EntityRole.ATTENDING)) {
            // Prep the provider taxonomy for dumping, creating a blank one if it didn't exist
            orgOrPerson.providerTaxonomy(prepCodeEnt(orgOrPerson.providerTaxonomy(), PrimaryCodeType.PROVIDER_TAXONOMY));
        }

        return orgOrPerson;
    }

    private static void prepContactInfo(OrgOrPerson orgOrPerson) {
        // Guarantees at least one contact, and that the first contact has at least one number.
        // Numbers of any later contacts are left untouched.
        orgOrPerson.contacts(prepList(orgOrPerson.contacts(), new ContactInfo()));
        var contact = orgOrPerson
                .contacts().get(0);
        contact.contactNumbers(prepList(contact.contactNumbers(), new ContactNumber()));
    }

    private static void prepOrgOrPersonWithAdditionalIds(OrgOrPerson orgOrPerson) {
        orgOrPerson.additionalIds(prepReferenceList(orgOrPerson.additionalIds()));
    }

    public static List<Reference> prepReferenceList(List<Reference> references) {
        return prepList(references, new Reference());
    }

    /**
     * Given a stock object, ensure the list is not null, and that if it is an empty list
     * that we add one of these "blank" objects to the list. The function also
     * copies the list.
     */
    public static <T> List<T> prepList(List<T> list, T obj) {
        // Always returns a new mutable ArrayList, never the caller's list. obj itself is inserted,
        // not copied, so callers pass a fresh instance each time.
        if (list == null) {
            list = new ArrayList<>();
        } else {
            list = new ArrayList<>(list);
        }

        if (list.isEmpty()) {
            list.add(obj);
        }
        return list;
    }

    static String codeFromCodeEnt(CodeEntity codeEnt) {
        return codeEnt != null ? codeEnt.code() : null;
    }

    /**
     * Function to copy and prepare this list of codeents for a csv with a minimum of
     * 1 code entity object in it.
     * @param inputCodeEnts List of codeents
     * @param type Type of code
     * @return A copy of the original list. If the original list was null or empty, this list contains
     * one "blank" code entity object.
     */
    public static List<CodeEntity> prepCodeEnts(List<CodeEntity> inputCodeEnts, PrimaryCodeType type) {
        return prepList(inputCodeEnts, prepCodeEnt(null, type));
    }

    public static CodeEntity prepCodeEnt(CodeEntity codeEnt, PrimaryCodeType type) {
        if (codeEnt == null) {
            codeEnt = new CodeEntity(type);
        } else {
            codeEnt = new CodeEntity(codeEnt);
        }
        // An existing type wins over the type argument.
        if (codeEnt.type() == null) {
            codeEnt.type(type);
        }

        // There maybe special processing for certain code types
        if (codeEnt.type() == PrimaryCodeType.PROCEDURE) {
            // If we have a procedure, make sure modifiers exists.
            codeEnt.modifiers(prepList(codeEnt.modifiers(), new CodeEntity()));
        }
        return codeEnt;
    }

    /**
     * Blank input gives an immutable empty set. Otherwise entries are trimmed, order is kept and
     * duplicates collapse: " a, b ,a" gives [a, b]. "a,,b" gives [a, b], while "a, ,b" keeps an
     * empty string.
     */
    public static Set<String> stringListToSet(String stringList) {
        if (StringUtils.isBlank(stringList)) {
            return Set.of();
        } else {
            String[] fields = StringUtils.split(stringList, ',');
            Set<String> fieldSet = new LinkedHashSet<>();
            for (String f : fields) {
                fieldSet.add(StringUtils.strip(f));
            }
            return fieldSet;
        }
    }
}
