/*
 * Picks the Jackson parser factory for a conversion schema file: YAML or JSON, chosen from the
 * file's extension.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public enum SchemaFileFormat {
    YAML(new YAMLFactory()),
    JSON(new JsonFactory());

    private final JsonFactory jsonFactory;

    /**
     * The check ignores case, so "yml" and "YAML" both select YAML; any other extension, or none
     * at all, falls back to JSON.
     */
    public static SchemaFileFormat fromFileName(String fileName) {
        String ext = FilenameUtils.getExtension(fileName);
        if (StringUtils.equalsAnyIgnoreCase(ext, "yaml", "yml") ) {
            return YAML;
        } else {
            return JSON;
        }
    }
}
