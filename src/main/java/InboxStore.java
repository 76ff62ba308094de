/*
 * Keeps a single process-wide inbox of messages, filled from a stored record on first use and then
 * from network messages routed through dispatch. The constructor loads the record store, and each
 * later message with code 74 goes through onMessage, which adds it to the front of the list and to
 * the id table. All lookups share the same Object[] entry: category, id, text, time and a source
 * byte.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class InboxStore extends Notifier
{
    /**
     * Gets the singleton instance.
     */
    private static InboxStore getInstance()
    {
        // Created lazily and without locking, so the stored inbox is read before the first caller
        // gets the instance.
        if (instance == null)
        {
            instance = new InboxStore();
        }

        return instance;
    }


    /**
     * Dispatches a message to the singleton based on a byte code, creating
     * the singleton if needed.
     */
    public static void dispatch(byte code, DataInputStream in)
            throws IOException
    {
        // Calling getInstance here creates the singleton on first dispatch, and it also serves as
        // the lock.
        synchronized (InboxStore.getInstance())
        {
            switch (code)
            {
            // Only code 74 is handled; any other code returns without reading the stream.
            case 74:
                InboxStore.getInstance().onMessage(in);
                break;
            }
        }
    }


    // Singleton instance
    private static InboxStore instance;


    private long lastTime = 0;

    private Vector messages = new Vector();

    private Hashtable messagesById = new Hashtable();

    private Hashtable messagesByKey = new Hashtable();


    /**
     * Private constructor for singleton.
     */
    private InboxStore()
    {
        loadFromStore();
    }

    /**
     * Reads an incoming message and adds it to the inbox if it is newer than
     * the stored ones.
     */
    private void onMessage(DataInputStream in)
            throws IOException
    {
        Integer categoryId = new Integer(in.readInt());
        Integer messageId = new Integer(in.readInt());
        String message = in.readUTF();
        // Fields arrive in the order int category, int id, UTF text, long time; the trailing Byte
        // 0 marks a network arrival, while loaded entries carry 1.
        Long time = new Long(in.readLong());

        // Create a message to track these elements.
        Object[] messageEvent = new Object[] {
                categoryId,
                messageId,
                message,
                time,
                new Byte((byte) 0)
        };

        // Messages not newer than lastTime are dropped. With lastTime 0, any positive time passes.
        if (lastTime < time.longValue())
        {
            // A repeated id is not stored again but is still passed to notifyListeners. Inserting
            // at index 0 keeps the newest entries first.
            if (!messagesById.containsKey(messageId))
            {
                messagesById.put(messageId, messageEvent);
                messages.insertElementAt(messageEvent, 0);
            }

            // Notify anyone who cares
            notifyListeners(categoryId.intValue(), messageEvent);
        }
    }

    private void loadFromStore()
    {
        try
        {
            // With false, a store that does not exist throws and lands in the catch.
            RecordStore data = RecordStore.openRecordStore("J2Play_Inbox", false);
            if (data == null) throw new InvalidRecordIDException();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data.getRecord(1)));
            byte formatByte1 = in.readByte();
            byte formatByte2 = in.readByte();
            // The header is byte 42 followed by a non-negative byte; otherwise nothing is loaded.
            if (formatByte1 == 42 && formatByte2 >= 0)
            {
                lastTime = in.readLong();
                int count = in.readInt();
                for (int i = 0; i < count; i++)
                {
                    Object[] messageEvent = new Object[] {
                            new Integer(in.readInt()), // categoryId
                            new Integer(in.readInt()), // messageId
                            in.readUTF(), // message
                            new Long(in.readLong()), // time
                            new Byte((byte) 1)
                    };
                    // Both tables are keyed by the message id.
                    messagesByKey.put(messageEvent[1], messageEvent);
                    messagesById.put(messageEvent[1], messageEvent);
                    messages.addElement(messageEvent);
                }
            }
            in.close();
            data.closeRecordStore();
        }
        catch (Exception e)
        {
            // Entries read before a failure, such as a truncated record, stay loaded.
            lastTime = 0;
        }
    }
}
