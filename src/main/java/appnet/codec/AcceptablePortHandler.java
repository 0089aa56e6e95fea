/*
 * Drives the accepting side of a connection handshake on a port. Event 1 sends a negotiation frame
 * whose session id is the port's hash code. An acknowledgement echoing that id moves to NEGOTIATED
 * and sends the subclass's initRegister payload. A registration finish that onRegistered accepts
 * moves to REGISTERED, where keep-alives stamp lastKeepAlive and other frames go to onDecode.
 */
package appnet.codec;

import appnet.port.Port;
import appnet.port.PortHandler;

public abstract class AcceptablePortHandler extends CodecHandler implements PortHandler {

	public static final int INITIAL = 0;
	public static final int NEGOTIATED = 1;
	public static final int REGISTERED = 100;
	
	protected int _status = INITIAL;
	
	private long lastKeepAlive;
	
	public AcceptablePortHandler(Port port) {
		super(port);
	}
	
    protected abstract void onRegister(Data data);
	
    protected abstract boolean onRegistered(Data data);
	
    protected abstract byte[] initRegister();
	
	public long getLastKeepAlive() {
		return this.lastKeepAlive;
	}
	
	protected abstract void onDecode(Data data);
	
	protected abstract void onClose(int ex, String msg);
	
	protected void registerAcknowledge(byte[] data) {
		send(data, 0, Codec.T_CON, Codec.A_CON_REG_ACK);
	}
	
	public void onData(Data data) {
		int c = data.getTypeAndAction();
		switch (_status) {
		case INITIAL:
			// In INITIAL, any frame other than a matching acknowledgement or a negotiation init
			// closes the port.
			if (c == Codec.CON_NEG_ACK && data.getSessionId() == _port.hashCode()) {
				_status = NEGOTIATED;
				this.send(this.initRegister(), 0, Codec.T_CON, Codec.A_CON_REG_WTG);
			} else if (c != Codec.CON_NEG_INIT){
				_port.close();
			}
			break;
		case NEGOTIATED:
			if (c == Codec.CON_REG_SYN) {
				this.onRegister(data);
			} else if (c == Codec.CON_REG_FIN && this.onRegistered(data)) {
				_status = REGISTERED;
				_port.getRxIdle().setInterval(200);
			}
			break;
		case REGISTERED:
			// Every frame in this state, keep-alive or not, is answered with a keep-alive
			// acknowledgement before it is handled.
			this.send(0, Codec.T_CON, Codec.A_CON_KA_ACK);
			if (c == Codec.CON_KA_SYN) {
				this.lastKeepAlive = System.currentTimeMillis();
			} else {
				this.onDecode(data);
			}
			break;
		}
	}

	public void onEvent(int ex, String msg) {
		switch (ex) {
		// Codes -100 and -1 to -4 all reach onClose with the event code.
		case -100:
			this.onClose(ex, msg);
			break;
		case -4:
			this.onClose(ex, msg);
			break;
		case -3:
			this.onClose(ex, msg);
			break;
		case -2:
			this.onClose(ex, msg);
			break;
		case -1:
			this.onClose(ex, msg);
			break;
		case 1:
			this.negotiate();
			this.getPort().getRxIdle().setInterval(5);
			break;
		case 3:
			_port.close();
			break;
		}
	}
	
	private void negotiate() {
		int sessionId = _port.hashCode();
		this.send(sessionId, Codec.T_CON, Codec.A_CON_NEG_SYN);
	}
	
}
