package hdi.edi.objmapper;

import hdi.edi.parser.SegmentType;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How one element name maps onto a class: the field or setter method to fill (none when no target
 * was found), and whether a setter lookup already failed.
 */
@Getter
@Setter
@Accessors(fluent = true, chain = true)
@RequiredArgsConstructor
public class MappingDescriptor {

  private final String eltName;
  private final Class<?> entityClass;
  private SegmentType segType;
  private AccessibleObject accessibleObject;
  private boolean isSetterNotFound;

  public boolean canBePopulated() {
    return accessibleObject != null;
  }

  /**
   * The field's type, or the type of the method's first parameter.
   */
  public Class<?> accessibleObjectType() {
    if (accessibleObject instanceof Field f) {
      return f.getType();
    }
    if (accessibleObject instanceof Method m && m.getParameterCount() > 0) {
      return m.getParameterTypes()[0];
    }
    return null;
  }

  public String accessibleObjectName() {
    return accessibleObject instanceof Member m ? m.getName() : null;
  }

  public String className() {
    return entityClass.getName();
  }

  public Field field() {
    return (Field) accessibleObject;
  }

  public String toSummaryString() {
    return className() + "." + accessibleObjectName() + " <- " + eltName;
  }
}
