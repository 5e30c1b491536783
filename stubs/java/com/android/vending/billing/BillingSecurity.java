// Stand-in for the Google Play in-app billing security part: nonces and the purchase answer.
package com.android.vending.billing;

import java.security.SecureRandom;

public class BillingSecurity {
	private static final SecureRandom RANDOM = new SecureRandom();

	public static long generateNonce() {
		return RANDOM.nextLong();
	}

	public static class VerifiedPurchase {
		private final boolean purchased;

		public VerifiedPurchase(boolean purchased) {
			this.purchased = purchased;
		}

		public boolean isPurchased() {
			return purchased;
		}
	}
}
