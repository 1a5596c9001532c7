package unnamed;

import com.ixvovio.game.GameMIDletKOH;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ResourceLoader implements Runnable
{

    public Object [][] resources;
    public RecordStore [] stores;
    public InputStream currentStream;
    public DataInputStream currentData;     
    
    /* Streamed pack data variables */
    public int currentPack = 2;    
    private int streamPos = 0;      
    
    private boolean loading = true; 

    public GameMIDletKOH midlet;
    private byte[] buffer;
    public final int[] resourceCounts;
    public final byte[] resourceFlags;
    
    public int[] baseIndex;
    public int[][] offsets;
    public byte[][] packIds;
    
    public static final byte[] PLACEHOLDER = { 0 };
    private static Class resourceClass;
        
    
    public static final String[] fileExtensions = 
    {                            
        null, ".png", ".mid", ".str", null, ".dat", ".plt", ".gtf", ".mmf", ".mp3", ".wav", ".qcp"
    };

    public int loadedCount = 0;
    public int passCount = 0;
    public Gauge progressGauge = null;

    public ResourceLoader(GameMIDletKOH midlet)
    {
        this.buffer = null;
        this.offsets = null;
        this.packIds = null;
        this.midlet = midlet;
        resourceClass = getClass();
        
        resourceCounts = GameData.resourceCounts;
        resourceFlags = GameData.resourceFlags;
        
        int resourceCount = resourceCounts.length;
        int baseIndex = 0;        
        
        resources = new Object[resourceCount][];
        stores = new RecordStore[resourceCount];
        this.baseIndex = new int[resourceCount];
        
        for(int idx = 1; idx < resourceCount; ++idx)
        {
            int numInstances = resourceCounts[idx];
            if(numInstances > 0)
                resources[idx] = new Object[numInstances];
            
            this.baseIndex[idx] = baseIndex;            
            stores[idx] = null;
            baseIndex += numInstances;
        }
        this.baseIndex[0] = baseIndex;
    }

    
    public final void releaseCache() {
        resources = null;
        buffer = null;
    }

    public final void startAsync()
    {
        new Thread(this).start();
    }


    private void loadAll() throws IOException, RecordStoreException
    {
        showLoading(LevelData.loadingMessage);        
    
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream(64);

        try
        {
            int index = 0;               
            passCount = 0;

            int numTypes = resourceCounts.length;                    
            
            for(int type = 1; type < numTypes; ++type)             
            {
                int loadTotal = resourceCounts[type];
                if(loadTotal < 1)
                    continue;
                
                for(passCount = 0; passCount < 3; passCount++)
                {                    
                    int dispatched = 0;
                    int loaded = 0;

                    for(int i = 0; i < loadTotal; i++)
                    {
                        int flag = resourceFlags[index + i];
                        
                        if((flag & 0x40) != 0)
                        {
                            if((flag & 0x04) != 0 && (flag & 0x08) == 0)
                            {
                                loadFromPack(type, i);
                                progressGauge.setValue(++this.loadedCount);
                                Thread.yield();
                            }
                        }
                        else if((flag & 0x01) != 0)
                        {
                            if((flag & 0x10) == 0)
                            {
                                bufferStream.write('\u0000');
                                bufferStream.write(type);
                                bufferStream.write(i);
                                bufferStream.write(i);
                                ++dispatched;
                            }
                            else if((flag & 0x04) != 0 && (flag & 0x08) == 0)
                            {
                                loadResource(type, i);
                                progressGauge.setValue(++this.loadedCount);
                                Thread.yield();
                            }
                        }
                        else
                        {
                            if((flag & 0x02) != 0 && (flag & 0x04) != 0 && (flag & 0x08) == 0)
                                loadResource(type, i);
                            
                            progressGauge.setValue(++this.loadedCount);
                            Thread.yield();
                        }
                    }

                    if(bufferStream.size() > 0)
                        loaded = parseRecord(type, bufferStream.toByteArray()); 

                    bufferStream.reset();
                    if(loaded >= dispatched) 
                        break;
                }
                
                index += loadTotal;

            }
                        
            try
            {
                if(null != currentStream)
                {
                    currentStream.close();
                    currentStream = null;
                }
                currentData = null;
            }
            catch(IOException ei) { }                    

        	loading = false;
        	progressGauge = null;
        }
        finally
        {
            releaseResources(bufferStream);
        }
    }


    private void releaseResources(OutputStream bufferStream)
    {
        try
        {
            bufferStream.close();
        }
        catch(Exception ex)
        {
        }      
        
        try
        {
            if(currentStream != null) 
            	currentStream.close();
        }
        catch(Exception ex) { }

        currentStream = null;
        currentData = null;
        
        if (stores != null)
        {
	        int startIndex = 1;
	        int storesLength = stores.length;
	
	        for (int i = startIndex; i < storesLength; i++) closeStore(stores[i]);
        }
        stores = null;
    }


    public final int parseRecord(int type, byte[] data) throws IOException {
        return 0;
    }



    public final Image getImage(int id)
    {
        int palIndex = id >> 16;             
        id &= 65535;
        return getPalettedImage(id, palIndex);
    }
    
    public final Image getPalettedImage(int index, int palIndex)
    {           
        Image imageData;    
        if(resources[1][index] == null)
            loadResource(1, index);

        int flags = resourceFlags[baseIndex[1] + index];

        if((flags & 0x20) != 0)
        {
            byte[] rawData;                             
            byte[] pngData = (byte[])resources[1][index];
            
            if(palIndex == 0)
                rawData = pngData;
            else
            {
                rawData = new byte[pngData.length];
                byte[] paletteData = getBytes(6, palIndex);

                System.arraycopy(pngData, 0, rawData, 0, rawData.length);
                System.arraycopy(paletteData, 0, rawData, 41, paletteData.length);
            }
            
            imageData = Image.createImage(rawData, 0, rawData.length);
        }
        else
            imageData = (Image)resources[1][index];
        
        return imageData;
    }
    

    public final byte[] getBytes(int type, int index){
       if(resources[type][index] == null)
            loadResource(type, index);
        return (byte[])resources[type][index];
    }


    public final DataInput getDataInput(int type, int index)
    {
        return new DataInputStream(new ByteArrayInputStream(getBytes(type, index)));
    }


    public final void loadPackOffsets() throws IOException
    {
        InputStream resStream = resourceClass.getResourceAsStream("/1.rpk");
        DataInputStream dataStream = new DataInputStream(resStream);                
        
        offsets = new int[resourceCounts.length][];
        packIds = new byte[resourceCounts.length][];
        
        for(int i = 1; i < resourceCounts.length; i++)
        {
            int count = dataStream.readInt();
         
            offsets[i] = new int[count + 1];
            packIds[i] = new byte[count + 1];           
            
            for(int j = 1; j <= count; j++)
            {
                offsets[i][j] = dataStream.readInt();                    
                packIds[i][j] = dataStream.readByte();
            }      
        }      
        
        dataStream.close();

    }
    
    public final void loadFromPack(int type, int index)
    {
        try {
            int flagIndex = baseIndex[type] + index;
            int flags = resourceFlags[flagIndex];

            if ((flags & 0x08) == 0) {
                if ((flags & 0x40) != 0) {
                    if (offsets == null)
                        loadPackOffsets();

                    boolean newStream = false;
                    if (currentStream == null || currentPack != packIds[type][index]
                            || streamPos > offsets[type][index]) {
                        if (currentStream != null)
                            currentStream.close();

                        newStream = true;
                        currentStream = resourceClass.getResourceAsStream("/" + packIds[type][index] + ".rpk");
                        currentData = new DataInputStream(currentStream);
                    }

                    currentPack = packIds[type][index];

                    if (newStream)
                        streamPos = 0;

                    if (newStream || streamPos < offsets[type][index])
                        streamPos += currentData.skipBytes(offsets[type][index] - streamPos);

                    int offset1 = offsets[type][index];
                    int offset2 = offsets[type][index + 1];
                    int length;

                    if (offset2 < offset1)
                        length = currentStream.available(); // No following offset: read the rest of the pack
                    else
                        length = offset2 - offset1;

                    byte bytes[] = new byte[length];
                    currentData.readFully(bytes, 0, length);
                    streamPos += length;

                    if (!loading) {
                        try {
                            currentStream.close();
                        } catch (IOException eix) {
                        }

                        currentData = null;
                        currentStream = null;
                    }

                    int originalType = type;

                    // Paletted images are kept as raw bytes
                    if ((flags & 0x20) != 0)
                        type = 0;

                    switch (type) {
                        case 1: {
                            resources[type][index] = Image.createImage(bytes, 0, length);
                            if (index == 1)
                                showLoading(LevelData.loadingMessage);
                            break;
                        }

                        case 3: {
                            break;
                        }

                        default:
                            resources[originalType][index] = bytes;
                            break;
                    }

                    resourceFlags[flagIndex] = (byte) (flags | 8);
                } else
                    throw new IOException("err res:" + type + "," + index);
            }
        } catch (Exception ex) {
        }
    }
    

    public final void loadResource(int type, int index) 
    {
        try
        {
            int flagIndex = baseIndex[type] + index;
            int flags = resourceFlags[flagIndex];

            if ((flags & 0x08) == 0) {
                if ((flags & 0x01) != 0)
                    loadFromRecordStore(type, index);
                else if ((flags & 0x40) != 0)
                    loadFromPack(type, index);
                else if ((flags & 0x02) != 0) {
                    StringBuffer stringbuffer = new StringBuffer(8);
                    stringbuffer.append('/');
                    stringbuffer.append(index);
                    stringbuffer.append(fileExtensions[type]);

                    int originalType = type;

                    // Paletted images are kept as raw bytes
                    if ((flags & 0x20) != 0)
                        type = 0;

                    switch (type) {
                        case 1: {
                            resources[1][index] = Image.createImage(stringbuffer.toString());
                            break;
                        }

                        case 3:
                            break;

                        default:
                            byte tempBuffer[] =
                                    buffer != null ? buffer : new byte[8192];
                            int nBytes;
                            // a file that fills the buffer is read again into one twice as large
                            while ((nBytes = readResource(stringbuffer.toString(), tempBuffer)) == tempBuffer.length)
                                tempBuffer = new byte[nBytes * 2];
                            byte data[] = new byte[nBytes];
                            System.arraycopy(tempBuffer, 0, data, 0, nBytes);
                            resources[originalType][index] = data;
                            break;
                    }
                } else
                    throw new IOException("err res:" + type + "," + index);

                resourceFlags[flagIndex] = (byte) (flags | 8);
            }
        } 
        catch (Exception ex) 
        {
        }
    }


    public static final int readResource(String fileName, byte[] tempBuffer) throws IOException
    {
        int count = 0;
        int len = 0;
        InputStream resStream = resourceClass.getResourceAsStream(fileName);
        DataInputStream input = new DataInputStream(resStream);
        int maxBuffer = tempBuffer.length;

        while ((count = input.read(tempBuffer, len, maxBuffer - len)) >= 1)
            len += count;
        resStream.close();

        return len;
    }


    private void showLoading(String message)
    {

        Gauge prog = new Gauge(null, false, baseIndex[0], loadedCount);
        Image img = (Image)resources[1][1];
        
        if (img == null && ((resourceFlags[baseIndex[1] + 1]) & 0x02) != 0)
            img = getImage(1);
        
        showForm(message, img, prog);
        this.progressGauge = prog;
    }    
    
    
    
    public final void unload(int type, int index) {
        int baseIdx = baseIndex[type];

        resources[type][index] = null;
        resourceFlags[baseIdx + index] = (byte) (resourceFlags[baseIdx + index] & ~8);
    }


    public final void loadFromRecordStore(int type, int index) throws IOException, Exception, RecordStoreException
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(storeName(type), false);
            byte[] data = rs.getRecord(index + 1);
            
            int loadType = type;

            // Paletted images are kept as raw bytes
            if ((resourceFlags[baseIndex[type] + index] & 0x20) != 0) loadType = 0;
        
            switch(loadType)
            {
                case 1:
                    resources[loadType][index] = Image.createImage(data, 0, data.length);
                    break;
                case 3:
                    break;
                default:
                    resources[type][index] = data;
                    break;
                }           
        }
        catch(Exception ex)
        {            
            if (rs != null)
                rs.setRecord(index + 1, PLACEHOLDER, 0, PLACEHOLDER.length);
            throw ex;
        }
        finally
        {
            closeStore(rs);
        }

    }


    public final String storeName(int type)
    {
        return new StringBuffer().append("res").append(type).toString();
    }


    public final void closeStore(RecordStore recordStore)
    {
        if (recordStore != null){
        	try{
        		recordStore.closeRecordStore();
        	}
        	catch(Exception ex){}
        }
    }


    public final void run()
    {
    	try 
    	{
	        loadAll();
			midlet.showMessage(0, null);
		} 
    	catch (Exception ex) {
			midlet.showMessage(2, null);
		}
    }


    public final void showForm(String message, Image image, Gauge gauge)
    {
        Form form = new Form(null);

        if (image != null)
        {
            form.append(new ImageItem(null, image, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER, null));
        }
        
        form.append(message);

        if (gauge != null)
        {
            form.append(gauge);
        }

        Display.getDisplay(midlet).setCurrent(form);
    }

}
