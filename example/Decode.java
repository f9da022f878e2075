/*
 * Reads a hex payload from the first argument, parses it as a variable data block payload and
 * prints each record as its value times a power of ten with the unit name, then the more-data
 * flag.
 */
import org.obmetec.jmbus.application.VariableDataBlock;
import org.obmetec.jmbus.application.VariableDataBlockPayload;
import org.obmetec.jmbus.common.DLMSUnit;
import org.obmetec.jmbus.common.Util;

/**
 * Decodes a variable data block payload given as hex and prints each record's value, scaler and
 * unit. Run after the build: java -cp target/classes example/Decode.java 0413E8030000
 */
public class Decode {

	public static void main(String[] args) {
		byte[] payload = Util.createByteArrayFromString(args[0]);
		VariableDataBlockPayload vdb = new VariableDataBlockPayload(payload, payload.length);
		for (VariableDataBlock block : vdb.getVariableDataBlocks()) {
			System.out.println(block.getData() + " * 10^" + block.getScaler() + " "
					+ DLMSUnit.getString(block.getUnit()));
		}
		System.out.println("more data: " + vdb.moreDataNextRead());
	}

}
