/*
 * Runs on its own thread to gate the game with limits read from application properties. If the
 * session limit is exceeded it never starts the game. With no time limit it starts the game and
 * ends. With a time limit it runs the game for that long, then pauses it. After the game pauses,
 * or when it never starts, a polling loop drives a small state machine. State 0 loads text entries
 * from the resource "Celsius". States 2 to 5 show forms whose commands are recorded by
 * commandAction on the UI thread. The loop polls every 50 ms and moves to the target state. State
 * 5 sends an SMS, and state 1 destroys the midlet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class MainLauncher implements Runnable, CommandListener {
   /**
    * True while the game runs; NinjaMidlet forwards lifecycle calls only then.
    */
   public boolean running = false;
   /**
    * Set by NinjaMidlet.startApp so the launcher thread is started once.
    */
   boolean started = false;
   /**
    * When true, countSessions returns the count without storing it.
    */
   private boolean locked = false;
   private NinjaMidlet midlet;
   private int state;
   /**
    * A value above 0 requests a transition, which the loop applies at its next turn.
    */
   private int nextState;
   private Displayable currentScreen;
   /**
    * Text entries, one per resource line, addressed by index in showScreen.
    */
   private String[] data;
   /**
    * Target state for the OK command; -1 means it does nothing.
    */
   private int okScreen;
   private int cancelScreen;
   private Command okCommand;
   private Command cancelCommand;
   /**
    * -6 for OK, -7 for cancel; cleared on every transition so a press on one screen cannot act on
    * the next.
    */
   private int pendingKey;

   public MainLauncher(NinjaMidlet midlet) {
      this.midlet = midlet;
   }

   public final void run() {
      long timeout;
      if((timeout = this.getTimeout()) != 0L) {
         this.running = true;
         this.midlet.startApp();
         if(timeout < 0L) {
            return;
         }

         long start = System.currentTimeMillis();

         // The first condition ends the wait early if the clock is set back before start.
         while(start <= System.currentTimeMillis() && start + timeout > System.currentTimeMillis()) {
            Thread.yield();

            try {
               Thread.sleep(50L);
            } catch (Exception e) {
            }
         }

         this.midlet.pauseApp();
         this.running = false;
      }

      while(this.state != 1) {
         if(this.nextState > 0) {
            this.pendingKey = 0;
            this.state = this.nextState;
            this.nextState = 0;
            switch(this.state) {
            case 1:
               this.midlet.notifyDestroyed();
               break;
            case 2:
               // Arguments are title, body, OK label, OK target, cancel label and cancel target.
               // Here OK goes to state 5 (send) and cancel goes to state 1 (exit).
               this.showScreen(2, 3, 8, 5, 9, 1);
               break;
            case 3:
               // Success screen: OK exits.
               this.showScreen(4, 5, 8, 1, -1, -1);
               break;
            case 4:
               // Failure screen: OK retries the send and cancel exits.
               this.showScreen(6, 7, 8, 5, 9, 1);
               break;
            case 5:
               // Shown without commands while the send blocks.
               this.showScreen(0, 1, -1, -1, -1, -1);
            }
         }

         switch(this.state) {
         case 0:
            // Carriage returns are stripped so CRLF and LF files split alike.
            String text = decodeUtf(this.readResource("Celsius"));
            int pos;

            while((pos = text.indexOf('\r')) >= 0) {
               text = text.substring(0, pos) + text.substring(pos + 1);
            }

            // one entry per line, with literal "\n" sequences turned into line breaks
            for(int lineStart = 0; lineStart < text.length(); lineStart = pos + 1) {
               if((pos = text.indexOf('\n', lineStart)) < 0) {
                  pos = text.length();
               }

               String line = text.substring(lineStart, pos);

               int escape;
               // Replaces the two characters backslash and n with a real line break.
               for(escape = line.indexOf("\\n"); escape >= 0; escape = line.indexOf("\\n")) {
                  line = line.substring(0, escape) + "\n" + line.substring(escape + 2);
               }

               String[] lines;
               if(this.data == null) {
                  lines = new String[1];
               } else {
                  lines = new String[this.data.length + 1];
                  System.arraycopy(this.data, 0, lines, 0, this.data.length);
               }

               lines[lines.length - 1] = line;
               this.data = lines;
            }

            // Moving to state 2 means the load runs only once.
            this.nextState = 2;
            break;
         case 5:
            this.sendSms();
            break;
         default:
            // States 2 to 4 wait here for pendingKey.
            if(this.pendingKey == -6 && this.okScreen >= 0) {
               this.nextState = this.okScreen;
            }

            if(this.pendingKey == -7 && this.cancelScreen >= 0) {
               this.nextState = this.cancelScreen;
            }
         }

         Thread.yield();

         try {
            Thread.sleep(50L);
         } catch (Exception e) {
         }

         // If another screen has replaced the form, it is shown again on each tick.
         if(Display.getDisplay(this.midlet).getCurrent() != this.currentScreen && this.currentScreen != null) {
            this.showScreen(this.currentScreen);
         }
      }

   }

   /**
    * The destination comes from "Short-Number" and the text from "Code". Any Throwable while
    * opening, building or sending leads to state 4 instead of 3.
    */
   private void sendSms() {
      String number = this.midlet.getAppProperty("Short-Number");
      String code = this.midlet.getAppProperty("Code");

      try {
         String address = "sms://" + number;
         MessageConnection connection = (MessageConnection)Connector.open(address);
         TextMessage message = (TextMessage)connection.newMessage("text");
         message.setAddress(address);
         message.setPayloadText(code);
         connection.send(message);
         connection.close();
         this.nextState = 3;
      } catch (Throwable e) {
         this.nextState = 4;
      }

   }

   private void showScreen(int titleIndex, int textIndex, int okLabelIndex, int okTarget, int cancelLabelIndex, int cancelTarget) {
      Form form = new Form(this.getText(titleIndex));
      form.append(this.getText(textIndex));
      if(okLabelIndex >= 0) {
         // Type 4 is Command.OK at priority 0; type 2 below is Command.BACK at priority 1.
         this.okCommand = new Command(this.getText(okLabelIndex), 4, 0);
         form.addCommand(this.okCommand);
      } else {
         this.okCommand = null;
      }

      if(cancelLabelIndex >= 0) {
         this.cancelCommand = new Command(this.getText(cancelLabelIndex), 2, 1);
         form.addCommand(this.cancelCommand);
      } else {
         this.cancelCommand = null;
      }

      form.setCommandListener(this);
      this.okScreen = okTarget;
      this.cancelScreen = cancelTarget;
      this.showScreen(form);
   }

   /**
    * Runs on the UI event thread. Commands from any screen other than the current one are ignored.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(displayable == this.currentScreen && command != null) {
         if(command == this.okCommand) {
            this.pendingKey = -6;
         } else if(command == this.cancelCommand) {
            this.pendingKey = -7;
         }
      }

   }

   /**
    * currentScreen is what commandAction and the redisplay check compare against.
    */
   private void showScreen(Displayable screen) {
      this.currentScreen = screen;
      Display.getDisplay(this.midlet).setCurrent(screen);
      Thread.yield();
   }

   // Replaces each <Property> placeholder with the percent-decoded application property.
   private String getText(int index) {
      // 60 is '<' and 62 is '>'. Example: "Send <Code>" with Code "ABC" becomes "Send ABC". An
      // unknown property leaves the placeholder, and the search resumes from its '>'. An
      // out-of-range index gives null.
      if(index >= 0 && this.data != null && index < this.data.length) {
         String text;
         int start = (text = this.data[index]).indexOf(60);

         while(start >= 0) {
            int end = text.indexOf(62, start);
            if(start < end) {
               String value = decodePercent(this.midlet.getAppProperty(text.substring(start + 1, end)));
               if(value == null) {
                  start = end;
               } else {
                  text = text.substring(0, start) + value + text.substring(end + 1);
               }
            } else {
               break;
            }

            start = text.indexOf(60, start);
         }

         return text;
      } else {
         return null;
      }
   }

   /**
    * Prefixing the two-byte length lets readUTF parse the raw bytes as modified UTF-8. If that
    * throws, the bytes are decoded with the platform default encoding.
    */
   private static String decodeUtf(byte[] bytes) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(buffer)).writeShort(bytes.length);
         out.write(bytes);
         ByteArrayInputStream input = new ByteArrayInputStream(buffer.toByteArray());
         DataInputStream in = new DataInputStream(input);
         return in.readUTF();
      } catch (Exception e) {
         return new String(bytes);
      }
   }

   // Turns %XX escapes into bytes and reads the result as modified UTF-8.
   private static String decodePercent(String value) {
      if(value != null && value.indexOf('%') >= 0) {
         String decoded = null;

         try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Each %XX takes three characters but one byte, hence minus 2. Example: "A%20B" gives
            // length 3, bytes A, 0x20 and B, and the result "A B". A bad escape makes the result
            // null.
            int length = value.length();

            for(int i = 0; i < value.length(); ++i) {
               if(value.charAt(i) == '%') {
                  length -= 2;
               }
            }

            out.writeShort(length);
            int i = 0;

            while(i < value.length()) {
               if(value.charAt(i) == '%') {
                  out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                  i += 3;
                  continue;
               }

               out.write(value.charAt(i));
               ++i;
            }

            byte[] bytes = buffer.toByteArray();
            decoded = (new DataInputStream(new ByteArrayInputStream(bytes))).readUTF();
         } catch (Exception e) {
         }

         return decoded;
      } else {
         return value;
      }
   }

   private byte[] readResource(String name) {
      // 47 is '/'; relative names are made absolute.
      if(name.charAt(0) != 47) {
         name = '/' + name;
      }

      InputStream input = null;

      try {
         input = ((Object)this.midlet).getClass().getResourceAsStream(name);
         byte[] chunk = new byte[1024];
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();

         int read = 1;
         // Reads 1 KB chunks until read returns 0 or less. A missing resource ends in null.
         while(read > 0) {
            if((read = input.read(chunk)) > 0) {
               buffer.write(chunk, 0, read);
            }
         }

         return buffer.toByteArray();
      } catch (Exception e) {
         return null;
      } finally {
         try {
            input.close();
         } catch (Exception e) {
         }
      }
   }

   // 0 when the session limit is exceeded, -1 for no time limit, otherwise the time limit in milliseconds.
   private long getTimeout() {
      // A missing or non-numeric Main-Sessions leaves the limit at -1, and no session check runs.
      // A limit of 0 never counts sessions, so it never blocks. Example: with limit 3, the fourth
      // launch counts 4, which is over 3, so 0 is returned.
      this.locked = false;
      int sessionLimit = -1;
      int sessions = 0;

      try {
         sessionLimit = Integer.parseInt(this.midlet.getAppProperty("Main-Sessions"));
      } catch (Exception e) {
      }

      if(sessionLimit > 0) {
         sessions = this.countSessions(false);
      }

      if(sessionLimit >= 0 && sessions > sessionLimit) {
         return 0L;
      }

      long timeout = -1L;

      try {
         timeout = Integer.parseInt(this.midlet.getAppProperty("Main-Timeout"));
      } catch (Exception e) {
      }

      if(timeout < 0L) {
         return -1L;
      }

      return timeout * 1000L;
   }

   /**
    * The launch count is kept in the last record of the store "demo". The first run creates the
    * store and counts 1.
    */
   private int countSessions(boolean readOnly) {
      RecordStore store = null;
      int count = 1;

      try {
         // The stored byte is read as unsigned, and the count is capped at 255.
         count = Math.min(1 + ((store = RecordStore.openRecordStore("demo", false)).getRecord(store.getNextRecordID() - 1)[0] & 255), 255);
      } catch (Exception e) {
         try {
            store = RecordStore.openRecordStore("demo", true);
         } catch (Exception e2) {
         }
      }

      if(this.locked) {
         return count;
      } else {
         try {
            byte[] record = new byte[]{(byte)count};
            if(store.getNumRecords() > 0) {
               store.setRecord(store.getNextRecordID() - 1, record, 0, record.length);
            } else {
               store.addRecord(record, 0, record.length);
            }

            store.closeRecordStore();
            return count;
         } catch (Exception e) {
            // A failed write counts as 255, which exceeds any limit below 255.
            return 255;
         }
      }
   }
}
