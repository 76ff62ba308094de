/*
 * Runs the game as a MIDlet. The constructor opens the stored high scores, builds the Game canvas
 * and a name-entry form, and makes the canvas current. The static screenState byte records the
 * active screen, and select, selectsubmenu and commandAction change it together with flags on the
 * canvas. Submitting the form sets secondTime and starts a worker thread. Its run method opens a
 * ScoreSession and either submits and shows scores, or only shows them when retryPending is set.
 * submit stores the current score locally under a day/month/year string.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public class RegistrationMidlet extends MIDlet implements CommandListener,SoundListener,Runnable
 {

  public Display display ;


  public Game gameCanvas;

  public HighScores prefs;

   public boolean firstRun = true;

    public String nickName;

    public Game currentScreen;

    public Command cancelCommand;


    /**
     * Static, so there is one screen code for the whole application. The values assigned in this
     * class include 5 for the main menu, 6 for play, 8 for help, 10 for about, 15 for high scores
     * and 17 for loading scores.
     */
    public static byte screenState;
      public Thread worker;
     /**
      * commandAction sets this before it starts the worker, and run reads it. False means a new
      * user with a generated id in new-user mode; true means the stored prefs.netId in registered
      * mode.
      */
     public boolean secondTime = false;


// Retry connection to download the table again
    public boolean retryPending;


    public RegistrationMidlet() {

      System.out.println("  in load mini");


        display = Display.getDisplay(this);
        try {
            // Failures here are only printed, so construction carries on.
            prefs = HighScores.open(this);
        } catch (Exception e) {
            System.out.println("Error in prefs"+e);
        }
        gameCanvas = new Game(this);

        currentScreen = gameCanvas;
        // Starts out as the canvas's own session; run replaces it with a new ScoreSession on each
        // submission.
        connection = gameCanvas.scoreSession;

        cancelCommand = new Command("Cancel", Command.BACK, 1);



        submitCommand = new Command("Submit", Command.OK, 1);

       registrationForm = new Form("Registration Form");


        registrationForm.addCommand(submitCommand);

        registrationForm.addCommand(cancelCommand);

        registrationForm.setCommandListener(this);

        registrationForm.append("User Name");

        // The name field accepts at most 6 characters of any kind. checkName later rejects digits
        // and some punctuation.
        nameField = new TextField("", "", 6, TextField.ANY);
        registrationForm.append(nameField);




        // The canvas is initialised and screenState is set to 11 before the canvas is shown.
        gameCanvas.initialize();

         screenState = 11;

        display.setCurrent(gameCanvas);

        System.out.println(" in try final");

      }

  public void startApp() {
 }

 public void pauseApp() {
  }

 public void destroyApp(boolean unconditional) {
  try{
    // Copies the canvas sound setting into the preferences before saving, so the choice is stored.
    // Record-store and I/O errors are only printed.
    prefs.flags = gameCanvas.soundOn;
    prefs.save();
  }
  catch(IOException ex)
  {
      ex.printStackTrace();
  }
  catch(RecordStoreException ex)
  {
      ex.printStackTrace();
  }
 }

 public void hideNotify() {


    System.out.println("in hide notify");
 }




  public void submit() {
        Calendar now = Calendar.getInstance();

        int year = now.get(Calendar.YEAR);

        // Calendar months count from zero, hence the +1. Day and month are not zero-padded, so
        // each takes one or two digits in the string.
        int month = now.get(Calendar.MONTH) + 1;

        int day = now.get(Calendar.DATE);

        String ddmmyyyy = new Integer(day).toString() + "/" + new Integer(month).toString() + "/" + new Integer(year).toString();

        prefs.addScore(ddmmyyyy, gameCanvas.score);
        // The canvas reloads its score list after the local add and before switching to the
        // high-score state 15.
        gameCanvas.reloadScores();
        // high score screen
        screenState = 15;

        display.setCurrent(gameCanvas);



    }

 public ScoreSession connection = null;

  public TextField nameField;
   public Command submitCommand;
   public Form registrationForm;

 public void run() {
                        nickName = nameField.getString().trim();
                        String netId ;
                        int mode;
                        if (!secondTime) {
                            netId = Game.randomName();
                            mode = ScoreSession.newUserMode;
                        }
                        else {
                            netId = prefs.netId;
                            mode = ScoreSession.registeredMode;
                        }
                         System.out.println(
                                "nickName "+nickName);
                        // An empty trimmed name falls back to netId, so a nickname is always sent.
                        if (nickName==null || nickName.equals("")) {

                          nickName = netId;
                        }



                        connection = new ScoreSession(this);

                         try{
                        // If the session cannot be opened, the thread simply ends after printing a
                        // message.
                        if (!connection.openSession(netId, "TMS",nickName, mode)) {
                           System.out.println("setConnectionFailed --- secondTime = "+secondTime);
                            return;
                        }
                        else{
                             if (retryPending) {
                            connection.showScores();
                            retryPending = false;
                            return;

                        }



                        // On a fresh session without a pending retry, the score is submitted under
                        // the stored prefs.netId and the table is shown.
                        connection.submitAndShowScores(prefs.netId);
                        }
                        }
                        catch(Exception ex){
                           System.out.println("setConnectionFailed ---Exception secondTime = "+secondTime);
                        // Any exception during opening or submitting calls the session's failure
                        // handler and ends the thread.
                        connection.onConnectionFailed();
                        return;
                        }




      }


  public void commandAction(Command c, Displayable d) {

    if (c == cancelCommand) {
             gameCanvas.splashImage = null;
               System.gc();

               try{
                // The old splash image is dropped and garbage collected before it is reloaded. If
                // loading fails, the exception is ignored and splashImage stays null.
                gameCanvas.splashImage = Image.createImage("/res/splash.png");
               }
               catch(Exception e)
               {

               }
              // main menu
              screenState = 5;
              display.setCurrent(gameCanvas);
              
           return;
            
            }
            if (c == submitCommand) {
                String name = nameField.getString();
                // A blank or whitespace-only name shows a modal warning. Alert.FOREVER makes the
                // user dismiss it, and the form stays in place.
                if (name.trim().equals("")) {
                    Alert alert = new Alert("Alert", "Your Name is blank.", null, AlertType.WARNING);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert);
                    return;

                }

                if (checkName(name)) {
                   Alert alert = new Alert("Alert", "Numeric values are not Allowed.", null, AlertType.WARNING);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert);
                    return;
                    
                }
                 nickName = nameField.getString().trim();
                 // isSet on the stored preferences decides the mode: unset means a first
                 // registration. Both branches show loading state 17 and force it to paint with
                 // repaint and serviceRepaints. Each then starts a new worker thread that executes
                 // run.
                 if (!prefs.isSet()) {
                       secondTime = false;
                       // loading scores screen
                       screenState = 17;

                        display.setCurrent(gameCanvas);
                        gameCanvas.repaint();
                        gameCanvas.serviceRepaints();

                        worker = new Thread(this);
                        worker.start();
                    }
                    else {
                        secondTime = true;
                        // loading scores screen
                        screenState = 17;
                        display.setCurrent(gameCanvas);
                        gameCanvas.repaint();
                        gameCanvas.serviceRepaints();

                        worker = new Thread(this);
                        worker.start();
                    }


                }






    }



// Returns true if the name contains a digit or one of + , - . / :
public boolean checkName(String str){

         // Scans each character. For example, "Ann5" returns true at '5' (0x35), while "Ann_"
         // returns false because '_' lies outside the range.
         char[] ch = str.toCharArray();


          for(int i = 0;i < ch.length;i++){
             if(ch[i] >= 0x002B && ch[i] <= 0x003a)
                 return true;

          }

          return false;
          }

    public static Sound GameSound(MIDlet midlet, String resName, byte[] buffer) throws Exception {

        // Makes a single read into the caller's buffer, so at most buffer.length bytes are taken.
        // It then copies exactly the bytes read into a new array for the tone-format Sound.
        DataInputStream dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream(resName));
        int length = dataInputStream.read(buffer);
        byte[] sound = new byte[length];
        System.arraycopy(buffer, 0, sound, 0, sound.length);
        Sound backGroundSound = new Sound(sound, Sound.FORMAT_TONE);
        dataInputStream.close();

        return backGroundSound;

    }

    public void soundStateChanged(Sound sound, int state) {
    }

    public void play(Sound sound, int soundCount) {
        sound.play(soundCount);
    }


  /**
   * Handles main-menu choice i. 0 starts the game after freeing the splash image, 1 shows help
   * text, 2 enters state 13 with the selection reset to the first item, 3 shows about text, and 4
   * returns to the main menu with a forced repaint.
   */
  public void select(int i) {
        if (i== 0) {
            // Start Game

            gameCanvas.splashImage = null;
               System.gc();

            screenState = 6;
            gameCanvas.resetState();
            gameCanvas.showMenu();


        } else if (i == 3) {
            // Font.getFont(0,0,0) is the system face, plain style, medium size; help uses size 8,
            // which is small. The text starts one font height above textY.
            gameCanvas.textFont = Font.getFont(0,0,0);
            gameCanvas.showText("res/test.txt", gameCanvas.textFont, gameCanvas.textX, gameCanvas.textY - gameCanvas.textFont.getHeight(), 5, "ABOUT", false);
            screenState = 10;
        } else if (i == 1) {
            gameCanvas.textFont = Font.getFont(0,0,8);
            gameCanvas.showText("res/instructions.txt", gameCanvas.textFont, gameCanvas.textX, gameCanvas.textY - gameCanvas.textFont.getHeight(), 5, "HELP", false);

            screenState = 8;
        } else if (i == 2) {
            screenState = 13;
            gameCanvas.selectedIndex = 0;
            
        }

        else if(i==4){
        gameCanvas.repaintRequested = true;
                      // main menu
                      screenState = 5;
                    gameCanvas.repaint();


        }
    }

    /**
     * Handles pause-submenu choice i. 0 closes the submenu and resumes play in state 6, 1 switches
     * the canvas to options, and 2 requests a repaint and closes the submenu.
     */
    public void selectsubmenu(int i) {
        if (i==0) {
            // Continue
            gameCanvas.submenuOpen = false;

            
            gameCanvas.gameRunning = true;
             screenState = 6 ;

             return;



        } else if (i == 1) {
            gameCanvas.submenuOpen = false;
        gameCanvas.showOptions = true;
        }
        
        
        else if (i == 2) {
            gameCanvas.repaintRequested = true;
                    gameCanvas.repaint();
                    
                   gameCanvas.submenuOpen = false;

        }


    }

    }
