import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/****************************************************************************
 *
 * Class which holds high scores and their persistent store.
 *
 ***************************************************************************/
public final class HighScores {
	/****************************************************************************
	 * <p>
	 * Opens the high score list and loads it from the persistent store
	 * </p>
	 *
	 * @param m
	 *            MIDlet opening the high score list
	 *
	 * @return an open high score list
	 *
	 * @exception IOException
	 *                if an I/O error occurs
	 * @exception RecordStoreException
	 *                general exception thrown by record store functions
	 ***************************************************************************/
    public static synchronized HighScores open(MIDlet m) throws IOException,
			RecordStoreException {
        // Each call builds a new list and reloads it from the store, replacing any earlier
        // instance.
        instance = new HighScores(m);
        return instance;
	}

	// how many high scores?
	public byte count = 0;

	// set when the record store was empty on load
	public boolean firstRun = false;
	private static HighScores instance;
	public int playCount = 0;
	public int maxPoints = 0;

	public int errorCount = 0;

	// Scoreboard Names
	public String[] names = new String[25];

	// Scoreboard Scores
	public int[] scores = new int[25];

	// If settings have been set yet.
	public int mode = 0;

	// Stored alongside the settings.
	public int flags = 0;

	// Registered network id
	public String netId;

	// Registration password
	public String password;

	// Registered nick name
	public String nickName;

	/***************************************************************************
	 *
	 * Constructs the high score list and opens the associated persistent store
	 *
	 * @param m
	 *            MIDlet which is opening the high score list
	 *
	 * @exception IOException
	 *                if an I/O error occurs
	 * @exception RecordStoreException
	 *                general exception thrown by record store functions
	 ***************************************************************************/
    private HighScores(MIDlet m) throws IOException, RecordStoreException {
        // On an empty store the first load only adds record 1 and sets firstRun; the second load
        // then takes the read path. firstRun is always false once construction finishes.
        load();
        if (firstRun) {
            load();
            firstRun = false;
        }
	}

	/***************************************************************************
	 * <p>
	 * Sets up the registration profile
	 * </p>
	 *
	 * @param netId
	 *            Network id.
	 *
	 * @param password
	 *            Password.
	 *
	 * @param nickName
	 *            Nick name.
	 *
	 * @param mode
	 *            Non-zero marks the settings as set
	 *
	 ***************************************************************************/
	public final void setProfile(String netId,
			String password, String nickName, int mode) {
		this.netId = netId;
		this.password = password;
		this.nickName = nickName;
		this.mode = mode;
	}

	/***************************************************************************
	 * Allows user to check if these settings have been set.
	 *
	 * @return True if settings are set.
	 ***************************************************************************/
	public final boolean isSet() {
		if (mode == 0)
			return false;
		else
			return true;
	}

	/***************************************************************************
	 *
	 * Loads the high score list from the persisted record store
	 * <p>
	 * The definition of the persistent format is as follows:
	 *
	 * <pre>
	 *   int - number of scores stored
	 *   UTF - player name
	 *   UTF - player score as decimal text
	 *   NOTE: the above string pair repeats for each score
	 *   int - play count, int - max points, int - error count
	 *   boolean - net id present, followed by the UTF net id if so
	 *   the same for the password, then for the nick name
	 *   int - mode, int - flags
	 * </pre>
	 *
	 * @exception IOException
	 *                if an I/O error occurs
	 * @exception RecordStoreException
	 *                general exception thrown by record store functions
	 ***************************************************************************/
    private synchronized void load() throws IOException, RecordStoreException {
        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            // Passing true creates the store when absent, which save relies on because it opens
            // with false and writes record 1.
            store = RecordStore.openRecordStore("jcvd1",true);

            if (store.getNumRecords()==0)
            {
				//create base score record
				//-- original record id 1
				byte[] empty = null;
                // The first record added to a new store gets id 1, the id every getRecord and
                // setRecord here uses.
                store.addRecord(empty, 0, 0);
                firstRun = true;
			}
            else
            {
                byte[] base = store.getRecord(1);
                if (base != null) {

					bais = new ByteArrayInputStream(base);
                    dis = new DataInputStream(bais);
                    byte idx = 0; byte sCount;
                    // The stored count must be at most 25, the array size; a larger count runs
                    // past names and scores.
                    count = sCount = (byte)dis.readInt( );
                    while (sCount-- > 0) {
                        names[idx] = dis.readUTF();
                        scores[idx++] = Integer.parseInt(dis.readUTF());
                    }

					// Fields after the scores may be absent; reading stops at the first failure
					// and keeps whatever was read before it.
					try {
                        playCount = dis.readInt( );
                        this.maxPoints = dis.readInt( );
                        errorCount = dis.readInt( );
                        if (dis.readBoolean()) netId = dis.readUTF();
                        if (dis.readBoolean()) password = dis.readUTF();
                        if (dis.readBoolean()) nickName = dis.readUTF();
                        mode = dis.readInt( );
                        flags = dis.readInt( );
                    } catch (Exception e)
                    {}
                }
            }
        } finally {
            if (dis != null) try {dis.close();} catch (Exception e) {}
            if (store != null) try {store.closeRecordStore( );} catch (Exception e) {}
		}
	}

	/***************************************************************************
	 *
	 * Saves the high scores out to persistence.
	 *
	 * @exception IOException
	 *                if an I/O error occurs
	 * @exception RecordStoreException
	 *                general exception thrown by record store functions
	 ***************************************************************************/
    public final synchronized void save() throws IOException,
			RecordStoreException {
        RecordStore store = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream( );
		DataOutputStream dos = new DataOutputStream(baos);
        try {
            //-- save scores
			dos.writeInt(count);
            for (byte i = 0; i < 25; i++)
            {
                if (names[i] != null) {
                    dos.writeUTF(names[i]);
                    dos.writeUTF(Integer.toString(scores[i]));
				}
			}
            dos.writeInt(playCount);
            dos.writeInt(maxPoints);
            dos.writeInt(errorCount);
            // Each optional string is a presence flag followed by the text, in the order load
            // reads them.
            if(this.netId == null)
                dos.writeBoolean(false );
            else
                {
                dos.writeBoolean(true);
                    dos.writeUTF(netId);
                }
            dos.writeBoolean(password != null);
            if(password !=null)
                dos.writeUTF(password);
            dos.writeBoolean(nickName != null);
            if(nickName !=null)
                dos.writeUTF(nickName);
            dos.writeInt( mode);
            dos.writeInt( flags);

            byte[] data = baos.toByteArray( );
            // Opening with false fails if the store does not exist yet, so load must have run
            // first.
            store = RecordStore.openRecordStore("jcvd1",false);

            store.setRecord( 1, data, 0, data.length );
        } finally {
            if (dos != null) try {dos.close();} catch (Exception e) {}
            if (store != null) try {store.closeRecordStore( );} catch (Exception e) {}
		}
	}

	/***************************************************************************
	 *
	 * Adds a score to the high score list if appropriate, sorts any existing
	 * scores, and saves the high score list.
	 *
	 * @param playerName
	 *            string specifying the name of the player to add
	 * @param score
	 *            numeric score of the player to add
	 *
	 ***************************************************************************/
	public final synchronized void addScore(String playerName,
			int score) {
		byte checkingCount = 0;
        // Counts filled slots from index 0, stopping at the first null or at 25.
        while (true) {
            if (names[checkingCount] != null)
            {
                checkingCount++;
                if (checkingCount == 25)
                    break;
            }
            else
            {
                break;
            }
        }

        // Sort Scoreboard
        for (int i1 = 0; i1 < checkingCount-1; i1++) {
            for (int i2 = i1+1; i2 < checkingCount; i2++) {
                if (scores[i2] > scores[i1]) {
					int tmpInt = scores[i1];
					String tmpStr = names[i1];

                    scores[i1] = scores[i2];
                    names[i1] = names[i2];

                    scores[i2] = tmpInt;
                    names[i2] = tmpStr;
				}
			}
		}

		count = checkingCount;

		// A new score must be strictly greater than the lowest to replace it, so a tie with index
		// 24 is dropped.
		if ((count == 25) && score > scores[24]) { //If count == 25 then index 24 holds the lowest high score
            names[24] = playerName;
            scores[24] = score;
        } else if (count < 25) { //If count < 25 then add it at teh end of the list
            // The new entry goes after the sorted ones without being placed in order; the next
            // call sorts it.
            names[count] = playerName;
            scores[count++] = score;
		}

        // A failed save is ignored; the in-memory list keeps the change.
        try {
			save();
        } catch (Exception E) {
        }
	}
}
