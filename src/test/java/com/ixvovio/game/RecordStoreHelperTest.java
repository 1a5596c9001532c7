/*
 * Writes, overwrites, reads and sizes records by number in a "test" store, then deletes the store.
 */
package com.ixvovio.game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.RecordStoreHelper;

public class RecordStoreHelperTest
{
    @Test
    public void aRecordIsWrittenPastEmptyOnesReadBackAndSized()
    {
        HeadlessGame.start();
        // A size of -1 means the record does not exist.
        assertEquals(-1, RecordStoreHelper.getRecordSize("test", 1));
        assertTrue(RecordStoreHelper.writeRecord("test", 3, new byte[] { 7, 8, 9 }));
        assertArrayEquals(new byte[] { 7, 8, 9 }, RecordStoreHelper.readRecord("test", 3));
        assertEquals(3, RecordStoreHelper.getRecordSize("test", 3));
        // Writing record 3 into a new store also creates record 1, here of size 1, so the records
        // before it exist too.
        assertEquals(1, RecordStoreHelper.getRecordSize("test", 1));
        // Overwriting with a shorter array replaces the whole record, and reads then return only
        // the new byte.
        assertTrue(RecordStoreHelper.writeRecord("test", 3, new byte[] { 1 }));
        assertArrayEquals(new byte[] { 1 }, RecordStoreHelper.readRecord("test", 3));
        assertNull(RecordStoreHelper.readRecord("test", 4));
        // A missing record gives null both as bytes and as a stream.
        assertNull(RecordStoreHelper.openInputStream("test", 4));
        RecordStoreHelper.deleteStore("test");
        // Once the store is deleted, its records read as absent again.
        assertEquals(-1, RecordStoreHelper.getRecordSize("test", 3));
    }
}
