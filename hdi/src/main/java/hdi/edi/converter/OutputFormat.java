package hdi.edi.converter;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public enum OutputFormat {
    JSON("json"),
    JSONL("jsonl"),
    CSV("csv"),
    EXCEL("xlsx");

    /**
     * File extension without the dot
     */
    private final String extension;

    public boolean isCsvOrExcel() {
        return this == CSV || this == EXCEL;
    }

    /**
     * Matches the constant name ignoring case and surrounding whitespace; null when nothing matches.
     */
    public static OutputFormat fromString(String formatStr) {
        String stripped = StringUtils.strip(formatStr);
        for (OutputFormat f : values()) {
            if (f.name().equalsIgnoreCase(stripped)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Appends this format's extension to a file name given without its extension (its base name):
     * JSON gives "claims.json" for "claims" and "batch.2024.01.json" for "batch.2024.01".
     */
    public String replaceFilenameExtension(String baseName) {
        return baseName + "." + extension;
    }
}
