/*
 * Holds the fixed endpoint used to check for firmware upgrades.
 */
package com.zaltator.product;

public class ProductConfig {
    public static final String HTTP_URL_FIRMWARE_UPGRADE = "http://ota.example/ota2/ctupgrade/check.php";
}
