/*
 * Turns parsed EDI segments into one member record in two steps, using a mapper shared by every
 * instance. populateFromSegInitial runs the mapper over the opening segment and keeps the result
 * of cloneKeySegInfo as the reference point. populateFromSeg then receives later segments and
 * keeps only an OrgOrPerson child whose role is insured subscriber. The initial call must come
 * first, because populateFromSeg reads the stored seg without a null check.
 */
package hdi.model.eligibility;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static hdi.edi.parser.EdiSeg.cloneKeySegInfo;
import static lombok.AccessLevel.PRIVATE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.orgperson.EntityRole;
import hdi.model.orgperson.OrgOrPerson;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.springframework.data.annotation.Transient;

/**
 * Member (subscriber / patient) specific information (parent loop: 2000B-D)
 */
// TODO: can be patient / subscriber
@FieldDefaults(level = PRIVATE)
@Accessors(fluent = true)
@ToString
@JsonAutoDetect(fieldVisibility = ANY)
public class MemberEligibility implements EdiEntity {
  private static final EdiObjectMapper<MemberEligibility>
      mapper = new EdiObjectMapper<>();

  @Getter
  String insuredIndicator; // REF: INS01

  @Getter
  OrgOrPerson member; // NM1 under HL, under loops: 2000B-D

  @EdiElt.Exclude
  @Transient
  @JsonIgnore
  @Getter
  @ToString.Exclude
  EdiSeg seg;

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults ignore) {
    mapper.populate(this, seg);
    // Later parent checks compare against this stored result rather than the segment object passed
    // in.
    this.seg = cloneKeySegInfo(seg);
  }

  @Override
  public void populateFromSeg(EdiSeg seg, EdiParsingResults ignore) {
    // Segments outside this one's subtree are ignored, so a subscriber from another member's loop
    // cannot be picked up.
    if (!this.seg.isParentOf(seg))
      return;

    if (seg.entity() instanceof OrgOrPerson person) {
      // Each matching subscriber overwrites the field, so if several arrive, the last one is kept.
      if (person.entityRole() == EntityRole.INSURED_SUBSCRIBER)
        member = person;
    }
  }
}
