package hdi.edi.parser;

import hdi.codeent.CodeEntity;
import hdi.edi.EdiTransaction;
import hdi.edi.OwnerIdHolder;
import hdi.edi.codecollector.CodeEntityHolder;
import hdi.edi.edient.EdiEntity;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.parserhelper.SegMatcher;
import hdi.edi.parserhelper.SegMatchingCriteria;
import hdi.edi.parserhelper.SegTreeHelper;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;
import hdi.model.claim.ClaimTransaction;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.Payment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * EDI file parsing results
 */
@Accessors(fluent = true)
public class EdiParsingResults {
    /** whether we are done with the parsing (and no need to be called further until resume) */
    @Getter @Setter(AccessLevel.PACKAGE) private boolean isDone = false;
    /** File info */
    @Getter private final FileInfo fileInfo;
    /** segment matcher */
    private final SegMatcher segMatcher = new SegMatcher();
    /** Tree of segments from the current read position (processed or not) */
    @Getter @Setter(AccessLevel.PACKAGE) private List<EdiSeg> segs = new ArrayList<>();
    /** List of medical claims */
    @Getter private final List<Claim> claims = new ArrayList<>();
    /** List of payments */
    @Getter private final List<Payment> payments = new ArrayList<>();
    /** List of Edi Transactions */
    @Getter private final List<EdiTransaction> ediTransactions = new ArrayList<>();
    /** List of Claim Transactions */
    @Getter private final List<ClaimTransaction> claimTransactions = new ArrayList<>();
    /** Code entries */
    @Getter private CodeEntityHolder codeEntityHolder = new CodeEntityHolder();
    /** Segment tree helper */
    private final SegTreeHelper segTreeHelper = new SegTreeHelper();
    /** Flat list of segs */
    private List<EdiSeg> flatSegList;
    /** Current processing claim */
    @Getter(AccessLevel.PACKAGE) @Setter(AccessLevel.PACKAGE) private Claim curClaim;
    /** Current processing transaction */
    @Getter @Setter(AccessLevel.PACKAGE) private EdiTransaction curTransaction;
    /** Current Transaction ID */
    @Getter @Setter(AccessLevel.PACKAGE) private String curTransactionId;
    /** Current position in the flat seg list */
    @Getter(AccessLevel.PACKAGE) @Setter(AccessLevel.PACKAGE) private int parsedSegIndex;
    /** Edi separators */
    @Getter(AccessLevel.PACKAGE) @Setter(AccessLevel.PACKAGE) private EdiSeparators ediSeparators;
    /** Whether we should still preserve transaction during cleaning. See usage for details */
    @Getter(AccessLevel.PACKAGE) @Setter(AccessLevel.PACKAGE) private boolean isPreserveTransaction = false;
    /** Entities of the current transaction */
    @Getter private List<EdiEntity> curTranEntities = new ArrayList<>();
    /** Issues list */
    @Getter private final List<ParsingIssue> parsingIssues = new ArrayList<>();

    public EdiParsingResults(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    /**
     * @return claim transactions + payments
     */
    public int claimAndPaymentCount() {
        // Counts claim transactions, not the claims list.
        return claimTransactions.size() + payments.size();
    }

    /**
     * @return position of the currently parsed segment
     */
    public int getCurrentIndexAndIncrement() {
        // Post-increment: the first call returns 0 and leaves the index at 1.
        int indToReturn = parsedSegIndex;
        parsedSegIndex++;
        return indToReturn;
    }

    /**
     * @param ent  entity to add
     */
    public void add(EdiEntity ent) {
        // While isPreserveTransaction is set a transaction header is neither recorded nor made
        // current, so entities from earlier chunks survive.
        if (ent instanceof EdiTransaction ediTransaction) {
            if (!isPreserveTransaction) {
                curTransactionId = ediTransaction.id();
                // we don't clear the curTransaction or transaction entities if we are in the middle of claim/payment batch
                // also entities for already read claims (transactions) need to be preserved across the chunks as well
                curTranEntities.clear();
                curClaim = null;
                curTransaction = ediTransaction;
                ediTransactions.add(ediTransaction);
            }
        }
        else if (ent instanceof Claim claim) {
            curClaim = claim;
            claim.transactionId(curTransactionId);
            // The new claim is not added until the end of this method, so this removes the
            // previous claim and any service line still open under it. Matching is by exact class,
            // so subclasses of Claim stay.
            removeLastEntOfClass(Claim.class); // in case we have unclosed service lines, remove the previous claim
            removeLastEntOfClass(ServiceLine.class); // clearing SVC as well, to leave clean state for Claim
        }
        else if (ent instanceof ServiceLine) {
            // Only one service line is kept at a time; the previous one is dropped before the new
            // one is added.
            removeLastEntOfClass(ServiceLine.class);
        }
        else if (ent instanceof Payment payment) {
            payment.transactionId(curTransactionId);
            removeLastEntOfClass(Payment.class);
            removeLastEntOfClass(ServiceLine.class); // clearing SVC as well, to leave clean state for Payment
        }
        // There may be multiple 2000B and we need to have only last one.
        else if (ent instanceof PatientSubscriber && StringUtils.startsWithAny(ent.loop(), PatientSubscriber.SUBSCRIBER_LOOP)) {
            // Removes every PatientSubscriber of exactly this class, including any 2000C one, so
            // only the newest 2000B remains.
            removeAllEntsOfClass(PatientSubscriber.class);
        }
        else if (ent instanceof OrgOrPerson && StringUtils.startsWithAny(ent.loop(), "2010AA")) { // 2010AA marks new transaction, it is added after clearing
            // Clears before the add at the end, so the 2010AA entity is the first entity of the
            // new transaction.
            curTranEntities.clear(); // remove everything for the last transaction
            curClaim = null;
        }
        curTranEntities.add(ent);
    }

    /**
     * Remove last entity of specified class
     * @param clazz entity class
     */
    private void removeLastEntOfClass(Class<?> clazz) {
        EdiEntity lastEnt = getLastEntOfClass(clazz);
        if (lastEnt != null) {
            curTranEntities.remove(lastEnt);
        }
    }

    /**
     * Clear everything for claim/payment batch
     */
    public void clearEntsForClaimPaymentBatch() {
        claimTransactions.clear();
        claims.clear();
        payments.clear();
        curClaim = null;
        ediTransactions.clear();
        segs.clear();
        flatSegList = null;
        codeEntityHolder = new CodeEntityHolder();
        parsingIssues.clear();
        // Runs last because it rebuilds from curTranEntities, so the per-role patient/subscriber
        // and provider entities outlive the batch clear too. curTransaction and curTransactionId
        // are left unchanged.
        clearEntsForClaimPaymentChunk();
    }

    /**
     * Clean up entities for claim/payment chunk, but keep the patient/subscriber and provider entities, one per role
     */
    public void clearEntsForClaimPaymentChunk() {
        curTranEntities = new ArrayList<>(getEntsToPreserve());
    }

    /**
     * One entity per role: a later entity with the same role replaces an earlier one. HashMap
     * values come back in no particular order, so list order is not kept.
     */
    private Collection<EdiEntity> getEntsToPreserve() {
        Map<EntityRole, EdiEntity> entByRole = new HashMap<>();
        for (EdiEntity ent : curTranEntities) {
            if (ent instanceof PatientSubscriber patSub && StringUtils.startsWithAny(ent.loop(), PatientSubscriber.SUBSCRIBER_LOOP, PatientSubscriber.PATIENT_LOOP)) {
                entByRole.put(patSub.isSubscriber() ? EntityRole.SUBSCRIBER : EntityRole.PATIENT, ent);
            } else if (ent instanceof OrgOrPerson orgOrPerson && StringUtils.startsWithAny(ent.loop(), "2010AA", "2010AB", "2010AC")) {
                entByRole.put(orgOrPerson.entityRole(), ent);
            }
        }
        return entByRole.values();
    }

    /** Last available entity of specified class */
    private EdiEntity getLastEntOfClass(Class<?> clazz) {
        EdiEntity curEnt = null;
        for (EdiEntity ent : curTranEntities) {
            // Exact class match, not instanceof; returns null when nothing matches.
            if (ent.getClass() == clazz) {
                curEnt = ent;
            }
        }
        return curEnt;
    }

    /** Remove all Entities for specified class */
    private void removeAllEntsOfClass(Class<?> clazz) {
        List<EdiEntity> entsToRemove = new ArrayList<>();
        for (EdiEntity ent : curTranEntities) {
            if (ent.getClass() == clazz) {
                entsToRemove.add(ent);
            }
        }
        curTranEntities.removeAll(entsToRemove);
    }

    /**
     * @return list of providers (OrgOrPerson with entity role of provider)
     */
    public List<OrgOrPerson> providers() {
        return findEntitiesForClass(this, OrgOrPerson.class).stream().filter(n -> n.entityRole().isProvider()).collect(Collectors.toList());
    }

    /**
     * Hook for calculating derived data
     */
    public void prepDerived() {
        // nothing by default
    }

    /**
     * Uses isInstance, so subclasses match as well, unlike the exact-class helpers above.
     */
    public static <T> List<T> findEntitiesForClass(EdiParsingResults results, Class<T> clazz) {
        List<T> foundEnts = new ArrayList<>();
        for (EdiEntity ent : results.curTranEntities) {
            if (clazz.isInstance(ent)) {
                foundEnts.add((T)ent);
            }
        }
        return foundEnts;
    }

    public static <T> List<T> findTranEntitiesForClass(EdiParsingResults results, Class<T> clazz) {
        List<T> foundEnts = new ArrayList<>();
        for (EdiEntity ent : results.curTranEntities) {
            if (clazz.isInstance(ent)) {
                foundEnts.add((T)ent);
            }
        }
        return foundEnts;
    }

    /**
     * @return owner holder based on current position
     */
    public OwnerIdHolder createOwner() {
        OwnerIdHolder owner = new OwnerIdHolder().fileInfoId(fileInfo.id())
                .fileUrl(fileInfo.url());
        if (curTransaction != null) {
            owner.transactionId(curTransactionId);
            owner.transactionCreationDateTime(curTransaction.getCreationDateTime());
        }
        return owner;
    }

    /* Delegate methods for segs */

    /** Flat segment list */
    public List<EdiSeg> flatSegList() {
        // Built once from segs and reused until clearEntsForClaimPaymentBatch sets it back to
        // null.
        if (flatSegList == null) {
            flatSegList = segTreeHelper.toFlatList(segs);
        }
        return flatSegList;
    }

    /** All segments count including children */
    public int segCount() {
        return flatSegList().size();
    }

    /** Count of unknown segment types */
    public int unknownSegCount() {
        // Counts distinct unknown types, not segments: three unknown segments of one type give 1.
        return unknownSegTypes().size();
    }

    /** Gets unknown segment types */
    public Collection<String> unknownSegTypes() {
        // LinkedHashSet keeps each type once, in first-seen order.
        Set<String> unknownSegs = new LinkedHashSet<>();
        for (EdiSeg seg : flatSegList()) {
            if (seg.isUnknown()) {
                unknownSegs.add(seg.typeAsString());
            }
        }
        return unknownSegs;
    }

    void mapEntities(EdiSeg seg) {
        for (EdiEntity ent : curTranEntities) {
            // Every current entity sees every segment; each entity decides for itself whether the
            // segment applies.
            ent.populateFromSeg(seg, this);
        }
    }

    public void addCodeEntities(List<CodeEntity> codeEntities) {
        for (CodeEntity codeEntity : codeEntities) {
            codeEntityHolder.add(codeEntity);
            // Each code entity goes to the holder and is also offered to every entity of the
            // current transaction.
            for (EdiEntity ent : curTranEntities) {
                ent.addCodeEntityForTransaction(codeEntity);
            }
        }
    }

    public EdiSeg findFirstSegByType(SegmentType... types) {
        return segMatcher.findFirstByType(segs, types);
    }

    public List<EdiSeg> findSegsByType(SegmentType... types) {
        return segMatcher.findByType(segs, types);
    }

    public List<EdiSeg> findSegsByLoopAndType(String loopNumber, SegmentType... types) {
        SegMatchingCriteria criteria = new SegMatchingCriteria()
                .inclLoopNumbers(loopNumber)
                .inclSegTypes(types);
        return segMatcher.match(segs, criteria);
    }

    public EdiSeg findFirstSegByName(String...names) {
        return segMatcher.findFirstByName(segs, names);
    }

    public EdiSeg findFirstSegByTypeAndQualifier(SegmentType type, EdiQualifier qualifier) {
        SegMatchingCriteria criteria = new SegMatchingCriteria().inclSegTypes(type).ediQualifier(qualifier);
        return segMatcher.findFirst(segs, criteria);
    }

    public EdiSeg getRequiredLastSeg() {
        if (!segs.isEmpty()) {
            // Last top-level segment of the tree, not the last entry of the flat list.
            return segs.get(segs.size() - 1);
        } else {
            throw new IllegalStateException("Segs list is empty");
        }
    }

    public void addParsingIssues(List<ParsingIssue> issues) {
        for (ParsingIssue issue : issues) {
            parsingIssues.add(issue);
        }
    }
}
