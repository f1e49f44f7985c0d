// Stand-in for the Tencent MTA statistics SDK exception (com.tencent.stat.MtaSDkException);
// the StatService stand-in never throws it.
package com.tencent.stat;

public class MtaSDkException extends Exception {
	public MtaSDkException(String message) {
		super(message);
	}
}
