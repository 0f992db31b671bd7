package hdi.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds the files in a directory whose names match glob patterns.
 */
public class FileScanner {

    /**
     * @param patterns comma-separated glob patterns matched against file names, ignoring case
     *                 (GlobUtils), e.g. "*.edi, *837*.txt"
     * @param isRecursive also scan all subdirectories
     * @return the matching regular files sorted by path; empty when none match
     */
    @SneakyThrows
    public static List<File> scanFiles(String dirAbsPath, String patterns, boolean isRecursive) {
        List<String> patternList = Arrays.stream(StringUtils.split(patterns == null ? "" : patterns, ','))
                .map(StringUtils::strip)
                .filter(StringUtils::isNotEmpty)
                .toList();
        Path dir = Paths.get(dirAbsPath);
        try (Stream<Path> paths = isRecursive ? Files.walk(dir) : Files.list(dir)) {
            return paths
                    .filter(Files::isRegularFile)
                    .filter(p -> GlobUtils.matchesOneOfPatterns(p.getFileName().toString(), patternList))
                    .sorted()
                    .map(Path::toFile)
                    .toList();
        }
    }
}
