// Stand-in for the operator's premium SMS billing behind sms:// (MicroEmulator has none): it keeps what it is
// given and answers unpaid, unless a test's own call to setPaid(true) says otherwise.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	private static boolean paid;

	private static String lastAddress;

	private static String lastText;

	private String name;

	public static void setPaid(boolean value) {
		paid = value;
	}

	public static String getLastAddress() {
		return lastAddress;
	}

	public static String getLastText() {
		return lastText;
	}

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.name = name;
		return connection;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException(type);
		}
		return new Text(name);
	}

	/**
	 * Unlike a real JSR-120 send, which transmits the message, this keeps address and text and
	 * then throws unless setPaid(true) was called.
	 */
	public void send(Message message) throws IOException {
		lastAddress = message.getAddress();
		lastText = ((TextMessage) message).getPayloadText();
		if (!paid) {
			throw new IOException("not paid");
		}
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		private String address;

		private String text;

		Text(String address) {
			this.address = address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		public String getPayloadText() {
			return text;
		}
	}
}
