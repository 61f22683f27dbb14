/*
 * One deployment module of a patch, as the patch profile lists it; dmUrl is where the deploy
 * service fetches its package.
 */
package kd.bos.mc.selfupgrade.model.vo;

/**
 * ProfileParser fills the fields from a profile item with fastjson's toJavaObject, matched by
 * property name, and then overwrites dmUrl.
 */
public class DM {

    /**
     * DMLoggerHelper.start writes this into FNAME of the DM log.
     */
    private String name;
    /**
     * Always set by ProfileParser after conversion, so any dmUrl key in the profile item is
     * replaced.
     */
    private String dmUrl;
    private String productNumber;
    private String productName;
    /**
     * DMLoggerHelper.start writes this into FVERSION of the DM log.
     */
    private String productVersion;
    private String isv;
    private String secret;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDmUrl() {
        return dmUrl;
    }

    public void setDmUrl(String dmUrl) {
        this.dmUrl = dmUrl;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
