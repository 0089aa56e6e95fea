/*
 * Defines the frame codes as separate type and action bytes plus combined int codes, grouped by
 * type: the connection handshake and keep-alive under type 0x00, then groups under types 0xff,
 * 0xfe, 0xfc and 0x01. The port handlers compare the combined codes with Data.getTypeAndAction and
 * pass the separate bytes to send. Subclasses implement decode for their own Data type.
 */
package appnet.codec;

public abstract class Codec<T extends Data> extends Encoder {

	// combined codes carry the action in the high byte and the type in the low byte

	public static final byte T_CON = 0x00;
	/**
	 * Only CON_NEG_INIT uses action 0x7f, the largest action here; AcceptablePortHandler lets it
	 * pass in INITIAL without closing the port.
	 */
	public static final byte A_CON_NEG_INIT = 0x7f;
	public static final byte A_CON_NEG_SYN = 0x00;
	public static final byte A_CON_NEG_ACK = 0x01;
	public static final byte A_CON_REG_WTG = 0x08;
	public static final byte A_CON_REG_SYN = 0x0a;
	public static final byte A_CON_REG_ACK = 0x0b;
	public static final byte A_CON_REG_FIN = 0x09;
	/**
	 * These two hold the same values as A_CON_REG_SYN and A_CON_REG_ACK and have no combined
	 * constants, so a combined code cannot tell them apart.
	 */
	public static final byte A_CON_CAR_REG_SYN = 0x0a;
	public static final byte A_CON_CAR_REG_ACK = 0x0b;
	public static final byte A_CON_KA_SYN = 0x10;
	public static final byte A_CON_KA_ACK = 0x11;
	/**
	 * Example: CON_NEG_INIT is 0x7f << 8 | 0x00 = 0x7f00 = 32512. Because no action exceeds 0x7f,
	 * every combined code lies between 0 and 0x7fff and is never negative.
	 */
	public static final int CON_NEG_INIT = A_CON_NEG_INIT << 8 | T_CON;
	public static final int CON_NEG_SYN = A_CON_NEG_SYN << 8 | T_CON;
	public static final int CON_NEG_ACK = A_CON_NEG_ACK << 8 | T_CON;
	public static final int CON_REG_WTG = A_CON_REG_WTG << 8 | T_CON;
	public static final int CON_REG_SYN = A_CON_REG_SYN << 8 | T_CON;
	public static final int CON_REG_ACK = A_CON_REG_ACK << 8 | T_CON;
	public static final int CON_REG_FIN = A_CON_REG_FIN << 8 | T_CON;
	public static final int CON_KA_SYN = A_CON_KA_SYN << 8 | T_CON;
	public static final int CON_KA_ACK = A_CON_KA_ACK << 8 | T_CON;

	/**
	 * Type bytes above 0x7f are negative in Java, so they are masked with 0xff before the OR;
	 * without the mask, sign extension would set the high byte and every bit above it. Example:
	 * SNS_REG_SYN = 0x0800 | 0xff = 0x08ff = 2303.
	 */
	public static final byte T_SNS = (byte) 0xff;
	public static final byte A_SNS_REG_SYN = 0x08;
	public static final byte A_SNS_REG_ACK = 0x09;
	public static final int SNS_REG_SYN = (A_SNS_REG_SYN << 8) | (T_SNS & 0xff);
	public static final int SNS_REG_ACK = (A_SNS_REG_ACK << 8) | (T_SNS & 0xff);
	public static final byte A_SNS_RLV_SYN = 0x0a;
	public static final byte A_SNS_RLV_ACK = 0x0b;
	public static final int SNS_RLV_SYN = (A_SNS_RLV_SYN << 8) | (T_SNS & 0xff);
	public static final int SNS_RLV_ACK = (A_SNS_RLV_ACK << 8) | (T_SNS & 0xff);

	public static final byte T_ERR = (byte) 0xfe;
	public static final byte A_ERR_UNREACHED = 0x00;
	public static final byte A_ERR_BROKEN = 0x01;
	public static final int ERR_UNREACHED = (A_ERR_UNREACHED << 8) | (T_ERR & 0xff);
	public static final int ERR_BROKEN = (A_ERR_BROKEN << 8) | (T_ERR & 0xff);

	public static final byte T_GRP = (byte) 0xfc;
	public static final byte A_GRP_REG_SYN = 0x08;
	public static final byte A_GRP_REG_ACK = 0x09;
	public static final int GRP_REG_SYN = (A_GRP_REG_SYN << 8) | (T_GRP & 0xff);
	public static final int GRP_REG_ACK = (A_GRP_REG_ACK << 8) | (T_GRP & 0xff);
	public static final byte A_GRP_BC_SYN = 0x0a;
	public static final byte A_GRP_BC_ACK = 0x0b;
	public static final int GRP_BC_SYN = (A_GRP_BC_SYN << 8) | (T_GRP & 0xff);
	public static final int GRP_BC_ACK = (A_GRP_BC_ACK << 8) | (T_GRP & 0xff);
	public static final byte A_GRP_UC_SYN = 0x0c;
	public static final byte A_GRP_UC_ACK = 0x0d;
	public static final int GRP_UC_SYN = (A_GRP_UC_SYN << 8) | (T_GRP & 0xff);
	public static final int GRP_UC_ACK = (A_GRP_UC_ACK << 8) | (T_GRP & 0xff);

	/**
	 * Type 0x01 is positive, so these combined codes need no mask; e.g. EXC_REQ_SYN = 0x1000 |
	 * 0x01 = 0x1001 = 4097.
	 */
	public static final byte T_EXC = 0x01;
	public static final byte A_EXC_REQ_SYN = 0x10;
	public static final byte A_EXC_REQ_USL = 0x12;
	public static final byte A_EXC_REQ_ACK = 0x13;
	public static final byte A_EXC_RSP_SYN = 0x14;
	public static final byte A_EXC_RSP_CNT = 0x16;
	public static final byte A_EXC_RSP_ACK = 0x17;
	/**
	 * The stream actions run in two sets of four consecutive values, 0x18 to 0x1b and 0x20 to
	 * 0x23, each ordered DAT, ACK, FIN, FAK.
	 */
	public static final byte A_EXC_REQ_STM_DAT = 0x18;
	public static final byte A_EXC_REQ_STM_ACK = 0x19;
	public static final byte A_EXC_REQ_STM_FIN = 0x1a;
	public static final byte A_EXC_REQ_STM_FAK = 0x1b;
	public static final byte A_EXC_RSP_STM_DAT = 0x20;
	public static final byte A_EXC_RSP_STM_ACK = 0x21;
	public static final byte A_EXC_RSP_STM_FIN = 0x22;
	public static final byte A_EXC_RSP_STM_FAK = 0x23;
	public static final int EXC_REQ_SYN = A_EXC_REQ_SYN << 8 | T_EXC;
	public static final int EXC_REQ_USL = A_EXC_REQ_USL << 8 | T_EXC;
	public static final int EXC_REQ_ACK = A_EXC_REQ_ACK << 8 | T_EXC;
	public static final int EXC_RSP_SYN = A_EXC_RSP_SYN << 8 | T_EXC;
	public static final int EXC_RSP_CNT = A_EXC_RSP_CNT << 8 | T_EXC;
	public static final int EXC_RSP_ACK = A_EXC_RSP_ACK << 8 | T_EXC;
	public static final int EXC_REQ_STM_DAT = A_EXC_REQ_STM_DAT << 8 | T_EXC;
	public static final int EXC_REQ_STM_ACK = A_EXC_REQ_STM_ACK << 8 | T_EXC;
	public static final int EXC_REQ_STM_FIN = A_EXC_REQ_STM_FIN << 8 | T_EXC;
	public static final int EXC_REQ_STM_FAK = A_EXC_REQ_STM_FAK << 8 | T_EXC;
	public static final int EXC_RSP_STM_DAT = A_EXC_RSP_STM_DAT << 8 | T_EXC;
	public static final int EXC_RSP_STM_ACK = A_EXC_RSP_STM_ACK << 8 | T_EXC;
	public static final int EXC_RSP_STM_FIN = A_EXC_RSP_STM_FIN << 8 | T_EXC;
	public static final int EXC_RSP_STM_FAK = A_EXC_RSP_STM_FAK << 8 | T_EXC;

	/**
	 * Takes one frame object of the codec's own Data subtype.
	 */
	public abstract void decode(T data);

}
