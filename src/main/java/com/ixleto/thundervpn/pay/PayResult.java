/*
 * Splits the payment SDK's raw answer into status, memo and result in one regex pass over the
 * string. A part absent from the answer leaves its field null, and a null or empty answer leaves
 * all three null. toString joins the parts back in the same layout.
 */
package com.ixleto.thundervpn.pay;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The payment SDK's answer, "resultStatus={…};memo={…};result={…}", split into its parts.
 */
public class PayResult {
    /**
     * The lazy (.*?) ends a value only at a closing brace followed by ';' or the end of input, so
     * nested braces survive. For example, result={{"a":{}}} keeps {"a":{}}, and DOTALL lets a
     * value span lines.
     */
    private static final Pattern PART = Pattern.compile("(resultStatus|memo|result)=\\{(.*?)\\}(?=;|$)", Pattern.DOTALL);

    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        Matcher matcher = PART.matcher(rawResult);
        // If a key appears twice, the later part overwrites the earlier one.
        while (matcher.find()) {
            if (matcher.group(1).equals("resultStatus")) {
                resultStatus = matcher.group(2);
            } else if (matcher.group(1).equals("memo")) {
                memo = matcher.group(2);
            } else {
                result = matcher.group(2);
            }
        }
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    public String getResult() {
        return result;
    }
}
