package hdi.license;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads and verifies the license.
 * <p>
 * A license is a small UTF-8 text:
 * <pre>
 * licensee=Example Inc.
 * expiration=2026-12-31
 * signature=&lt;base64 Ed25519 signature&gt;
 * </pre>
 * Blank lines and lines starting with '#' are ignored; every other line must hold one of these
 * three keys, once. The signature covers the UTF-8 bytes of
 * {@code "licensee=" + licensee + "\n" + "expiration=" + expiration + "\n"} (the values as written,
 * without surrounding whitespace) and is verified with the public key below. The license is
 * valid through its expiration date (yyyy-MM-dd).
 * <p>
 * Lookup order, the first source present is used:
 * <ol>
 * <li>environment variable {@value #LICENSE_ENV}: the license text itself;</li>
 * <li>environment variable {@value #LICENSE_FILE_ENV}: the path of the license file (when set,
 * no other place is searched);</li>
 * <li>{@value #LICENSE_FILE_NAME} in the working directory;</li>
 * <li>{@value #LICENSE_FILE_NAME} in the user's home directory.</li>
 * </ol>
 * The check runs on every parse call, so a verified license is kept for the life of the JVM; its
 * expiration is checked on every call.
 */
@Slf4j
public class LicenseReader {
    public static final String LICENSE_ENV = "EDI_CONVERT_LICENSE";
    public static final String LICENSE_FILE_ENV = "EDI_CONVERT_LICENSE_FILE";
    public static final String LICENSE_FILE_NAME = "ediconvert.license";

    /**
     * Ed25519 public key, base64 of its X.509 (SubjectPublicKeyInfo) encoding
     */
    private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAoZV64YZG+cOgiasjs7y5jc8eaLRCjDu58OJW9/9CHno=";

    private static final String LICENSEE_KEY = "licensee";
    private static final String EXPIRATION_KEY = "expiration";
    private static final String SIGNATURE_KEY = "signature";

    private static volatile LicenseInfo verifiedLicense;

    /**
     * @throws LicenseException when no license is found, or it is invalid or expired
     */
    public void checkLicense() {
        LicenseInfo licenseInfo = verifiedLicense;
        if (licenseInfo == null) {
            licenseInfo = readLicense();
        }
        checkLicense(licenseInfo);
        // only a license read here, whose signature was verified, is kept
        verifiedLicense = licenseInfo;
    }

    /**
     * @return null when no license is found; an expired license is returned
     * @throws LicenseException when the license is invalid
     */
    public LicenseInfo readLicenseForCli() {
        return readLicense();
    }

    void checkLicense(LicenseInfo licenseInfo) {
        if (licenseInfo == null) {
            throw notFoundException(false);
        }
        if (licenseInfo.isExpired()) {
            throw new LicenseException("License expired on %s.", licenseInfo.expiration());
        }
    }

    private LicenseInfo readLicense() {
        if (isEnvSet(LICENSE_ENV) || isEnvSet(LICENSE_FILE_ENV)) {
            return readLicenseFromEnvVars();
        }
        for (File file : List.of(new File(LICENSE_FILE_NAME), new File(System.getProperty("user.home"), LICENSE_FILE_NAME))) {
            if (file.isFile()) {
                return readLicenseFile(file);
            }
        }
        return null;
    }

    /**
     * @return null when neither variable is set or the file it names does not exist
     */
    LicenseInfo readLicenseFromEnvVars() {
        if (isEnvSet(LICENSE_ENV)) {
            return parseAndVerify(System.getenv(LICENSE_ENV), null, "in the environment variable " + LICENSE_ENV);
        }
        if (isEnvSet(LICENSE_FILE_ENV)) {
            File file = new File(System.getenv(LICENSE_FILE_ENV));
            if (file.isFile()) {
                return readLicenseFile(file);
            }
        }
        return null;
    }

    /**
     * @param isEnvVarsOnly whether the refusal names the environment variables only, or the license
     *                      files too
     */
    LicenseException notFoundException(boolean isEnvVarsOnly) {
        if (!isEnvSet(LICENSE_ENV) && isEnvSet(LICENSE_FILE_ENV)) {
            return new LicenseException("License file '%s' not found; its path is set by the environment variable %s.",
                new File(System.getenv(LICENSE_FILE_ENV)).getAbsolutePath(), LICENSE_FILE_ENV);
        }
        String files = isEnvVarsOnly ? "" : String.format(
            ", or place the file %s in the working directory or in your home directory", LICENSE_FILE_NAME);
        return new LicenseException("License not found. Set the environment variable %s to the license text or %s to" +
            " the license file path%s.", LICENSE_ENV, LICENSE_FILE_ENV, files);
    }

    private LicenseInfo readLicenseFile(File file) {
        String source = "in the file " + file.getAbsolutePath();
        String text;
        try {
            text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new LicenseException("The license %s is invalid: it cannot be read (%s).", e, source, e.getMessage());
        }
        return parseAndVerify(text, file, source);
    }

    private LicenseInfo parseAndVerify(String text, File file, String source) {
        Map<String, String> values = new HashMap<>();
        for (String line : text.split("\\R")) {
            String strippedLine = line.strip();
            if (strippedLine.isEmpty() || strippedLine.startsWith("#")) {
                continue;
            }
            int eqPos = strippedLine.indexOf('=');
            String key = eqPos > 0 ? strippedLine.substring(0, eqPos).strip() : "";
            if (!List.of(LICENSEE_KEY, EXPIRATION_KEY, SIGNATURE_KEY).contains(key) || values.containsKey(key)) {
                throw invalid(source, "unexpected line '" + strippedLine + "'");
            }
            values.put(key, strippedLine.substring(eqPos + 1).strip());
        }
        String licensee = values.get(LICENSEE_KEY);
        String expirationStr = values.get(EXPIRATION_KEY);
        String signatureStr = values.get(SIGNATURE_KEY);
        if (StringUtils.isAnyBlank(licensee, expirationStr, signatureStr)) {
            throw invalid(source, "it must hold licensee, expiration and signature");
        }

        LocalDate expiration;
        byte[] signature;
        try {
            expiration = LocalDate.parse(expirationStr);
            signature = Base64.getDecoder().decode(signatureStr);
        } catch (DateTimeException | IllegalArgumentException e) {
            throw invalid(source, e.getMessage());
        }
        String signedText = LICENSEE_KEY + "=" + licensee + "\n" + EXPIRATION_KEY + "=" + expirationStr + "\n";
        if (!isSignatureValid(signedText, signature)) {
            throw invalid(source, "the signature does not match");
        }
        log.debug("License {} verified, expires on {}", source, expiration);
        return new LicenseInfo(expiration, file);
    }

    @SneakyThrows(GeneralSecurityException.class)
    private static boolean isSignatureValid(String signedText, byte[] signature) {
        PublicKey publicKey = KeyFactory.getInstance("Ed25519")
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(publicKey);
        verifier.update(signedText.getBytes(StandardCharsets.UTF_8));
        try {
            return verifier.verify(signature);
        } catch (SignatureException e) {
            return false;
        }
    }

    private static LicenseException invalid(String source, String reason) {
        return new LicenseException("The license %s is invalid: %s.", source, reason);
    }

    private static boolean isEnvSet(String name) {
        return StringUtils.isNotBlank(System.getenv(name));
    }
}
