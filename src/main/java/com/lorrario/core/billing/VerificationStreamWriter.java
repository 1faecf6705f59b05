package com.lorrario.core.billing;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * What a billing helper sends to the verification server for one purchase; VerificationRequest
 * writes it as the request body.
 */
public interface VerificationStreamWriter {
	/**
	 * What is written here, in this order, is what the server must read back.
	 */
	void write(DataOutputStream out, String deviceId) throws IOException;
}
