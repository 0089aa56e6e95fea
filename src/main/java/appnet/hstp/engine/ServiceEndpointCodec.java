/*
 * Turns inbound naming-service (SNS) and exchange (EXC) packets into calls on per-session request
 * and response objects, and builds the outbound packets for requests, replies, acknowledgements,
 * registrations and group broadcasts. decode dispatches on the packet's type/action key to a do*
 * handler, and that handler finds the session's state by its 64-bit session id in one of three
 * concurrent maps. _requests holds calls this endpoint serves. For calls it makes, a description
 * sits in _responseDescriptions until the peer's REQ_ACK turns it into an entry in _responses.
 * Entries leave the maps as content completes or as stream finishes are acknowledged. All packets
 * go out through _ltxPort, which setLTXPort installs.
 */
package appnet.hstp.engine;

import appnet.codec.Arguments;
import appnet.codec.Codec;
import appnet.codec.Data;
import appnet.codec.Encoder;
import appnet.codec.EndpointAddress;
import appnet.codec.stream.StreamTransmitter;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceResponseHandler;
import appnet.hstp.USL;
import appnet.port.Port;
import appnet.util.bytecode.Bytecode;
import appnet.util.crypto.SHA256;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ServiceEndpointCodec extends Encoder {

	/**
	 * Shared by every instance and seeded from the low 32 bits of the clock in milliseconds;
	 * getAndIncrement wraps silently on overflow.
	 */
	private final static AtomicInteger SessionID = new AtomicInteger((int) System.currentTimeMillis());

	private final ServiceEndpoint _ept;
	private final ServiceDirectory _directory;
	/**
	 * Assigned by setEndpointAddress; request, register and unregister dereference it when a port
	 * is present, so it must be set before they run.
	 */
	private EndpointAddress _eptAddress;

	/**
	 * Keyed "serviceName@provider" with {provider, serviceName, engineId}, so re-registering the
	 * same pair overwrites the entry; setEndpointAddress replays these.
	 */
	private final ConcurrentHashMap<String, String[]> _serviceRegistrations;
	/**
	 * Sessions this endpoint serves, created by doExcReqSyn and removed by the response ack or by
	 * stream finish handling.
	 */
	private final ConcurrentHashMap<Long, RemoteServiceRequest> _requests;
	/**
	 * Outgoing calls awaiting the peer's REQ_ACK; doExcReqAck removes the entry when it builds the
	 * matching response.
	 */
	private final ConcurrentHashMap<Long, RemoteServiceDescription> _responseDescriptions;
	private final ConcurrentHashMap<Long, RemoteService> _responses;
	private Port _ltxPort;
	private final ReentrantLock _lock = new ReentrantLock();
	private final Condition _cond = _lock.newCondition();
	private final StreamTransmitter _transmitter;
	/**
	 * Copied from the port in setLTXPort and read nowhere else in this class.
	 */
	private String _connectableHost;
	private int _connectablePort;

	public ServiceEndpointCodec(ServiceDirectory directory) {
		_directory = directory;
		_ept = directory.getServiceEndpoint();
		_serviceRegistrations = new ConcurrentHashMap<>();
		_requests = new ConcurrentHashMap<>();
		_responses = new ConcurrentHashMap<>();
		_responseDescriptions = new ConcurrentHashMap<>();
		_transmitter = new StreamTransmitter();
		// The transmitter runs on the endpoint's executor every 3 ms after an initial 3 ms delay,
		// for as long as that executor lives.
		_ept.getScheduledThreadPoolExecutor().scheduleWithFixedDelay(_transmitter, 3, 3, TimeUnit.MILLISECONDS);
	}

	/**
	 * These sizes are what request advertises to the peer, after clamping them to the
	 * transmitter's MIN and MAX bounds.
	 */
	public int getStreamPackageBufferSize() {
		return _transmitter.getPackageBufferSize();
	}

	public int getStreamBlockBufferSize() {
		return _transmitter.getBlockBufferSize();
	}

	public void setStreamPackageBufferSize(int size) {
		_transmitter.setPackageBufferSize(size);
	}

	public void setStreamBlockBufferSize(int size) {
		_transmitter.setBlockBufferSize(size);
	}

	void setLTXPort(Port ltxPort) {
		// The port and its connectable host and port are published under _lock, and waiters on
		// _cond are woken only after the transmitter also holds the port.
		_lock.lock();
		_ltxPort = ltxPort;
		_connectableHost = ltxPort.getConnectableHost();
		_connectablePort = ltxPort.getConnectablePort();
		_transmitter.setLTXPort(ltxPort);
		_cond.signalAll();
		_lock.unlock();
	}

	Port getLTXPort() {
		return _ltxPort;
	}

	StreamTransmitter getLTXStreamTransmitter() {
		return _transmitter;
	}

	/**
	 * With no port yet, nothing is re-announced here; later calls to register and unregister use
	 * whatever address is current at that time.
	 */
	void setEndpointAddress(long addr) {
		_eptAddress = new EndpointAddress(addr);
		if (_ltxPort != null) {
			// re-announce every registered service under the new address
			for (String[] ss : _serviceRegistrations.values()) {
				_ltxPort.send(newData(null, null, 0, Codec.T_SNS, Codec.A_SNS_REG_SYN,
						Arguments.encode(ss[0], ss[1], ss[2], 1, addr)));
			}
		}
	}

	EndpointAddress getEndpointAddress() {
		return _eptAddress;
	}

	public RemoteServiceRequest getRemoteServiceRequest(long id) {
		return _requests.get(id);
	}

	public void addRemoteServiceRequest(long id, RemoteServiceRequest req) {
		_requests.put(id, req);
	}

	public void addRemoteServiceResponseDescription(long id, RemoteServiceDescription description) {
		_responseDescriptions.put(id, description);
	}

	public ServiceEndpoint getServiceEndpoint() {
		return _ept;
	}

	public ServiceDirectory getServiceDirectory() {
		return _directory;
	}

	/**
	 * Handles the answer to resolve: flag 1 passes arguments 2 and 1, the long at 3 and string 4
	 * to the directory. Exceptions are printed and swallowed, so a malformed answer does not
	 * escape decode.
	 */
	void doSnsRlvAck(Data data) {
		try {
			Arguments args = Arguments.decode(data.copyPayload(), 0);
			// A resolve answer with flag 1 registers the remote service; flag 0 (not found) ends
			// the wait for it.
			if (args.getInt(0) == 1) {
				_directory.register(args.getString(2), args.getString(1), args.getLong(3),
						args.getString(4), this);
			} else {
				_directory.unregister(args.getString(2), args.getString(1), 0, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registration acknowledgements are accepted and ignored.
	 */
	void doSnsRegAck(Data data) {

	}

	/**
	 * Handles an incoming call. A SYN for a session already in _requests is a repeat, so the
	 * existing request is re-acknowledged instead of rebuilt.
	 */
	void doExcReqSyn(Data data) {
		long id = data.getLongSessionId();
		RemoteServiceRequest req = getRemoteServiceRequest(id);
		if (req == null) {
			// These go-back heads are derived from the inbound packet, so replies route to the
			// sender under the same session.
			byte[] reqAckHead = data.getGoBackHead(Codec.T_EXC, Codec.A_EXC_REQ_ACK);
			byte[] rspSynHead = data.getGoBackHead(Codec.T_EXC, Codec.A_EXC_RSP_SYN);
			byte[] rspCntHead = data.getGoBackHead(Codec.T_EXC, Codec.A_EXC_RSP_CNT);
			Arguments args = Arguments.decode(data.copyPayload(), 0);
			String protocol = args.getString(PROTOCOL_POS);
			String serviceName = args.getString(SERVICE_NAME_POS);
			String provider = args.getString(PROVIDER_POS);
			String path = args.getString(PATH_POS);
			ServiceEngineDelegate sed;
			// The "hstp-doc" protocol always uses the directory's doc delegate, whatever service
			// name or provider the packet carries.
			if (protocol.equalsIgnoreCase("hstp-doc")) {
				sed = _directory.getDocServiceEngineDelegate();
			} else {
				sed = _directory.select(protocol, serviceName, provider, true);
			}
			if (sed != null) {
				ServiceRequestHandlerHolder description;
				if ((description = sed.getServiceRequestHandlerHolder(path)) != null) {
					String remoteServiceId = args.getString(SERVICE_ID_POS);
					int uslBlockQty = args.getInt(CONTENT_BLK_POS);
					RemoteServiceContent serviceContent = new RemoteServiceContent();
					// The content object is told how many USL blocks to expect, matching the count
					// that request computes on the caller's side.
					serviceContent.onReqSyn(uslBlockQty);
					// Only STREAM mode reads the peer's package and block quantities at positions
					// 6 and 7; every other mode builds a message request.
					switch (description.getServiceMode()) {
					case STREAM: {
						int pkgQty = args.getInt(PKG_QTY_POS);
						int blockQty = args.getInt(BLOCK_QTY_POS);
						req = new RemoteStreamServiceRequest(protocol, serviceName, provider, path, this, sed,
								data.getSessionId(), reqAckHead, rspSynHead, rspCntHead,
								data.getGoBackHead(Codec.T_EXC, Codec.A_EXC_RSP_STM_DAT), data.getGoBackHead(Codec.T_EXC, Codec.A_EXC_RSP_STM_FIN),
								data.getGoBackHead(Codec.T_EXC, Codec.A_EXC_REQ_STM_ACK), data.getGoBackHead(Codec.T_EXC, Codec.A_EXC_REQ_STM_FAK),
								remoteServiceId, serviceContent, pkgQty, blockQty);
					}
						break;
					default:req = new RemoteMessageServiceRequest(protocol, serviceName, provider, path, this,
								sed, reqAckHead, rspSynHead, rspCntHead, remoteServiceId, serviceContent);
					}
					// Stored before any USL block is handled, so the REQ_USL packets that follow
					// the SYN find the request.
					addRemoteServiceRequest(id, req);
					return;
				}
			}
			// Reached when no delegate or no handler for the path exists; nothing is stored, so a
			// repeated SYN is looked up afresh.
			requestAcknowledge(reqAckHead, REQ_ACK_NO_SUCH_SERVICE, 0, 0);
		} else {
			req.requestAcknowledge();
		}
	}

	/**
	 * USL blocks for an unknown session are dropped.
	 */
	void doExcReqUsl(Data data) {
		long id = data.getLongSessionId();
		RemoteServiceRequest req = getRemoteServiceRequest(id);
		if (req != null) {
			req.appendUsl(data);
		}
	}

	/**
	 * The first ack removes the description and builds the response; later acks for the id hit
	 * _responses and only re-acknowledge. DIAGRAM is treated like MESSAGE, and an unknown mode
	 * byte drops the description without creating a response.
	 */
	void doExcReqAck(Data data) {
		long id = data.getLongSessionId();
		RemoteService resp = _responses.get(id);
		if (resp == null) {
			RemoteServiceDescription description;
			if ((description = _responseDescriptions.remove(id)) != null) {
				switch (data.getByteInPayload(0)) {
				case REQ_ACK_DIAGRAM:
				case REQ_ACK_MESSAGE: {
					resp = description.createRemoteMessageService();
				}
					break;
				case REQ_ACK_STREAM: {
					RemoteStreamService streamServiceResponse = description.createRemoteStreamService();
					// Each quantity is a single byte at payload offsets 1 and 2, as written by
					// requestAcknowledge.
					int pkgQty = data.getIntInPayload(1, 1);
					int blockQty = data.getIntInPayload(2, 1);
					// one byte: the most blocks, 256, come as 0
					if (blockQty == 0)
						blockQty = StreamTransmitter.MAX_BLOCK_QTY;
					// A zero package quantity from the peer means no stream window, so the
					// response is closed at once instead of opened.
					if (pkgQty == 0) {
						streamServiceResponse.close();
					} else {
						streamServiceResponse.open(pkgQty, blockQty, 100);
					}
					resp = streamServiceResponse;
				}
					break;
				case REQ_ACK_NO_SUCH_SERVICE:
					// Nothing is added to _responses, so later packets for this session are
					// ignored.
					description.createNoSuchService();
					break;
				}
				if (resp != null) {
					_responses.put(id, resp);
				}
			}
		} else {
			resp.responseAcknowledge();
		}
	}

	/**
	 * The two-byte block count is masked to 0..65535, matching the field respond writes into
	 * RSP_SYN.
	 */
	void doExcRspSyn(Data data) {
		long id = data.getLongSessionId();
		RemoteService resp = _responses.get(id);
		if (resp != null) {
			resp.onSyn(data.getIntInPayload(0, 2) & 0xFFFF);
		}
	}

	void removeRemoteServiceResponse(long sessionId) {
		_responses.remove(sessionId);
	}

	/**
	 * Each content block is handed to the response, which then checks whether all expected blocks
	 * have arrived.
	 */
	void doExcRspCnt(Data data) {
		long id = data.getLongSessionId();
		RemoteService resp = _responses.get(id);
		if (resp != null) {
			resp.onCnt(data);
			resp.checkCnt();
			// The entry is dropped only once all content has closed the response; partial content
			// keeps it in the map, and a stream stays until its finishes are acknowledged.
			if (resp.isClosed() && !(resp instanceof RemoteStreamService)) {
				_responses.remove(id);
			}
		}
	}

	/**
	 * An unknown id falls through to the else branch, where remove is a no-op.
	 */
	void doExcRspAck(Data data) {
		long id = data.getLongSessionId();
		RemoteServiceRequest req = _requests.get(id);
		// A stream request stays registered until the finishes of both its input and output are
		// acknowledged, since stream packets may still arrive after the response ack.
		if (req instanceof RemoteStreamServiceRequest) {
			RemoteStreamServiceRequest sr = (RemoteStreamServiceRequest) req;
			if (sr.isFinished()) {
				_requests.remove(id);
			}
		} else {
			_requests.remove(id);
		}
	}

	/**
	 * The cast assumes that any request receiving stream data was built in STREAM mode. Data for
	 * an unknown session gets a FAK from the transmitter, so the sender can stop its stream.
	 */
	public void doExcReqStmDat(Data data) {
		long id = data.getLongSessionId();
		RemoteStreamServiceRequest req = (RemoteStreamServiceRequest) getRemoteServiceRequest(id);
		if (req != null) {
			req.doStmDat(data);
		} else {
			_transmitter.finishStream(data, true, Codec.T_EXC, Codec.A_EXC_REQ_STM_FAK);
		}
	}

	/**
	 * Stream acks travel opposite to the data, so acks for our request stream are found in
	 * _responses, while RSP_STM_ACK and RSP_STM_FAK are found in _requests.
	 */
	public void doExcReqStmAck(Data data) {
		long id = data.getLongSessionId();
		RemoteStreamService resp = (RemoteStreamService) _responses.get(id);
		if (resp != null) {
			resp.doStmAck(data);
		}
	}

	public void doExcReqStmFin(Data data) {
		long id = data.getLongSessionId();
		RemoteStreamServiceRequest req = (RemoteStreamServiceRequest) getRemoteServiceRequest(id);
		if (req != null) {
			req.doStmFin(data);
			if (req.isFinished()) {
				_requests.remove(id);
			}
		} else {
			// Same as the data case, but passes false to finishStream because this packet is a
			// finish rather than data.
			_transmitter.finishStream(data, false, Codec.T_EXC, Codec.A_EXC_REQ_STM_FAK);
		}
	}

	/**
	 * A FAK acknowledges our request stream's finish; the response leaves the map only once its
	 * whole stream exchange is finished.
	 */
	public void doExcReqStmFak(Data data) {
		long id = data.getLongSessionId();
		RemoteStreamService resp = (RemoteStreamService) _responses.get(id);
		if (resp != null) {
			resp.doStmFak(data);
			if (resp.isFinished()) {
				_responses.remove(id);
			}
		}
	}

	/**
	 * Response stream data for an unknown session is answered with a FAK so the serving side can
	 * end its stream.
	 */
	public void doExcRspStmDat(Data data) {
		long id = data.getLongSessionId();
		RemoteStreamService resp = (RemoteStreamService) _responses.get(id);
		if (resp != null) {
			resp.doStmDat(data);
		} else {
			_transmitter.finishStream(data, true, Codec.T_EXC, Codec.A_EXC_RSP_STM_FAK);
		}
	}

	public void doExcRspStmAck(Data data) {
		long id = data.getLongSessionId();
		RemoteStreamServiceRequest req = (RemoteStreamServiceRequest) getRemoteServiceRequest(id);
		if (req != null) {
			req.doStmAck(data);
		}
	}

	public void doExcRspStmFin(Data data) {
		long id = data.getLongSessionId();
		RemoteStreamService resp = (RemoteStreamService) _responses.get(id);
		if (resp != null) {
			resp.doStmFin(data);
			// kept until both directions have finished and their finishes are acknowledged
			if (resp.isFinished()) {
				_responses.remove(id);
			}
		} else {
			_transmitter.finishStream(data, false, Codec.T_EXC, Codec.A_EXC_RSP_STM_FAK);
		}
	}

	public void doExcRspStmFak(Data data) {
		long id = data.getLongSessionId();
		RemoteStreamServiceRequest req = (RemoteStreamServiceRequest) getRemoteServiceRequest(id);
		if (req != null) {
			req.doStmFak(data);
			if (req.isFinished()) {
				_requests.remove(id);
			}
		}
	}

	/**
	 * Packets whose key matches no case are ignored.
	 */
	public void decode(Data data) {
		// key is action * 256 + (type & 0xFF)
		switch (data.getTypeAndAction()) {
		case Codec.SNS_REG_ACK:
			doSnsRegAck(data);
			break;
		case Codec.SNS_RLV_ACK:
			doSnsRlvAck(data);
			break;
		case Codec.EXC_REQ_SYN:
			doExcReqSyn(data);
			break;
		case Codec.EXC_REQ_USL:
			doExcReqUsl(data);
			break;
		case Codec.EXC_REQ_ACK:
			doExcReqAck(data);
			break;
		case Codec.EXC_RSP_SYN:
			doExcRspSyn(data);
			break;
		case Codec.EXC_RSP_CNT:
			doExcRspCnt(data);
			break;
		case Codec.EXC_RSP_ACK:
			doExcRspAck(data);
			break;
		case Codec.EXC_REQ_STM_DAT:
			doExcReqStmDat(data);
			break;
		case Codec.EXC_REQ_STM_ACK:
			doExcReqStmAck(data);
			break;
		case Codec.EXC_REQ_STM_FIN:
			doExcReqStmFin(data);
			break;
		case Codec.EXC_REQ_STM_FAK:
			doExcReqStmFak(data);
			break;
		case Codec.EXC_RSP_STM_DAT:
			doExcRspStmDat(data);
			break;
		case Codec.EXC_RSP_STM_ACK:
			doExcRspStmAck(data);
			break;
		case Codec.EXC_RSP_STM_FIN:
			doExcRspStmFin(data);
			break;
		case Codec.EXC_RSP_STM_FAK:
			doExcRspStmFak(data);
			break;
		}
	}

	/**
	 * Positions in the REQ_SYN argument list that request encodes and doExcReqSyn reads.
	 */
	private final static int PROTOCOL_POS = 0;
	private final static int SERVICE_NAME_POS = 1;
	private final static int PROVIDER_POS = 2;
	private final static int PATH_POS = 3;
	private final static int SERVICE_ID_POS = 4;
	private final static int CONTENT_BLK_POS = 5;
	private final static int PKG_QTY_POS = 6;
	private final static int BLOCK_QTY_POS = 7;

	/**
	 * Mode byte carried at offset 0 of a REQ_ACK payload; -1 tells the caller that no handler
	 * matched.
	 */
	public static final byte REQ_ACK_MESSAGE = 0;
	public static final byte REQ_ACK_STREAM = 1;
	public static final byte REQ_ACK_DIAGRAM = 2;
	public static final byte REQ_ACK_NO_SUCH_SERVICE = -1;

	/**
	 * @param reqAckHead
	 *            是由远端提供的，使用goback得到响应的数据报头。
	 * @param mode
	 *            请求响应的方式，具体见REQ_ACK_*
	 * @param pkgQty
	 *            单次流式传输包数量
	 * @param blockQty
	 *            单个数据块数
	 */
	public void requestAcknowledge(byte[] reqAckHead, byte mode, int pkgQty, int blockQty) {
		if (_ltxPort != null) {
			// pkgQty and blockQty are narrowed to one byte each, so values above 255 wrap; request
			// clamps them to at most 128 and 256, and 256 goes as 0 and is read back as 256.
			_ltxPort.send(newData(reqAckHead, new byte[] { mode, (byte) pkgQty, (byte) blockQty }));
		}
	}

	/**
	 * The ack has an empty payload; the head alone identifies the session.
	 */
	public void responseAcknowledge(byte[] rspAckHead) {
		_ltxPort.send(newData(rspAckHead, new byte[0]));
	}

	/**
	 * There are three forms. A null message sends GRP_REG_SYN with false and no key. An empty
	 * message sends GRP_REG_SYN with true and a key hashed as SHA256(SHA256(key)). Any other
	 * message sends GRP_BC_SYN with SHA256(SHA256(key) + message) as the key.
	 */
	public void broadcast(String engineId, String target, String key, String message) {
		if (message != null) {
			key = SHA256.digest(SHA256.digest(key) + message);
		}
		if (message != null) {
			if (message.isEmpty()) {
				_ltxPort.send(newData(null, null, 0, Codec.T_GRP, Codec.A_GRP_REG_SYN,
						Arguments.encode(engineId, target, true, key)));
			} else {
				_ltxPort.send(newData(null, null, 0, Codec.T_GRP, Codec.A_GRP_BC_SYN,
						Arguments.encode(engineId, target, message, key)));
			}
		} else {
			_ltxPort.send(newData(null, null, 0, Codec.T_GRP, Codec.A_GRP_REG_SYN,
					Arguments.encode(engineId, target, false)));
		}
	}

	/**
	 * The entry is stored even while the port is null, but it is only sent later if
	 * setEndpointAddress runs with a port present. Flag 1 registers and flag 0 unregisters.
	 */
	public void register(String provider, String serviceName, String engineId) {
		_serviceRegistrations.put(serviceName + "@" + provider,
				new String[] { provider, serviceName, engineId });
		if (_ltxPort != null) {
			_ltxPort.send(newData(null, null, 0, Codec.T_SNS, Codec.A_SNS_REG_SYN, Arguments.encode(provider, serviceName,
					engineId, 1, _eptAddress.getAddress())));
		}
	}

	public void unregister(String provider, String serviceName, String engineId) {
		_serviceRegistrations.remove(serviceName + "@" + provider);
		if (_ltxPort != null) {
			_ltxPort.send(newData(null, null, 0, Codec.T_SNS, Codec.A_SNS_REG_SYN, Arguments.encode(provider, serviceName,
					engineId, 0, _eptAddress.getAddress())));
		}
	}

	/**
	 * The answer arrives as SNS_RLV_ACK and is handled by doSnsRlvAck.
	 */
	public void resolve(String provider, String serviceName) {
		if (_ltxPort != null) {
			_ltxPort.send(newData(null, null, 0, Codec.T_SNS, Codec.A_SNS_RLV_SYN,
					Arguments.encode(provider, serviceName)));
		}
	}

	/**
	 * Sends REQ_SYN and then the query, headers, message and optional endpoint as numbered USL
	 * blocks. It returns the description that doExcReqAck later turns into a message or stream
	 * response.
	 */
	public RemoteServiceDescription request(String serviceId, EndpointAddress remoteEptAddress, USL usl,
			ServiceHeaders headers, byte[] message, ServiceResponseHandler serviceResponseHandler, Object attachment) {
		byte[] data;
		EndpointAddress address = _eptAddress;
		int sessionId = SessionID.getAndIncrement();
		// The head for our later RSP_ACK is built once here and kept by the description.
		byte[] rspAckHead = newHead(address.getAddressBytes(), remoteEptAddress.getAddressBytes(), sessionId,
				Codec.T_EXC, Codec.A_EXC_RSP_ACK);
		RemoteServiceDescription resp = new RemoteServiceDescription(this, sessionId, remoteEptAddress, rspAckHead, usl,
				headers, message, attachment, serviceResponseHandler);
		// Six address bytes go at 0..5 and the session at 6..9; reading eight bytes from offset 2
		// keys the map by the last four address bytes plus the session. doExcReqAck looks this up
		// by data.getLongSessionId(), so the two must agree.
		byte[] temp = new byte[10];
		Bytecode.toBytes(remoteEptAddress.getAddress(), temp, 0, 6);
		Bytecode.toBytes(sessionId, temp, 6);
		long longSessionId = Bytecode.toLong(temp, 2);
		// Registered before REQ_SYN is sent, so an ack that arrives quickly still finds the
		// description.
		addRemoteServiceResponseDescription(longSessionId, resp);
		String endpoint;
		byte[] uslBytes;
		// The endpoint is sent as a fourth argument only when it is non-null and not blank after
		// trimming.
		if ((endpoint = usl.getEndpoint()) != null && !(endpoint = endpoint.trim()).isEmpty()) {
			uslBytes = Arguments.encode(usl.getQuery(), headers, message, endpoint);
		} else {
			uslBytes = Arguments.encode(usl.getQuery(), headers, message);
		}
		int contentRestLen = uslBytes.length;
		// Ceiling division into 1438-byte blocks: 3000 bytes give 2 + 1 = 3 blocks of 1438, 1438
		// and 124.
		int contentBlockQty = contentRestLen / 1438 + (contentRestLen % 1438 != 0 ? 1 : 0);
		data = Arguments.encode(usl.getProtocol(), usl.getServiceName(), usl.getDomainName(), usl.getPath(), serviceId,
				contentBlockQty, Math.max(Math.min(getStreamPackageBufferSize(), StreamTransmitter.MAX_PKG_QTY), StreamTransmitter.MIN_PKG_QTY),
				Math.max(Math.min(getStreamBlockBufferSize(), StreamTransmitter.MAX_BLOCK_QTY), StreamTransmitter.MIN_BLOCK_QTY));
		_ltxPort.send(newData(address.getAddressBytes(), remoteEptAddress.getAddressBytes(), sessionId, Codec.T_EXC,
				Codec.A_EXC_REQ_SYN, data));
		int uslDataLen;
		int offset = 0;
		// Each USL packet is a two-byte block index followed by up to 1438 content bytes, so an
		// index above 65535 would wrap.
		for (int i = 0; i < contentBlockQty; i++) {
			if (contentRestLen > 1438) {
				uslDataLen = 1438;
				data = new byte[uslDataLen + 2];
			} else {
				uslDataLen = contentRestLen;
				data = new byte[uslDataLen + 2];
			}
			Bytecode.toBytes(i, data, 0, 2);// usl块号
			Bytecode.memcpy(data, 2, uslBytes, offset, uslDataLen);
			contentRestLen -= uslDataLen;
			offset += uslDataLen;
			_ltxPort.send(newData(address.getAddressBytes(), remoteEptAddress.getAddressBytes(), sessionId,
					Codec.T_EXC, Codec.A_EXC_REQ_USL, data));
		}
		return resp;
	}

	/**
	 * Sends RSP_SYN with a two-byte block count, then that many RSP_CNT packets. Null content
	 * counts as empty, giving a count of 0 and no content packets. 1439 bytes give 2 blocks of
	 * 1438 and 1.
	 */
	public void respond(byte[] rspSynHead, byte[] rspCntHead, byte[] content) {
		byte[] bytes = content != null ? content : new byte[0];
		int dataLen, len = bytes.length;
		int size = (len / 1438) + (len % 1438 != 0 ? 1 : 0);
		byte[] data = new byte[2];
		Bytecode.toBytes(size, data, 0, 2);
		_ltxPort.send(newData(rspSynHead, data));
		int offset = 0;
		for (int i = 0; i < size; i++) {
			if (len > 1438) {
				dataLen = 1438;
				data = new byte[1438 + 2];
			} else {
				dataLen = len;
				data = new byte[len + 2];
			}
			Bytecode.toBytes(i, data, 0, 2);// 输出指定块的块序号
			Bytecode.memcpy(data, 2, bytes, offset, dataLen);
			len -= dataLen;
			offset += dataLen;
			_ltxPort.send(newData(rspCntHead, data));
		}
	}

}
