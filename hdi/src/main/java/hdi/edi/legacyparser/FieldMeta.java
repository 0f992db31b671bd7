package hdi.edi.legacyparser;

import hdi.edi.openedi.InputStandardType;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What {@link ValueParser} needs to type a value. The scale may be null.
 */
@Getter
@ToString
@RequiredArgsConstructor
@Accessors(fluent = true)
public class FieldMeta {
    private final InputStandardType inputStandardType;
    private final String name;
    private final EdiDataType type;
    private final Integer scale;
}
