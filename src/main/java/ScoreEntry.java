/*
 * Talks to a leaderboard server through the ServerConnection singleton. Each static method writes
 * a request with DataOutputStream into a byte array, sends it with sendRequest and reads the reply
 * bytes. sendScore reports success as a boolean. fetchEntries parses the reply into a Vector of
 * ScoreEntry objects whose rank, name, description and integer values come from the server.
 * Instances are only built inside fetchEntries, and getValue reads their values with a bounds
 * check.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ScoreEntry {

    /**
     * Writes type byte 15, the name, the anonymous flag and the score. Next come the game id,
     * session name and client version, each behind a presence boolean, then a count and the extra
     * ints. Returns true only when the reply's first byte is 1; a null or empty reply or an
     * IOException gives false.
     */
    public static boolean sendScore(
            int timeout,
            Object waiter,
            String highScoreName,
            boolean isAnonymous,
            int score,
            String clientVersion,
            int[] scoreExtraValues) {

        boolean sent = false;

        try {
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bStream );
            
            // write the request
            out.writeByte( 15 ); // request type: send score
            out.writeUTF( highScoreName );

            out.writeBoolean(isAnonymous);

            out.writeInt( score );

            // leaderboard id
            String gameIdString = String.valueOf(ServerConnection.getInstance().gameId);
            // String.valueOf never returns null, so this flag is always written true and the id
            // always follows.
            out.writeBoolean( gameIdString != null );
            if( gameIdString != null )
                out.writeUTF( gameIdString );

            // full session name
            String leaderBoardSessionFullNameString = ServerConnection.getInstance().sessionName;

            out.writeBoolean( leaderBoardSessionFullNameString != null );
            if( leaderBoardSessionFullNameString != null )
                out.writeUTF( leaderBoardSessionFullNameString );

            out.writeBoolean( clientVersion != null );
            if( clientVersion != null )
                out.writeUTF( clientVersion );

            // send extra values
            out.writeInt( scoreExtraValues.length );
            for( int i = 0; i < scoreExtraValues.length; i++ ) {
                out.writeInt( scoreExtraValues[ i ] );
            }

            out.close();
            bStream.close();

            // send the data to server
            byte[] answer = ServerConnection.getInstance().sendRequest(
                    timeout,
                    waiter,
                    bStream.toByteArray(),
                    (byte) 0);

            // analyze server answer: first byte 1 means success
            if( answer != null && answer.length > 0 && answer[0] == 1 )
                sent = true;

        } catch( IOException ioe ) {

        }

        return sent;
    }



    /**
     * Writes type byte 14 and the flags. It then writes either the player name or, when playerName
     * is null, the first rank, so the server reads one or the other according to the preceding
     * boolean.
     */
    public static Vector fetchEntries(
            int timeout,
            Object waiter,
            String highScoreName,
            boolean includeClientVersion,
            String playerName,
            int firstRank,
            int shownScoreCount) {

        Vector scores = null;

        try {
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bStream);

            // write the request
            out.writeByte(14); // request type: receive scores
            
            out.writeUTF(highScoreName);

            out.writeBoolean(includeClientVersion );

            out.writeBoolean(playerName != null);

            if (playerName != null)
                out.writeUTF(playerName );
            else {
                out.writeInt(firstRank);
            }

            out.writeInt(shownScoreCount);

            String gameIdString = String.valueOf(ServerConnection.getInstance().gameId);

            out.writeUTF(gameIdString);

            out.close();
            bStream.close();

           
             byte[] answer = ServerConnection.getInstance().sendRequest(
                    timeout,
                    waiter,
                    bStream.toByteArray(),
                    (byte) 0);
            

            // Returns null when no reply arrives, the answer code is not 1, or an IOException
            // occurs. A successful reply with a count of zero gives an empty Vector.
            if( answer != null ) {
                ByteArrayInputStream bis = new ByteArrayInputStream(answer);
                DataInputStream in = new DataInputStream(bis);

                byte answerCode = in.readByte(); // read answer code

                if (answerCode == 1) {
                    // parse the answer
                    scores = new Vector();
                    int loadedScoreCount = in.readInt(); // how many scores loaded
                    int firstEntryIndex = in.readInt();

                    for (int i = 0; i < loadedScoreCount; i++) {
                        String entryName = in.readUTF();
                        // The client version is read even though the constructor keeps no copy,
                        // because skipping it would misalign every later field.
                        String clientVersion = in.readUTF();
                        String description = in.readUTF();

                        // Ranks run consecutively from the server's first index. With
                        // firstEntryIndex 11, the third entry (i = 2) gets rank 13.
                        ScoreEntry entry = new ScoreEntry(entryName, clientVersion, firstEntryIndex + i,description);

                        // Each entry carries its own length-prefixed list of ints, read straight
                        // after its three strings.
                        entry.values = new int[in.readInt()];
                        for (int j = 0; j < entry.values.length; j++) {
                            entry.values[j] = in.readInt();
                        }

                        scores.addElement(entry);
                    }
                }
                in.close();
                bis.close();
            }
        }
        catch (IOException ioe) {
        }

        return scores;
    }

    private int[] values;

    public String name;

    public String description;

    public int rank;

    /**
     * Private, so entries exist only as parsed by fetchEntries, which fills values after
     * construction.
     */
    private ScoreEntry( String name, String clientVersion, int rank, String description ) {
        this.name = name;
        this.rank = rank;
        this.description = description;
        this.values = null;
    }

    /**
     * Returns 0 instead of throwing when values is null or the index is out of range. For example,
     * with 2 values, getValue(2) is 0.
     */
    public final int getValue( int index ) {
        return ( values != null && 0 <= index && index < values.length ) ?
            this.values[ index ] : 0;
    }

}
