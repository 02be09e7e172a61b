package PriveVik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Text records in named record stores. iDataType 1 is text kept with writeUTF, the only type
 * the game stores. A store is opened and closed again by each call.
 */
public class PresistentStorage {

	public boolean IsRecordStoreExist(String sName) {
		String[] sAryNames = RecordStore.listRecordStores();
		// listRecordStores gives null when the suite owns no stores.
		for (int i = 0; sAryNames != null && i < sAryNames.length; i++) {
			if (sAryNames[i].equals(sName))
				return true;
		}
		return false;
	}

	public void CreateNewRecordStore(String sName) {
		try {
			// Creates the store if it is missing. Closing at once keeps the open count balanced.
			RecordStore.openRecordStore(sName, true).closeRecordStore();
		} catch (Exception e) {
		}
	}

	public void AddRecord(String sName, String sText, int iDataType) {
		try {
			// The store must already exist. Any failure is swallowed, so nothing is added.
			RecordStore RS = RecordStore.openRecordStore(sName, false);
			byte[] bAryData = ToBytes(sText);
			RS.addRecord(bAryData, 0, bAryData.length);
			RS.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// Returns null when the store or record cannot be read.
	public String ReadRecord(String sName, int iRecordID, int iDataType) {
		try {
			RecordStore RS = RecordStore.openRecordStore(sName, false);
			String sText = new DataInputStream(new ByteArrayInputStream(
					RS.getRecord(iRecordID))).readUTF();
			RS.closeRecordStore();
			return sText;
		} catch (Exception e) {
			return null;
		}
	}

	public void WriteRecord(String sName, int iRecordID, String sText, int iDataType) {
		try {
			RecordStore RS = RecordStore.openRecordStore(sName, false);
			byte[] bAryData = ToBytes(sText);
			// setRecord only replaces a record that exists. An ID that was never added fails and
			// is ignored.
			RS.setRecord(iRecordID, bAryData, 0, bAryData.length);
			RS.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * writeUTF puts a two-byte length first, so "0070" takes 6 bytes. Text over 65535 encoded
	 * bytes throws.
	 */
	public byte[] ToBytes(String sText) throws Exception {
		ByteArrayOutputStream BOut = new ByteArrayOutputStream();
		new DataOutputStream(BOut).writeUTF(sText);
		return BOut.toByteArray();
	}
}
