package hdi.edi.converter;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.io.FilenameUtils;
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
     * For example, JSON gives "claims.json" for "claims.edi" and for "claims".
     */
    public String replaceFilenameExtension(String fileName) {
        return FilenameUtils.removeExtension(fileName) + "." + extension;
    }
}
