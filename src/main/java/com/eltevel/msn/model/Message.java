/*
 * Holds a message header, an optional transaction id and a list of string parameters. Subclasses
 * add parameters through the protected list, and toString joins header, id and parameters with
 * single spaces.
 */
package com.eltevel.msn.model;

import com.eltevel.msn.util.StringList;
import com.eltevel.msn.util.Stringator;

/**
 * <b>Message</b> (abstract) class includes the basic properties of a message. A standard MSN message looks like
 *
 * <br/><code>HEADER TRANS_ID para #1 para #2 para #3 ...</code>
 *
 *
 */
public abstract class Message {

	private String header = null;
	/**
	 * -1 means there is no transaction id, and toString then leaves it out.
	 */
	private int trId = -1;
	private Callback callback = null;

	protected StringList list = null;

	protected Message(final String header) {
		this.header = header;
		this.list = new StringList();
	}

	public String get(final int i) {
		return list.get(i);
	}

	public Callback getBackProcess() {
		return callback;
	}

	public String getHeader() {
		return header;
	}

	public int getInt(final int i) {
		return list.getInteger(i);
	}

	public int getTransactionId() {
		return trId;
	}

	public void setBackProcess(final Callback callback) {
		this.callback = callback;
	}

	public void setHeader(final String header) {
		this.header = header;
	}

	public void setTransactionId(final int trId) {
		this.trId = trId;
	}

	public int size() {
		return list.size();
	}

	/**
	 * Writes header, then the transaction id if it is not -1, then every parameter, each after one
	 * space. For example, header "USR", id 5 and parameters "a","b" give "USR 5 a b".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(this.header);

		if (trId != -1) {
			sb.append(' ');
			sb.append(trId);
		}

		if (list.size() != 0) {
			Stringator it = list.iterator();

			while (it.hasNext()) {
				sb.append(' ');
				sb.append(it.next());
			}
		}

		return sb.toString();
	}
}
