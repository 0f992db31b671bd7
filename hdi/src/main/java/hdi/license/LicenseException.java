package hdi.license;

import hdi.GeneralException;

/**
 * A refusal because the license is missing, invalid or expired. The message ends with where to
 * request a license.
 */
public class LicenseException extends GeneralException {
    public static final String LICENSE_REQUEST_URL = "https://vendor.example/products/license-request";

    public LicenseException(String msg, Object... args) {
        super(msg + " Request your license at " + LICENSE_REQUEST_URL, args);
    }

    public LicenseException(String msg, Throwable e, Object... args) {
        super(msg + " Request your license at " + LICENSE_REQUEST_URL, e, args);
    }
}
