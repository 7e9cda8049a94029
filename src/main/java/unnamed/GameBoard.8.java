package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameBoard extends GameCanvas {

    public static final String[] labels;
    
    public static final String[] buttonLabels;
    public static final String[] aboutLines;
    
    public static boolean[] bonusUnlocked;
    public static boolean[] cellFilled;
    public static boolean[] achieved;
    
    public static int counter;
    public static int levelSelection;

    // Record layout: 5 bonus flags, 50 pairs of cell flags, then counter and levelSelection.
    public static final void save() {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        try {
            for (int n = 0; n < 5; n++) {
                dataOut.writeBoolean(bonusUnlocked[n]);
            }
            for (int n = 0; n < 50; n++) {
                dataOut.writeBoolean(cellFilled[n]);
                dataOut.writeBoolean(achieved[n]);
            }
            dataOut.writeInt(counter);
            dataOut.writeInt(levelSelection);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each boolean takes one byte and each int four, so the record is 5 + 2×50 + 2×4 = 113
        // bytes.
        byte[] dataBit = bytesOut.toByteArray();
        try {
            bytesOut.close();
            dataOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("save", true);
            // Only one record is kept. The first add gets record ID 1, so every later save
            // overwrites ID 1 in place.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(dataBit, 0, dataBit.length);
            } else {
                rs.setRecord(1, dataBit, 0, dataBit.length);
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        try {
            rs.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    public static final void load() {
        RecordStore rs = null;
        byte[] dataBit = null;
        try {
            // Passing true creates the store if it does not exist yet.
            rs = RecordStore.openRecordStore("save", true);
            if (rs.getNumRecords() == 0) {
                // With no saved record, levelSelection starts at 2 and nothing is read.
                levelSelection = 2;
                resetDefaults();
                return;
            } else {
                dataBit = rs.getRecord(1);
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        try {
            rs.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        ByteArrayInputStream bytesIn = new ByteArrayInputStream(dataBit);
        DataInputStream dataIn = new DataInputStream(bytesIn);
        // A shorter record ends with an EOFException at the first missing value. Fields read
        // before it keep the loaded values, and the rest keep what they held.
        try {
            // This read order must match save() exactly, so a change to either layout must be made
            // in both.
            for (int n = 0; n < 5; n++) {
                bonusUnlocked[n] = dataIn.readBoolean();
            }
            for (int n = 0; n < 50; n++) {
                cellFilled[n] = dataIn.readBoolean();
                achieved[n] = dataIn.readBoolean();
            }
            counter = dataIn.readInt();
            levelSelection = dataIn.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            dataIn.close();
            bytesIn.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
