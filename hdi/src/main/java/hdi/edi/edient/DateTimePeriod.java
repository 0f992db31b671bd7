/*
 * Entity for date segments. The shared mapper fills date and dateTo from named elements, and the
 * element-1 setter stores the qualifier and its DateType. summaryString builds readable text from
 * whichever fields are set.
 */
package hdi.edi.edient;

import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.enumtype.DateType;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true, chain = true)
public class DateTimePeriod implements EdiEntity {

  @JsonIgnore
  @EdiElt.Exclude
  static EdiObjectMapper<DateTimePeriod> mapper = new EdiObjectMapper<>();

  @EdiElt.Exclude private String qualifierCode;

  @EdiElt.Exclude private DateType type;

  @EdiElt(value = {"date", "date_time_period"})
  private LocalDate date;

  @EdiElt({"date_time_period_to", "date_to"})
  private LocalDate dateTo;

  private LocalDateTime dateAndHour;

  private LocalTime time;

  @Override
  public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
    mapper.populate(this, seg);
  }

  @EdiElt(pos = 1)
  public void qualifierCode(String code) {
    qualifierCode = code;
    // Translates the qualifier on every set, so type always follows qualifierCode.
    type = DateType.fromEdi(qualifierCode);
  }

  @Override
  public String summaryString() {
    var s = "";
    if (date != null) {
      // Uses the FULL localized date style of the default locale.
      s = date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL));
    }
    if (dateTo != null) {
      // dateTo is appended after " - ", so when both dates are set the text reads as a range.
      s += " - " + dateTo.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL));
    }
    // A date-time replaces any date text, and a time then replaces everything. If date and time
    // are both set, only the time is returned.
    if (dateAndHour != null) {
      s = dateAndHour.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL, FormatStyle.MEDIUM));
    }
    if (time != null) {
      s = time.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM));
    }
    return s;
  }
}
