/*
 * Drives the connecting side of the handshake. It answers a negotiation frame by echoing its
 * session id and hands the registration-waiting frame to onRegisterWaiting. It becomes REGISTERED
 * once onRegisterAcknowledge accepts the registration acknowledgement. Subclasses reply through
 * register and registered; once registered, keep-alives leave through keepAlive, and every frame
 * except a keep-alive acknowledgement goes to onDecode.
 */
package appnet.codec;

import appnet.port.Port;

public abstract class ConnectablePortHandler extends CodecHandler {

	public static final int INITIAL = 0;
	public static final int NEGOTIATED = 1;
	public static final int REGISTERING = 100;
	public static final int REGISTERED = 101;
	
	protected int _status = INITIAL;
	
    private long lastKeepAlive;
    private long lastKeepAliveAcknowledge;
    
	public ConnectablePortHandler(Port port) {
		super(port);
	}
	
    protected abstract void onRegisterWaiting(Data data);
    
    protected void register(byte[] data) {
        send(data, 0, Codec.T_CON, Codec.A_CON_REG_SYN);
    }
	
    protected abstract boolean onRegisterAcknowledge(Data data);
    
    protected void registered(byte[] data) {
        send(data, 0, Codec.T_CON, Codec.A_CON_REG_FIN);
    }
    
	public long getLastKeepAlive() {
		return this.lastKeepAlive;
	}
	
	public long getLastKeepAliveAcknowledge() {
		return this.lastKeepAliveAcknowledge;
	}
	
	protected abstract void onDecode(Data data);
	
	protected abstract void onClose();

	public void onData(Data data) {
		int c = data.getTypeAndAction();
		// In the first three states, frames that don't match the expected code are dropped without
		// a reply.
		switch (_status) {
		case INITIAL:
			if (c == Codec.CON_NEG_SYN) {
				_status = NEGOTIATED;
				this.send(data.getSessionId(), Codec.T_CON, Codec.A_CON_NEG_ACK);
			}
			break;
		case NEGOTIATED:
			if (c == Codec.CON_REG_WTG) {
				this.onRegisterWaiting(data);
				// The callback runs before the status changes, so during the call the status is
				// still NEGOTIATED.
				_status = REGISTERING;
			}
			break;
		case REGISTERING:
			if (c == Codec.CON_REG_ACK && this.onRegisterAcknowledge(data)) {
				_status = REGISTERED;
				_port.getRxIdle().setInterval(0);
				_port.getTxIdle().setInterval(90);
				this.keepAlive();
			}
			break;
		case REGISTERED:
			if (c == Codec.CON_KA_ACK) {
				this.lastKeepAliveAcknowledge = System.currentTimeMillis();
			} else {
				this.onDecode(data);
			}
			break;
		}
	}

	public void onEvent(int ex, String msg) {
		switch (ex) {
		// Event 3 closes the port and then falls through to onClose, like the negative codes.
		case 3:
			_port.close();
		case -100:
		case -4:
		case -3:
		case -2:
		case -1:
			this.onClose();
			break;
		case 4:
			if (_status == REGISTERED) {
				this.keepAlive();
			}
			break;
		}
	}
	
	public void keepAlive() {
		if (_status == REGISTERED) {
			this.lastKeepAlive = System.currentTimeMillis();
			this.send(0, Codec.T_CON, Codec.A_CON_KA_SYN);
		}
	}
}
