import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class MessageList extends Notifier {

	public static Integer VALUE_MINUS_ONE = new Integer(-1);

	public static Integer VALUE_ZERO = new Integer(0);

	public static Integer VALUE_ONE = new Integer(1);

	public static Integer VALUE_TWO = new Integer(2);

	public static Integer VALUE_THREE = new Integer(3);

	/**
	 * States must be these shared instances because updateMessage and updateProperties compare
	 * them with ==; anything outside 0 to 3 becomes VALUE_MINUS_ONE.
	 */
	private static Integer toValue(int value) {
		switch (value) {
			case 0:
				return VALUE_ZERO;
			case 1:
				return VALUE_ONE;
			case 2:
				return VALUE_TWO;
			case 3:
				return VALUE_THREE;
			default:
				return VALUE_MINUS_ONE;
		}
	}

	/**
	 * Gets the singleton instance.
	 */
	public static MessageList getInstance() {
		if (instance == null) {
			instance = new MessageList();
		}
		return instance;
	}

	/**
	 * Dispatches a message to the singleton based on a byte code. Note: it is
	 * safe to call this when there is no singleton instance.
	 */
	public static void dispatch(byte code, DataInputStream in)
			throws IOException {
		// Nothing is read from the stream when no instance exists.
		if (instance == null)
			return;
		synchronized (instance) {
			switch (code) {
				case 69:
					instance.addMessage(in);
					break;
				case 70:
					instance.updateMessage(in);
					break;
				case 72:
					instance.updateProperties(in);
					break;
				case 76:
					instance.updateStrings(in);
					break;
			}
		}
		return;
	}

	// Singleton instance
	private static MessageList instance;

	private Vector messages = new Vector();

	/**
	 * Private constructor for singleton.
	 */
	private MessageList() {
	}

	/**
	 * Finds a message by key. It is up to the caller to make sure this object
	 * is synchronized.
	 */
	private int findIndex(String key) {
		for (int i = 0; i < messages.size(); i++) {
			Object[] message = (Object[]) messages.elementAt(i);
			// key must not be null; the first match wins.
			if (key.equals(message[0]))
				return i;
		}
		return (-1);
	}

	/**
	 * Reads the full list of messages from the input stream.
	 */
	public final void load(DataInputStream in)
			throws IOException {
		// First clear the existing list
		messages.removeAllElements();
		// Then add each new message
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			messages.addElement(readMessage(in));
		}
	}

	/**
	 * Notification of a message for a known key.
	 */
	private void addMessage(DataInputStream in)
	throws IOException {
	String key = in.readUTF();
	// An unknown key stops after only the key is read; known keys are reported but not stored.
	if (findIndex(key) == -1) return;
		String strings = in.readUTF();
		Date time = new Date(in.readLong());
		Object[] event = new Object[] {
		key,
		strings,
		time
		};
		// Notify anyone who cares
		notifyListeners(1, event);
	}
	/**
	 * Updates a message.
	 */
	private void updateMessage(DataInputStream in)
	throws IOException {
	// Read new state
	Object[] newMessage = readMessage(in);
	String editor = in.readBoolean() ? in.readUTF() : null;
	Date time = new Date(in.readLong());
	// Look up and update the message state
	int index = findIndex((String) newMessage[0]);
	// State -1 removes an existing message, any other state replaces it, and an unknown key is
	// appended. Listeners get code 3 in every case.
	if (newMessage[2] == VALUE_MINUS_ONE && index != -1) {
	// Deleted
	messages.removeElementAt(index);
	} else if (index != -1) {
	// Updated
	messages.setElementAt(newMessage, index);
	} else {
	// Created
	messages.addElement(newMessage);
	}
	Object[] event = new Object[] {
	newMessage[0],
	newMessage[1],
	newMessage[2],
	editor,
	time
	};
	// Notify anyone who cares
	notifyListeners(3, event);
	}
	/**
	 * Replaces the properties of a known message whose state is VALUE_ONE.
	 */
	private void updateProperties(DataInputStream in)
			throws IOException {
		String key = in.readUTF();
		int index = findIndex(key);
		if (index == -1) return;
		Hashtable properties = readTable(in);
		Object[] message = (Object[]) messages.elementAt( index );
		// The table is read before this check, so it is consumed even when the message is not in
		// state 1; the stored table is replaced, not merged.
		if( message[2] != VALUE_ONE ) return;
		message[4] = properties;
		Object[] event = new Object[] {
				key,
				properties,
				new Date( in.readLong() )
		};
		// Notify anyone who cares
		notifyListeners(4, event);
	}
	/**
	 * Notification of new strings added to a message.
	 */
	private void updateStrings(DataInputStream in)
	throws IOException {
	String key = in.readUTF();
	int index = findIndex(key);
	if (index == -1) return;
	int count = in.readInt();
	// A negative count makes the Vector constructor throw IllegalArgumentException; the strings
	// are only reported, not stored.
	Vector stringVector = new Vector(count);
	for (int i = 0; i < count; i++) {
	stringVector.addElement(in.readUTF());
	}
	Object[] event = new Object[] {
	key,
	stringVector,
	new Date(in.readLong())
	};
	// Notify anyone who cares
	notifyListeners(5, event);
	}
	// Utilities ====================================================
	/**
	 * Reads a full list of key/value pairs.
	 */
	private static Hashtable readTable(DataInputStream in)
			throws IOException {
		Hashtable properties = new Hashtable();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// A repeated key keeps the later value.
			properties.put(in.readUTF(), in.readUTF());
		}
		return properties;
	}
	/**
	 * Reads a full message.
	 */
	private Object[] readMessage(DataInputStream in)
			throws IOException {
		// Slots are key, text, state, optional string, properties; other methods index them by
		// these positions.
		return new Object[] {
				in.readUTF(),
				in.readUTF(),
				toValue(in.readInt()),
				in.readBoolean() ? in.readUTF() : null,
				readTable(in)
		};
	}
}
