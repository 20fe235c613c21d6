/*
 * Opens a web page in the device browser and then exits, passing a stored user ID, a first-run
 * flag, seconds since install, a launch count, the version and a campaign ID as query parameters.
 * All state lives in one record store, and each record ID has a fixed meaning: 1 marks a first
 * launch, 2 holds the install time in seconds, 3 the user ID and 4 the launch count. startApp
 * opens the store and calls readUserID before launchBrowser, because readUserID creates records 1
 * to 3 on a fresh store. closeApp deletes record 1, so launches after it report firstRun=0.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GetJar_Apps extends MIDlet implements CommandListener {
  private static final String VERSION = "1.4";

  private Command open = new Command("Open", Command.SCREEN, 0);
  private Command exit = new Command("Exit", Command.EXIT, 0);
  private RecordStore recordStore = null;
  private String userID;
  /**
   * A second startApp call, such as one after a resume from pause, closes the app instead of
   * launching again.
   */
  private boolean started;
  private String url = "http://mss.api.getjar.com/launch/?webappID=119";

  public void startApp() {
    if (!started) {
      started = true;
      try {
        recordStore = RecordStore.openRecordStore( "Bookmark", true );
      } catch (Exception e) {
      }
      readUserID();
      launchBrowser();
      Form form = new Form("Bookmark");
      form.addCommand(open);
      form.addCommand(exit);
      form.setCommandListener(this);
      Display.getDisplay(this).setCurrent(form);
    } else {
      closeApp();
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }

  public void closeApp() {
    if (isFirstLaunch()) {
      deleteFirstLaunchStore();
    }
    notifyDestroyed();
  }

  public void launchBrowser() {        
    // The count is raised and stored before the request; if anything inside the try throws, the
    // catch stores the old value back.
    int launchCount = getLaunchCount();
    launchCount++;
    try {
        storeLaunchCount(launchCount);
        String adcID = getAppProperty("GetJarCampaignID");
        if (adcID == null) {
            adcID = "0";
        }    
        // timeFromInstall is the current time minus the stored install time, both in seconds. For
        // example, an install at 1000 and a launch at 1600 give 600. With no record 2, the install
        // time reads as 0.
        boolean success = platformRequest(url 
                                        + "&firstRun=" + (isFirstLaunch() ? "1" : "0")
                                        + "&userID=" + userID
                                        + "&timeFromInstall=" + (System.currentTimeMillis()/1000 - (long)getInstallTime())
                                        + "&launchCount=" + launchCount
                                        + "&version=" + VERSION
                                        + "&platform=1&adcID=" + adcID);
        if (success) {
            closeApp();
        } else {
            // On a false result the form stays open, except on Nokia, Sony Ericsson or RIM
            // platforms, which still close.
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            String platform = System.getProperty("microedition.platform");
            platform = platform.toLowerCase();
            if ((platform.indexOf("nokia")         != -1)
            ||  (platform.indexOf("sonyericsson")  != -1)
            ||  (platform.indexOf("rim")           != -1))
            {
                closeApp();
            }
        }
    } catch (Exception e) {
        storeLaunchCount(launchCount-1);
        notifyDestroyed();
    }
  }

  public void commandAction(Command begin, Displayable form) {
    if (begin == open) {
      launchBrowser();
      closeApp();
    } else if (begin == exit) {
      closeApp();
    }
  }

  private void readUserID() {
    try {
      // A missing record 3 is treated as a fresh install, so records 1, 2 and 3 are added in that
      // order and receive those IDs in a new store.
      byte[] data = recordStore.getRecord(3);
      userID = new String(data, 0, data.length);
    } catch (Exception e2) {
      storeFirstLaunch();
      storeInstallTime();
      try {
        userID = generateUserID();
        byte[] db = userID.getBytes();
        recordStore.addRecord(db, 0, db.length);
      } catch (Exception e3) {
      }
    }
  }

  private String generateUserID() {
      long timeStamp = System.currentTimeMillis();
      timeStamp = timeStamp/1000;
      
      Random numbers = new Random(System.currentTimeMillis());
      
      int number = numbers.nextInt();
      int alpha = Math.abs(number);
      
      // The ID joins the seconds value and the absolute random value, so 12345 and 678 give
      // "12345678".
      return String.valueOf(timeStamp) + String.valueOf(alpha);
  }

  private void storeFirstLaunch() {
    try {
      byte[] db = "1".getBytes();
      recordStore.addRecord(db, 0, db.length);
    } catch (Exception e2) {
    }
  }

  private boolean isFirstLaunch() {
    boolean isFirst = false;
    try {
      byte[] data = recordStore.getRecord(1);
      // Once record 1 is deleted, getRecord throws, because deleted IDs are not reused, and the
      // result stays false.
      if (data.length > 0)
        isFirst = true;
    } catch (Exception e2) {
    }
    return isFirst;
  }

  private void deleteFirstLaunchStore() {
    try {
      recordStore.deleteRecord(1);
    } catch (Exception e2) {
    }
  }

  private void storeInstallTime() {
    try {
      byte[] db = String.valueOf(System.currentTimeMillis()/1000).getBytes();
      recordStore.addRecord(db, 0, db.length);
    } catch (Exception e2) {
    }
  }

  private int getInstallTime() {
    int time = 0;
    try {
      byte[] data = recordStore.getRecord(2);
      try {
        // Unparseable or missing data leaves the time at 0.
        time = Integer.parseInt(new String(data, 0, data.length));
      } catch (Exception e1) {
      }
    } catch (Exception e2) {
    }
    return time;
  }

  private void storeLaunchCount(int count) {
        byte[] db = String.valueOf(count).getBytes();
        try {
          // An existing record 4 is overwritten. On the first store the record is added instead,
          // and it gets ID 4 only because records 1 to 3 already exist.
          recordStore.setRecord(4,db,0,db.length);
        } catch (Exception e2) {
          try {
            recordStore.addRecord(db, 0, db.length);
          } catch (Exception e) {
          }
        }
  }

  private int getLaunchCount() {
    int count=0;
    try {
      byte[] data = recordStore.getRecord(4);
      try {
        count = Integer.parseInt(new String(data, 0, data.length));
      } catch (Exception e) {}
    } catch (Exception e2) {}
    return count;
  }

}
