/*
 * Holds an endpoint address as one long whose low 32 bits are the hub address and whose upper bits
 * are the slot, and keeps its 6-byte encoding ready for copying into a block's source or
 * destination field.
 */
package appnet.codec;

import appnet.util.bytecode.Bytecode;

public class EndpointAddress {
    private final long _addr;
    private final int _hubAddress;
    private final int _hubSlot;
    private final byte[] _addrBytes;

    public EndpointAddress(long addr) {
        _addrBytes = new byte[Data.LTX_DATA_DESTINATION_LEN];

        _addr = addr;
        _hubAddress = (int) addr;
        // Only 6 bytes of the long go into _addrBytes, the width of an address field in the block
        // head.
        _hubSlot = (int) (addr >> 32);

        Bytecode.toBytes(addr, _addrBytes, 0, Data.LTX_DATA_DESTINATION_LEN);
    }

    public EndpointAddress(int hubAddress, int hubSlot) {
        _addrBytes = new byte[Data.LTX_DATA_DESTINATION_LEN];

        _hubAddress = hubAddress;
        _hubSlot = hubSlot;
        // The hub address is masked, so a negative value does not sign-extend over the slot bits.
        _addr = (hubAddress & 0xFFFFFFFFL) | ((long) hubSlot << 32);

        // Example: hub address 5 and slot 2 give _addr 0x200000005.
        Bytecode.toBytes(_addr, _addrBytes, 0, Data.LTX_DATA_DESTINATION_LEN);
    }

    /**
     * Returns the internal array itself, so a caller that writes to it changes this address's
     * encoded bytes.
     */
    public byte[] getAddressBytes() {
        return _addrBytes;
    }

    public long getAddress() {
        return _addr;
    }

    public int getHubAddress() {
        return _hubAddress;
    }

    public int getHubSlot() {
        return _hubSlot;
    }

    public void copyTo(byte[] destination, int offset) {
        Bytecode.memcpy(destination, offset, _addrBytes, 0, Data.LTX_DATA_DESTINATION_LEN);
    }

    @Override
    public String toString() {
        return "EndpointAddress[" + _hubAddress + "," + _hubSlot + ']';
    }
}
