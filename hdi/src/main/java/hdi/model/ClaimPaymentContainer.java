/*
 * Collects what one EDI parse produced (claims, payments, raw segments and parsing issues) into
 * one JSON response, and lets several such results be merged. fromParsingResults builds an
 * instance from one parse, add folds another instance into this one, and genAckEdi then builds an
 * acknowledgment from the collected EDI transactions. Null fields are left out of the JSON.
 * Counts, transactions and the generator are never serialized. clear empties the payload but keeps
 * the counts, so totals keep growing across batches until clearWithCounts.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.node.ArrayNode;

import hdi.edi.EdiTransaction;
import hdi.edi.edigen.EdiGen;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.ParsingIssue;
import hdi.edi.parser.TransactionType;
import hdi.edi.parserhelper.EdiSegJsonConverter;
import hdi.model.claim.Claim;
import hdi.model.claim.ClaimTransaction;
import hdi.model.payment.Payment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;
import static com.fasterxml.jackson.databind.node.JsonNodeFactory.instance;

@Slf4j
@Getter
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = ANY)
@JsonInclude(NON_NULL)
public class ClaimPaymentContainer {

    static final EdiSegJsonConverter jsonConverter = new EdiSegJsonConverter();

    private List<Claim> claims;
    private List<Payment> payments;
    private ArrayNode segments;

    /**
     * Stays null, and so absent from JSON, until genAckEdi runs.
     */
    private String ackEdi;

    /**
     * Set from the number of parsed segments, not transactions, and summed by add.
     */
    @JsonIgnore
    private int tranCount;

    /**
     * Running totals. add combines them with withCounts instead of recounting, so after clear()
     * they can exceed what the lists now hold.
     */
    @JsonIgnore
    private Counts counts = new Counts();

    @JsonIgnore
    private List<EdiTransaction> ediTransactions;

    @JsonIgnore
    private final EdiGen ediGen = new EdiGen();

    private List<ParsingIssue> parsingIssues;

    /**
     * A null or false asSegments takes the object path. Claims come from claim transactions,
     * dropping those without a claim. Payments are prepared for the API. Raw segments are added
     * only when the last transaction is missing or is neither a claim nor a payment. With
     * asSegments true, only segments are filled and claims and payments stay null. Empty inputs
     * leave the matching fields null.
     */
    public static ClaimPaymentContainer fromParsingResults(EdiParsingResults ediParsingResults, Boolean asSegments) {
        ClaimPaymentContainer parsingResponse = new ClaimPaymentContainer();
        if (asSegments != null && asSegments) {
            parsingResponse.segments = jsonConverter.convert(ediParsingResults.segs());
        } else {
            if (!ediParsingResults.claimTransactions().isEmpty()) {
                parsingResponse.claims = ediParsingResults.claimTransactions()
                        .stream()
                        .map(ClaimPaymentContainer::claimTranToClaimForAPI)
                        .filter(Objects::nonNull)
                        .toList();
            }
            if (!ediParsingResults.payments().isEmpty()) {
                parsingResponse.payments = ediParsingResults.payments();
                parsingResponse.payments.forEach(Payment::prepForApi);
            }
            if (ediParsingResults.curTransaction() == null || !ediParsingResults.curTransaction().transactionType().isClaimOrPayment()) {
                // If the current transaction is not parsed to a Claim or Payment, keep the segments
                parsingResponse.segments = jsonConverter.convert(ediParsingResults.segs());
            }
        }
        parsingResponse.ediTransactions = ediParsingResults.ediTransactions();
        parsingResponse.tranCount = ediParsingResults.segs().size();
        // Derived only after tranCount and the lists are set. For example, 40 segments, 3 claims
        // and no payments give Counts(40, 3, 0).
        parsingResponse.counts = parsingResponse.getCounts();
        // An empty issue list stays null so the field drops out of the JSON.
        if (ediParsingResults.parsingIssues() != null && !ediParsingResults.parsingIssues().isEmpty()) {
            parsingResponse.parsingIssues = ediParsingResults.parsingIssues();
        }

        return parsingResponse;
    }

    /**
     * Uses the ediTransactions gathered by fromParsingResults and add, so call it after merging to
     * cover all merged transactions.
     */
    public void genAckEdi() {
        ackEdi = ediGen.gen999(ediTransactions);
    }

    /**
     * Appends each non-null list of the other holder onto this one, creating this side's list on
     * first use. ackEdi is not merged.
     */
    public void add(ClaimPaymentContainer anotherHolder) {
        if (anotherHolder.claims != null) {
            if (this.claims == null) {
                this.claims = new ArrayList<>();
            }
            this.claims.addAll(anotherHolder.claims);
        }

        if (anotherHolder.payments != null) {
            if (this.payments == null) {
                this.payments = new ArrayList<>();
            }
            this.payments.addAll(anotherHolder.payments);
        }

        if (anotherHolder.segments != null) {
            if (this.segments == null) {
                this.segments = instance.arrayNode();
            }
            this.segments.addAll(anotherHolder.segments);
        }

        if (anotherHolder.ediTransactions != null) {
            if (this.ediTransactions == null) {
                this.ediTransactions = new ArrayList<>();
            }
            this.ediTransactions.addAll(anotherHolder.ediTransactions);
        }

        if (anotherHolder.parsingIssues != null) {
            if (this.parsingIssues == null) {
                this.parsingIssues = new ArrayList<>();
            }
            this.parsingIssues.addAll(anotherHolder.parsingIssues);
        }

        // tranCount is summed directly, while counts is combined record-wise. For example,
        // Counts(40,3,0) plus Counts(10,0,2) gives Counts(50,3,2).
        this.tranCount += anotherHolder.tranCount;
        this.counts = this.counts.withCounts(anotherHolder.counts);
    }

    /**
     * Counts claims, payments and segments only. Parsing issues are not included.
     */
    public int totalSize() {
        return (claims != null ? claims.size() : 0) + (payments != null ? payments.size() : 0) + (segments != null ? segments.size() : 0);
    }

    @JsonIgnore
    public boolean isEmpty() {
        return (claims == null || claims.isEmpty())
                && (payments == null || payments.isEmpty())
                && (segments == null || segments.isEmpty())
                && (parsingIssues == null || parsingIssues.isEmpty());
    }

    /**
     * Leaves counts and ackEdi untouched. Use clearWithCounts to reset the totals as well.
     */
    public void clear() {
        claims = null;
        payments = null;
        segments = null;
        parsingIssues = null;
        ediTransactions = null;
        tranCount = 0;
    }

    public void clearWithCounts() {
        clear();
        clearCounts();
    }

    public static Claim claimTranToClaimForAPI(ClaimTransaction claimTransaction) {
        var claim = claimTransaction.claim();
        if (claim == null) return null;
        claim.prepForApi();
        return claim;
    }

    @JsonIgnore
    public Counts getCounts() {
        return new Counts(tranCount, claims != null ? claims.size() : 0, payments != null ? payments.size() : 0);
    }

    @JsonIgnore
    public TransactionType getClaimOrPaymentTransactionType() {
        // Holding both claims and payments is rejected, as is holding neither. For claims, the
        // first claim's type is returned for the whole list.
        if (containsClaims() && containsPayments()) {
            throw new IllegalTransactionException("The input cannot contain both 837 and 835 transactions");
        }
        if (containsPayments()) {
            return TransactionType.PAYMENT;
        } else if (containsClaims()) {
            return claims.get(0).transactionType();
        } else {
            throw new IllegalTransactionException("The input must contain only 837 or 835 transactions");
        }
    }

    public boolean containsClaims() {
        return claims != null && !claims.isEmpty();
    }

    public boolean containsPayments() {
        return payments != null && !payments.isEmpty();
    }

    public boolean containsParsingIssues() {
        return parsingIssues != null && !parsingIssues.isEmpty();
    }

    @JsonIgnore
    public List<? extends ClaimOrPayment> getClaimsOrPayments() {
        if (containsClaims()) {
            return claims;
        } else if (containsPayments()) {
            return payments;
        } else {
            throw new IllegalTransactionException("Did not parse any claims or payments");
        }
    }

    public void clearCounts() {
        this.counts = new Counts();
    }

    /**
     * Immutable tallies. The no-argument form is the zero start, and withCounts returns a new
     * summed record, leaving both operands unchanged.
     */
    public record Counts(int tranCount, int claimCount, int paymentCount) {
        public Counts() {
            this(0, 0, 0);
        }

        public Counts withCounts(Counts anotherCountsObj) {
            return new Counts(
                    this.tranCount + anotherCountsObj.tranCount,
                    this.claimCount + anotherCountsObj.claimCount,
                    this.paymentCount + anotherCountsObj.paymentCount
            );
        }
    }
}
