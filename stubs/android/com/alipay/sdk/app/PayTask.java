// Stand-in for the Alipay SDK PayTask: billing is not rebuilt, so it answers unpaid (6001).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    // Test-only switch: tests may set "9000" (paid) or "8000" (pending); app code never sets it.
    public static volatile String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        String status = resultStatus;
        boolean paid = "9000".equals(status);
        String memo = paid || "8000".equals(status) ? "" : "payment not completed";
        return "resultStatus={" + status + "};memo={" + memo + "};result={" + (paid ? orderInfo : "") + "}";
    }
}
