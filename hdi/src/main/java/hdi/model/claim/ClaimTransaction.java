/*
 * Holds one claim transaction as stored: a generated id, timestamps, normalized codes, a charge
 * amount, the attached claim and a set of providers. Every read of the claim goes through claim(),
 * which first passes this transaction to the claim's claimTransaction method, and lines(),
 * fileInfo() and the creation-time accessors reach the claim and its transaction through that
 * path. These return null, or an empty list, when no claim is set. prepForPersistence must run
 * before saving: it assigns the id and creation time, copies the line count to each provider and
 * prepares each provider.
 */
package hdi.model.claim;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;
import static lombok.AccessLevel.PRIVATE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import hdi.codeent.NormalizedCodeEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.ProvidersUtils;
import hdi.model.ServiceLine;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;

@Slf4j
@JsonAutoDetect(fieldVisibility = ANY)
@JsonInclude(NON_NULL)
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Accessors(fluent = true)
@FieldDefaults(level = PRIVATE)
public class ClaimTransaction implements EdiEntity {
    /**
     * Equality and hashing use only this id, which stays null until prepForPersistence assigns
     * one.
     */
    @EdiElt.Exclude
    @JsonIgnore
    @Getter
    @EqualsAndHashCode.Include
    String id;

    @EdiElt.Exclude
    @JsonIgnore
    @Getter
    @Setter
    @ToString.Exclude
    List<NormalizedCodeEntity> codeEnts = new ArrayList<>();

    /**
     * Starts at zero with one decimal place, so a transaction with no charge set still holds a
     * non-null amount.
     */
    @JsonIgnore
    @Getter
    @Setter
    BigDecimal chargeAmount = new BigDecimal("0.0");

    @EdiElt.Exclude
    @JsonIgnore
    @Setter
    Claim claim;

    /**
     * A LinkedHashSet keeps providers in the order they were added and drops any provider equal to
     * one already held.
     */
    @EdiElt.Exclude
    @JsonIgnore
    @Getter
    Set<OrgOrPerson> providers = new LinkedHashSet<>();

    @JsonIgnore
    @Setter
    OrgOrPerson billingProvider;

    @LastModifiedDate
    @Getter
    LocalDateTime updateTimestamp;

    @CreatedDate
    @Getter
    LocalDateTime createTimestamp;

    public void addProvider(OrgOrPerson prov) {
        providers.add(prov);
    }

    /**
     * Passes this transaction to the claim on every read, so the claim points back here before any
     * caller uses it; returns null when no claim is attached.
     */
    public Claim claim() {
        if (claim != null) {
            claim.claimTransaction(this);
        }
        return claim;
    }

    /**
     * Falls back to an immutable empty list when there is no claim; otherwise it returns the
     * claim's own list object.
     */
    public List<ServiceLine> lines() {
        List<ServiceLine> lines = List.of();
        if (claim() != null) {
            lines = claim().lines();
        }
        return lines;
    }

    @Override
    public void populateFromSegInitial(EdiSeg seg, EdiParsingResults ediParsingResults) {
        //NOOP
    }

    @Override
    public String summaryString() {
        return claim == null ? null : claim.summaryString();
    }

    /**
     * Each call replaces the id and creation time. The line count is copied to providers before
     * each provider runs its own preparation.
     */
    public void prepForPersistence() {
        id = ObjectId.get().toHexString();
        createTimestamp = LocalDateTime.now();
        populateProvidersLineCount();

        for (OrgOrPerson prov : providers) {
            prov.prepForPersistence();
        }
    }

    /**
     * An explicitly set billing provider wins; otherwise the claim-level search runs again on
     * every call, because its result is not stored.
     */
    public OrgOrPerson billingProvider() {
        if (this.billingProvider != null) return billingProvider;
        return findBillingProvider();
    }

    private OrgOrPerson findBillingProvider() {
        return ProvidersUtils.findClaimProvider(EntityRole.BILLING_PROVIDER, this);
    }

    /**
     * With no claim or no lines, only claim-level providers count. Otherwise the loop returns true
     * at the first line where a line or claim provider has the role. For example, with two lines
     * where only the second yields one, the result is true.
     */
    public boolean hasClaimOrLineProvider(EntityRole entityRole) {
        if (claim() == null || claim().lines() == null || claim().lines().isEmpty()) {
            return ProvidersUtils.findClaimProvider(entityRole, this) != null;
        }

        for (ServiceLine line : claim().lines()) {
            if (ProvidersUtils.findLineOrClaimProvider(entityRole, line, this) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every provider gets the same count; with a claim of three lines each gets 3, and with no
     * claim each gets 0.
     */
    private void populateProvidersLineCount() {
        int count = lines().size();

        for (OrgOrPerson orgOrPerson : providers) {
            orgOrPerson.lineCount(count);
        }
    }

    /**
     * Returns null without a claim; otherwise it reads the file info from the claim's parent
     * transaction.
     */
    public FileInfo fileInfo() {
        if (claim() == null) return null;
        return claim().transaction().fileInfo();
    }

    public LocalDateTime getCreationDateTime() {
        if (claim() == null) return null;
        return claim().transaction().getCreationDateTime();
    }

    public LocalTime creationTime() {
        if (claim() == null) return null;
        return claim().transaction().creationTime();
    }
}
