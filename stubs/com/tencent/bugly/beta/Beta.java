/*
 * Stand-in for com.tencent.bugly.beta.Beta (the upgrade check of a crash-report service, not served
 * and not rebuilt here): there is no upgrade service to ask, so checkUpgrade does nothing.
 */
package com.tencent.bugly.beta;

public class Beta {
	/**
	 * Asks nothing here, unlike Bugly, which checks for an upgrade.
	 */
	public static void checkUpgrade() {
	}
}
