/*
 * Persists the stage, lives and sound setting as one record of three ints in the record store that
 * the Storage base class opens and closes. save opens the store, copies the new values into the
 * fields, overwrites record 1 through writeData and then closes it. readData fills the fields back
 * from record 1, and createDefaultData adds a record holding the START_ constants. Each
 * store-touching method wraps any failure in a new Exception whose message names the operation.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Config extends Storage
{
    public static final int START_STAGE = 1, START_LIVES = 3, START_SOUND_ON = 1;
    public int stage, lives, soundOn;
    
    public Config( String name )
    {
        super( name );
    }
    
    public final void load() throws Exception
    {
        try
        {
            open();
            open();
            if ( recordStore != null )
            {
                close(); 
            }
        }
        catch ( Exception e ) { throw new Exception( "Error loading Settings" + e ); } 
    }
    
    public final void save( int newStage, int newLives, int newSoundOn ) throws Exception
    {
        try
        {
            open();
            stage = newStage;
            lives = newLives;
            soundOn = newSoundOn;
            writeData();
            if ( recordStore != null )
            {
                close(); 
            }
        }
        catch ( Exception e ) { throw new Exception( name + "::updateSettings::" + e ); } 
    }
    
    public final void readData() throws Exception
    {
        try
        {
            byte[] record = recordStore.getRecord( 1 );
            // The record must hold at least 12 bytes, read in the order they were written; a
            // shorter record makes readInt throw, which is wrapped below.
            DataInputStream in = new DataInputStream( new ByteArrayInputStream( record, 0, record.length ) );
            stage = in.readInt();
            lives = in.readInt();
            soundOn = in.readInt();
        }
        catch ( Exception e ){ throw new Exception( name + "::loadData::" + e ); } 
    }
    
    public final void createDefaultData()throws Exception
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out =  new DataOutputStream( bos );
            // Same layout that readData expects: three big-endian ints, 12 bytes, ordered stage,
            // lives, soundOn.
            out.writeInt( START_STAGE );
            out.writeInt( START_LIVES );
            out.writeInt( START_SOUND_ON );
            out.flush();
            out.close();
            byte[] data = bos.toByteArray();
            // getRecord and setRecord address id 1, so this must be the store's first record for
            // them to find it.
            recordStore.addRecord( data, 0, data.length );
        }
        catch ( Exception e ) { throw new Exception( name + "::createDefaultData::" + e ); }
    }
    
    public final void writeData()throws Exception
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out =  new DataOutputStream(bos);
            out.writeInt( stage );
            out.writeInt( lives );
            out.writeInt( soundOn );
            out.flush();
            out.close();
            byte[] data = bos.toByteArray();
            recordStore.setRecord( 1, data, 0, data.length ); 
        }
        catch ( Exception e ) { throw new Exception( name + "::updateData::" + e ); }
    }
}
