/*
 * Holds one shared, mutable product name and version. Both start null and stay null until they are
 * set.
 */
package com.zenvitec.df.model;

/**
 * The product that writes model files: its name and version go into each file's creator info.
 */
public class ModelModuleInfo {

    /**
     * Created when the class loads, so getDefaultModelModuleInfo always returns this same object,
     * and a setter called on it affects every later reader.
     */
    private static final ModelModuleInfo defaultInfo = new ModelModuleInfo();

    private String productName;
    private String productVersion;

    /**
     * The one instance the application sets up at start and ModelManager reads when it saves.
     */
    public static ModelModuleInfo getDefaultModelModuleInfo() {
        return defaultInfo;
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
}
