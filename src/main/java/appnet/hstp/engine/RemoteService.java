/*
 * Callbacks that feed response blocks into a remote service and acknowledge it.
 */
package appnet.hstp.engine;

import appnet.codec.Data;
import appnet.hstp.Service;

public  interface RemoteService extends Service {
    void onSyn(int size);

    void onCnt(Data data);

    void checkCnt();

    void responseAcknowledge() ;

    boolean isClosed();
}
