// Stand-in for Huawei ML Kit (com.huawei.hms:ml-computer-vision-cloud / ml-speech): the kit's
// application settings; it keeps the API key it is given.
package com.huawei.hms.mlsdk.common;

public class MLApplication {
    private static final MLApplication INSTANCE = new MLApplication();
    private String apiKey;

    private MLApplication() {
    }

    public static MLApplication getInstance() {
        return INSTANCE;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }
}
