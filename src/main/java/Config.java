import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Config extends Storage
{
    public static int defaultSoundOption = 1, defaultDifficulty = 3, defaultControl = 1;
    public int soundOption, difficulty, control;
    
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
    
    public final void save( int newSoundOption, int newDifficulty, int newControl ) throws Exception
    {
        try
        {
            open();
            soundOption = newSoundOption;
            difficulty = newDifficulty;
            control = newControl;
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
            DataInputStream in = new DataInputStream( new ByteArrayInputStream( record, 0, record.length ) );
            soundOption = in.readInt();
            difficulty = in.readInt();
            control = in.readInt();
        }
        catch ( Exception e ){ throw new Exception( name + "::loadData::" + e ); } 
    }
    
    public final void createDefaultData()throws Exception
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out =  new DataOutputStream( bos );
            out.writeInt( defaultSoundOption );
            out.writeInt( defaultDifficulty );
            out.writeInt( defaultControl );
            out.flush();
            out.close();
            byte[] data = bos.toByteArray();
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
            out.writeInt( soundOption );
            out.writeInt( difficulty );
            out.writeInt( control );
            out.flush();
            out.close();
            byte[] data = bos.toByteArray();
            recordStore.setRecord( 1, data, 0, data.length ); 
        }
        catch ( Exception e ) { throw new Exception( name + "::updateData::" + e ); }
    }
}
