/*
 * Checks the order signer against the key pair in the stub server's settings file, and the parsing
 * of the payment result string. For parsing, each part's value is taken from inside braces, in any
 * order, with unbraced or absent parts left empty.
 */
package onez.api.alipay;

import static org.junit.Assert.*;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import onez.dingwei.Harness;

import org.json.JSONObject;
import org.junit.Test;

public class AlipayTest extends Harness {
	/**
	 * Verifies an SHA1withRSA signature. The public key is Base64 X.509 text, the content is
	 * signed as its UTF-8 bytes, and the signature is Base64.
	 */
	static boolean verify(String content, String sign, String pub) throws Exception {
		Signature v = Signature.getInstance("SHA1WithRSA");
		v.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(pub, Base64.DEFAULT))));
		v.update(content.getBytes(StandardCharsets.UTF_8));
		return v.verify(Base64.decode(sign, Base64.DEFAULT));
	}

	@Test
	public void signVerifiesWithThePairedPublicKeyOnlyForItsContent() throws Exception {
		JSONObject s = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/onez/server/settings.json")), StandardCharsets.UTF_8));
		String order = "partner=\"1\"&subject=\"会员\"&total_fee=\"0.01\"";
		String sign = SignUtils.sign(order, s.getString("alipay_rsa_private"));
		assertTrue(verify(order, sign, s.getString("alipay_rsa_public")));
		// The signature has to be a single line because it is placed inside an order string.
		assertFalse(sign, sign.contains("\n"));
		// Changing the fee from 0.01 to 0.02 must break verification, so the signature covers the
		// whole content.
		assertFalse(verify(order.replace("0.01", "0.02"), sign, s.getString("alipay_rsa_public")));
		// For the short literal key and for an empty key, sign is expected to return an empty
		// string rather than throw.
		assertEquals("", SignUtils.sign(order, "bm90IGEga2V5"));
		assertEquals("", SignUtils.sign(order, ""));
	}

	@Test
	public void payResultReadsBracedPartsInAnyOrder() {
		PayResult r = new PayResult("resultStatus={9000};memo={好};result={partner=\"1\"&sign=\"{x}\"}");
		// The result's value keeps the braces of {x}, so inner braces stay part of the value and
		// do not end it early.
		assertEquals("9000|好|partner=\"1\"&sign=\"{x}\"", r.getResultStatus() + "|" + r.getMemo() + "|" + r.getResult());
		r = new PayResult("memo={用户中途取消};resultStatus={6001}");
		assertEquals("6001|用户中途取消|", r.getResultStatus() + "|" + r.getMemo() + "|" + r.getResult());
		// An unbraced 9000 and an empty {} both read as empty, and a null input gives all three
		// parts empty.
		r = new PayResult("resultStatus=9000;result={}");
		assertEquals("||", r.getResultStatus() + "|" + r.getMemo() + "|" + r.getResult());
		r = new PayResult(null);
		assertEquals("||", r.getResultStatus() + "|" + r.getMemo() + "|" + r.getResult());
	}
}
