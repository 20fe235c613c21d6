/*
 * Single on-screen form that collects log text; getInstance must run before log, which uses the
 * instance field directly.
 */
package unnamed;

import javax.microedition.lcdui.Form;

public final class LoggerForm extends Form {
    private static LoggerForm instance;

    private LoggerForm(String msg){
        super(msg);
     }

    public static LoggerForm getInstance() {
        if (instance == null) {
            instance = new LoggerForm("Logger window");
        }
        return instance;
    }

    public static void log(String msg){
        // Text over 200 characters goes in as two parts: 250 characters give 200, then 50 plus a
        // line break.
        if(msg.length() > 200) {
            instance.append(msg.substring(0,200));
            instance.append(msg.substring(200)+"\r\n");
        }
        else {
            instance.append(msg+"\r\n");
        }
    }
}
