import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Each chunk index has its own store, "tv_" plus the index, holding a single record with ID 1.
 */
final class RecordCache {
	boolean emptyStore;

	private final void writeRecord(RecordStore rs, byte[] data, int slot) {
		try {
			// A new store's first addRecord gets ID 1; later saves overwrite that record.
			if (emptyStore) {
				rs.addRecord(data, 0, data.length); // add data
			} else {
				rs.setRecord(slot, data, 0, data.length); // change data
			}
		
		} catch (RecordStoreNotFoundException ex) {
		} catch (Exception ex) {
		}

	}

	public final void saveChunk(int chunkIndex, byte[] data) {
		
		try {
			// Retrieve the RecordStore from memory
			RecordStore rs = RecordStore.openRecordStore("tv_" + (chunkIndex), true);

			// only record 1 is used per chunk
			int recordNum = rs.getNumRecords();
			if(recordNum<1){
			emptyStore=true;
				
			}else{
			emptyStore=false;
			}
			writeRecord(rs, data, 1);

			rs.closeRecordStore();

		}
		catch (Exception e) {
			System.out.println("saveParamsToDB " + chunkIndex);
			e.printStackTrace();
		}

	}

	public final byte[] loadChunk(int chunkIndex) {
		
		byte[] data = null;
		try {
			// Retrieve the RecordStore from memory
			RecordStore rs = RecordStore.openRecordStore("tv_" + (chunkIndex),
					true);

			// only record 1 is used per chunk
			int recordNum = rs.getNumRecords();
			
			// A store with no record, including one just created by openRecordStore, gives null.
			if (recordNum > 0)
				data = rs.getRecord(1);
			rs.closeRecordStore();

		}
		catch (Exception e) {
			System.out.println("readParamsFromDB " + chunkIndex);
			e.printStackTrace();
		}

		return data;

	}
}
