/*
 * Maps parsed EDI segments onto plain Java objects by reflection. Each simple element is matched
 * to a member of the target class (EdiElt position or name, then the camel-cased name, then a
 * field-name suffix), converted to the member's type, and written through a setter named like the
 * field when one accepts the value, otherwise straight into the field. Element sets create child
 * objects through a no-arg constructor, which are populated recursively and stored as a single
 * value or appended to a collection field. Every lookup, hit or miss, is cached in eltMappings,
 * and a cached descriptor is switched in place to a setter once one is found. Conversion failures
 * are logged and the element skipped, while structural problems throw EdiMapperException.
 */
package hdi.edi.objmapper;

import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.objmapper.annotations.EdiEntity;
import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.qualifier.EdiQualifier;
import hdi.edi.qualifier.EdiQualifierEnt;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.commons.text.CaseUtils;

/**
 * Mapping results are cached per target class, element name and position and segment type in
 * eltMappings, so reflection lookups run once per combination. A ConcurrentHashMap lets one mapper
 * be shared across threads.
 */
@Data
@Accessors(chain = true, fluent = true)
@Slf4j
public class EdiObjectMapper<T> {

  /**
   * The key is made by mappingKey. A cached descriptor without an accessible object means no target
   * exists, and the lookup is not retried.
   */
  private Map<String, MappingDescriptor> eltMappings;

  /**
   * The 12-digit date-time pattern is tried first by localDateTimeFromVal; timeFromVal chooses
   * between the two time patterns by input length.
   */
  public static DateTimeFormatter EDI_HHMM_DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
  public static DateTimeFormatter EDI_HHMM_TIME_FORMAT = DateTimeFormatter.ofPattern("HHmm");
  public static DateTimeFormatter EDI_HHMMSS_TIME_FORMAT = DateTimeFormatter.ofPattern("HHmmss");
  
  public EdiObjectMapper() {
    // Starts empty; a descriptor is added the first time each key is met.
    eltMappings = new ConcurrentHashMap<>();
  }

  /**
   * populates object from the segment and its children. This is a tool for cases where we need all subsegments/children
   * mapped to a single object.
   *
   * @param obj object to populate
   * @param seg the segments with contents
   */
  public void populateFromLoop(T obj, EdiSeg seg) {
    // Only the segment's own elements and those of its direct children are mapped, because
    // populate reads just a segment's eltSet, so grandchild segments are never visited. A later
    // segment overwrites simple values an earlier one set, while nested collection fields append.
    populate(obj, seg);
    if (!(seg.childSegs() == null || seg.childSegs().isEmpty())) {
      for (EdiSeg childSeg : seg.childSegs()) {
        populate(obj, childSeg);
      }
    }
  }

  public void populate(T obj, EdiSeg seg) {
    if (seg == null) {
      return;
    }

    populateObject(obj, seg.eltSet());
  }

  public void populateObject(Object obj, EltSet eltSet) {
    // The parent segment travels with the elements because the cache key and the annotation
    // segType filter both depend on it.
    populateObject(obj, eltSet.parentSeg(), eltSet.elts());
  }

  public void populateObject(Object obj, EdiSeg parentSeg, List<Elt> elts) {
    for (Elt elt : elts) {
      String eltName = elt.name();
      if (elt.isSimple()) {
        // On a cache miss the member search runs once and its result, found or not, is stored, so
        // an element with no target costs a single search per key.
        String key = mappingKey(obj.getClass(), eltName, elt.position(), parentSeg);
        MappingDescriptor mapDesc = eltMappings.get(key);
        if (mapDesc == null) {
          log.debug("No cached access object for {}, creating new one", key);
          mapDesc = new MappingDescriptor(eltName, obj.getClass());
          if (parentSeg != null) {
            mapDesc.segType(parentSeg.type());
          }
          AccessibleObject ao = findAccessibleObjectForElt(obj.getClass(), eltName, elt.position(), parentSeg);
          if (ao != null) {
            log.debug("Found {} for {}", ao, eltName);
            mapDesc.accessibleObject(ao);
          }
          eltMappings.put(key, mapDesc);
        }
        // canBePopulated is false for a descriptor cached without a target; the element is then
        // skipped with a debug log rather than treated as an error.
        if (mapDesc.canBePopulated()) {
          populateSimpleField(mapDesc, obj, elt);
        } else {
          log.debug("Wasn't able to find mapping for {} on {}", elt, obj.getClass().getName());
        }
      } else if (elt.dataType() == DataType.ELT_SET) {
        // A composite element carries one element set, wrapped in a one-item list because
        // populateNested also takes several sets.
        populateNested(parentSeg, obj, elt.name(), elt.position(), List.of(elt.eltSet()));
      } else {
        // An element that is neither simple nor an element set stops the whole mapping with an
        // exception.
        throw new EdiMapperException("Don't know how to map type " + elt.dataType());
      }
    }
  }

  private boolean populateNested(EdiSeg seg, Object parentObj, String parentEltName, int eltPosition,
                                 List<EltSet> eltSets) {
    // An empty list has nothing to map, so it is logged and reported as false.
    if (eltSets.isEmpty()) {
      log.error("Empty elt set for {}", parentEltName);
      return false;
    }
    String key = mappingKey(parentObj.getClass(), parentEltName, eltPosition, seg);
    MappingDescriptor mapDesc = eltMappings.get(key);
    if (mapDesc != null && !mapDesc.canBePopulated()) {
      // the case when accessible object was not found earlier
      return false;
    }
    if(mapDesc == null) {
      // First use of this key: the member must be a Field, since its declared type and EdiEntity
      // annotation decide which class gets instantiated.
      AccessibleObject ao = findAccessibleObjectForElt(parentObj.getClass(), parentEltName, eltPosition, seg);
      if (ao == null) {
        String msg = "Unable to find property on {} to match '{}' element, " +
            "segment {} (should be mapped to a child entity)";
        log.debug(msg, parentObj.getClass().getName(), parentEltName, seg == null ? null : seg.type());
        // Caching a descriptor with no target records the miss, so later elements with this key
        // return early at the check above.
        eltMappings.put(key, new MappingDescriptor(parentEltName, parentObj.getClass()));
        return false;
      } else {
        if (!(ao instanceof Field)) {
          throw new EdiMapperException("Accessible object mapped to parent element %s must be of type Field", parentEltName);
        }
        Field f = (Field) ao;
        Class<?> entClazz = f.getType();

        // EdiEntity replaces the field type as the class to create; a collection field needs it,
        // because its declared type is the collection itself, which the check below rejects.
        EdiEntity entAnn = f.getAnnotation(EdiEntity.class);
        if (entAnn != null) {
          entClazz = entAnn.value();
        }
        mapDesc = new MappingDescriptor(parentEltName, entClazz).accessibleObject(f);
        eltMappings.put(key, mapDesc);
      }
    }
    Class<?> entClazz = mapDesc.entityClass();
    if (Collection.class.isAssignableFrom(mapDesc.accessibleObjectType())) {
      if (entClazz.equals(mapDesc.accessibleObjectType())) {
        String msg = "Field %s must have EdiEntity annotation so we can map nested entities";
        throw new EdiMapperException(msg, mapDesc.accessibleObjectName());
      }
      Collection<Object> nestedObjs = new ArrayList<>();
      for (EltSet eltSet : eltSets) {
        Object o = createObject(entClazz);
        populateObject(o, eltSet);
        nestedObjs.add(o);
      }
      // Appended to the field directly, never through a setter, so repeated nested elements
      // accumulate.
      populateCollectionField(mapDesc, parentObj, nestedObjs);
      return true;
    } else {
      if (eltSets.size() > 1) {
        log.warn("Attempt to map an array to a single entity {} for {}", entClazz.getName(), parentEltName);
      }
      // Only the first set is mapped onto a single-valued field; further sets are dropped after
      // the warning. The child goes through populateFieldWithValue, so a matching setter and the
      // ParentHolder back-link apply to it.
      EltSet es = eltSets.get(0);
      Object o = createObject(entClazz);
      populateObject(o, es);
      populateFieldWithValue(mapDesc, parentObj, o);
    }

    return true;
  }

  private void populateSimpleField(MappingDescriptor mappingDescriptor, Object entity, Elt elt) {
    Object valToSet = elt.val();

    Class<?> fType = mappingDescriptor.accessibleObjectType();
    try {
      // String targets get the qualifier's EDI code rather than its toString, and any other value
      // is stringified. Since the test is on the target type, an Object-typed target also passes
      // here and then matches the Elt branch below, receiving the raw Elt.
      if (fType.isAssignableFrom(String.class)) {
        if (valToSet instanceof EdiQualifier ediQualifier) {
          valToSet = ediQualifier.ediValue();
        } else {
          valToSet = valToSet.toString();
        }
      }

      if (fType.isAssignableFrom(Elt.class)) {
        valToSet = elt;
      } else if (fType.isAssignableFrom(LocalDate.class)) {
        valToSet = localDateFromVal(valToSet, mappingDescriptor);
      } else if (fType.isAssignableFrom(LocalDateTime.class)) {
        valToSet = localDateTimeFromVal(valToSet, mappingDescriptor);
      } else if (fType.isAssignableFrom(LocalTime.class)) {
        valToSet = timeFromVal(valToSet, mappingDescriptor);
      } else if (fType.isAssignableFrom(Date.class)) {
        valToSet = dateFromVal(valToSet, mappingDescriptor);
      } else if (fType.isAssignableFrom(BigDecimal.class)) {
        valToSet = bigDecFromVal(valToSet);
      } else if (fType.isAssignableFrom(Integer.class)) {
        valToSet = intFromVal(valToSet);
      }
      // Qualifier-typed targets take only a decoded qualifier; any other value, or an
      // EdiQualifierEnt, is logged and replaced by null, so null is written.
      if (EdiQualifier.class.isAssignableFrom(fType)) {
        if (!(valToSet instanceof EdiQualifier) || (valToSet instanceof EdiQualifierEnt)) {
          log.warn("Unable to decode value '{}' for {}", valToSet, mappingDescriptor.toSummaryString());
          valToSet = null;
        }
      }

      populateFieldWithValue(mappingDescriptor, entity, valToSet);
    } catch (DateTimeParseException | IllegalArgumentException pe) {
      Class<?> valueClazz = null;
      if (valToSet != null) {
        valueClazz = valToSet.getClass();
      }
      String msg = "Error converting '{}' from {} into field '{}.{}': {} ";
      log.warn(msg, valToSet, mappingDescriptor.eltName(), mappingDescriptor.className(),
          mappingDescriptor.accessibleObjectName(), pe.getMessage());
    }
  }

  @SneakyThrows
  private void populateFieldWithValue(MappingDescriptor mappingDescriptor, Object entity, Object val) {
    // On the first non-null value for a Field descriptor, a method named exactly like the field
    // that accepts the value's runtime class is sought, which fits fluent setters. If found, it
    // replaces the Field in the shared descriptor, so later calls for this key invoke it directly;
    // if not, isSetterNotFound stops the search from repeating. Null values skip the search, since
    // no argument type is known.
    AccessibleObject accessibleObject = mappingDescriptor.accessibleObject();
    if (accessibleObject instanceof Field field) {
      if (val != null && !mappingDescriptor.isSetterNotFound()) {
        log.debug("No setter in cache for {}", field.getName());
        Method setter = MethodUtils.getMatchingMethod(entity.getClass(), field.getName(), val.getClass());
        if (setter != null) {
          mappingDescriptor.accessibleObject(setter);
          accessibleObject = setter;
        } else {
          log.debug("No setter found for {} in {}", field.getName(), mappingDescriptor.toSummaryString());
          mappingDescriptor.isSetterNotFound(true);
        }
      }
    }
    if (accessibleObject instanceof Method setter) {
      log.debug("Populating {} with {}", setter.getName(), val);
      setter.invoke(entity, val);
    } else if (accessibleObject instanceof Field field) {
      // Collection fields reached without a setter are appended to rather than replaced.
      if (Collection.class.isAssignableFrom(field.getType())) {
        populateCollectionField(mappingDescriptor, entity, val);
      } else {
        FieldUtils.writeField(field, entity, val, true);
      }
    } else {
      log.warn("The accessible object for {} is not field or method. Val: {}", mappingDescriptor.eltName(), val);
    }
    // A value implementing ParentHolder receives a back-reference to the object it was just stored
    // in.
    if (val instanceof ParentHolder) {
      ((ParentHolder) val).setParent(entity);
    }
  }

  @SneakyThrows
  private void populateCollectionField(MappingDescriptor mappingDescriptor, Object entity, Object val) {
    // The field is read with forced access. If it already holds a collection, the value, or each
    // item of a collection value, is appended. If it holds anything else, null included, the value
    // is written as the field's new content.
    Object currentFieldVal = FieldUtils.readField(mappingDescriptor.field(), entity, true);
    if (currentFieldVal instanceof Collection<?>) {
      Collection<Object> currentColl = (Collection<Object>) currentFieldVal;
      if (val instanceof Collection) {
        currentColl.addAll((Collection) val);
      } else {
        currentColl.add(val);
      }
    } else {
      FieldUtils.writeField(mappingDescriptor.field(), entity, val, true);
    }
  }

  private LocalDate localDateFromVal(Object obj, MappingDescriptor mappingDesc) {
    LocalDate dt = null;
    if (obj instanceof LocalDate) {
      dt = (LocalDate) obj;
    } else if (obj instanceof String s) {
      s = StringUtils.strip(s);
      try {
        // BASIC_ISO_DATE takes the 8-digit yyyyMMdd form once surrounding whitespace is stripped;
        // a failure is logged and yields null, and so does any input that is neither LocalDate nor
        // String.
        dt = LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE);
      } catch (DateTimeParseException parseException) {
        String msg = "Error parsing string '{}' as date for field '{}.{}', setting it to null: {} ";
        log.warn(msg, s, mappingDesc.className(), mappingDesc.accessibleObjectName(), parseException.getMessage());
      }
    }
    return dt;
  }

  private LocalDateTime localDateTimeFromVal(Object obj, MappingDescriptor mappingDesc) {
    LocalDateTime dt = null;
    if (obj instanceof LocalDateTime) {
      dt = (LocalDateTime) obj;
    }
    // A LocalDateTime input matches neither branch below, so it passes through unchanged.
    if (obj instanceof LocalDate localDate) {
      dt = localDate.atStartOfDay();
    } else if (obj instanceof String) {
      try {
        // A 12-digit yyyyMMddHHmm string is tried first; on failure the 8-digit date form is tried
        // and taken at midnight, and if that fails too the result stays null.
        dt = LocalDateTime.parse((String) obj, EDI_HHMM_DATE_TIME_FORMAT);
      } catch (DateTimeParseException parseException) {
        LocalDate d = localDateFromVal(obj, mappingDesc);
        if (d != null) {
          dt = d.atStartOfDay();
        }
      }
    }

    return dt;
  }

  private LocalTime timeFromVal(Object obj, MappingDescriptor mappingDesc) {
    if (obj == null) {
      return null;
    }
    LocalTime dt = null;
    if (obj instanceof LocalTime) {
      dt = (LocalTime) obj;
    } else if (obj instanceof String) {
      String timeS = StringUtils.strip((String) obj);
      DateTimeFormatter formatter;
      // Six or more characters select HHmmss, so 093015 gives 09:30:15 and 0930 gives 09:30; a
      // string longer than six characters still uses HHmmss, fails to parse, and yields null after
      // a warning.
      if (timeS.length() >= "HHmmss".length()) {
        formatter = EDI_HHMMSS_TIME_FORMAT;
      } else {
        formatter = EDI_HHMM_TIME_FORMAT;
      }
      try {
        dt = LocalTime.parse(timeS, formatter);
      } catch (DateTimeParseException parseException) {
        String msg = "Error parsing string '{}' as time for field '{}.{}', setting it to null: {} ";
        log.warn(msg, timeS, mappingDesc.className(), mappingDesc.accessibleObjectName(), parseException.getMessage());
      }
    }
    return dt;
  }

  private Date dateFromVal(Object obj, MappingDescriptor mappingDesc) {
    LocalDate dt = localDateFromVal(obj, mappingDesc);
    if (dt == null) {
      return null;
    }
    // Midnight is taken in the JVM's default time zone, so the resulting instant depends on the
    // host's zone setting.
    return Date.from(dt.atStartOfDay(ZoneId.systemDefault()).toInstant());
  }

  private BigDecimal bigDecFromVal(Object val) {
    BigDecimal bigDecVal;
    if (!(val instanceof BigDecimal)) {
      // Non-BigDecimal values go through toString, so a malformed number throws
      // NumberFormatException here, which populateSimpleField catches.
      bigDecVal = new BigDecimal(val.toString());
    } else {
      bigDecVal = (BigDecimal) val;
    }
    // At least two decimal places, so "12" becomes 12.00; quantities, rates and weights keep their
    // further digits, so "0.125" stays 0.125.
    if (bigDecVal.scale() < 2) {
      bigDecVal = bigDecVal.setScale(2);
    }
    return bigDecVal;
  }

  private Integer intFromVal(Object val) {
    if (val instanceof Integer) {
      return (Integer) val;
    }
    if (val instanceof LocalTime time) {
      // A LocalTime value headed for an Integer field yields only its hour; minutes and seconds
      // are dropped.
      return time.getHour();
    }
    BigDecimal bigDecVal;
    if (!(val instanceof BigDecimal)) {
      bigDecVal = new BigDecimal(val.toString());
    } else {
      bigDecVal = (BigDecimal) val;
    }
    // Fractions are rounded half-to-even before conversion, so 2.5 becomes 2 and 3.5 becomes 4.
    bigDecVal = bigDecVal.setScale(0, RoundingMode.HALF_EVEN);
    return bigDecVal.intValue();
  }

  @SneakyThrows
  private Object createObject(Class<?> clazz) {
    // getAccessibleConstructor returns only a public no-arg constructor of an accessible class, so
    // classes without one fail here with a readable message instead of inside the reflective call.
    Constructor<?> constr = ConstructorUtils.getAccessibleConstructor(clazz);
    if (constr == null) {
      throw new EdiMapperException("Class %s does not have a no-arg constructor, unable to create", clazz.getName());
    }
    return ConstructorUtils.invokeConstructor(clazz);
  }

  /**
   * The target found by findAccessibleObjectForElt depends on all four.
   */
  private static String mappingKey(Class<?> clazz, String eltName, int eltPos, EdiSeg seg) {
    // The key is the class name, element name, '@', position, then the segment type when a segment
    // is given.
    return clazz.getName() + eltName + "@" + eltPos + (seg == null ? "" : seg.typeAsString());
  }

  /**
   * Attempt to find what field or method should be used to populate the provided elt name.
   * First, match by annotations. If blended naming convention is used (such as _MDT), derives camelCase naming and
   * tries the annotations again. Then match field names by ending.
   * Case-insensitive.
   */
  private AccessibleObject findAccessibleObjectForElt(Class<?> clazz, String name, int eltPos, EdiSeg seg) {
    AccessibleObject f = findByAnnotation(clazz, name, eltPos, seg);
    if (f == null) {
      // The camel-cased form, e.g. SHIP_DATE becoming shipDate, is also the name used by the
      // field-suffix search below.
      name = CaseUtils.toCamelCase(name, false, '_');
      f = findByAnnotation(clazz, name, eltPos, seg);
    }
    if (f == null) {
      f = findFieldByEnding(clazz, name);
    }
    return f;
  }

  private Field findFieldByEnding(Class<?> clazz, String name) {
    // Matching is by suffix against field names, so an element named shipDate can land on a field
    // named date when no field matches exactly.
    List<Field> fields = FieldUtils.getAllFieldsList(clazz);
    //filter out statics / finals and excluded fields
    fields = filterStaticAndExcludeAnnotated(fields);
    List<String> names = fields.stream().map(Field::getName).collect(Collectors.toList());
    int i = findMatchBySuffix(names, name);
    if (i >= 0) {
      return fields.get(i);
    }
    return null;
  }

  private List<Field> filterStaticAndExcludeAnnotated(List<Field> fields) {
    List<Field> filteredFields = new ArrayList<>();
    for (Field f : fields) {
      if (!isStaticOrFinal(f)) {
        EdiElt.Exclude excludeAnnotation = f.getAnnotation(EdiElt.Exclude.class);
        if (excludeAnnotation == null) {
          filteredFields.add(f);
        }
      }
    }
    return filteredFields;
  }

  private boolean isStaticOrFinal(Field field) {
    int modifiers = field.getModifiers();
    return Modifier.isFinal(modifiers) || Modifier.isStatic(modifiers);
  }

  private AccessibleObject findByAnnotation(Class<?> clazz, String name, int pos, EdiSeg seg) {
    // Annotated fields are listed before annotated methods, so when both would match, the field is
    // checked first and wins.
    List<Field> fields = FieldUtils.getFieldsListWithAnnotation(clazz, EdiElt.class);
    List<Method> methods = MethodUtils.getMethodsListWithAnnotation(clazz, EdiElt.class);
    List<AccessibleObject> accessibleObjects = new ArrayList<>(fields);
    accessibleObjects.addAll(methods);

    List<String> annNames = new ArrayList<>();
    List<AccessibleObject> candidateMembers = new ArrayList<>();
    for (AccessibleObject accessibleObject : accessibleObjects) {
      EdiElt ediEltAnnotation = accessibleObject.getAnnotation(EdiElt.class);
      if (ediEltAnnotation != null) {
        String segType = ediEltAnnotation.segType();
        // A member restricted to a segment type is skipped unless the current segment has that
        // type, compared case-insensitively; with no segment, only unrestricted members qualify.
        if (!StringUtils.isBlank(segType) && (seg == null || !StringUtils.equalsIgnoreCase(segType, seg.typeAsString()))) {
          continue;
        }

        // The first member, in list order, whose positive pos equals the element position or whose
        // name equals the element name ignoring case is returned at once; a pos of zero or less
        // never matches by position.
        if (ediEltAnnotation.pos() > 0 && ediEltAnnotation.pos() == pos) {
          return accessibleObject;
        }
        String[] annotationEltNames = ediEltAnnotation.value();
        for (String eltName : annotationEltNames) {
          if (StringUtils.equalsIgnoreCase(name, eltName)) {
            return accessibleObject;
          } else if (StringUtils.isNotBlank(eltName)) {
            // annNames and candidateMembers grow together, so an index into one is valid for the
            // other.
            annNames.add(eltName);
            candidateMembers.add(accessibleObject);
          }
        }
      }
    }
    // With no exact hit, the longest annotation name that the element name ends with picks the
    // member.
    int i = findMatchBySuffix(annNames, name);
    if (i >= 0) {
      return candidateMembers.get(i);
    }

    return null;
  }

  /**
   * looks for a candidate name that the provided string equals or ends with. An exact match wins, otherwise
   * returns the longest such suffix match
   *
   * @param candidates possible fields to match
   * @param toFind     string to use for matching
   * @return index of matching name or -1
   */
  private int findMatchBySuffix(List<String> candidates, String toFind) {
    int i = 0;
    // bestSuffixStart is where the best match begins in toFind, so a smaller start means a longer
    // match; starting past the end lets the first suffix match always be taken.
    int bestSuffixStart = toFind.length() + 1;
    int matchIndex = -1;
    for (String potentialName : candidates) {
      if (StringUtils.equalsIgnoreCase(toFind, potentialName)) {
        return i;
      } else if (StringUtils.isNotBlank(potentialName)) {
        if (StringUtils.endsWithIgnoreCase(toFind, potentialName)) {
          // Because toFind ends with the candidate, this equals toFind's length minus the
          // candidate's. For shipDate, candidates date (start 4) and pdate (start 3) both match
          // and pdate wins; on equal starts the earlier candidate stays, since the comparison is
          // strict.
          int ind = StringUtils.lastIndexOfIgnoreCase(toFind, potentialName);
          if (ind < bestSuffixStart) {
            bestSuffixStart =  ind;
            matchIndex = i;
          }
        }
      }
      i++;
    }
    return matchIndex;
  }

  public List<T> mapRepeating(Collection<String> repeatingEltNames, EltSet eltSet, Supplier<T> factory) {
    // Each row returned by getRepeating becomes a fresh object from the factory, mapped with the
    // set's parent segment so segment filters and cache keys still apply; objects come back in row
    // order.
    List<List<Elt>> eltRows = eltSet.getRepeating(repeatingEltNames);
    List<T> objs = new ArrayList<>();
    for (List<Elt> row : eltRows) {
      T objToPopulate = factory.get();
      populateObject(objToPopulate, eltSet.parentSeg(), row);
      objs.add(objToPopulate);
    }
    return objs;
  }

}
