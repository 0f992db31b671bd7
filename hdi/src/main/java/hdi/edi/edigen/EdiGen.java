/*
 * Builds 999 acknowledgement text with one block per transaction. Each block holds ST, AK1, AK2,
 * IK5, AK9 and SE segments joined by newlines, and blocks are separated by the platform line
 * separator.
 */
package hdi.edi.edigen;

import hdi.edi.EdiTransaction;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EdiGen {
  public String gen999(List<EdiTransaction> ediTransactions) {
    StringBuilder buf = new StringBuilder();
    int i = 0;
    for (EdiTransaction ediTransaction : ediTransactions) {
      buf.append(gen999ForTran(ediTransaction, i)).append(System.lineSeparator());
      i++;
    }
    return buf.toString();
  }

  private String gen999ForTran(EdiTransaction ediTransaction, int i) {
    // The list index becomes the ST/SE control number, left-padded to four digits, so index 7
    // gives "0007"; an index above 9999 keeps all its digits.
    var controlNumber = StringUtils.leftPad(String.valueOf(i), 4, "0");
    var st = join("ST", "999", controlNumber, "005010X231A1");
    String gcn = ediTransaction.groupControlNumber();
    if (gcn == null) {
      gcn = "0"; // Lazy-ish ...
    }
    var ak1 = join("AK1", "HC", gcn, ediTransaction.implementationConventionReference());

    var ak2 = join("AK2", "837", ediTransaction.controlNumber(), ediTransaction.implementationConventionReference());
    var ik5 = join("IK5", "A");
    var ak9 = join("AK9", "A", "1", "1", "1");
    var se = join("SE", "6", controlNumber);
    return StringUtils.joinWith("\n", st, ak1, ak2, ik5, ak9, se);
  }

  /**
   * Each segment is its fields joined by '*' and closed by '~', so ("IK5", "A") gives "IK5*A~".
   */
  private String join(String... fields) {
    return String.join("*", fields) + '~';
  }
}
