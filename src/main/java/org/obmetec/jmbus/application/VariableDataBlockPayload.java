/*
 * Splits the variable data part of an M-Bus application-layer frame into VariableDataBlock
 * records, or rebuilds the raw bytes from a list of records. The byte constructor copies the frame
 * and runs a state machine over it: it reads a DIF, then any DIFEs, a VIF, any VIFEs, and finally
 * the data bytes. Each finished record is parsed and added to the list, and the machine then
 * returns to the DIF state. Parsing ends quietly at a stop state, so the blocks read before that
 * point are still kept.
 */
package org.obmetec.jmbus.application;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.obmetec.jmbus.common.Util;

public class VariableDataBlockPayload implements AbstractPayload {

	/**
	 * Records in frame order; getVariableDataBlocks returns this list itself.
	 */
	private List<VariableDataBlock> blocks;
	/**
	 * Either a copy of the first length bytes of the frame, or every block's DIB, VIB and data
	 * bytes laid end to end.
	 */
	private byte[] rawData;
	private int rawDataLength;
	/**
	 * Set only when a 0x1f DIF is met while parsing.
	 */
	private boolean hasMoreData = false;
	private boolean dumpMsg = false;

	/**
	 * The loop runs until either stop or expectedstop is reached; expectedstop marks the regular
	 * end at a manufacturer-specific block.
	 */
	private enum VDBParserState {
		dif, dife, vif, vife, data, stop, expectedstop;
	}

	/**
	 * Two passes are made: the first sums the sizes and the second copies each block in list
	 * order. For example, a block with a 1-byte DIB, a 2-byte VIB and 4 data bytes adds 7 bytes.
	 */
	public VariableDataBlockPayload(List<VariableDataBlock> vdb) {
		this.blocks = vdb;
		int size = 0;
		for (VariableDataBlock block : blocks) {
			size += block.getDIB().length + block.getVIB().length + block.getDataBytes().length;
		}
		this.rawData = new byte[size];
		int pos = 0;
		for (VariableDataBlock block : blocks) {
			System.arraycopy(block.getDIB(), 0, rawData, pos, block.getDIB().length);
			pos += block.getDIB().length;
			System.arraycopy(block.getVIB(), 0, rawData, pos, block.getVIB().length);
			pos += block.getVIB().length;
			System.arraycopy(block.getDataBytes(), 0, rawData, pos, block.getDataBytes().length);
			pos += block.getDataBytes().length;
		}
		this.rawDataLength = size;
	}

	public VariableDataBlockPayload(byte[] frame, int length) {
		this(frame, length, false, (short) 0);
	}

	public VariableDataBlockPayload(byte[] frame, int length, boolean modeBit) {
		this(frame, length, modeBit, (short) 0);
	}

	public VariableDataBlockPayload(byte[] frame, int length, Short manufacturerID) {
		this(frame, length, false, manufacturerID);
	}

	public VariableDataBlockPayload(byte[] frame, int length, boolean modeBit, Short manufacturerID) {

		this.blocks = new ArrayList<VariableDataBlock>(10);
		this.rawDataLength = length;
		rawData = new byte[rawDataLength];
		System.arraycopy(frame, 0, rawData, 0, rawDataLength);

		int pos = 0;

		byte dif = 0x2f;
		// Each array holds up to 10 extension bytes, and the matching count says how many of them
		// are filled.
		byte[] dife = new byte[10];
		int difecount = 0;
		byte vif = 0x00;
		byte[] vife = new byte[10];
		int vifecount = 0;
		int lvarValue = 0;

		// Because the state starts at dif, an empty frame ends in an accepted state.
		VDBParserState state = VDBParserState.dif;

		while ((pos < rawDataLength) && (state != VDBParserState.stop) && (state != VDBParserState.expectedstop)) {

			if (dumpMsg) {
				System.out.println("POS: " + pos + " DIFECOUNT: " + difecount + " VIFECOUNT: " + vifecount);
			}
			switch (state) {

			case dif:

				dif = rawData[pos];
				// The extension buffers are reset for every new record, so bytes from the previous
				// record never leak into its DIB or VIB.
				dife = new byte[10];
				difecount = 0;
				vife = new byte[10];
				vifecount = 0;
				if (dumpMsg) {
					System.out.printf("DIF: %02x\n", dif);
				}
				pos += 1;

				// With the high bit set, one or more DIFE bytes follow before the VIF.
				if ((dif & 0x80) != 0) {
					state = VDBParserState.dife;
					continue;
				}
				// A 0x2f byte is skipped, and the next byte is read as a new DIF.
				if (dif == 0x2f) {
					state = VDBParserState.dif;
					continue;
				}

				// Parsing ends here, so the remaining bytes stay only in rawData and are not split
				// into blocks. Only 0x1f also raises hasMoreData.
				if (dif == 0x0f || dif == 0x1f) {
					if (dif == 0x1f) {
						hasMoreData = true;
					}
					if (dumpMsg) {
						System.out.println("Manufacturer specific Variable Data Blocks!");
					}
					state = VDBParserState.expectedstop;
					continue;
				}

				if (dif == 0x3f || dif == 0x4f || dif == 0x5f || dif == 0x6f) {
					if (dumpMsg) {
						System.out.println("Reserved DIF in Variable Data Block!");
					}
					state = VDBParserState.stop;
					continue;
				}

				if (dif == 0x7f) {
					if (dumpMsg) {
						System.out.println("Global Readout Request not implemented!");
					}
					state = VDBParserState.stop;
					continue;
				}
				state = VDBParserState.vif;
				break;

			case dife:
				dife[difecount] = rawData[pos];
				if (dumpMsg) {
					System.out.printf("DIFE: %02x\n", dife[difecount]);
				}
				pos += 1;
				difecount++;

				// The chain goes on while the high bit is set. If the 10th extension byte still
				// has that bit set, parsing stops, which keeps the index inside the 10-slot array.
				if ((dife[difecount - 1] & 0x80) != 0) {
					if (difecount < 10) {
						state = VDBParserState.dife;
						continue;
					} else {
						state = VDBParserState.stop;
						if (dumpMsg) {
							System.out.println("More than 10 DIFES!");
						}
						continue;
					}

				}
				state = VDBParserState.vif;
				break;

			case vif:
				vif = rawData[pos];
				if (dumpMsg) {
					System.out.printf("VIF: %02x\n", vif);
				}
				pos += 1;
				if ((vif & 0x80) != 0) {
					state = VDBParserState.vife;
					continue;
				}
				state = VDBParserState.data;
				break;

			// Works like the DIFE chain, with the same limit of 10 bytes.
			case vife:
				vife[vifecount] = rawData[pos];
				if (dumpMsg) {
					System.out.printf("VIFE: %02x\n", vife[vifecount]);
				}
				pos += 1;
				vifecount++;

				if ((vife[vifecount - 1] & 0x80) != 0) {
					if (vifecount < 10) {
						state = VDBParserState.vife;
						continue;
					} else {
						state = VDBParserState.stop;
						if (dumpMsg) {
							System.out.println("More than 10 VIFES!");
						}
						continue;
					}

				}
				state = VDBParserState.data;
				break;

			case data:
				if (dumpMsg) {
					System.out.println("DATA");
				}
				int datalength = 0;
				// The low nibble of the DIF gives the byte count, and 0x05, 0x07 and 0x0e map to
				// 4, 8 and 6 bytes. Nibbles 0x00 and 0x08, or any value not listed, reach the
				// default and stop parsing.
				switch (dif & 0x0f) {
				case 0x01:
					datalength = 1;
					break;
				case 0x02:
					datalength = 2;
					break;
				case 0x03:
					datalength = 3;
					break;
				case 0x04:
					datalength = 4;
					break;
				case 0x05:
					datalength = 4;
					break;
				case 0x06:
					datalength = 6;
					break;
				case 0x07:
					datalength = 8;
					break;
				case 0x09:
					datalength = 1;
					break;
				case 0x0a:
					datalength = 2;
					break;
				case 0x0b:
					datalength = 3;
					break;
				case 0x0c:
					datalength = 4;
					break;
				case 0x0d:
					// variable length: the LVAR byte gives the length of the data
					lvarValue = rawData[pos] & 0xff;
					pos += 1;
					// The LVAR byte is consumed, and its value is also handed on to the block.
					// Worked values: 0x25 gives 37 bytes, 0xC5 gives 5, 0xE3 gives 3, and 0xF2
					// gives 4*(0xF2-0xEC)=24. A value of 0xFB or above sets stop and leaves the
					// length at 0, so no record is built.
					if (lvarValue < 0xC0) {
						datalength = lvarValue;
						break;
					} else if (lvarValue < 0xD0) {
						datalength = lvarValue - 0xC0;
						break;
					} else if (lvarValue < 0xE0) {
						datalength = lvarValue - 0xD0;
						break;
					} else if (lvarValue < 0xF0) {
						datalength = lvarValue - 0xE0;
						break;
					} else if (lvarValue < 0xFB) {
						datalength = 4 * (lvarValue - 0xEC);
						break;
					} else {
						if (dumpMsg) {
							System.out.println("Variable length(LVAR) DIF not implemented!");
						}
						state = VDBParserState.stop;
						break;
					}
				case 0x0e:
					datalength = 6;
					break;
				default:
					if (dumpMsg) {
						System.out.println("Data type not implemented!");
					}
					state = VDBParserState.stop;
				}

				// The declared length is checked against the bytes left before anything is copied.
				if (datalength > rawDataLength - pos) {
					if (dumpMsg) {
						System.out.println("Data length exceeds remaining bytes of Variable Data Block!");
					}
					state = VDBParserState.stop;
					continue;
				}

				if (datalength > 0) {
					byte[] data = new byte[datalength];
					// When modeBit is true, the bytes are stored reversed: the first frame byte
					// lands at the last index.
					if (modeBit) {
						for (int i = datalength - 1; i >= 0; i--) {
							data[i] = rawData[pos];
							pos += 1;
						}
					} else {
						System.arraycopy(rawData, pos, data, 0, datalength);
						pos += datalength;
					}
					// The DIB and VIB are rebuilt at their exact lengths, from the DIF or VIF plus
					// only the extension bytes that were filled.
					byte[] dib = new byte[1 + difecount];
					dib[0] = dif;
					System.arraycopy(dife, 0, dib, 1, difecount);
					byte[] vib = new byte[1 + vifecount];
					vib[0] = vif;
					System.arraycopy(vife, 0, vib, 1, vifecount);
					VariableDataBlock tempblock = new VariableDataBlock(dib, vib, data, lvarValue, manufacturerID);
					// A block that fails to parse stops the whole loop, but blocks added earlier
					// stay in the list.
					try {
						tempblock.parse();
					} catch (ParseException e) {
						state = VDBParserState.stop;
						e.printStackTrace();
						continue;
					}
					blocks.add(tempblock);
					state = VDBParserState.dif;
				} else if (state == VDBParserState.data) {
					// an empty LVAR record holds no value: go on with the next record
					state = VDBParserState.dif;
				}
				continue;

			case expectedstop:
				if (dumpMsg) {
					System.out.println(
							"Parsing of Variable Data Blocks stopped due to start of Manufacturer Specific Data Block");
				}
				break;

			case stop:
				if (dumpMsg) {
					System.out.println("Problem while building Variable Data Blocks!");
				}
			}
		}

		// Only dif or expectedstop counts as a complete end. A frame cut off after a VIF, for
		// example, leaves the state at data.
		if (state != VDBParserState.dif && state != VDBParserState.expectedstop) {
			if (dumpMsg) {
				System.out
						.println("Problem while building Variable Data Blocks. Last Block not finished? Last Block was:"
								+ state.name());
			}
		}
	}

	@Override
	public byte[] getRawData() {
		return rawData;
	}

	@Override
	public Util.ApplicationLayerType getType() {
		return Util.ApplicationLayerType.VDB;
	}

	@Override
	public int getLength() {
		// This is the length argument, or the summed block size when the list constructor was
		// used.
		return rawDataLength;
	}

	public boolean moreDataNextRead() {
		return hasMoreData;
	}

	public List<VariableDataBlock> getVariableDataBlocks() {
		return blocks;
	}

	public void setMsgDump(boolean option) {
		this.dumpMsg = option;
	}

}
