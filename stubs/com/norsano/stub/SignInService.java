// Stand-in for the outside sign-in service, which is not rebuilt: it signs in one local user and
// hands back that user's id and a new access token.
package com.norsano.stub;

import java.util.UUID;

public class SignInService {
	public static final String USER_ID = "1001";

	public static String[] signIn() {
		return new String[] { USER_ID, UUID.randomUUID().toString() };
	}
}
