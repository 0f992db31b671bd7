/*
 * Builds the lines shown for --version: the command name with the package implementation version,
 * a license status line, and the license file path when one is known. The status says whether the
 * license file is missing, expired, or how many days remain.
 */
package hdi.edi.cli;

import hdi.license.LicenseInfo;
import hdi.license.LicenseReader;

import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine;

/**
 * Provides the program version info (to be shown with the --version option)
 */
public class CliVersionProvider implements CommandLine.IVersionProvider {
    private final LicenseReader licenseReader = new LicenseReader();

    public String[] getVersion() {
        List<String> infoLines = new ArrayList<>();
        // Read from the JAR manifest; it is null when the class is not loaded from a packaged JAR,
        // so "Unknown" is shown instead.
        String version = CliVersionProvider.class.getPackage().getImplementationVersion();
        if (version == null) {
            version = "Unknown";
        }
        infoLines.add("${COMMAND-FULL-NAME} " + version);

        // A null result is reported as a missing license file.
        LicenseInfo licenseInfo = licenseReader.readLicenseForCli();
        // Create license status string
        String licenseInfoStr;
        if (licenseInfo == null) {
            licenseInfoStr = "License file not found!";
        } else if (licenseInfo.isExpired()) {
            licenseInfoStr = "License expired on " + licenseInfo.expiration() + "! Request your license at https://vendor.example/products/license-request";
        } else {
            licenseInfoStr = "License expires on " + licenseInfo.expiration() + " in " + licenseInfo.expirationInDays() + " days";
        }
        infoLines.add(licenseInfoStr);

        // The path line is added only when a license was found and its file is known.
        if (licenseInfo != null && licenseInfo.licenseFile() != null) {
            String licenseFileStr = "License file: " + licenseInfo.licenseFile().getPath();
            infoLines.add(licenseFileStr);
        }

        return infoLines.toArray(new String[0]);
    }
}
