package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Uchovava nastaveni zabvedne

public final class Settings {
    
    /**
     * Persisted as one record in the record store "config": int hourOffset, int fontSize,
     * boolean showDiacritics.
     */
    public int fontSize;

    public int hourOffset;
    public boolean showDiacritics;
    
    public Settings() {
        this.hourOffset = 0;
        
        // fontSize stays -1 when no record has been stored yet.
        this.fontSize = -1;
        this.showDiacritics = false;
    }
    
    public static void save(Settings set) throws RecordStoreException {
        
        // Odstraneni stareho zaznamu
        try {
            // The store is deleted and recreated so it holds exactly one record, the one load
            // reads. A missing store is the normal case on the first save.
            RecordStore.deleteRecordStore("config");
        } catch (RecordStoreNotFoundException e) {
            // Neexistuje-li zaznam zabvedny, nic se nestane
        } catch (RecordStoreException e) {
            // Every storage failure is rethrown as an unchecked TimetableException.
            throw new TimetableException(e);
        }
        
        // Vytvoreni noveho zaznamu
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore("config", true);
        } catch (RecordStoreNotFoundException e) {
            throw new TimetableException(e);
        } catch (RecordStoreException e) {
            throw new TimetableException(e);
        }
        
        // Serializovani nastaveni do vystupniho proudu
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        try {
            // The write order must match the read order in load.
            os.writeInt(set.hourOffset);
            os.writeInt(set.fontSize);
            os.writeBoolean(set.showDiacritics);
        } catch (IOException e) {
            throw new TimetableException(e);
        }
        
        // Serializovane nastaveni se ulozi jako jeden zkladni blok
        byte[] data = baos.toByteArray();
        try {
            rs.addRecord(data, 0, data.length);
        } catch (RecordStoreNotOpenException e) {
            throw new TimetableException(e);
        } catch (RecordStoreException e) {
            rs.closeRecordStore();
            throw new TimetableException(e);
        }
        
        // Zavreni databaze
        try {
            rs.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            throw new TimetableException(e);
        } catch (RecordStoreException e) {
            throw new TimetableException(e);
        }
    }
    
    public static Settings load() {
        RecordStore rs;
        try {
            // The create flag lets the first run open an empty store and return the defaults.
            rs = RecordStore.openRecordStore("config", true);
        } catch (RecordStoreFullException e) {
            throw new TimetableException(e);
        } catch (RecordStoreNotFoundException e) {
            throw new TimetableException(e);
        } catch (RecordStoreException e) {
            throw new TimetableException(e);
        }
        
        // Prohlizeni blokov z databaze
        RecordEnumeration recenum;
        try {
            recenum = rs.enumerateRecords(null, null, false);
        } catch (RecordStoreNotOpenException e) {
            throw new TimetableException(e);
        }
        
        // Vytvoreni vychozeho nastaveni
        Settings set;
        set = new Settings();
        
        // Only the first record is read. If no record exists, the constructor defaults are
        // returned.
        if (recenum.hasNextElement()) {
            
            // Precte se prvni zaznam; predpoklada se jen jeden zaznam v databazi.
            ByteArrayInputStream bais;
            try {
                bais = new ByteArrayInputStream(recenum.nextRecord());
            } catch (InvalidRecordIDException e) {
                throw new TimetableException(e);
            } catch (RecordStoreNotOpenException e) {
                throw new TimetableException(e);
            } catch (RecordStoreException e) {
                throw new TimetableException(e);
            }
            
            // Ziskani ulozeneho nastaveni z proudu
            DataInputStream is = new DataInputStream(bais);
            try {
                // A record shorter than the written fields ends in an IOException and then a
                // TimetableException.
                set.hourOffset     = is.readInt();
                set.fontSize       = is.readInt();
                set.showDiacritics = is.readBoolean();
            } catch (IOException e) {
                throw new TimetableException(e);
            }
        }
        
        // Zavreni databaze
        try {
            rs.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            throw new TimetableException(e);
        } catch (RecordStoreException e) {
            throw new TimetableException(e);
        }
        
        return set;
    }
}
