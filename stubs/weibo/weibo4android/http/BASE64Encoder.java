// Stand-in for the Weibo SDK's BASE64Encoder: standard Base64, by java.util.Base64.
package weibo4android.http;

import java.util.Base64;

public class BASE64Encoder {
	public String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
