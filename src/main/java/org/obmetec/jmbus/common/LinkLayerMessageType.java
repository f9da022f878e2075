/*
 * Maps the raw C-field byte of a link-layer frame to a message type, with UNKNOWN for any byte
 * that is not listed.
 */
package org.obmetec.jmbus.common;

public enum LinkLayerMessageType {
	
    SND_NKE,
    SND_UD,
    REQ_UD1,
    REQ_UD2,
    ACK,
    CNF_IR,
    SND_NR,
    SND_IR,
    ACC_NR,
    ACC_DMD,
    RSP_UD,
    UNKNOWN;

    /**
     * The byte is matched exactly, so several bytes can share one type: 0x53 and 0x73 both give
     * SND_UD, and 0x00, 0x10, 0x20 and 0x30 all give ACK.
     */
    public static LinkLayerMessageType getMessageTypeFromCField(byte c) {

        switch (c) {
        case 0x40:
            return SND_NKE;
        case 0x53:
        case 0x73:
            return SND_UD;
        case 0x5A:
        case 0x7A:
            return REQ_UD1;
        case 0x5B:
        case 0x7B:
            return REQ_UD2;
        case 0x44:
            return SND_NR;
        case 0x46:
            return SND_IR;
        case 0x47:
            return ACC_NR;
        case 0x48:
            return ACC_DMD;
        case 0x06:
            return CNF_IR;
        case 0x00:
        case 0x10:
        case 0x20:
        case 0x30:
            return ACK;
        case 0x08:
        case 0x18:
        case 0x28:
        case 0x38:
            return RSP_UD;
        default:
            return UNKNOWN;
    }
}

}
