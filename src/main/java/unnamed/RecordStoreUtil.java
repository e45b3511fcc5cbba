package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Class containing utility functions for reading and writing to the
 * Record Store
 */
public class RecordStoreUtil
{
	private static Random random = null;

	/**
	 * Method returns a random number.
	 * 
	 * @param x
	 *            one limit of the range
	 * @param y
	 *            other limit of the range
	 * @return a number between x and y, inclusive
	 */
	public static int randomBetween(int x, int y) {
		// Argument order does not matter: randomBetween(7, 3) and randomBetween(3, 7) both start
		// at 3 and add randomInt(5), which covers the five values 3 to 7.
		return (Math.min(x, y) + randomInt(1 + Math.abs(y - x)));
	}

	/**
	 * Method returns a random number.
	 * 
	 * @param max
	 *            upper bound, exclusive
	 * @return a number between 0 and max - 1
	 */
	public static int randomInt(int max) {
		if (random == null) {
			// Created on first use and then shared by every caller, seeded from the clock.
			random = new Random(System.currentTimeMillis());
		}
		// max must not be zero, because the remainder by zero throws ArithmeticException.
		return (Math.abs(random.nextInt() % max));
	}

	/**
	 * Method that creates or defined in given record index slot the content
	 * passed as argument. If existing record index is bigger than total records,
	 * a new record is created and content copied to new record.
	 * 
	 * @param storeId
	 *            Id of open record store
	 * @param recordId
	 *            Id of record to write
	 * @param adata
	 *            Array of bytes to copy into record
	 * @return <code>True</code> if was able to write record
	 */
	public static boolean writeRecord(String storeId, int recordId,
	                                  byte[] adata) {
		boolean answer = true;
		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore(storeId, true);
			byte[] fill = { 0 };

			// add missing records
			while (store.getNumRecords() < recordId) {
				store.addRecord(fill, 0, fill.length);
			}

			// set record id to data
			store.setRecord(recordId, adata, 0, adata.length);

			// close store before return
			store.closeRecordStore();
		}
		catch (Exception ignored) {
			// Any failure, including failing to open the store, is reported only as false, and a
			// store left open is closed so that it can still be deleted.
			answer = false;
			try
			{
				if (store != null) {
					store.closeRecordStore();
				}
			}
			catch (Exception alsoIgnored) {}
		}

		return answer;
	}

	/**
	 * Method that reads content from record data.
	 * 
	 * @param storeId
	 *            Id of open record store, of store that record is associated
	 *            with
	 * @param recordId
	 *            index of this record, starting at 1
	 * @return <code>byte[]</code> data from record, <code>null</code> if cannot
	 *         read
	 */
	public static byte[] readRecord(String storeId, int recordId) {
		RecordStore store = null;
		byte[] aData = null;

		try
		{
			// Opening with create set to true means reading from a missing store creates it empty.
			store = RecordStore.openRecordStore(storeId, true);
			// The size is read before the copy, so on any failure, such as an unknown id, aData
			// stays null or stays the empty-sized array.
			aData = new byte[store.getRecordSize(recordId)];

			System.arraycopy(store.getRecord(recordId), 0, aData, 0,
					aData.length);
		}
		catch (InvalidRecordIDException ignored) {}
		catch (Exception ignored) {}
		finally
		{
			try
			{
				// close store before return
				if (store != null) {
					store.closeRecordStore();
				}
			}
			catch (Exception ignored) {}
		}

		return aData;
	}

	/**
	 * Method that removes a record store if it exists
	 * 
	 * @param storeId
	 *            Record store Id
	 */
	public static void deleteStore(String storeId) {
		try
		{
			RecordStore.deleteRecordStore(storeId);
		}
		catch (Exception ignored) {}
	}

	/**
	 * Method that returns an input stream for corresponding record index.
	 * A stream is only returned when storage holds a previous record
	 * corresponding to this index, otherwise <code>null</code> is returned
	 * 
	 * @param storeId
	 *            Id of store
	 * @param recordId
	 *            record index
	 * @return <code>DataInputStream</code> corresponding to record data
	 */
	public static DataInputStream openRecordStream(String storeId, int recordId) {
		DataInputStream answer = null;
		byte[] aData = readRecord(storeId, recordId);

		if (aData != null) {
			// Returns null instead of an empty stream when the record could not be read.
			answer = new DataInputStream(new ByteArrayInputStream(aData));
		}

		return answer;
	}
}
