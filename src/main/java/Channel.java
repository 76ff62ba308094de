import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a single channel.
 */
public final class Channel extends Notifier
{


    /**
     * Detaches all channels.
     */
    public static void releaseAll()
    {
        // Each channel gets id -1 so dispatch no longer matches it for any real id, even where
        // other references to it remain.
        synchronized (instances)
        {
            while(! instances.isEmpty())
            {
                Channel channel = (Channel) instances.elementAt(0);
                channel.id = (-1);
                instances.removeElementAt(0);
            }
        }
    }


    /**
     * Dispatches a message in context of the correct channel.
     */
    public static void dispatch(byte code, DataInputStream in)
            throws IOException
    {
        // The channel id is the first field of every channel message, so it is read before the
        // code is checked; an unhandled code consumes only this int.
        int id = in.readInt();
        Channel channel = null;
        synchronized (instances)
        {
            int i = 0;
            while(i < instances.size())
            {
                channel = (Channel)instances.elementAt(i);
                if( channel.id == id ) break;
                i++;
            }
        }
        // With no match the loop leaves channel at the last element, so the id is tested again
        // here; an empty list leaves it null.
        if( channel == null || channel.id != id ) return;
        synchronized( channel )
        {
            switch(code)
            {
            case 64:
                channel.onJoin(in);
                break;
            case 65:
                channel.onLeave(in);
                break;
            case 66:
                channel.onPost(in);
                break;
            case 67:
                channel.onEdit(in);
                break;
            case 73:
                channel.onSync(in);
                break;
            }
        }
        return;
    }


    // Global list of channels connected
    private static Vector instances = new Vector();

    // The channel id
    public int id;

    private Vector names = new Vector();

    private Vector values = new Vector();


    private Hashtable settings = new Hashtable();


    /**
     * Reads a list of key/value pairs into the given table, creating it if null.
     */
    private static Hashtable readProperties(DataInputStream in, Hashtable settings)
            throws IOException
    {
        if (settings == null)
        {
            settings = new Hashtable();
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            // Java evaluates arguments left to right, so the key is read before its value; a
            // repeated key keeps the later value, and a count of zero or less reads nothing.
            settings.put(in.readUTF(), in.readUTF());
        }
        return settings;
    }


    /**
     * Handles a user joined notification from the server.
     * <p>Format: (int channelId, UTF name, UTF value, long time)
     * <p>Sends: (nothing)
     */
    private void onJoin(DataInputStream in)
    throws IOException
    {
        String name = in.readUTF();
        String value = in.readUTF();
        // Names and values stay parallel by index; a repeated join adds a second entry instead of
        // replacing the first.
        names.addElement(name);
        values.addElement(value);

        Object[] event = new Object[] {
                name,
                new Date(in.readLong())
        };

        // Notify anyone who cares
        notifyListeners(1, event);
    }


    /**
     * Handles a user left notification from the server.
     * <p>Format: (int channelId, UTF name, long time)
     * <p>Sends: (nothing)
     */
    private void onLeave(DataInputStream in)
    throws IOException
    {
        String name = in.readUTF();
        // Only the first matching name is removed; a name not in the list is ignored without a
        // notification.
        int i = names.indexOf(name);
        if (i == (-1)) return;
        names.removeElementAt(i);
        // The value must be taken at i before values shrinks, so both vectors lose the same index.
        String value = (String) values.elementAt(i);
        values.removeElementAt(i);
        Object[] event = new Object[] {
                name,
                value,
                new Date(in.readLong())
        };
        // Notify anyone who cares
        notifyListeners(2, event);

    }


    /**
     * Reads information about a message posted to the channel.
     * <p>Format: (int channelId, UTF name, UTF message, opt UTF key, long time)
     * <p>Sends: (nothing)
     */
    private void onPost(DataInputStream in)
            throws IOException
    {
        Object[] event = new Object[] {
                in.readUTF(), // Name
                in.readUTF(), // Message
                in.readBoolean() ? in.readUTF() : null, // Key
                new Date(in.readLong()) // Time
        };

        // Notify anyone who cares
        notifyListeners(3, event);
    }


    /**
     * Reads information about an edit to a previous message.
     * <p>Format: (int channelId, UTF key, UTF message, opt UTF editorName, long time)
     * <p>Sends: (nothing)
     */
    private void onEdit(DataInputStream in)
            throws IOException
    {
        Object[] event = new Object[] {
                in.readUTF(),
                in.readUTF(), // Message
                in.readBoolean() ? in.readUTF() : null, // Editor name
                new Date( in.readLong() )
        };

        // Notify anyone who cares
        notifyListeners(4, event);
    }


    /**
     * Reads a complete description of the current state of the channel.
     * <p>Format: (int channelId, properties)
     * <p>Sends: (nothing)
     */
    private synchronized void onSync(DataInputStream in)
    throws IOException
    {
	    // Clearing first drops keys absent from the new snapshot; listeners get code 5 with no
	    // payload.
	    this.settings.clear();
	    readProperties(in, this.settings);

        notifyListeners(5, null);
    }


}
