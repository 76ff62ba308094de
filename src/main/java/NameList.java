/*
 * Reads a count-prefixed sequence of UTF string pairs into the lazily created single instance,
 * keeping the first strings in order in names and putting each pair into the caller's table.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class NameList extends Notifier {
	/**
	 * Gets the singleton instance.
	 */
	public static NameList getInstance() {
		if (instance == null) {
			instance = new NameList();
		}
		return instance;
	}

	// Singleton instance
	private static NameList instance;

	public Hashtable values;

	// names read by load
	public Vector names = null;
	public String name;
	/**
	 * Private constructor for singleton.
	 */
	private NameList( ) {
	}

	public final void load(DataInputStream in, Hashtable primeValues )
	throws IOException{
		names = new Vector();
		int count = in.readInt();
		names.removeAllElements();
		for (int i = 0; i < count; i++)
	{
		String name = in.readUTF();
		names.addElement(name);
		// A repeated name overwrites its earlier value here but still appears twice in names.
		primeValues.put(name, in.readUTF());
	}
	}
}
