package hdi.edi.codecollector;

import hdi.codeent.CodeEntity;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The code entities collected from segments, in the order they were found. Entities are kept as
 * given, never merged by value: equal codes on two lines stay two entities.
 */
@Getter
@Accessors(fluent = true)
public class CodeEntityHolder {

    private final List<CodeEntity> codes = new ArrayList<>();

    /**
     * @return the entity that is now held, which is the one passed in
     */
    public CodeEntity add(CodeEntity codeEntity) {
        codes.add(codeEntity);
        return codeEntity;
    }

    public void addAll(List<CodeEntity> codeEntities) {
        for (CodeEntity codeEntity : codeEntities) {
            add(codeEntity);
        }
    }
}
