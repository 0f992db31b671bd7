/*
 * Lists EDI payment method codes, each paired with a description. fromEdi turns an incoming code
 * into a constant, and two Spring Data converters write each value by constant name and read it
 * back.
 */
package hdi.model.payment;

import hdi.edi.qualifier.EdiQualifier;

import lombok.Getter;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

public enum PaymentMethodType implements EdiQualifier {
  ACH("ACH", "Automated Clearing House (ACH)"),
  CHECK("CHK", "Check"),
  WIRE_TRANSFER("FWT","Wire Transfer"),
  BOP("BOP", "Financial Institution Option"),
  NON_PAYMENT("NON", "Non-Payment Data");

  @Getter
  private final String ediValue, desc;
  
  PaymentMethodType(final String ediValue, final String desc) {
    this.ediValue = ediValue;
    this.desc = desc;
  }
  
  /**
   * Case-insensitive; "chk" gives CHECK, while a null or unknown code gives null.
   */
  public static PaymentMethodType fromEdi(String ediCode) {
    for(PaymentMethodType v : values())
      if(v.ediValue != null && StringUtils.equalsIgnoreCase(ediCode, v.ediValue))
        return v;
    return null;
  }
  
  @ReadingConverter
  public static class FromBson 
        implements Converter<String, PaymentMethodType> {
    @Override
    public PaymentMethodType convert(@NotNull String s) {
      // Reads by constant name, not EDI code: "check" gives CHECK, but "CHK" matches no constant
      // and gives null.
      return EnumUtils.getEnumIgnoreCase(PaymentMethodType.class, s);
    }
  }

  @WritingConverter
  public static class ToBson
        implements Converter<PaymentMethodType, String> {
    @Override
    public String convert(PaymentMethodType enm) {
      // Writes the constant name, the form FromBson expects when reading.
      return enm.name();
    }
  }
  
}
