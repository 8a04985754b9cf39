/*
 * Loads invoicecloud.properties from the classpath once, when the class is initialised, and serves
 * the invoice page address and the environment name from it. A read failure is rethrown as
 * UncheckedIOException, which fails class initialisation; the getters return null for an absent
 * key.
 */
package kd.pmgt.pmbs.common.utils.invoicecloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * 发票云配置：发票PC页面地址及环境，取自 invoicecloud.properties
 */
public class InvoiceCloudConfigHelper {

    private static final Properties CONFIG = new Properties();

    static {
        try (InputStream in = InvoiceCloudConfigHelper.class.getResourceAsStream("/invoicecloud.properties")) {
            CONFIG.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getViewUrl() {
        return CONFIG.getProperty("invoicecloud.viewurl");
    }

    public static String getEnv() {
        return CONFIG.getProperty("invoicecloud.env");
    }
}
