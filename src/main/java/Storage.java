import javax.microedition.rms.RecordStore;

public abstract class Storage
{
    public String name;
    public RecordStore recordStore;
    
    public Storage( String name )
    {
        this.name = name;
    }
    
    /**
     * Opens the record store, creating it; an empty one gets the default data, else the data is read.
     */
    public final void open() throws Exception
    {
        recordStore = RecordStore.openRecordStore( name, true );
        if ( recordStore.getNumRecords() == 0 ) { createDefaultData(); }
        else { readData(); }
    }
    
    public final void close() throws Exception
    {
        recordStore.closeRecordStore();
    }
    
    public abstract void readData() throws Exception;
    
    public abstract void createDefaultData() throws Exception;
}
