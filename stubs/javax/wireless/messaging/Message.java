// Stand-in for the JSR-120 Wireless Messaging API, which MicroEmulator lacks: only what MainLauncher calls.
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);

	String getAddress();
}
