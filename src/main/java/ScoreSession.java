import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * The counters below are static, so every instance and every call shares them.
 */
public final class ScoreSession { // wraps the j2play session and leaderboard requests
	public static int exceptionCount = 0;
	public static int failureCount = 0;
	public static int newUserMode = 0;
	public static int registeredMode = 1;
	public static String scoreDailyKey="SCORE_DAILY";
	public static String scoreWeeklyKey="SCORE_WEEKLY";
	public static String scoreMonthlyKey="SCORE_MONTHLY";

	private ServerConnection connection;
	private RegistrationMidlet midlet;
	private int registrationState = newUserMode;
	private String userId = "";

	public ScoreSession(RegistrationMidlet rmm) { // Set configurations
		this.midlet = rmm;
		// ServerConnection is a singleton, so all ScoreSession objects share one connection.
		// configure throws NullPointerException when JPod-URL or JPod-NetworkID is absent.
		// parseInt throws NumberFormatException when JPod-GameID is missing or not numeric.
		connection = ServerConnection.getInstance();
		connection.configure(midlet.getAppProperty("JPod-URL"),
			midlet.getAppProperty("JPod-NetworkID"),
			Integer.parseInt(midlet.getAppProperty("JPod-GameID")), null);
		// start() must come after configure().
		connection.start();
	}
	
	
    // --------------------------------------------------------------------
   	//  Functions
 	// --------------------------------------------------------------------
	
	public final void onConnectionFailed (){
			System.out.println("Connection fail ");
			if(this.isConnected())
				closeSession();
		RegistrationMidlet.screenState = 21; // connection failed screen
		((Canvas)midlet.currentScreen).repaint();
			
	}
	
	
	private void handleConnectionError(){
		System.out.println("Connection fail 222222222222222 ");
		if(this.isConnected())
				closeSession();
		RegistrationMidlet.screenState = 21; // connection failed screen
		((Canvas)midlet.currentScreen).repaint();
	}
		
	/**
	 * The score is sent before the boards are read, so the daily board and the rank can include
	 * it. closeSession stops the connection threads, so it runs only after all four reads.
	 */
	public final void submitAndShowScores(String netId )throws Exception{
		submitScores(midlet.currentScreen.score); // score submitted
		midlet.currentScreen.dailyScores = getScores(scoreDailyKey,30);
		// The rank is looked up on the daily board only.
		midlet.currentScreen.myRank = getRank(netId, midlet.currentScreen.score,scoreDailyKey);
		midlet.currentScreen.weeklyScores = getScores(scoreWeeklyKey,30);
		midlet.currentScreen.monthlyScores = getScores(scoreMonthlyKey,30);
		closeSession(); 
		RegistrationMidlet.screenState = 14; // all Scores & Rank calculated and now to show in Canvas
		
		midlet.display.setCurrent(midlet.currentScreen);
	}
	public final void showScores()throws Exception{
		midlet.currentScreen.dailyScores = getScores(scoreDailyKey,30);
		midlet.currentScreen.weeklyScores = getScores(scoreWeeklyKey,30);
		midlet.currentScreen.monthlyScores = getScores(scoreMonthlyKey,30);
		closeSession(); 
		RegistrationMidlet.screenState = 14; // all Scores are loaded and now to show in Canvas
		
		midlet.display.setCurrent(midlet.currentScreen);
	}

	private boolean isConnected() {
		return connection.isActive();
	}
	

	/**
	 * Returns -1 when no entry has both this name and this score. If several entries match, the
	 * last one in the list wins.
	 */
	private int getRank(String netId, int score,String board) { // board is one of the daily, weekly, monthly leaderboards
		int firstRank = 1;
		Vector allTop = ScoreEntry.fetchEntries(
				40000, midlet.currentScreen,board, false, netId, firstRank,
				-1);

		// *****************Ranking Start*******************//

		int posIndex = -1; // rank of the entry matching the player's name and score
		for (int k = 0; k < allTop.size(); k++) {
			ScoreEntry entry = (ScoreEntry) allTop.elementAt(k);
			if ((entry.name).equals(netId) && score == entry.getValue(0))
				posIndex = entry.rank;
		}
		System.out.println("my rank is " + posIndex);
		
		return posIndex;
	}
	
	// ------ Registers a new player if needed and creates the session ---------//
	
	public final boolean openSession(String netId, String password, String nickName, int mode) throws Exception { // mode =0 for new player
	
		System.out.println("call make session " + netId +"  "+password+"  "+nickName+"   "+mode + " usercount" +failureCount) ;
		
		boolean creationResult = false;
		// This is set before any attempt, so submitScores sends the nickname even after a retry
		// under a different net id.
		userId = nickName;  
		if (isConnected()) { // only while the connection threads are running
			// ------New User Registration----------------//
			if(mode==newUserMode){
				if (connection.joinSession(120000, netId, password)) { 
					registrationState = registeredMode;
					// if got successful then update registeration status & store
					// session data
					midlet.prefs.setProfile(netId, password, nickName, registrationState);
					midlet.prefs.save();
					System.out.println("regitration success   "+netId+"  "+password+"  "+registrationState);
				} else { // on registration fail retry with a new network id
					// The post-increment means the check sees the old value, so this gives up on
					// the sixth failure (values 0 to 5) and then resets. The count is static and
					// is reset only here, so failures from earlier calls count too.
					if(failureCount++ >=5){ // give up after too many failed attempts
						failureCount=0;
						System.out.println("setConnectionFailed --- registerationFailed");
						onConnectionFailed();
						return false;
					}
					
					// Each recursive retry adds to failureCount, which bounds the recursion depth.
					return openSession(Game.generateNetId(), password, nickName,mode);
				}
			}
			// --------------------------------------------//

			// ------Creating Session for each Play----------//
			try { 
				if (connection.createSession(120000, netId, password,
						nickName, "1")) {
					
					System.out.println("j2play start new session");
					creationResult = true;
				} else {
					if(failureCount++ >=5){ // give up after too many failed attempts
						failureCount=0;
						System.out.println("setConnectionFailed --- registerationFailed");
						onConnectionFailed();	
						return false;
					}
					// A failed createSession falls back to registering again under a fresh net id.
					creationResult = openSession(Game.generateNetId(), password, nickName,newUserMode);
				}
			} catch (Exception e) {
				// This gives up on the fourth exception. The counter is shared and is reset only
				// here.
				if(exceptionCount++ >= 3){
					exceptionCount=0;
					System.out.println("setConnectionFailed --- elseException");
					handleConnectionError ();
					return false;
				}else {
					// Retries with the same arguments, including the same mode.
					if(openSession(netId, password, nickName,mode))
						creationResult = true;
				}
			}
			System.out.println("Flag ######################### " + creationResult);
			// -------------------------------//
			return creationResult;
		} else {
			System.out.println("setConnectionFailed --- notConnected");
			onConnectionFailed();
			return false;
		}
	}

	private void submitScores(int score) throws Exception { // submit a score value to all leaderboards
		
		// Seconds since the epoch, truncated to int. The same pair is sent to all three boards.
		int sentTime = (int) (System.currentTimeMillis() / 1000);
		int[] values = { score, sentTime };

		ScoreEntry.sendScore(40000,midlet.currentScreen, scoreDailyKey, false, 1000, userId, values);
		ScoreEntry.sendScore(40000,midlet.currentScreen, scoreWeeklyKey, false, 1000, userId, values);
		ScoreEntry.sendScore(40000,midlet.currentScreen, scoreMonthlyKey, false, 1000, userId, values);
	}

	

	// ---------------Retriving highscores----------------//

	private Vector getScores(String board,int count) { // board is one of the daily, weekly, monthly leaderboards
		int firstRank = 1;
		Vector allTop = ScoreEntry.fetchEntries(
				40000, midlet.currentScreen,board, false, null, firstRank,
				count);
		return allTop;
	}

	// ---------For Retriving Scores ENds---------//

	/**
	 * Ends the current j2play session, if any, and stops the connection threads.
	 */
	private void closeSession() {
		try {
			// sessionName is set only after a successful createSession. stop() runs only if the
			// poll does not throw.
			if (connection.sessionName != null) {
				connection.pollUpdates(30000);
				System.out.println("j2play delete current session");
			}
			connection.stop();
			System.out.println("j2play is stoped");
		} catch (Exception ioe) {
			System.out.println("IO error, or j2play was not started");
		}
	}
}
