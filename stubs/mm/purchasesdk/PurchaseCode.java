/*
 * Stand-in (replacement) for the carrier billing SDK's result codes, which no registry serves:
 * the codes this stand-in SDK answers with and their reason texts.
 */
package mm.purchasesdk;

public final class PurchaseCode {

	public static final int INIT_OK = 100;
	public static final int QUERY_OK = 101;
	public static final int ORDER_OK = 102;
	public static final int AUTH_OK = 104;
	public static final int INIT_FAIL = 110;
	public static final int NOT_INIT = 111;
	public static final int PAYCODE_EMPTY = 112;
	public static final int FINGERPRINT_FAIL = 400;
	public static final int ORDER_UNPAID = 401;
	public static final int ORDER_CANCEL = 402;

	private PurchaseCode() {
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "初始化成功";
		case QUERY_OK:
			return "查询成功";
		case ORDER_OK:
			return "订购成功";
		case AUTH_OK:
			return "已订购";
		case INIT_FAIL:
			return "初始化失败：缺少应用编号或密钥";
		case NOT_INIT:
			return "订购失败：尚未初始化";
		case PAYCODE_EMPTY:
			return "订购失败：缺少计费代码";
		case FINGERPRINT_FAIL:
			return "订购失败：无法生成设备指纹";
		case ORDER_UNPAID:
			return "订购失败：话费未支付";
		case ORDER_CANCEL:
			return "订购已取消";
		default:
			return "未知结果(" + code + ")";
		}
	}
}
