/*
 * Lists EDI transaction handling codes with descriptions, and fromEdi maps an incoming code to its
 * constant.
 */
package hdi.model.payment;

import hdi.edi.qualifier.EdiQualifier;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public enum TransactionHandlingCode implements EdiQualifier {
  PAYMENT_AND_ADVICE("C", "Payment accompanies remittance advice"),
  PAYMENT_ONLY("D", "Make payment only"),
  NOTIFICATION_ONLY("H", "Notification only"),
  REMITTANCE_ONLY("I", "Remittance information only");

  @Getter
  private final String ediValue, desc;
  
  TransactionHandlingCode(final String ediValue, final String desc) {
    this.ediValue = ediValue;
    this.desc = desc;
  }
  
  /**
   * Case-insensitive; "c" gives PAYMENT_AND_ADVICE, while a null or unknown code gives null.
   */
  public static TransactionHandlingCode fromEdi(String ediCode) {
    for(TransactionHandlingCode v : values())
      if(v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
        return v;
    return null;
  }
}
