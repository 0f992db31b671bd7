package hdi.license;

import java.io.File;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * A verified license. It is valid through its expiration date.
 *
 * @param licenseFile the file the license was read from; null when it came from the environment
 *                    variable holding the license text
 */
public record LicenseInfo(LocalDate expiration, File licenseFile) {

    public boolean isExpired() {
        return LocalDate.now().isAfter(expiration);
    }

    /**
     * Days from today to the expiration date; 0 on the last day, negative once expired.
     */
    public long expirationInDays() {
        return ChronoUnit.DAYS.between(LocalDate.now(), expiration);
    }
}
