/*
 * Drives the connecting side of an engine-to-engine link. It answers the peer's registration
 * challenge, checks the peer's acknowledgement, and then dispatches incoming service-name and
 * group messages. Registration is a nonce exchange encrypted with ECIES: onRegisterWaiting stores
 * the peer's public key and a fresh nonce, and onRegisterAcknowledge must see that nonce plus one
 * before the link is bound to the codec. Peer type, engine id and endpoint address are set only
 * after that binding, and onClose uses the address to decide whether to unregister. Subclasses
 * override onRegistered, onBroadcast, onServiceResolve and verifyEnginePublicKey to react to
 * traffic.
 */
package appnet.hstp.engine;

import appnet.codec.Arguments;
import appnet.codec.Codec;
import appnet.codec.ConnectablePortHandler;
import appnet.codec.Data;
import appnet.hstp.engine.util.EngineIdGenerator;
import appnet.hstp.engine.util.crypto.ECIES;
import appnet.hstp.exception.ServiceEngineException;
import appnet.port.Port;

import java.security.SecureRandom;

public class ServiceEndpointPortHandler extends ConnectablePortHandler {

    /**
     * Peer types the acknowledgement may carry; onRegisterAcknowledge rejects any other value.
     */
    public final static int PEER_TYPE_SERVICE_ENGINE = 1;
    public final static int PEER_TYPE_SERVICE_ROUTER = 2;

    private final long _startTime;
    private long _lastKeepAlive;
    private final ServiceEndpointCodec _codec;
    private String _engineId;
    private final ServiceDirectory _directory;
    private int _peerType;
    /**
     * Public key received from the peer in the registration challenge; it encrypts the reply and
     * is the source of the engine id.
     */
    private String pubKey;
    /**
     * Nonce issued by this side. The peer must return it incremented by one, and int overflow
     * wraps the same way on both sides.
     */
    private int registerNonce;

    public ServiceEndpointPortHandler(ServiceDirectory directory, Port port) {
        super(port);
        this._directory = directory;
        this._codec = new ServiceEndpointCodec(directory);
        this._startTime = System.currentTimeMillis();
    }

    public ServiceEndpointCodec getServiceEndpointCodec() {
        return this._codec;
    }

    public int getPeerType() {
        return this._peerType;
    }

    public void onEvent(int code, String message) {
        super.onEvent(code, message);
    }

    /**
     * Answers the peer's challenge, whose payload is (unused, peer nonce, peer public key). The
     * reply is encrypted with the peer's key and carries the peer nonce plus one, a new local
     * nonce and this engine's public key; for example, a challenge nonce of 41 is answered with
     * 42.
     */
    protected void onRegisterWaiting(Data data) {
        Arguments args = Arguments.decode(data.copyPayload(), 0);
        args.getInt(0).intValue();
        int nonce = args.getInt(1);
        pubKey = args.getString(2);
        registerNonce = new SecureRandom().nextInt();
        byte[] registerData = ECIES.encrypt(pubKey, Arguments.encode(nonce + 1, registerNonce,
                _codec.getServiceEndpoint().getEnginePublicKey()));
        this.register(Arguments.encode(0, registerData));
    }

    public void onRegistered() {
    }

    public void onBroadcast(int event, String engineId, String group, String message) {

    }

    /**
     * Finishes registration from a payload of (unused, status, peer type, endpoint address,
     * encrypted data). The status must be 1, the type must be one of the two constants, and the
     * decrypted data must start with registerNonce plus one. The final reply returns the peer's
     * second nonce plus one, so 100 becomes 101. Any failure, including decryption, is logged and
     * answered with status 0, and the method returns false without setting any peer state.
     */
    protected boolean onRegisterAcknowledge(Data data) {
        boolean successful = false;
        try {
            Arguments args = Arguments.decode(data.copyPayload(), 0);
            args.getInt(0).intValue();
            if (args.getInt(1) != 1) {
                throw new ServiceEngineException("register failed");
            }
            int peerType = args.getInt(2);
            if (peerType != PEER_TYPE_SERVICE_ENGINE && peerType != PEER_TYPE_SERVICE_ROUTER) {
                throw new ServiceEngineException("register failed");
            }
            long endpointAddress = args.getLong(3);
            byte[] encryptedData = args.getBytes(4);
            byte[] registerData = ECIES.decrypt(_directory.getServiceEndpoint().getEnginePrivateKey(), encryptedData);
            args = Arguments.decode(registerData, 0);
            if (args.getInt(0) != registerNonce + 1 || !verifyEnginePublicKey(pubKey)) {
                throw new ServiceEngineException("receive an invalid register request " + pubKey);
            }
            // The acknowledgement goes out first; the fields below are assigned only after every
            // check has passed.
            registered(Arguments.encode(0, 1, args.getInt(1) + 1));
            _peerType = peerType;
            // The engine id is derived from the peer's public key, not from any field in the
            // payload.
            _engineId = Long.toString(EngineIdGenerator.id(pubKey));
            _codec.setLTXPort(_port);
            _codec.setEndpointAddress(endpointAddress);
            onRegistered();
            successful = true;
        } catch (Exception e) {
            HstpServiceEngine.LOG.error("Register Acknowledge error", e);
            registered(Arguments.encode(0, 0));
        }
        return successful;
    }

    public long getLastKeepAlive() {
        return _lastKeepAlive;
    }

    public long getStartTime() {
        return _startTime;
    }

    public String getEngineId() {
        return _engineId;
    }

    /**
     * Hook for subclasses to vet the peer key during onRegisterAcknowledge; returning false fails
     * registration.
     */
    protected boolean verifyEnginePublicKey(String pubKey) {
        return true;
    }

    /**
     * Applies a remote service registration: flag 1 registers the named service, flag 2 registers
     * only the remote endpoint address, and any other value unregisters. The reply echoes service
     * name and provider. If decoding or the directory throws, the error is logged and no reply is
     * sent.
     */
    private void onSnsRegSyn(Data data) {
        try {
            Arguments args = Arguments.decode(data.copyPayload(), 0);
            String provider = args.getString(0);
            String serviceName = args.getString(1);
            String engineId = args.getString(2);
            int registerFlag = args.getInt(3);
            long remoteEptAddress = args.getLong(4);
            if (registerFlag == 1) {
                _codec.getServiceDirectory().register(serviceName, provider, remoteEptAddress, engineId, _codec);
            } else if (registerFlag == 2) {
                _codec.getServiceDirectory().register(null, null, remoteEptAddress, null, _codec);
            } else {
                _codec.getServiceDirectory().unregister(serviceName, provider, remoteEptAddress, _codec);
            }
            this.send(Arguments.encode(1, serviceName, provider), 0, Codec.T_SNS, Codec.A_SNS_REG_ACK);
        } catch (Exception e) {
            HstpServiceEngine.LOG.error("onSdpServiceRegister()", e);
        }
    }


    /**
     * Group registration arrives at onBroadcast as event 1, with an empty message when the JSON
     * flag is set and null otherwise; the acknowledgement below is handled the same way.
     */
    void onGrpRegSyn(Data data) {
        Arguments args = Arguments.decode(data.copyPayload(), 0);
        String senderEngineId = args.getString(0);
        String groupName = args.getString(1);
        boolean json = args.getBoolean(2);

        this.onBroadcast(1, senderEngineId, groupName, json ? "" : null);
    }

    void onGrpRegAck(Data data) {
        Arguments args = Arguments.decode(data.copyPayload(), 0);
        String senderEngineId = args.getString(0);
        String groupName = args.getString(1);
        boolean json = args.getBoolean(2);

        this.onBroadcast(1, senderEngineId, groupName, json ? "" : null);
    }

    /**
     * A broadcast delivery becomes event 2; the fourth field is read but not passed on.
     */
    void onGrpBcSyn(Data data) {
        Arguments args = Arguments.decode(data.copyPayload(), 0);
        String senderEngineId = args.getString(0);
        String groupName = args.getString(1);
        String message = args.getString(2);
        args.getString(3);

        this.onBroadcast(2, senderEngineId, groupName, message);
    }

    /**
     * A broadcast acknowledgement becomes event 4, and the message is passed only when the peer
     * reports it as sent.
     */
    void onGrpBcAck(Data data) {
        Arguments args = Arguments.decode(data.copyPayload(), 0);
        String senderEngineId = args.getString(0);
        String groupName = args.getString(1);
        String message = args.getString(2);
        boolean sent = args.getBoolean(3);

        this.onBroadcast(4, senderEngineId, groupName, sent ? message : null);
    }

    /**
     * A unicast becomes event 8, with the share key passed in the group argument.
     */
    void onGrpUcSyn(Data data) {
        Arguments args = Arguments.decode(data.copyPayload(), 0);
        String senderEngineId = args.getString(0);
        String shareKey = args.getString(1);
        String message = args.getString(2);

        this.onBroadcast(8, senderEngineId, shareKey, message);
    }

    /**
     * Resolves a service for the peer after lower-casing both names. A non-null engine id from
     * onServiceResolve produces reply status 1 with that id; otherwise the reply has status 0 with
     * a null address and id.
     */
    void onSnsRlvSyn(Data data) {
        Arguments args = Arguments.decode(data.copyPayload(), 0);
        String provider = args.getString(0).toLowerCase();
        String serviceName = args.getString(1).toLowerCase();

        /* service resolve */
        String engineId;
        // onServiceResolve takes the service name before the provider, the reverse of the payload
        // order.
        if ((engineId = this.onServiceResolve(serviceName, provider)) != null) {
            _port.send(newData(null, null, 0, Codec.T_SNS, Codec.A_SNS_RLV_ACK,
                    Arguments.encode(1, provider, serviceName, 0L, engineId)));
        } else {
            _port.send(newData(null, null, 0, Codec.T_SNS, Codec.A_SNS_RLV_ACK,
                    Arguments.encode(0, provider, serviceName, null, null)));
        }
    }

    /**
     * Override to map a service to an engine id; returning null makes the resolve reply report
     * failure.
     */
    public String onServiceResolve(String serviceName, String provider) {
        return null;
    }

    /**
     * Service-name and group messages are handled here; every other type-action code goes to the
     * codec.
     */
    protected void onDecode(Data data) {
        switch (data.getTypeAndAction()) {
            case Codec.SNS_REG_SYN:
                onSnsRegSyn(data);
                break;

            case Codec.GRP_REG_SYN:
                onGrpRegSyn(data);
                break;

            case Codec.GRP_REG_ACK:
                onGrpRegAck(data);
                break;

            case Codec.GRP_BC_SYN:
                onGrpBcSyn(data);
                break;

            case Codec.GRP_BC_ACK:
                onGrpBcAck(data);
                break;

            case Codec.GRP_UC_SYN:
                onGrpUcSyn(data);
                break;

            case Codec.SNS_RLV_SYN:
                onSnsRlvSyn(data);
                break;

            default:
                _codec.decode(data);
        }
    }

    /**
     * The codec is removed from the directory only when it has an endpoint address, which this
     * class sets on successful registration.
     */
    protected void onClose() {
        if (_codec.getEndpointAddress() != null) {
            _directory.unregister(_codec);
        }
    }
}
