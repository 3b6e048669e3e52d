/*
 * Records a class and a method name, created through getInstance, together with the time it was
 * made and a flag that can only be switched on.
 */
package com.eltevel.msn.model;

public class Callback {

	private Callback() {// containing back process details 		
	}

	/**
	 * The only way to get an instance, because the constructor is private.
	 */
	public static Callback getInstance(final String methodName, final Class classRef) {
		Callback callback = new Callback();
		callback.cl = classRef;
		callback.methodName = methodName;

		return callback;
	}

	private Class cl = null;
	private String methodName = null;
	private boolean infinite = false;

	/**
	 * Set once, when the object is constructed.
	 */
	private long creationTime = System.currentTimeMillis();

	public Class getClassRef() {
		return cl;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public String getMethodName() {
		return methodName;
	}

	public boolean isInfinite() {
		return infinite;
	}

	/**
	 * There is no way to clear the flag once set.
	 */
	public void setInfinite() {
		infinite = true;
	}
}
