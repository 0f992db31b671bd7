/*
 * Turns parsed segments into entities. The constructor maps segment types to entity classes, and
 * several types share one class, such as NM1 and N1 both giving OrgOrPerson. entityForSeg first
 * offers the segment to each entity already in the current transaction. The first entity that
 * accepts it is returned unchanged, with nothing new created or registered. Otherwise it builds a
 * new instance of the mapped class, populates it, sets its loop and adds it to the results.
 */
package hdi.edi.edient;

import static hdi.edi.parser.SegmentType.*;

import hdi.edi.EdiTransaction;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.model.Attachment;
import hdi.model.LineAdjudication;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;
import hdi.model.dental.OrthodonticInfo;
import hdi.model.dental.ToothInfo;
import hdi.model.dental.ToothStatus;
import hdi.model.eligibility.MemberEligibility;
import hdi.model.orgperson.Address;
import hdi.model.orgperson.ContactInfo;
import hdi.model.orgperson.OrgOrPerson;
import hdi.model.patientsubscriber.PatientSubscriber;
import hdi.model.payment.GroupedAdjustments;
import hdi.model.payment.Payment;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class EdiEntFactory {

  /**
   * Each mapped class is built through its no-argument constructor, so every class here needs one.
   */
  private final Map<SegmentType, Class<? extends EdiEntity>> segEnt = new HashMap<>();

  public EdiEntFactory() {
    segEnt.put(NM1, OrgOrPerson.class);
    segEnt.put(N1, OrgOrPerson.class);
    segEnt.put(DTP, DateTimePeriod.class);
    segEnt.put(DTM, DateTimePeriod.class);
    segEnt.put(AMT, Amount.class);
    segEnt.put(QTY, Quantity.class);
    segEnt.put(CLM, Claim.class);
    segEnt.put(CLP, Payment.class);
    segEnt.put(SV1, ServiceLine.class);
    segEnt.put(SV2, ServiceLine.class);
    segEnt.put(SV3, ServiceLine.class);
    segEnt.put(SVC, ServiceLine.class);
    segEnt.put(N4, Address.class);
    segEnt.put(N3, Address.class);
    segEnt.put(HI, HiCode.class);
    segEnt.put(NTE, Note.class);
    segEnt.put(ST, EdiTransaction.class);
    segEnt.put(PAT, PatientSubscriber.class);
    segEnt.put(SBR, PatientSubscriber.class);
    segEnt.put(REF, Reference.class);
    segEnt.put(LX, Lx.class);
    segEnt.put(HL, Hl.class);
    segEnt.put(SVD, LineAdjudication.class);
    segEnt.put(CAS, GroupedAdjustments.class);
    segEnt.put(PER, ContactInfo.class);
    segEnt.put(PWK, Attachment.class);
    segEnt.put(TOO, ToothInfo.class);
    segEnt.put(DN1, OrthodonticInfo.class);
    segEnt.put(DN2, ToothStatus.class);
    segEnt.put(INS, MemberEligibility.class);
  }

  /**
   * Lets reflective checked exceptions propagate without being declared.
   */
  @SneakyThrows
  public EdiEntity entityForSeg(EdiSeg seg, EdiParsingResults results) {
    EdiEntity ediEnt = null;
    // With null results there is no master lookup. A new entity is still built and populated, but
    // it is neither registered nor given a loop.
    if (results != null) {
      // an entity already in the transaction may absorb this segment
      for (var ent : results.curTranEntities()) {
        var isPopulated = ent.populateFromSegMaster(seg, results);
        if (isPopulated) {
          return ent;
        }
      }
    }
    // A segment type with no mapping yields null.
    var entClass = segEnt.get(seg.type());
    if (entClass != null) {
      ediEnt = entClass.getDeclaredConstructor().newInstance();
      ediEnt.populateFromSegInitial(seg, results);
    }
    if (results != null && ediEnt != null) {
      // The loop is set only after population, so populateFromSegInitial cannot read it.
      ediEnt.loop(seg.loop());
      results.add(ediEnt);
    }
    return ediEnt;
  }
}
