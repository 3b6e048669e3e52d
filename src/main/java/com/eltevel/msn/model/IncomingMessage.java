package com.eltevel.msn.model;

import java.util.HashMap;

/**
 * <b>IncomingMessage</b> represents message received from MSN server.
 */
public class IncomingMessage extends Message {

	/**
	 *  If the server initiates, this messages are only used to notify the client
	 *  a message body DOES NOT exist
	 *  
	 */
	private static HashMap<String, String> PUSH_HEADERS;
	static {
		PUSH_HEADERS = new HashMap<>();
		PUSH_HEADERS.put("MSG", "MSG");
		PUSH_HEADERS.put("NLN", "NLN");
		PUSH_HEADERS.put("FLN", "FLN");
		PUSH_HEADERS.put("RNG", "RNG");
		PUSH_HEADERS.put("JOI", "JOI");
		PUSH_HEADERS.put("BYE", "BYE");
		PUSH_HEADERS.put("OUT", "OUT");
		PUSH_HEADERS.put("BPR", "BPR");
		PUSH_HEADERS.put("LSG", "LSG");
		PUSH_HEADERS.put("LST", "LST");
	}

	private boolean isBodyless = false;

	private IncomingMessage(String command) {
		super(command);
	}

	/**
	 * Splits on single spaces. "a  b" gives [a, "", b], while a trailing space adds no empty item.
	 */
	private void fill(String remainder) {//fill the list
		int strLen = remainder.length();
		int cur = 0;
		int p = 0;

		while (true) {
			p = remainder.indexOf(' ', cur);

			if (p == -1) {
				break;
			} else {
				list.add(remainder.substring(cur, p));
				
				cur = p+1;
				
				if(cur>=strLen) {
					break;
				}
				
			}
		}
		
		if(cur<strLen){
			list.add(remainder.substring(cur));
		}
		

	}

	public static IncomingMessage getInstance(final String str) {
		IncomingMessage message = null;
		// A line of 3 chars or fewer is the whole command, with no id or parameters.
		if (str.length() <= 3) {
			message = new IncomingMessage(str);
			message.isBodyless = true;
		} else {
			// Char 3 is taken to be the separator, so parameters always start at index 4.
			String command = str.substring(0, 3);

			message = new IncomingMessage(command);

			//the transaction id has to be digits, otherwise java.lang.NumberFormatException is thrown
			if (PUSH_HEADERS.containsKey(command)) {
				message.isBodyless = true;
				message.fill(str.substring(4));
			} else {
				// For other commands the second token is the transaction id. "VER 1 MSNP15" gives
				// header VER, id 1 and params [MSNP15].
				int p = str.indexOf(' ', 4);

				if (p == -1) {
					message.setTransactionId(Integer.parseInt(str.substring(4)));
				} else {
					message.setTransactionId(Integer.parseInt(str.substring(4, p)));

					p++;
					message.fill(str.substring(p));
				}
			}
		}

		return message;
	}

	/**
	 * Parses a "host:port" parameter into a server address.
	 *
	 * @param fromIndex index of the parameter
	 * @return the server info, or null if the parameter is missing
	 */
	public ServerInfo getServerInfo(final int fromIndex) {
		ServerInfo info = null;

		String str = list.get(fromIndex);

		if (str == null) {
			info = null;
		} else {
			// Splits at the first ':'. "host:80" gives host "host" and port 80. Without a ':' the
			// substring call throws.
			int p = str.indexOf(':');

			String host = str.substring(0, p);
			int port = Integer.parseInt(str.substring(p + 1));

			info = new ServerInfo(host, port);
		}

		return info;
	}



	/**
	 * True for push commands and for bare commands of 3 chars or fewer.
	 */
	public boolean isNotify() {
		return isBodyless;
	}
}
