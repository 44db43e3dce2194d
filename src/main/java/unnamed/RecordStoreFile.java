/*
 * Wraps one named MIDP record store of ints, each written as a 4-byte big-endian record through
 * DataOutputStream. exists, create and delete open and close the store themselves. writeInt,
 * writeIntRecord and readIntRecord use the store field, so open() must succeed before them and
 * close() comes after. Most methods swallow errors and report them as false.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreFile
{
  public String name;
  public RecordStore store;

  public RecordStoreFile(String name) {this.name= name;}

  public final boolean exists()
  {
    boolean opOk= false; RecordStore store= null;

    try {
      store= RecordStore.openRecordStore(name,false);
      // An existing but empty store also counts as absent, and any failure, such as a missing
      // store, leaves the result false.
      if (store.getNumRecords() > 0) opOk= true; 
      store.closeRecordStore();
    } catch (Exception e) {}

    return opOk;
  }

  public final boolean create()
  {
    boolean opOk= false;

    try {
      // The store is closed right after it is created, so open() is still needed before writing.
      store= RecordStore.openRecordStore(name, true);
      store.closeRecordStore();
      opOk= true;
    } catch (Exception e) {}

    return opOk;
  }

  public final boolean delete()
  {
    boolean opOk= false;
    try { RecordStore.deleteRecordStore(name); opOk= true; }
    catch (Exception e) {}
    return opOk;
  }

  public final boolean open()
  {
    boolean opOk= false;
    try { store= RecordStore.openRecordStore(name,false); opOk= true; }
    catch (Exception e) {}
    return opOk;
  }

  public final void close()
  {
    try { store.closeRecordStore(); } catch (Exception e) {}
  }

  public final boolean writeInt(int data)
  {
    boolean opOk= false;
    ByteArrayOutputStream connection= new ByteArrayOutputStream();
    DataOutputStream      stream    = new DataOutputStream(connection);

    // utworz i zapisz rekord
    try {
      stream.writeInt(data); stream.close();
      byte[] raw= connection.toByteArray();
      // addRecord appends a new record; the ID that RMS assigns is not returned to the caller.
      store.addRecord(raw,0,raw.length);

      // cleanup
      connection.close(); opOk= true; 
    } catch (Exception e) {}

    System.gc(); return opOk;
  }

  /**
   * A failed write is passed on, so that a save can start the store anew.
   */
  public final boolean writeIntRecord(int data, int index, boolean newRecord) throws Exception
  {
    boolean opOk= false;
    ByteArrayOutputStream connection= new ByteArrayOutputStream();
    DataOutputStream      stream    = new DataOutputStream(connection);

    // utworz i zapisz rekord
    try {
      stream.writeInt(data); stream.close();
      byte[] raw= connection.toByteArray();

      // With newRecord set the value is appended and index is ignored; otherwise the record with
      // ID index is overwritten, and an unknown ID throws.
      if (newRecord) store.addRecord       (raw,0,raw.length);
        else         store.setRecord(index,raw,0,raw.length);

      // cleanup
      connection.close(); opOk= true;
    } catch (Exception e) {throw e;}

    System.gc(); return opOk;
  }

  /**
   * Like writeIntRecord, this throws on failure. A zero-length record gives null, which is reported
   * as an exception.
   */
  public final int readIntRecord(int index) throws Exception
  {
    int    data;

    // wczytaj dane int
    byte[] raw= store.getRecord(index);

    if (raw == null) throw new Exception("record empty!");

    ByteArrayInputStream connection= new ByteArrayInputStream(raw);
    DataInputStream      stream    = new DataInputStream(connection);

    // readInt needs four bytes; a shorter record throws instead of giving a value.
    data= stream.readInt(); stream.close(); connection.close();

    System.gc(); return data;
  }
}
