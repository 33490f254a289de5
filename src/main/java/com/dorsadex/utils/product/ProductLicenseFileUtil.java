/*
 * Reads, replaces and restores a product license kept as a properties file, whose owner value is
 * the key for decrypting its license value. readLicenseInfo decrypts the license once for the
 * product type list and again for the optional JSON details. rewriteLicenseKey saves a .backup
 * copy before storing a new license value, and revertBackupLicenseKey moves that copy back. All
 * public methods are static synchronized, so within one JVM they share the class lock and never
 * overlap.
 */
package com.dorsadex.utils.product;

import com.zallero.dorsadex.utils.gson.GsonUtils;
import com.dorsadex.utils.logger.ConfigLogger;
import com.dorsadex.utils.property.PropertyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * Contains methods to work with a DorsaDex Product license files. The files are the small property files
 * and contains two main keys:
 *  license - contains product type codes encrypted using owner key; can store a list of comma-delimited types
 *  owner - the owner key used to encrypt the license text
 *
 *  At least one license type should be present.
 */
public final class ProductLicenseFileUtil {

    private ProductLicenseFileUtil() {
    }

    // License file backup path postfix
    private static final String LICENSE_FILE_BACKUP_POSTFIX = ".backup";

    /**
     * Shares the ConfigLogger logger, so messages appear under that class name.
     */
    private static final Logger logger = ConfigLogger.logger;

    private static final String KEY_LICENSE = "license";
    private static final String KEY_OWNER = "owner";
    private static final String LICENSE_TYPES_SEPARATOR = ",";

    /**
     * Returns the pair where the first element is a set of product types and the second is a product license details.
     * @return Pair of values of product types and its details, or null if the license can't be read
     */
    public static synchronized Pair<Set<String>, ProductLicenseDetails> readLicenseInfo(String licenseFile) {
        Assert.notNull(licenseFile, "License File path can't be null");

        Pair<Set<String>, ProductLicenseDetails> pair = null;
        try {
            Properties io = PropertyUtils.readPropertiesFile(new File(licenseFile));

            Set<String> productTypes = getProductTypes(io);

            // An empty set, such as from an empty or comma-only decrypted list, is logged, and the
            // method returns null just as it does on errors.
            if (CollectionUtils.isEmpty(productTypes)) {
                logger.error("Product license file does not have any valid licence type.");
            } else {
                pair = Pair.of(productTypes, getLicenseDetails(io));
            }
        } catch (UnableToDecryptLicenseException e) {
            // if this code is running, then the licence is broken
            logger.error("Error during decrypt license. ", e);
        } catch (Exception e) {
            // Any other exception, from reading the file or parsing the details JSON, is logged
            // and also leaves pair null.
            logger.error("Cannot parse product license types. ", e);
        }

        return pair;
    }

    /**
     * Writes the given license key to the file, keeping a backup copy of the previous file.
     * @param licenseFilePath Product license file path
     * @param licenseKey New license value
     * @throws IOException
     */
    public static synchronized void rewriteLicenseKey(String licenseFilePath, String licenseKey) throws IOException {
        Assert.notNull(licenseFilePath, "License File path can't be null");
        Assert.notNull(licenseKey, "License value can't be null");

        File file = new File(licenseFilePath);
        // The current file is copied first, so the backup holds the previous license even if
        // storing the new one fails.
        FileUtils.copyFile(file, new File(licenseFilePath + LICENSE_FILE_BACKUP_POSTFIX));

        Properties properties = PropertyUtils.readPropertiesFile(file);
        // Only the license entry changes, and owner and other keys are written back unchanged. The
        // new value must therefore be encrypted with the existing owner key to stay readable.
        properties.put(KEY_LICENSE, licenseKey);

        try(OutputStream os = new FileOutputStream(file)) {
            properties.store(os, null);
        }
    }

    /**
     * Rewrites the default license file with the backup version (created by rewriteLicenseKey).
     * @param licenseFilePath Product license file path
     * @throws IOException
     */
    public static synchronized void revertBackupLicenseKey(String licenseFilePath) throws IOException {
        Assert.notNull(licenseFilePath, "License File path can't be null");

        File backup = new File(licenseFilePath + LICENSE_FILE_BACKUP_POSTFIX);
        // Without a backup file this does nothing, so a second call after one rewrite is a no-op.
        if (backup.exists()) {
            File mainFile = new File(licenseFilePath);
            // The main file is deleted first because FileUtils.moveFile refuses to overwrite an
            // existing destination.
            FileUtils.forceDelete(mainFile);
            FileUtils.moveFile(backup, mainFile);
        }
    }

    private static ProductLicenseDetails getLicenseDetails(Properties io) throws UnableToDecryptLicenseException {
        Optional<String> additionalDetailsEncrypted =
                ProductLicenseUtil.extractLicenseDetailsJson(io.getProperty(KEY_OWNER), io.getProperty(KEY_LICENSE));
        if(additionalDetailsEncrypted.isPresent()) {
            String additionalDetails = additionalDetailsEncrypted.get();
            // Gson fills only the fields present in the JSON, so a missing date stays null.
            return GsonUtils.GSON.fromJson(additionalDetails, ProductLicenseDetails.class);
        }
        return new ProductLicenseDetails();
    }

    private static Set<String> getProductLicenseValues(String str) {
        Set<String> result = new HashSet<>();
        if (StringUtils.isNotEmpty(str)) {
            result = Stream
                    .of(StringUtils.split(str, LICENSE_TYPES_SEPARATOR))
                    .collect(Collectors.toSet());
        }

        return result;
    }

    private static Set<String> getProductTypes(Properties io) throws UnableToDecryptLicenseException {
        String p = ProductLicenseUtil.extractLicenses(io.getProperty(KEY_OWNER), io.getProperty(KEY_LICENSE));
        return getProductLicenseValues(p);
    }
}
