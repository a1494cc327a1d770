/*
 * Checks how IabResult derives success, failure, getMessage and toString from a response code and
 * message: code 0, code 7, and unknown code -1005.
 */
package com.norsano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IabResultTest {

	@Test
	public void describesSuccessAndFailureCodes() {
		IabResult ok = new IabResult(0, null);
		assertTrue(ok.isSuccess());
		assertEquals("OK", ok.getMessage());

		IabResult owned = new IabResult(7, "Purchase failed");
		assertTrue(owned.isFailure());
		assertEquals("Purchase failed (response: Item already owned)", owned.getMessage());

		// Expected text omits the blank message entirely.
		assertEquals("IabResult: Unknown response code: -1005", new IabResult(-1005, " ").toString());
	}
}
