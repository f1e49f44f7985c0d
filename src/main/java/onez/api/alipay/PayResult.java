package onez.api.alipay;

import android.text.TextUtils;

/**
 * 支付宝返回结果: resultStatus={..};result={..};memo={..}
 */
public class PayResult {
	private String resultStatus = "";
	private String result = "";
	private String memo = "";

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) return;
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus")) resultStatus = getValue(part, "resultStatus");
			else if (part.startsWith("result")) result = getValue(part, "result");
			else if (part.startsWith("memo")) memo = getValue(part, "memo");
		}
	}

	private String getValue(String content, String key) {
		String prefix = key + "={";
		if (!content.startsWith(prefix) || !content.endsWith("}")) return "";
		return content.substring(prefix.length(), content.length() - 1);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	public String getMemo() {
		return memo;
	}
}
