// Stand-in for Huawei ML Kit (com.huawei.hms:ml-computer-vision-cloud / ml-speech): the kit's
// application settings; the API key it is given goes nowhere.
package com.huawei.hms.mlsdk.common;

public class MLApplication {
    private static final MLApplication INSTANCE = new MLApplication();

    private MLApplication() {
    }

    public static MLApplication getInstance() {
        return INSTANCE;
    }

    public void setApiKey(String apiKey) {
    }
}
