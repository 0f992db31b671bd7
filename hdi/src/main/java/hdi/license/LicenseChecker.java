package hdi.license;

/**
 * License check for hosts without a user license file, such as AWS Lambda: only the environment
 * variables are read (LicenseReader.LICENSE_ENV with the license text, or LicenseReader.LICENSE_FILE_ENV
 * with the license file path). LicenseReader.checkLicense accepts the same variables.
 */
public class LicenseChecker {
    private final LicenseReader licenseReader = new LicenseReader();

    /**
     * @throws LicenseException when neither variable is set (the refusal names only these two), or
     *                          the license is invalid or expired
     */
    public void checkLicenseFromEnvVars() {
        LicenseInfo licenseInfo = licenseReader.readLicenseFromEnvVars();
        if (licenseInfo == null) {
            throw licenseReader.notFoundException(true);
        }
        licenseReader.checkLicense(licenseInfo);
    }
}
