/*
 * Static wrappers over MIDP RecordStore that open a named store, perform one operation and close
 * the store again in a finally block. Failures are swallowed: writeRecord reports them as false,
 * readRecord and openInputStream as null, getRecordSize as -1, and deleteStore reports nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {
    public static final boolean writeRecord(String recordStoreName, int record, byte[] byteArray) {
        RecordStore recordStore = null;
        boolean result = true;
        try 
        {
			// Passing true creates the store if it is missing.
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			byte[] dummyData = new byte[] { 0 };
			// Pads the store with one-byte records until it holds at least record entries, so
			// setRecord can target an ID beyond the current count. The padding only adds records
			// and never overwrites existing ones.
			while (recordStore.getNumRecords() < record) 
				recordStore.addRecord(dummyData, 0, dummyData.length);
			recordStore.setRecord(record, byteArray, 0, byteArray.length);
		} 
        catch (Exception ex) 
        {
			result = false;
		}
        finally
        {
            try { if (recordStore != null) recordStore.closeRecordStore(); } catch (Exception ex) { }
        }
        return result;
    }
    
    
    public static final byte[] readRecord(String recordStoreName, int recordID)
    {
        RecordStore recordStore = null;
        byte[] data = null;
        try 
        {
            // Passing true means a missing store is created empty. The size lookup on it then
            // fails, and null is returned.
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            data = new byte[recordStore.getRecordSize(recordID)];
            System.arraycopy(recordStore.getRecord(recordID), 0, data, 0, data.length);
        }
        catch (InvalidRecordIDException ie)
        {
        }
        catch (Exception ex)
        {
        }
        finally 
        {
            try
            {
                if (recordStore != null)
                	recordStore.closeRecordStore();
            }
            catch (Exception ex) { }
        }

        return data;
    }
    
    
    public static final void deleteStore(String recordStoreName)
    {
        try
        {
            RecordStore.deleteRecordStore(recordStoreName);
        }
        catch (Exception ex)
        {
        	
        }
    }
    
    
    public static final DataInputStream openInputStream(String recordStoreName, int recordID)
    {
    	DataInputStream input = null;
    	byte[] data = readRecord(recordStoreName, recordID);
    	if (data != null)
    		input = new DataInputStream(new ByteArrayInputStream(data));
    	return input;
    }
    
    
    public static final int getRecordSize(String recordStoreName, int recordID)
    {
        RecordStore recordStore = null;
        int size = -1;
        try 
        {
            // Unlike the read and write methods, this passes false, so a missing store is not
            // created and -1 is returned.
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            size = recordStore.getRecordSize(recordID);
        }
        catch (Exception ex) {
        }
        finally
        {
            try { if (recordStore != null) recordStore.closeRecordStore(); } catch (Exception ex) { }
        }
        return size;
    }
}
