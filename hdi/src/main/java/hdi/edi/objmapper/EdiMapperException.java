package hdi.edi.objmapper;

import hdi.GeneralException;

/**
 * An element could not be mapped onto an object. msg takes %s placeholders for args.
 */
public class EdiMapperException extends GeneralException {

  public EdiMapperException(String msg, Object... args) {
    super(msg, args);
  }
}
