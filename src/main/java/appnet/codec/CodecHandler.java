package appnet.codec;

import appnet.port.Port;
import appnet.port.PortHandler;
import appnet.util.bytecode.Bytecode;

import java.nio.ByteBuffer;

import org.slf4j.LoggerFactory;

public abstract class CodecHandler extends Encoder implements PortHandler {

	protected Port _port;

	public CodecHandler(Port port) {
		_port = port;
	}
	
	public Port getPort() {
		return this._port;
	}

	public abstract void onData(Data data);

	public int send(int sessionId, byte type, byte action) {
		byte[] bytes = encode(null, 0, 0, sessionId, type, action);
		return _port.send(bytes);
	}

	public int send(byte[] data, int sessionId, byte type, byte action) {
		byte[] bytes = encode(data, 0, data.length, sessionId, type, action);
		return _port.send(bytes);
	}

	public int send(byte[] data, int offset, int length, int sessionId, byte type, byte action) {
		byte[] bytes = encode(data, offset, length, sessionId, type, action);
		return _port.send(bytes);
	}
	
	private final byte[] _data = new byte[Data.LTX_PAK_MAX_SIZE];
	private int _totalLength;

	public void onData(ByteBuffer buffer, int length) {
		// Handles only whole 20-byte headers, or the rest of a frame whose header came earlier; a
		// partial header stays in the buffer for the caller to keep.
		while (buffer.remaining() > 19 || (_totalLength > 0 && _totalLength - Data.LTX_DATA_HEAD_LEN <= buffer.remaining())) {
			if (_totalLength == 0) {
				// 20-byte header; the first 2 bytes hold the frame length minus 2
				buffer.get(_data, 0, Data.LTX_DATA_HEAD_LEN);
				// The stored length excludes its own two bytes; a header-only frame stores 18.
				_totalLength = Bytecode.toInt(_data, 0, Data.LTX_PAK_SIZE_LEN) + Data.LTX_PAK_SIZE_LEN;
				// A frame longer than the 1460-byte buffer, or shorter than its header, closes the port.
				if (_totalLength > _data.length || _totalLength < Data.LTX_DATA_HEAD_LEN) {
					_port.close();
					return;
				}
			}
			// When the payload has not fully arrived, _totalLength stays set so the next call
			// resumes after the already-read header.
			if (_totalLength - Data.LTX_DATA_HEAD_LEN > buffer.remaining()) {
				return;
			}
			int len = _totalLength;
			_totalLength = 0;
			final int pl = len - Data.LTX_DATA_HEAD_LEN;
			try {
				buffer.get(_data, Data.LTX_DATA_HEAD_LEN, pl);
	        	// Data reads from the shared _data array, so it is reused by the next frame.
	        	this.onData(new Data(_data, pl));
			}  catch (Throwable e) {
				LoggerFactory.getLogger(CodecHandler.class).error("onData({})", _port, e);
			}
		}
	}

	public static byte[] encode(byte[] data, int offset, int length, int sessionId, byte type, byte action) {
		byte[] bytes = null;
		if (data != null && length != 0) {
			if (offset <= -1 || length <= 0 || (offset + length) > data.length) {
				throw new IllegalArgumentException("offset=" + offset + ",length=" + length
						+ "," + "offset+length" + (offset + length > data.length ? ">" : "<=") + data.length);
			}
			// Payloads over 1440 bytes are cut to 1440, so the frame fits the 1460-byte block.
			if (length > Data.LTX_DATA_PAYLOAD_MAX_LEN) {
				length = Data.LTX_DATA_PAYLOAD_MAX_LEN;
			}
			bytes = new byte[Data.LTX_DATA_HEAD_LEN + length];
			Bytecode.memcpy(bytes, Data.LTX_DATA_HEAD_LEN, data, offset, length);
		} else {
			bytes = new byte[Data.LTX_DATA_HEAD_LEN];
		}
		// Layout: bytes 0-1 hold the length minus 2, bytes 14-17 the session id, byte 18 the type,
		// byte 19 the action.
		Bytecode.toBytes(bytes.length - Data.LTX_PAK_SIZE_LEN, bytes, 0, Data.LTX_PAK_SIZE_LEN);
		Bytecode.toBytes(sessionId, bytes, Data.LTX_DATA_SESSION_POS);
		bytes[Data.LTX_DATA_TYPE_POS] = type;
		bytes[Data.LTX_DATA_ACTION_POS] = action;
		return bytes;
	}
}
