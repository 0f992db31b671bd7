/*
 * Helpers that derive file names by stripping or replacing an extension or by putting a suffix
 * before it. Others read a whole file with the platform default charset and split an input path
 * holding * or ? into a directory and a name pattern.
 */
package hdi.util;

import java.io.File;
import java.nio.charset.Charset;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FilesUtils {
    /**
     * Strip last .ext from file name
     */
    public static String getNameWithoutExt(File file) {
        String fileName = file.getName();
        // Only the last dot counts, so "a.tar.gz" gives "a.tar" and ".profile" gives an empty
        // name.
        int extPos = fileName.lastIndexOf('.');
        if (extPos >= 0) {
            fileName = fileName.substring(0,extPos);
        }
        return fileName;
    }

    public static String getFileNameWithSuffix(File file, String suffix) {
        String ext = FilenameUtils.getExtension(file.getName());
        String baseName = FilenameUtils.getBaseName(file.getName());

        // The suffix goes before the extension: "report.txt" with "_out" gives "report_out.txt".
        String newName = baseName + suffix;
        if (StringUtils.isNotBlank(ext)) {
            newName += "." + ext;
        }
        return newName;
    }

    public static File replaceExt(File file, String ext) {
        String newName = FilenameUtils.getBaseName(file.getName());
        // A file with no parent yields a plain relative name.
        File dir = file.getParentFile();
        if (StringUtils.isNotBlank(ext)) {
            newName += "." + ext;
        }
        return new File(dir, newName);
    }

    /**
     * IOException is rethrown unchecked, so callers see it without declaring it.
     */
    @SneakyThrows
    public static String readFileToString(File file) {
        return FileUtils.readFileToString(file, Charset.defaultCharset());
    }

    public static DirAndPatterns inferPatternsFromInputFileOrDir(File ediFileOrDir) {
        String fileName = ediFileOrDir.getName();
        if (StringUtils.containsAny(fileName, "*", "?")) {
            // File name pattern
            File dir = ediFileOrDir.getParentFile();
            // A bare pattern such as "*.edi" is taken relative to the current directory.
            if (dir == null) {
                dir = new File(".");
            }
            return new DirAndPatterns(dir, fileName);
        }
        // A null result means the name has no wildcard and is a plain file or directory.
        return null;
    }

    public record DirAndPatterns(File dir, String patterns) {
    }
}
