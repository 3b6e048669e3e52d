/*
 * Blocks the calling thread for one second and restores its interrupt flag if interrupted.
 */
package com.valvarex.pay4u.activity;

public class NetOperator {
	public void operate() {
		Thread thread = new Thread();
		try {
			thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}
}
