/*
 * Central static coordinator of a small-device game client. It keeps a table of named World
 * scenes, a linked stack of scenes whose top is activeScene, a bitmask of state flags, and a fixed
 * ring buffer of incoming packets. init builds the fixed worlds, opens storage, starts the asset
 * loader and blocks while the logo shows. After that, each frame's updateWorlds runs queued
 * packets through handle* methods chosen by the leading command number, then advances the flag
 * state machine (report, login, loading completion), then updates every world. Outgoing packets
 * are built into PackedBuffer objects and handed to ConnectionThread on channel 1 or 3.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CMidlet;

public final class GameManager implements StringListener {
   public static int initialWorldCapacity = 0;
   public static String activeWorldName;
   /**
    * Name-to-World table. init creates it, and getOrCreateWorld and createObject(String, ...) add
    * to it later; until init has run it is null, and only getWorld and notifyResize check for
    * that.
    */
   public static Hashtable worlds;
   /**
    * Top of a linked stack of scenes. push returns the new top and unlink returns the node
    * beneath, so every change must assign the result back to this field, or the stack and the
    * field drift apart.
    */
   public static Node activeScene;
   public static Account account;
   public static AssetManager loader;
   public static int loadPercent;
   public static Button progressObject;
   public static int loadingAnimType;
   public static Button loadingAnimation;
   public static boolean loadingShown;
   /**
    * Id of a pending server text prompt, or -1 when none is pending; command 12 sets it and
    * sendChat consumes it.
    */
   private static int promptId;
   public static int loadingBarStep;
   public static int loadingBarSteps;
   public static String[] actionNames;
   /**
    * Bitmask holding the state* bits; read and written only through setFlag, clearFlag, hasFlag
    * and direct masks in updateFlags.
    */
   private static int commandFlags;
   public static int stateLoginDue;
   public static int stateLoginSent;
   public static int stateInGame;
   public static int stateConnect;
   public static int stateWait;
   public static int stateWorldSent;
   public static int stateAwaitingKey;
   public static int stateReport;
   public static int stateReportDone;
   public static int stateMainMenu;
   public static int stateLogoDone;
   public static int stateReportDue;
   public static int stateStart;
   /**
    * Ring buffer of received packets, filled by enqueue and emptied by dequeueAndRun; the array
    * itself is the lock object.
    */
   public static PackedBuffer[] commandQueue;
   /**
    * The write and read counters only grow and are reduced modulo the array length at each access;
    * queueCount is the number of slots in use.
    */
   public static int queueWrite;
   public static int queueRead;
   public static int queueCount;
   public static int commandsRun;
   public static int viewTotal;
   public static int animMode;
   public static int animRangeX;
   public static int animRangeY;
   public static int animRangeZ;
   public static int animRangeW;
   public static int animFrameCount;
   public static int animOffsetX;
   public static int animOffsetY;
   public static int animFrame;
   /**
    * Keyframe data for non-random animation: per-frame delay, step and absolute deadline, filled
    * by handleShake.
    */
   public static int[] animDelays;
   public static int[] animSteps;
   public static long animNextTime;
   public static long[] animTimes;
   public static long lastSetStatusTime;
   /**
    * Log lines held back by sendHistory until a player id of at least 1000 is known.
    */
   public static Vector pendingLogs;
   public static long nextStatTime;
   public static int statsSent;
   public static boolean statsEnabled;
   public static String imei;
   /**
    * Deadlines and the last sent position used by updateSend to throttle position reports.
    */
   private static long nextTouchTime;
   private static long nextPosTime;
   private static long nextIdleTime;
   private static long idleStartTime;
   private static int lastSpriteX;
   private static int lastSpriteY;
   /**
    * 0 while the loading overlay is not drawn and 1 once it is; drawStartTime marks when drawing
    * began.
    */
   public static int drawState;
   public static long drawStartTime;

   /**
    * Counts one more loading-bar step and refreshes the display; nothing here stops the step at
    * loadingBarSteps.
    */
   public static void advanceLoadingBar() {
      loadingBarStep++;
      DeviceInfo.refresh();
   }

   /**
    * A null name falls back to "game". The method returns null before init has created the table,
    * or when no world has that name.
    */
   public static World getWorld(String name) {
      if(name == null) {
         name = "game";
      }

      return worlds == null?null:(World)worlds.get(name);
   }

   /**
    * Creates and registers a world only when create is true; otherwise a missing name yields null.
    * It needs init to have run, because worlds is not null-checked here.
    */
   public static World getOrCreateWorld(String name, boolean create) {
      World world;
      if((world = (World)worlds.get(name)) == null && create) {
         world = new World(name);
         worlds.put(name, world);
      }

      return world;
   }

   /**
    * Registers the seven built-in worlds, sets their opaque and renderMode values, and makes
    * "logo" the first scene. It then opens record storage, starts the loader thread and blocks in
    * showLogo for about 1.4 s.
    */
   public final void init() {
      worlds = new Hashtable(initialWorldCapacity);
      worlds.put("game", new World("game"));
      worlds.put("logo", new World("logo"));
      worlds.put("mainmenu", new World("mainmenu"));
      worlds.put("loading", new World("loading"));
      worlds.put("menuselect", new World("menuselect"));
      worlds.put("loading_bar", new World("loading_bar"));
      worlds.put("multiselect", new World("multiselect"));
      // These lookups rely on the names just registered; a misspelt name would return null and
      // throw here.
      getWorld("game").opaque = true;
      getWorld("mainmenu").opaque = true;
      getWorld("logo").renderMode = 1;
      getWorld("logo").opaque = true;
      getWorld("loading").renderMode = 2;
      getWorld("loading").opaque = true;
      getWorld("menuselect").renderMode = 3;
      activeScene = getWorld("logo");
      account = new Account();
      RecordStoreManager.open();
      loader = new AssetManager();
      loader.start();
      showLogo();
   }

   /**
    * Time since startup in hundredths of a second, wrapped at 8128. For example, 90,000 ms gives
    * 9000 ticks, and 9000 % 8128 = 872, so the value repeats every 81.28 s.
    */
   private static int elapsedTicks() {
      return (int)((System.currentTimeMillis() - DeviceInfo.startTime) / 10L % 8128L);
   }

   // Shows the logo image for at least 1.4 seconds
   private static void showLogo() {
      // The image is stored under the key "img_z" before the wait; if loading fails, the error is
      // only printed and the wait still runs.
      long startTime = System.currentTimeMillis();

      try {
         AssetManager.putImage("img_z", Image.createImage("/img/logo.png"));
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Busy-waits on the calling thread, refreshing and yielding each pass, until 1400 ms have
      // passed since startTime.
      while(true) {
         DeviceInfo.refresh();
         if(System.currentTimeMillis() >= startTime + 1400L) {
            break;
         }

         DeviceInfo.yield();
      }

      // stateLogoDone together with stateReportDue later lets updateFlags schedule the startup
      // report.
      GameCanvas.drawState = true;
      setFlag(stateLogoDone);
      setFlag(stateReportDue);
   }

   /**
    * Applies one stored setting and saves the account at once; unknown keys are ignored. For music
    * and sound, any value other than "on" switches the option off.
    */
   public static void applySetting(String key, String value) {
      if(key.equals("userid")) {
         account.userId = StringUtils.parseInt(value);
         account.save();
      } else if(key.equals("pass")) {
         account.password = value;
         account.save();
      } else if(key.equals("music")) {
         account.musicOn = value.equals("on");
         account.save();
      } else if(key.equals("sound")) {
         account.soundOn = value.equals("on");
         account.save();
      }

   }

   /**
    * Always returns true after advancing the loading bar, so updateFlags sets stateReport every
    * time its first block runs.
    */
   private static boolean pollFrame() {
      advanceLoadingBar();
      return true;
   }

   private static void appendPart(ByteArrayOutputStream stream, String boundary, String name, String value) {
      writePart(stream, boundary, name, value);
   }

   /**
    * Writes one multipart/form-data part: the boundary line, a content-disposition header naming
    * the field, a blank line, the value as UTF-8, and CRLF. Write errors are printed and the part
    * may end up partial.
    */
   private static void writePart(ByteArrayOutputStream stream, String boundary, String name, String value) {
      String header = "--" + boundary + "\r\n" + "content-disposition: form-data; name=\"" + name + "\"\r\n" + "\r\n";

      try {
         stream.write(header.getBytes());
         stream.write(SocketStream.encodeUtf8(value));
         stream.write("\r\n".getBytes());
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Builds a multipart body from partner, referrer, language, version, screen size and platform,
    * adds credentials only when a user id above 0 is known, and posts it to the report URL with
    * the project name as a query parameter.
    */
   private static void sendReport() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // The current time in milliseconds serves as the part boundary, and the same string is
      // passed to sendRequest so the request can declare it.
      String boundary = String.valueOf(System.currentTimeMillis());
      String header = "--" + boundary + "\r\n";

      try {
         stream.write(header.getBytes());
      } catch (Exception e) {
         e.printStackTrace();
      }

      appendPart(stream, boundary, "par", StringUtils.getPartnerId());
      appendPart(stream, boundary, "ref", StringUtils.getReferrer());
      appendPart(stream, boundary, "lng", DeviceInfo.language);
      appendPart(stream, boundary, "ver", DeviceInfo.version);
      if(account.userId > 0) {
         appendPart(stream, boundary, "userId", "" + account.userId);
         appendPart(stream, boundary, "pass", account.getPassword());
      }

      appendPart(stream, boundary, "ScreenW", "" + GameCanvas.width);
      appendPart(stream, boundary, "ScreenH", "" + GameCanvas.height);
      appendPart(stream, boundary, "Device", System.getProperty("microedition.platform"));
      // The closing delimiter is the boundary followed by "--", which ends the multipart body.
      String footer = "\r\n--" + boundary + "--" + "\r\n";

      try {
         stream.write(footer.getBytes());
      } catch (Exception e) {
         e.printStackTrace();
      }

      AssetManager.sendRequest(StringUtils.reportUrl + "?ProjectName=" + StringUtils.projectName, stream.toByteArray(), boundary, 4);
   }

   /**
    * Pops scenes until "mainmenu" is on top. If the stack empties first, the registered mainmenu
    * world becomes the only scene.
    */
   public static void ensureMainMenu() {
      while(activeScene != null && !activeScene.name.equals("mainmenu")) {
         activeScene = activeScene.unlink();
      }

      if(activeScene == null) {
         activeScene = getWorld("mainmenu");
      }

      World world;
      // The top scene is cast to World, so a non-World node named "mainmenu" would fail here. A
      // world with a data id but no objects yet gets its state loaded from the cached resource
      // "world_<id>".
      if((world = (World)activeScene).worldDataId != 0 && world.objectTotal == 0) {
         CachedResource resource;
         if((resource = AssetManager.getWorld("world_" + world.worldDataId, -1, true)) != null) {
            world.loadState(resource.getData());
         }
      }

      world.onShow();
      DeviceInfo.refresh();
      clearFlag(stateInGame);
   }

   /**
    * Order matters: packets are handled first (at most about 100 per frame), so the flag logic and
    * world updates in the same frame see their effects.
    */
   public final void updateWorlds() {
      drainQueue(100);
      updateFlags();
      AnalyticsTracker.tick();
      boolean activeFound = false;
      Enumeration elements = worlds.elements();

      // Updates every registered world, whether or not it is on the scene stack, and notes whether
      // the top scene was among them.
      while(elements.hasMoreElements()) {
         World world;
         if(activeScene == (world = (World)elements.nextElement())) {
            activeFound = true;
         }

         world.update();
      }

      // A top scene outside the table, such as a message box or capture screen, would otherwise
      // never be updated.
      if(activeScene != null && !activeFound) {
         activeScene.update();
      }

   }

   /**
    * Text-entry callback; the entered text is sent as a prompt answer or a chat line.
    */
   public final void accept(String text) {
      sendChat(text);
   }

   /**
    * When a server prompt is pending, the text is sent as a type-13 answer carrying promptId, and
    * promptId then goes back to -1 so later text is chat again. sendRaw reads promptId, so the
    * reset must follow the send.
    */
   private static void sendChat(String text) {
      if(promptId >= 0) {
         sendRaw((byte)1, 13, text);
         promptId = -1;
      } else {
         // An ordinary chat line is type 10. It is also echoed into the active world's chat
         // overlay, but only when that overlay's filterMode is above 0.
         sendRaw((byte)1, 10, text);
         ChatView chat;
         if((chat = getWorld(activeWorldName).overlay) != null && chat.filterMode > 0) {
            chat.addMessage(ChatView.myNick, text);
         }
      }

   }

   /**
    * Sets stateStart, which updateFlags turns on the next frame into a loading scene and a due
    * login.
    */
   public static void playScene() {
      StringUtils.requestConnect();
      setFlag(stateStart);
   }

   /**
    * Forwards the new size to every world and both message boxes. A type-17 packet reports the new
    * screen size to the server only when a scene is active.
    */
   public static void notifyResize(int width, int height) {
      if(worlds != null) {
         Enumeration elements = worlds.elements();

         while(elements.hasMoreElements()) {
            ((World)elements.nextElement()).forwardResize(width, height);
         }

         if(activeScene != null) {
            sendPacket((byte)1, 17, 0, null);
         }
      }

      if(MessageBox.primary != null) {
         MessageBox.primary.setSize(width, height);
      }

      if(MessageBox.secondary != null) {
         MessageBox.secondary.setSize(width, height);
      }

   }

   /**
    * Actions are matched by prefix in this order. "hide" and "nocache" are ignored. "photo" pushes
    * a capture screen for the Document passed as data, and any exception there, including a wrong
    * data type, is dropped.
    */
   public static void handleEvent(String action, String argument, Browser browser, Object data) {
      if(action.startsWith("hide")) {
         return;
      }

      if(action.startsWith("photo")) {
         try {
            Document document = (Document)data;
            VideoCaptureScreen screen = new VideoCaptureScreen(document, CMidlet.Canvas);
            activeScene = activeScene.push(screen);
            return;
         } catch (Exception e) {
            return;
         }
      }

      if(action.startsWith("nocache")) {
         return;
      }

      if(action.startsWith("update_client")) {
         StringUtils.updateClient(argument);
         return;
      }

      // Exact names follow: "Play" starts the connect-and-login sequence and closes the primary
      // browser; "sms" starts a QueueWorker thread with the document's number and text; "Close"
      // closes the given browser.
      if(!action.equals("Play")) {
         Document document;
         if(action.equals("sms")) {
            document = (Document)data;
            queueTask(document.smsNumber, document.smsText, document);
         } else if(action.equals("Close")) {
            Browser.closeBrowser(browser);
         }
      } else {
         playScene();
         Browser.closeBrowser(MessageBox.primary);
      }

   }

   /**
    * A button linked to another object pops the current scene and handles the linked object
    * instead, so each level of linking removes one scene.
    */
   public static boolean onSpriteAction(Button object) {
      if(object.linkedObject != null) {
         activeScene = activeScene.unlink();
         return onSpriteAction(object.linkedObject);
      } else {
         boolean handled = false;
         if(object.getAction() != null) {
            String actionName = object.getAction();
            World world;
            String value;
            World target;
            // An action beginning "a=" is stored, with the owning world's label appended, as the
            // primary message box's pendingUrl; that box presumably opens it later.
            if(actionName.startsWith("a=")) {
               value = "";
               if(object.world != null) {
                  value = object.world.label;
               }

               MessageBox.primary.pendingUrl = actionName + value;
               handled = true;
            } else if(actionName.equals("ChatTo2")) {
               value = object.world.worldLabel;
               if((world = getWorld(activeWorldName)) != null && world.overlay != null) {
                  world.overlay.selectUser(value);
                  world.overlay.writeTo(value);
               }
            } else {
               String worldName;
               if(!actionName.equals("ChatToggle")) {
                  if(actionName.equals("ChatWrite")) {
                     if((world = getWorld(activeWorldName)) != null && world.overlay != null) {
                        String selectedId;
                        // Writing to one's own nick is turned into an empty recipient.
                        if((selectedId = world.overlay.getSelectedId()) != null && selectedId.equals(ChatView.myNick)) {
                           selectedId = "";
                        }

                        world.overlay.writeTo(selectedId);
                     }
                  } else if(actionName.equals("ChatProfile")) {
                     if((world = getWorld(activeWorldName)) != null && world.overlay != null) {
                        value = world.overlay.getSelectedNick();
                        MessageBox.primary.pendingUrl = ChatView.profileUrl + value;
                     }
                  } else if(actionName.equals("Play")) {
                     StringUtils.requestConnect();
                     activeScene = activeScene.push(getWorld("loading"));
                     setFlag(stateLoginDue);
                  } else {
                     if(actionName.equals("Exit")) {
                        exitGame();
                        handled = true;
                     } else if(actionName.startsWith("ShowWorld")) {
                        // substring(10) skips "ShowWorld" plus one separator character, and
                        // anything after a comma is dropped. For example, "ShowWorld:shop,2" gives
                        // "shop".
                        worldName = actionName.substring(10);
                        if(worldName.indexOf(",") > 0) {
                           worldName = worldName.substring(0, worldName.indexOf(","));
                        }

                        // "usermenu" becomes usermenu1 for object ids above 1000000 and usermenu2
                        // otherwise, but only when the active world has a chat overlay.
                        if(worldName.equals("usermenu")) {
                           if((world = getWorld(activeWorldName)) != null && world.overlay != null) {
                              worldName = "usermenu2";
                              if(object.id > 1000000) {
                                 worldName = "usermenu1";
                              }
                           }
                        }

                        // Before the pushed world shows, the button's attributes 4 and 2 are
                        // copied into its label and worldLabel, which later "a=" and "ChatTo2"
                        // actions read.
                        if((target = getWorld(worldName)) != null) {
                           target.label = object.getAttribute(4);
                           target.worldLabel = object.getAttribute(2);
                           activeScene = activeScene.push(target);
                        }

                        handled = true;
                     } else if(actionName.startsWith("ShowVideo")) {
                        worldName = actionName.substring(10);
                        object.playVideo(worldName);
                     }
                  }
               } else if((world = getWorld(activeWorldName)) != null && world.overlay != null) {
                  world.overlay.toggleUserList();
               }
            }
         } else {
            // Buttons without an action but with a config kind either fire from the hero
            // ("actionbg") or refresh slots ("actionselect"). Plain buttons fire at themselves
            // when they carry a command, and count as handled.
            if(object.config != null && object.config.kind != null) {
               if(object.config.kind.equals("actionbg")) {
                  getWorld("game").fireAt(getWorld("game").hero, false);
               }

               if(object.config.kind.equals("actionselect")) {
                  getWorld("game").updateSlots();
               }
            } else {
               if(object.command != null) {
                  getWorld("game").fireAt(object, true);
               }

               handled = true;
            }
         }

         // Every button that reaches here reports its position, closes the top scene if its close
         // action is "Close" (only when a scene lies beneath), and runs sound command 0. The
         // return value is true only for "a=", Exit, ShowWorld and the plain-button path.
         sendSpritePosition(object, 0, 0);
         String closeAction;
         if((closeAction = object.getCloseAction()) != null && closeAction.equals("Close")) {
            Node previous;
            if((previous = activeScene.unlink()) != null) {
               activeScene = previous;
            }
         }

         runSpriteSound(object, 0);
         return handled;
      }
   }

   public static void runSpriteSound(Button object, int index) {
      playSound(object.getSoundCommand(index));
   }

   public static void playSound(String command) {
      if(command != null) {
         if(command.startsWith("Sound")) {
            String[] parts = StringUtils.split(command, "=");
            StringUtils.parseInt(parts[1]);
         }

         command.startsWith("StopSound");
      }

   }

   /**
    * Sends a type-6 movement or type-7 action message on channel 3, prefixed by the current player
    * id. Nothing is written or sent unless that id is above 0 and channel 3 is enabled.
    */
   public static void sendMessage(int type, int param, String text) {
      PackedBuffer buffer;
      (buffer = new PackedBuffer()).allocate(50);
      Button hero = getWorld("game").hero;
      int heroX = 0;
      int heroY = 0;
      int targetX = 0;
      int targetY = 0;
      int dirX = 0;
      int dirY = 0;
      if(hero != null) {
         heroX = hero.getX();
         heroY = hero.getY();
         targetX = Camera.getTargetX();
         targetY = Camera.getTargetY();
         // Direction components are sent as hundredths, so 0.75F becomes 75; without a hero, every
         // value is 0.
         dirX = (int)(hero.dirX * 100.0F);
         dirY = (int)(hero.dirY * 100.0F);
      }

      if(World.getCurrentId() > 0) {
         buffer.writeVarInt(World.getCurrentId());
         buffer.channel = 1;
         // markPosition comes right after the id prefix; it is also used by sendPosition and the
         // channel-3 ping.
         buffer.markPosition();
         buffer.writeVarInt(type);
         switch(type) {
         case 6:
            buffer.writeScaledInt(heroX);
            buffer.writeScaledInt(heroY);
            buffer.writeScaledInt(targetX);
            buffer.writeScaledInt(targetY);
            buffer.writeScaledInt(dirX);
            buffer.writeScaledInt(dirY);
            buffer.writeVarInt(elapsedTicks());
            break;
         case 7:
            buffer.writeVarInt(param);
            buffer.writeScaledInt(heroX);
            buffer.writeScaledInt(heroY);
            buffer.writeScaledInt(targetX);
            buffer.writeScaledInt(targetY);
            buffer.writeString(text);
         }

         if(ConnectionThread.thirdEnabled) {
            buffer.writeHeader();
            ConnectionThread.send((byte)3, buffer);
         }

      }
   }

   /**
    * Objects with a positive lockCount have their speed zeroed instead of being reported.
    * Otherwise a type-16 packet carries the object id, its position plus the offset, and its world
    * name.
    */
   private static void sendSpritePosition(Button object, int offsetX, int offsetY) {
      if(object != null) {
         if(object.config != null && object.config.lockCount > 0) {
            object.setSpeedX(0.0F, false);
            object.setSpeedY(0.0F, false);
         } else {
            PackedBuffer buffer;
            (buffer = new PackedBuffer()).allocate(30);
            buffer.writeVarInt(16);
            buffer.writeVarInt(object.id);
            buffer.writeScaledInt((int)object.posX + offsetX);
            buffer.writeScaledInt((int)object.posY + offsetY);
            buffer.writeString(object.world.name);
            buffer.writeHeader();
            ConnectionThread.send((byte)1, buffer);
         }
      }
   }

   /**
    * Type-6 report of the hero's position and velocity (velocity times 100), followed by two zeros
    * and the tick count. This keeps the same seven-field layout as sendMessage type 6.
    */
   private static void sendPosition(byte channel) {
      Button hero;
      if((hero = getWorld("game").hero) != null) {
         PackedBuffer buffer;
         (buffer = new PackedBuffer()).allocate(50);
         // The offsets are multiplied by 0.0F, so they add nothing and x and y are the hero's
         // plain position.
         int x = hero.getX() + (int)(hero.offsetX * 0.0F);
         int y = hero.getY() + (int)(hero.offsetY * 0.0F);
         int velocityX = hero.getVelocityX() * 100;
         int velocityY = hero.getVelocityY() * 100;
         // On channel 3 the hero id goes first, followed by markPosition, as in sendMessage.
         if(channel == 3) {
            buffer.writeVarInt(hero.id);
            buffer.markPosition();
         }

         buffer.writeVarInt(6);
         buffer.writeScaledInt(x);
         buffer.writeScaledInt(y);
         buffer.writeScaledInt(velocityX);
         buffer.writeScaledInt(velocityY);
         buffer.writeScaledInt(0);
         buffer.writeScaledInt(0);
         buffer.writeVarInt(elapsedTicks());
         buffer.writeHeader();
         ConnectionThread.send(channel, buffer);
      }

   }

   private static void exitGame() {
      getWorld("game").ensureMainMenu();
      ensureMainMenu();
      clearFlag(stateInGame);
   }

   /**
    * The flags are single bits, so setting and clearing one bit leaves the others untouched.
    */
   public static void setFlag(int flag) {
      commandFlags |= flag;
   }

   public static void clearFlag(int flag) {
      commandFlags &= ~flag;
   }

   /**
    * Returns the masked bits rather than a boolean; callers test the result against 0.
    */
   public static int hasFlag(int flag) {
      return commandFlags & flag;
   }

   /**
    * Linear scan in the Hashtable's enumeration order; if several worlds share the code, whichever
    * comes first wins. Returns null when none matches.
    */
   public static World findWorldByCode(int code) {
      Enumeration elements = worlds.elements();

      World world;
      do {
         if(!elements.hasMoreElements()) {
            return null;
         }
      } while((world = (World)elements.nextElement()).worldDataId != code);

      return world;
   }

   /**
    * Runs once per frame from updateWorlds. It schedules the startup report, turns stateStart into
    * a loading scene, sends the report, shows the main menu once all worlds are done, sends the
    * login once the cipher key allows it, and pops the loading scene once a world is fully loaded.
    */
   private void updateFlags() {
      // The report is scheduled only after the logo finished and at least 500 ms have passed since
      // DeviceInfo.startTime; stateReportDue is cleared so this fires once.
      if(hasFlag(stateLogoDone) != 0 && System.currentTimeMillis() > DeviceInfo.startTime + 500L && hasFlag(stateReportDue) != 0) {
         if(pollFrame()) {
            setFlag(stateReport);
         }

         clearFlag(stateReportDue);
      }

      // Replaces the top scene with the loading scene and hands over to the login step below.
      if((commandFlags & stateStart) != 0) {
         activeScene = activeScene.unlink();
         activeScene = activeScene.push(getWorld("loading"));
         clearFlag(stateStart);
         setFlag(stateLoginDue);
      }

      // A frame that sends the report skips every later step; they resume on the next frame.
      if((commandFlags & stateReport) != 0) {
         clearFlag(stateReport);
         sendReport();
         setFlag(stateReportDone);
      } else {
         if(hasFlag(stateMainMenu) != 0) {
            boolean allDone = true;
            Enumeration elements = worlds.elements();

            while(elements.hasMoreElements()) {
               World world;
               // The main menu is pushed only when every world reports isDone and the mainmenu
               // world already has objects; caches are saved and stale objects purged first.
               if(!(world = (World)elements.nextElement()).isDone()) {
                  allDone = false;
                  break;
               }
            }

            if(getWorld("mainmenu") != null && getWorld("mainmenu").objects.size() == 0) {
               allDone = false;
            }

            if(allDone == true) {
               AssetManager.saveCaches(false);
               AssetManager.purgeStaleObjects();
               activeScene = activeScene.push(getWorld("mainmenu"));
               clearFlag(stateMainMenu);
            }
         }

         // Login waits until either no primary connection exists or its cipherKey has arrived
         // through command 9. It is sent only while neither stateConnect nor stateAwaitingKey is
         // set, and stateLoginSent stays until handleAuth clears it.
         if(ConnectionThread.primaryConn == null || ConnectionThread.primaryConn.cipherKey != null) {
            if((commandFlags & stateLoginDue) != 0 && (commandFlags & stateConnect) == 0 && (commandFlags & stateAwaitingKey) == 0) {
               clearFlag(stateLoginDue);
               sendPacket((byte)1, 1, 0, null);
               setFlag(stateLoginSent);
            }

            // Loading ends only when the asset queue is empty, no world has pending objects, at
            // least one object exists, every object has become active, and the server has sent a
            // non-zero status (stateWorldSent).
            if((commandFlags & stateWait) != 0 && AssetManager.isQueueEmpty()) {
               int objectCount = totalObjects();
               int spriteCount = totalSprites();
               if(pendingObjects() == 0 && objectCount > 0 && objectCount == spriteCount) {
                  if(hasFlag(stateWorldSent) != 0) {
                     AssetManager.saveCaches(false);
                     AssetManager.purgeStaleObjects();
                     sendPacket((byte)1, 14, 1, null);
                     // If the top scene is of kind 1 it is popped as well, then the scene beneath
                     // (normally loading) is popped; the server is told status 1 beforehand.
                     if(activeScene.getSceneKind() == 1) {
                        activeScene = activeScene.unlink();
                     }

                     activeScene = activeScene.unlink();
                     clearFlag(stateWait);
                     clearFlag(stateWorldSent);
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Handles text commands carried by command 8. Prefixes are tested in order, so a longer word
    * that starts with an earlier prefix takes that earlier branch.
    */
   private static void parseCommand(String command) {
      if(command.startsWith("set")) {
         // "set <id> <props...>": the part after "set " is split on spaces and properties from
         // index 1 are applied to that object in the active world.
         String arguments = command.substring(4);
         String[] parts = StringUtils.split(arguments, " ");
         int id = StringUtils.parseInt(parts[0]);
         Button object = getWorld(activeWorldName).getById(id);
         if(object != null) {
            object.applyProperties(parts, 1);
         }

      } else {
         if(command.startsWith("stat")) {
            String mode = command.substring(5);
            if(mode.equals("on")) {
               statsEnabled = true;
            } else if(mode.equals("off")) {
               statsEnabled = false;
            } else if(mode.equals("get")) {
               boolean wasEnabled = statsEnabled;
               nextStatTime = 0L;
               statsEnabled = true;
               sendStats();
               statsEnabled = wasEnabled;
            }
         } else if(command.startsWith("show")) {
            // "show <url>" clears input state in the active and game worlds, then stores the URL
            // for the primary message box.
            String url = command.substring(5);
            World world = getWorld(activeWorldName);
            world.resetInput();
            if(getWorld("game") != null) {
               getWorld("game").resetInput();
            }

            MessageBox.primary.pendingUrl = url;
         } else if(command.startsWith("hide")) {
            if(activeScene == MessageBox.primary) {
               MessageBox.hide();
            }
         } else if(command.startsWith("connect")) {
            System.out.println("Parse connect cmd " + command);
         } else if(command.startsWith("removable")) {
            // substring(10) skips "removable" and one space.
            DeviceInfo.removable = StringUtils.parseInt(command.substring(10));
         } else if(!command.startsWith("ga") && !command.startsWith("gastart") && !command.startsWith("gastop")) {
            if(command.startsWith("script")) {
               World world = getWorld(activeWorldName);
               if(world != null) {
                  world.handleCommand(command.substring(7));
               }

            } else {
               String[] parts;
               if(command.startsWith("snd") && (parts = StringUtils.split(command, " ")).length > 3) {
                  parts[1].equals("play");
               }
            }
         } else {
            AnalyticsTracker.handleCommand(command);
         }
      }
   }

   /**
    * Sums getObjectCount over all worlds; updateFlags compares it with totalSprites to decide
    * whether loading is complete.
    */
   public static int totalObjects() {
      int total = 0;
      Enumeration elements = worlds.elements();

      while(elements.hasMoreElements()) {
         World world = (World)elements.nextElement();
         total += world.getObjectCount();
      }

      return total;
   }

   public static int totalSprites() {
      int total = 0;
      Enumeration elements = worlds.elements();

      while(elements.hasMoreElements()) {
         World world = (World)elements.nextElement();
         total += world.getActiveCount();
      }

      return total;
   }

   /**
    * Stops at the first positive running total, since updateFlags only checks whether the result
    * is zero.
    */
   private static int pendingObjects() {
      Enumeration elements = worlds.elements();
      int total = 0;

      while(elements.hasMoreElements()) {
         if((total += ((World)elements.nextElement()).pendingObjects()) > 0) {
            return total;
         }
      }

      return total;
   }

   /**
    * The SMS work runs on its own QueueWorker thread, with the document attached.
    */
   private static void queueTask(String number, String text, Document document) {
      QueueWorker worker;
      (worker = new QueueWorker(number, text)).document = document;
      worker.start();
   }

   /**
    * Sets the load percentage to 0; the static initialiser starts it at -1.
    */
   private static void resetLoadPercent() {
      loadPercent = 0;
      DeviceInfo.refresh();
   }

   /**
    * Producer side, callable from network threads. When all 1200 slots are full, the buffer is
    * dropped without an error. The return value is the number of free slots: with 1199 queued, one
    * more call stores the buffer and returns 0, and the call after that drops its buffer and also
    * returns 0.
    */
   public static int enqueue(PackedBuffer buffer) {
      synchronized(commandQueue) {
         if(queueCount < commandQueue.length) {
            commandQueue[queueWrite % commandQueue.length] = buffer;
            ++queueWrite;
            ++queueCount;
         }
      }

      return commandQueue.length - queueCount;
   }

   /**
    * Keeps running commands while each returns a positive number, so a command value of 0, an
    * empty queue (-1) or a negative command ends the drain. Because the call comes before the
    * limit test, a limit of 100 allows up to 101 commands.
    */
   private static void drainQueue(int limit) {
      while(dequeueAndRun() > 0 && limit > 0) {
         --limit;
      }

   }

   private static int dequeueAndRun() {
      PackedBuffer buffer = null;
      // The count is tested outside the lock; inside it, the slot read and the decrement are
      // guarded against a concurrent enqueue.
      if(queueCount > 0) {
         synchronized(commandQueue) {
            buffer = commandQueue[queueRead++ % commandQueue.length];
            --queueCount;
         }
      }

      if(buffer == null) {
         return -1;
      } else {
         ++commandsRun;
         // xorBuffer is applied before the command number is read. A negative command is xor-ed
         // again and dumped, then still reaches the default branch, and its negative return value
         // stops drainQueue.
         buffer.xorBuffer();
         int command;
         if((command = buffer.readVarInt()) < 0) {
            buffer.xorBuffer();
            buffer.dumpBytes();
         }

         switch(command) {
         case 2:
            handleAuth(buffer);
            break;
         case 3:
            handleCreate(buffer);
            break;
         case 4:
            handleMove(buffer);
            break;
         case 5:
            handleClear(buffer);
            break;
         case 8:
            handleSay(buffer);
            break;
         case 9:
            // Cipher key: a count followed by that many varints, each truncated to one byte;
            // reading stops early if the buffer runs out.
            int length = buffer.readVarInt();
            ByteArrayOutputStream keyStream = new ByteArrayOutputStream();

            for(int i = 0; i < length && buffer.hasMore(); ++i) {
               keyStream.write((byte)buffer.readVarInt());
            }

            byte[] key = keyStream.toByteArray();
            // Storing the key on the packet's connection and clearing stateAwaitingKey is what
            // lets updateFlags send the login when this is the primary connection.
            clearFlag(stateAwaitingKey);
            ConnectionThread.getConnection(buffer.channel).cipherKey = key;
            break;
         case 12:
            // A prompt is accepted only while none is pending; its id and two strings are read and
            // then shown with result code 13.
            if(promptId == -1) {
               promptId = buffer.readVarInt();
               MessageBox.showPrompt(buffer.readCString(), buffer.readCString(), 13);
            }
            // falls through to the shake handler
         case 23:
            handleShake(buffer);
            break;
         case 14:
            handleStatus(buffer);
            break;
         case 18:
            handlePing(buffer);
            break;
         case 20:
            handleLink(buffer);
            break;
         case 21:
            handleSprite(buffer);
            break;
         case 22:
            handleState(buffer);
            break;
         case 24:
            handleWorldName(buffer);
            break;
         case 25:
            handleShowWorld(buffer);
            break;
         case 26:
            handleCloseWorld(buffer);
            break;
         case 27:
            handleCamera(buffer);
            break;
         case 28:
            handleVisibility(buffer);
            break;
         case 29:
            handleChatBody(buffer);
            break;
         default:
            handleUnknown(command, buffer);
            break;
         }

         return command;
      }
   }

   /**
    * Mode 1 reads a frame count and four ranges for random shaking. Any other mode reads up to
    * frameCount triples of delay, step and duration, stopping early if the buffer runs out.
    */
   private static void handleShake(PackedBuffer buffer) {
      animMode = buffer.readVarInt();
      if(animMode == 1) {
         animFrameCount = buffer.readVarInt();
         animRangeX = buffer.readVarInt();
         animRangeY = buffer.readVarInt();
         animRangeZ = buffer.readVarInt();
         animRangeW = buffer.readVarInt();
      } else {
         int frameCount = buffer.readVarInt();
         Vector frames = new Vector();

         for(int i = 0; i < frameCount && buffer.hasMore(); ++i) {
            frames.addElement(new int[]{buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt()});
         }

         animFrameCount = frames.size();
         animDelays = new int[animFrameCount];
         animSteps = new int[animFrameCount];
         animTimes = new long[animFrameCount];
         long elapsed = 0L;

         // Deadlines are absolute and cumulative: durations 100 and 200 received at time T give
         // deadlines T+100 and T+300.
         for(int i = 0; i < animFrameCount; ++i) {
            int[] frame = (int[])frames.elementAt(i);
            animDelays[i] = frame[0];
            animSteps[i] = frame[1];
            long duration = (long)frame[2];
            animTimes[i] = System.currentTimeMillis() + elapsed + duration;
            elapsed += duration;
         }
      }

      resetAnim();
   }

   /**
    * Sender and message go to the active world's chat overlay, and are dropped if there is none.
    */
   private static void handleChatBody(PackedBuffer buffer) {
      String sender = buffer.readCString();
      String message = buffer.readCString();
      World world;
      if((world = getWorld(activeWorldName)) != null && world.overlay != null) {
         world.overlay.handleIncoming(sender, message);
      }

   }

   /**
    * The object's visibility is true only when the next value equals 1.
    */
   private static void handleVisibility(PackedBuffer buffer) {
      int id = buffer.readVarInt();
      Button object;
      if((object = getWorld(activeWorldName).getById(id)) != null) {
         object.setVisible(buffer.readVarInt() == 1);
      }

   }

   /**
    * Only acts when the active world has a hero. Mode 0 consumes one unused value, mode 1 locks
    * the camera and mode 2 unlocks it.
    */
   private static void handleCamera(PackedBuffer buffer) {
      int mode = buffer.readVarInt();
      Button hero;
      if((hero = getWorld(activeWorldName).hero) != null) {
         if(mode == 0) {
            buffer.readVarInt();
         }

         if(mode == 1) {
            Camera.lock();
         }

         if(mode == 2) {
            Camera.unlock();
         }
      }

   }

   private static void resetAnim() {
      animFrame = 0;
      stepAnim();
   }

   /**
    * In mode 1 the offset is random() % (2*range) - range; with range 5 and random() returning 13
    * this is 13 % 10 - 5 = -2. The next step comes after animRangeZ ms plus jitter of similar form
    * in animRangeW.
    */
   private static void stepAnim() {
      if(animMode == 1) {
         animOffsetX = StringUtils.random() % (animRangeX * 2) - animRangeX;
         animOffsetY = StringUtils.random() % (animRangeY * 2) - animRangeY;
         animNextTime = System.currentTimeMillis() + (long)animRangeZ + (long)(StringUtils.random() % (animRangeW * 2) - animRangeW);
      }

      // When the frame index reaches the count, animFrameCount drops to 0.
      ++animFrame;
      if(animFrame >= animFrameCount) {
         animFrameCount = 0;
      }

   }

   /**
    * Mode 1 steps on its random timer; other modes step when the current keyframe's absolute
    * deadline in animTimes has passed.
    */
   public static void updateAnim() {
      if(animMode == 1) {
         if(System.currentTimeMillis() > animNextTime) {
            stepAnim();
         }
      } else if(System.currentTimeMillis() > animTimes[animFrame]) {
         stepAnim();
      }

   }

   /**
    * Text beginning "cmd_action_menu" (15 characters) applies what follows the separator character
    * to the active world's commands, with 10 as the second argument; exactly 15 characters do
    * nothing. Any other text goes to parseCommand.
    */
   private static void handleSay(PackedBuffer buffer) {
      String text = buffer.readCString();
      System.out.println("Say = " + text);
      if(text.startsWith("cmd_action_menu")) {
         if(text.length() > 15) {
            getWorld(activeWorldName).applyCommands(text.substring(16), 10);
         }

      } else {
         parseCommand(text);
      }
   }

   private static void handleStatus(PackedBuffer buffer) {
      int status = buffer.readVarInt();
      System.out.println("Set status " + status + " - get from server");
      // Status 0 starts waiting for a world: stateWait is set, the time is noted, loading is
      // pushed unless already on top, and the percent resets to 0.
      if(status == 0) {
         setFlag(stateWait);
         lastSetStatusTime = System.currentTimeMillis();
         if(activeScene != getWorld("loading")) {
            activeScene = activeScene.push(getWorld("loading"));
         }

         resetLoadPercent();
      } else {
         getWorld("game").getObjectCount();
         // A non-zero status also sets stateWorldSent, which is the last condition updateFlags
         // needs before leaving the loading scene.
         setFlag(stateWait);
         setFlag(stateWorldSent);
         if(activeScene != getWorld("loading")) {
            activeScene = activeScene.push(getWorld("loading"));
         }
      }

   }

   /**
    * Reads the id and time first; the six position and speed fields are read and applied only when
    * the object exists and acceptsMove(time) is true, and otherwise stay unread.
    */
   private static void handleMove(PackedBuffer buffer) {
      int id = buffer.readVarInt();
      Button object = getWorld(activeWorldName).getById(id);
      int time = buffer.readVarInt();
      if(StringUtils.debug && id < 100) {
         sendHistory("MOVE OBJECT " + id + " time = " + time + " chan_type = " + buffer.channel);
      }

      if(object != null && object.acceptsMove(time)) {
         int x = buffer.readScaledInt();
         int y = buffer.readScaledInt();
         int targetX = buffer.readScaledInt();
         int targetY = buffer.readScaledInt();
         int speedX = buffer.readScaledInt();
         int speedY = buffer.readScaledInt();
         object.moveTo(x, y, targetX, targetY);
         // A speed of 16777215 leaves that axis's current speed unchanged.
         if(speedX != 16777215) {
            object.setSpeedX(speedX, false);
         }

         if(speedY != 16777215) {
            object.setSpeedY(speedY, false);
         }

      }
   }

   /**
    * The child is placed at the parent's position plus the offset, then attached. A trailing
    * value, if present, is passed to attachTo; otherwise 0 is passed. A missing parent is still
    * passed to attachTo as null.
    */
   private static void handleLink(PackedBuffer buffer) {
      int id = buffer.readVarInt();
      int parentId = buffer.readVarInt();
      int offsetX = buffer.readScaledInt();
      int offsetY = buffer.readScaledInt();
      Button object = getWorld(activeWorldName).getById(id);
      Button parent = getWorld(activeWorldName).getById(parentId);
      if(object != null) {
         if(parent != null) {
            object.setPosition(parent.getX() + offsetX, parent.getY() + offsetY);
         }

         if(buffer.hasMore()) {
            object.attachTo(parent, offsetX, offsetY, buffer.readVarInt());
         } else {
            object.attachTo(parent, offsetX, offsetY, 0);
         }

      }
   }

   /**
    * Mode 0 sets an object's main graphic. Kind 10 stores the text as the object's command, and
    * kind 20 ("type x y value") creates and attaches a drag object with id 18000. Any other kind
    * replaces all existing sprites with one new sprite.
    */
   private static void handleSprite(PackedBuffer buffer) {
      int id = buffer.readVarInt();
      int mode = buffer.readVarInt();
      if(mode == 0) {
         String text = buffer.readCString();
         int animId = buffer.readVarInt();
         int x = buffer.readScaledInt();
         int y = buffer.readScaledInt();
         int kind = buffer.readVarInt();
         Button object = getWorld(activeWorldName).getById(id);
         if(kind == 10) {
            if(object != null) {
               object.command = text;
            }

            return;
         }

         if(kind == 20) {
            String[] parts;
            if(object != null && (parts = StringUtils.split(text, " ")).length == 4) {
               int attachedType = StringUtils.parseInt(parts[0]);
               int attachX = StringUtils.parseInt(parts[1]);
               int attachY = StringUtils.parseInt(parts[2]);
               int attachValue = StringUtils.parseInt(parts[3]);
               Button attached = createObject(object.world, 18000, attachedType, object.getX(), object.getY(), 0);
               object.attachTo(attached, attachX, attachY, 0);
               object.world.dragTarget = attached;
               object.world.dragId = attachValue;
            }
            return;
         }

         if(object != null) {
            object.clearSprites();
            int layer = object.getLayer();
            // An optional trailing value overrides the object's own layer.
            if(buffer.hasMore()) {
               layer = buffer.readVarInt();
            }

            Sprite sprite;
            (sprite = new Sprite(-1)).init(text, x, y, kind);
            sprite.animId = animId;
            sprite.layer = layer;
            sprite.order = object.order;
            object.addSprite(sprite);
            // Text containing '%' is also kept as the object's template.
            if(text.indexOf("%") >= 0) {
               object.template = text;
            }
         }
      } else if(mode == 1) {
         // Mode 1 adds a coloured text sprite without clearing existing sprites. A negative layer
         // falls back to the object's layer, and the colour parts arrive in the order blue, green,
         // red.
         Button object;
         if((object = getWorld(activeWorldName).getById(id)) != null) {
            String text = buffer.readCString();
            int x = buffer.readScaledInt();
            int y = buffer.readScaledInt();
            int alignment = StringUtils.toAlignment(buffer.readVarInt());
            int order = buffer.readVarInt();
            int layer;
            if((layer = buffer.readVarInt()) < 0) {
               layer = object.getLayer();
            }

            int blue = StringUtils.toBlue(buffer.readVarInt());
            int green = StringUtils.toGreen(buffer.readVarInt());
            int red = StringUtils.toRed(buffer.readVarInt());
            Sprite sprite;
            (sprite = new Sprite(-1)).init(text, x, y, alignment);
            sprite.order = order;
            if(buffer.hasMore()) {
               sprite.setTimer(buffer.readVarInt());
            }

            sprite.setColor(red, green, blue);
            sprite.layer = layer;
            object.addSprite(sprite);
         }
      } else {
         Button object;
         // Mode 2 only consumes one string.
         if(mode == 2 && (object = getWorld(activeWorldName).getById(id)) != null) {
            buffer.readCString();
         }
      }
   }

   /**
    * Looks the object up in the "game" world, not in the active world.
    */
   private static void handleState(PackedBuffer buffer) {
      int id = buffer.readVarInt();
      int state = buffer.readVarInt();
      Button object;
      if((object = getWorld("game").getById(id)) != null) {
         object.setState(state);
      }

   }

   /**
    * Any reply clears stateLoginSent. A negative player id means failure: two values are skipped,
    * the error text is read, the main menu and an error box are inserted next to the current
    * scene, and the current scene is popped.
    */
   private static void handleAuth(PackedBuffer buffer) {
      clearFlag(stateLoginSent);
      int playerId;
      if((playerId = buffer.readVarInt()) < 0) {
         buffer.readVarInt();
         buffer.readVarInt();
         String error = buffer.readCString();
         System.out.println("ERROR ON AUTH" + error);
         activeScene.insertAfter(getWorld("mainmenu"));
         activeScene.insertAfter(MessageBox.create(error, true));
         activeScene = activeScene.unlink();
      } else {
         // On success the player id is stored. The next two values place the hero, or set the view
         // offset when there is no hero; Java evaluates the arguments left to right, so x is read
         // before y.
         getWorld(activeWorldName).setCurrentId(playerId);
         Button hero;
         if((hero = getWorld(activeWorldName).hero) != null) {
            hero.setPosition(buffer.readScaledInt(), buffer.readScaledInt());
         } else {
            getWorld(activeWorldName).setViewOffset(buffer.readScaledInt(), buffer.readScaledInt());
         }

         // The game world is linked in only if the stack does not already contain it; then the
         // main menu world is reset, and the session id is stored in the account and the asset
         // manager.
         if(activeScene.contains(getWorld("game")) == null) {
            activeScene.insertAfter(getWorld("game"));
         }

         getWorld("mainmenu").ensureMainMenu();
         String sessionId = buffer.readCString();
         account.setSession(sessionId);
         AssetManager.setSessionId(sessionId);
         setFlag(stateInGame);
      }

   }

   /**
    * Later packets that use activeWorldName are resolved against this name.
    */
   private static void handleWorldName(PackedBuffer buffer) {
      activeWorldName = buffer.readCString();
   }

   /**
    * onShow always runs, but the world is pushed only when loading is not the top scene, so during
    * loading it stays prepared beneath until updateFlags pops loading.
    */
   private static void handleShowWorld(PackedBuffer buffer) {
      String worldName;
      World world = getWorld(worldName = buffer.readCString());
      System.out.println("cmd show world " + worldName + " +> " + world);
      if(world != null) {
         world.onShow();
         if(activeScene != getWorld("loading")) {
            activeScene = activeScene.push(world);
            System.out.println("SET ACTIVE WORLD = " + worldName);
         }
      }

   }

   /**
    * Closes the world only when it is the top scene; otherwise the command has no effect.
    */
   private static void handleCloseWorld(PackedBuffer buffer) {
      String worldName = buffer.readCString();
      System.out.println("cmd close world " + worldName);
      World world;
      if((world = getWorld(worldName)) != null && activeScene == world) {
         activeScene = world.unlink();
      }

   }

   /**
    * Ids below playerIdLimit carry a player mode and an ignored value; other ids carry two speeds.
    * All fields are read even when typeId is 0 and nothing is created.
    */
   private static void handleCreate(PackedBuffer buffer) {
      int id = buffer.readVarInt();
      int typeId = buffer.readVarInt();
      int x = buffer.readScaledInt();
      int y = buffer.readScaledInt();
      int scaleX = buffer.readScaledInt();
      int scaleY = buffer.readScaledInt();
      int speedX = 0;
      int speedY = 0;
      int playerMode = -1;
      if(id < StringUtils.playerIdLimit) {
         playerMode = buffer.readVarInt();
         buffer.readVarInt();
      } else {
         speedX = buffer.readScaledInt();
         speedY = buffer.readScaledInt();
      }

      buffer.readVarInt();
      int param = buffer.readVarInt();
      if(typeId != 0) {
         String worldName = "game";
         if(activeWorldName != null) {
            worldName = activeWorldName;
         }

         getOrCreateWorld(worldName, true);
         // An existing object with the same id is removed first, because createObject(String, ...)
         // would otherwise return the old object unchanged.
         if(getWorld(worldName).getById(id) != null) {
            getWorld(worldName).removeById(id);
         }

         Button object;
         // This overload takes typeId before id, unlike the World overload. Scales arrive in
         // percent, so 150 becomes 1.5.
         if((object = createObject(worldName, typeId, id, x, y, param)) != null) {
            object.setScale((double)scaleX / 100, (double)scaleY / 100);
            object.setSpeedX(speedX, false);
            object.setSpeedY(speedY, false);
         }

         if(id < StringUtils.playerIdLimit) {
            object.initPlayer(playerMode, x, y);
            object.setViewport(GameCanvas.width, GameCanvas.height);
         }

      }
   }

   /**
    * Answers a ping on the same channel with the ping id and the current tick count; the second
    * value is ignored.
    */
   private static void handlePing(PackedBuffer buffer) {
      int pingId = buffer.readVarInt();
      buffer.readVarInt();
      sendPacket(buffer.channel, 18, pingId, null);
   }

   private static void handleClear(PackedBuffer buffer) {
      int id = buffer.readVarInt();
      if(getWorld(activeWorldName) != null) {
         getWorld(activeWorldName).removeById(id);
      }

   }

   private static void handleUnknown(int command, PackedBuffer buffer) {
      switch(command) {
      // Command 19 is consumed (four values) without any effect.
      case 19:
         buffer.readVarInt();
         buffer.readVarInt();
         buffer.readVarInt();
         buffer.readVarInt();
         break;
      default:
         System.out.println("ERROR - UNKNOWN COMMAND " + command);
      }

   }

   /**
    * Argument order is id then typeId. The new object gets its world, param and position, and is
    * registered in that world.
    */
   public static Button createObject(World world, int id, int typeId, int x, int y, int param) {
      Button object;
      (object = new Button()).id = id;
      object.typeId = typeId;
      object.world = world;
      object.param = param;
      object.setPosition(x, y);
      world.registerObject(object);
      return object;
   }

   /**
    * Argument order is typeId then id. A missing world is created on demand, and an object with
    * the same id already present is returned as it is, ignoring the new type, position and param.
    */
   public static Button createObject(String worldName, int typeId, int id, int x, int y, int param) {
      World world;
      if((world = getWorld(worldName)) == null) {
         world = new World(worldName);
         worlds.put(worldName, world);
      }

      Button existing;
      if((existing = world.getById(id)) != null) {
         return existing;
      } else {
         return createObject(world, id, typeId, x, y, param);
      }
   }

   /**
    * Does nothing unless logging is enabled. While the player id is below 1000, lines are only
    * queued. Afterwards a line is sent as a type-8 packet when a connection exists, and each call
    * then sends one queued line with a "history:" prefix, recursively, so the whole backlog goes
    * out at once with recursion as deep as its length.
    */
   public static void sendHistory(String message) {
      if(StringUtils.logEnabled) {
         if(World.getCurrentId() < 1000) {
            pendingLogs.addElement(message);
            return;
         }

         if(DeviceInfo.connection != null) {
            PackedBuffer buffer;
            (buffer = new PackedBuffer()).allocate(50 + message.length());
            buffer.writeVarInt(8);
            buffer.writeString(message);
            buffer.writeHeader();
            ConnectionThread.send((byte)1, buffer);
         }

         if(pendingLogs.size() > 0) {
            String queued = (String)pendingLogs.elementAt(0);
            pendingLogs.removeElementAt(0);
            sendHistory("history:" + queued);
         }
      }

   }

   /**
    * Sends at most one report every 15 s, and only while enabled with a connection present. The
    * report is newline-separated key=value text beginning with "stat", sent as type 8 like log
    * lines; free memory is given in KB.
    */
   public static void sendStats() {
      if(DeviceInfo.connection != null) {
         if(!statsEnabled) {
            return;
         }

         if(System.currentTimeMillis() < nextStatTime) {
            return;
         }

         nextStatTime = System.currentTimeMillis() + 15000L;
         PackedBuffer buffer = new PackedBuffer();
         String stats = "stat\n";
         stats = stats + "fps=" + DeviceInfo.fps + "\n";
         stats = stats + "ip=" + StringUtils.ipAddress + "\n";
         int objectCount = 0;
         if(getWorld("game") != null) {
            objectCount = getWorld("game").getObjectCount();
         }

         stats = stats + "obj_n=" + objectCount + "\n";
         stats = stats + "free_mem=" + Runtime.getRuntime().freeMemory() / 1024L + "\n";
         String platform = System.getProperty("microedition.platform");
         stats = stats + "platform=" + platform + "\n";
         String value;
         String cellId;
         // Platforms whose name contains "Nokia" or "NOKIA" use Nokia property names, with a
         // generic "cellid" property tried first; all others use Sony Ericsson property names.
         // Missing properties appear as "null".
         if(platform.indexOf("Nokia") != -1 || platform.indexOf("NOKIA") != -1) {
            if((cellId = System.getProperty("cellid")) == null || cellId.equals("")) {
               cellId = System.getProperty("com.nokia.mid.cellid");
            }

            stats = stats + "cellid=" + cellId + "\n";
            value = System.getProperty("com.nokia.mid.networkid");
            stats = stats + "mnc=" + value + "\n";
            value = System.getProperty("com.nokia.mid.countrycode");
            stats = stats + "mcc=" + value + "\n";
         } else {
            cellId = System.getProperty("com.sonyericsson.net.cellid");
            stats = stats + "cellid=" + cellId + "\n";
            value = System.getProperty("com.sonyericsson.net.mcc");
            stats = stats + "mcc=" + value + "\n";
            value = System.getProperty("com.sonyericsson.net.mnc");
            stats = stats + "mnc=" + value + "\n";
            value = System.getProperty("com.sonyericsson.net.lac");
            stats = stats + "lac=" + value + "\n";
         }

         buffer.allocate(20 + stats.length());
         buffer.writeVarInt(8);
         buffer.writeString(stats);
         buffer.writeHeader();
         ConnectionThread.send((byte)1, buffer);
         ++statsSent;
      }

   }

   /**
    * Tries the property names in order and caches the first non-null value. When none is found,
    * nothing is cached, every call repeats the lookup, and the result is "".
    */
   private static String readImei() {
      if(imei == null) {
         String[] keys;
         int count = (keys = new String[]{"IMEI", "phone.imei", "com.nokia.IMEI", "com.sonyericsson.imei", "com.motorola.IMEI", "com.samsung.imei", "com.siemens.imei"}).length;

         for(int i = 0; i < count; ++i) {
            String property;
            if((property = System.getProperty(keys[i])) != null) {
               imei = property;
               return imei;
            }
         }
      }

      return imei == null ? "" : imei;
   }

   /**
    * Sends chat (type 10) or a prompt answer (type 13, with the current promptId) as UTF-8 through
    * sendNow; other types send a buffer with only its header.
    */
   private static void sendRaw(byte channel, int type, String text) {
      PackedBuffer buffer;
      (buffer = new PackedBuffer()).initDefault();
      switch(type) {
      case 10:
         buffer.writeVarInt(10);
         buffer.writeUtf8(text);
         break;
      case 13:
         buffer.writeVarInt(13);
         buffer.writeVarInt(promptId);
         buffer.writeUtf8(text);
      }

      buffer.writeHeader();
      ConnectionThread.sendNow(channel, buffer);
   }

   /**
    * Type 7 action carrying the hero position and the offset from hero to target. If the player id
    * is not above 0, a buffer with only its header is still sent; nothing is sent without a hero.
    */
   public static void sendSprite(int action, Button target) {
      PackedBuffer buffer;
      (buffer = new PackedBuffer()).initDefault();
      Button hero;
      if((hero = getWorld("game").hero) != null) {
         int heroX = hero.getX();
         int heroY = hero.getY();
         int deltaX = target.getX() - heroX;
         int deltaY = target.getY() - heroY;
         if(World.getCurrentId() > 0) {
            buffer.writeVarInt(7);
            buffer.writeVarInt(action);
            buffer.writeScaledInt(hero.getX());
            buffer.writeScaledInt(hero.getY());
            buffer.writeScaledInt(deltaX);
            buffer.writeScaledInt(deltaY);
            buffer.writeString("");
         }

         buffer.writeHeader();
         ConnectionThread.send((byte)1, buffer);
      }
   }

   /**
    * Types 1, 14 and 17, and any unknown type, end at the final sendNow; types 7, 15 and 18 call
    * send and return early.
    */
   public static void sendPacket(byte channel, int type, int param, String text) {
      PackedBuffer buffer;
      (buffer = new PackedBuffer()).initDefault();
      switch(type) {
      case 1:
         // The login packet carries user id, password, screen width, height and depth, language,
         // device id and platform name.
         buffer.writeVarInt(1);
         buffer.writeVarInt(account.userId);
         buffer.writeUtf8(account.getPassword());
         buffer.writeScaledInt(GameCanvas.width);
         buffer.writeScaledInt(GameCanvas.height);
         buffer.writeScaledInt(GameCanvas.screenDepth);
         buffer.writeString(DeviceInfo.language);
         buffer.writeString(readImei());
         buffer.writeString(System.getProperty("microedition.platform"));
         System.out.println("Send AUTH id=" + account.userId);
         break;
      case 7: {
         Button hero = getWorld("game").hero;
         int heroX = 0;
         int heroY = 0;
         int targetX = 0;
         int targetY = 0;
         if(hero != null) {
            heroX = hero.getX();
            heroY = hero.getY();
            targetX = Camera.getTargetX();
            targetY = Camera.getTargetY();
         }

         if(World.getCurrentId() > 0) {
            buffer.writeVarInt(7);
            buffer.writeVarInt(param);
            buffer.writeScaledInt(heroX);
            buffer.writeScaledInt(heroY);
            System.out.println("Fire to " + targetX + " " + targetY + " param = " + param);
            buffer.writeScaledInt(targetX);
            buffer.writeScaledInt(targetY);
            buffer.writeString(text);
         }

         buffer.writeHeader();
         ConnectionThread.send(channel, buffer);
         return;
      }
      case 14:
         System.out.println("Set status " + param + " - i`m send");
         buffer.writeVarInt(14);
         buffer.writeVarInt(param);
         break;
      case 15:
         buffer.writeVarInt(15);
         // param packs group*2048 + frame: sendAnim(3, 5) gives 6149, which splits back into 3 and
         // 5, so frame must stay below 2048.
         buffer.writeVarInt(param / 2048);
         buffer.writeVarInt(param % 2048);
         buffer.writeHeader();
         ConnectionThread.send(channel, buffer);
         return;
      case 17:
         buffer.writeVarInt(17);
         buffer.writeVarInt(GameCanvas.width);
         buffer.writeVarInt(GameCanvas.height);
         break;
      case 18:
         // On channel 3 the reply carries the player id before markPosition, as sendMessage does.
         if(channel == 3) {
            buffer.writeVarInt(World.getCurrentId());
            buffer.markPosition();
            buffer.writeVarInt(18);
            buffer.writeVarInt(param);
            buffer.writeVarInt(elapsedTicks());
            buffer.writeHeader();
            ConnectionThread.send(channel, buffer);
            return;
         }

         buffer.writeVarInt(18);
         buffer.writeVarInt(param);
         buffer.writeVarInt(elapsedTicks());
         buffer.writeHeader();
         ConnectionThread.send(channel, buffer);
         return;
      }

      buffer.writeHeader();
      ConnectionThread.sendNow(channel, buffer);
   }

   // Announces the channel-3 connection to the server with a first ping answer
   public static void connectThird() {
      sendPacket((byte)3, 18, 0, null);
   }

   /**
    * Packs both numbers into one parameter for type 15; see the split in sendPacket.
    */
   public static void sendAnim(int group, int frame) {
      sendPacket((byte)1, 15, group * 2048 + frame, null);
   }

   /**
    * While the object stands still, stale objects are purged every 5 s and its position is resent
    * every 10 s as a keep-alive; any movement resets both timers.
    */
   public static void updateSend(Button object) {
      if(object != null) {
         if(object.getVelocityX() == 0 && object.getVelocityY() == 0) {
            if(idleStartTime == 0L) {
               idleStartTime = System.currentTimeMillis();
            }

            if(System.currentTimeMillis() > idleStartTime + 5000L) {
               AssetManager.purgeStaleObjects();
               idleStartTime = 0L;
            }

            if(System.currentTimeMillis() > nextIdleTime) {
               sendPosition((byte)1);
               nextIdleTime = System.currentTimeMillis() + 10000L;
            }
         } else {
            nextIdleTime = 0L;
            idleStartTime = 0L;
         }

         // A changed position goes out on channel 1 at most every 500 ms and on channel 3, when
         // enabled, at most every 200 ms. The last position is stored only when a deadline passed,
         // so a skipped change is retried on the next call.
         if(object.getX() != lastSpriteX || object.getY() != lastSpriteY) {
            boolean sent = false;
            if(System.currentTimeMillis() > nextPosTime) {
               sendPosition((byte)1);
               nextPosTime = System.currentTimeMillis() + 500L;
               sent = true;
            }

            if(System.currentTimeMillis() > nextTouchTime) {
               if(ConnectionThread.thirdEnabled) {
                  sendPosition((byte)3);
               }

               nextTouchTime = System.currentTimeMillis() + 200L;
               sent = true;
            }

            if(sent == true) {
               lastSpriteX = object.getX();
               lastSpriteY = object.getY();
            }
         }
      }

   }

   public static void setLoadingShown(boolean visible) {
      loadingShown = visible;
   }

   /**
    * Updates the loading animation and draws it centred over other scenes, but never while loading
    * is on top or directly beneath the top. It is drawn when the primary box is busy or
    * loadingShown is set.
    */
   public static void paint(Graphics graphics) {
      boolean drawn = false;
      if(loadingAnimation != null) {
         loadingAnimation.update();
         if(activeScene.name.equals("loading")) {
            return;
         }

         if(activeScene.next != null && activeScene.next.name.equals("loading")) {
            return;
         }

         if(loadingAnimation.shown) {
            if(MessageBox.primary.busy == 1) {
               loadingAnimation.setPosition(GameCanvas.width / 2, GameCanvas.height / 2);
               loadingAnimation.paint(graphics);
               drawn = true;
            } else if(loadingShown) {
               loadingAnimation.setPosition(GameCanvas.width / 2, GameCanvas.height / 2);
               loadingAnimation.paint(graphics);
               drawn = true;
            }

            // Times how long the overlay stays visible. When it stops being drawn after more than
            // overlayTimeout ms, caches are saved with true.
            if(drawn == true) {
               if(drawState == 0) {
                  drawStartTime = System.currentTimeMillis();
                  drawState = 1;
               }
            } else if(drawState > 0) {
               if(StringUtils.overlayTimeout > 0 && System.currentTimeMillis() > drawStartTime + (long)StringUtils.overlayTimeout) {
                  AssetManager.saveCaches(true);
               }

               drawState = 0;
            }
         }
      }

   }

   static {
      activeWorldName = "game";
      loadPercent = -1;
      progressObject = null;
      loadingAnimType = -1;
      loadingAnimation = null;
      loadingShown = false;
      promptId = -1;
      loadingBarStep = 0;
      loadingBarSteps = 5;
      actionNames = new String[]{"OnSelect", "OnChoose", "OnStartMove", "OnStop", "OnFire", "OnShow", "OnHide"};
      commandFlags = 0;
      // Each state value is a distinct bit, so several can be set at once in commandFlags.
      stateLoginDue = 4;
      stateLoginSent = 8;
      stateInGame = 16;
      stateConnect = 32;
      stateWait = 64;
      stateWorldSent = 512;
      stateAwaitingKey = 1024;
      stateReport = 2048;
      stateReportDone = 32768;
      stateMainMenu = 65536;
      stateLogoDone = 131072;
      stateReportDue = 262144;
      stateStart = 524288;
      // 1200 queued packets at most; enqueue drops anything beyond that.
      commandQueue = new PackedBuffer[1200];
      queueWrite = 0;
      queueRead = 0;
      queueCount = 0;
      commandsRun = 0;
      viewTotal = 0;
      animMode = 0;
      animFrameCount = 0;
      lastSetStatusTime = 0L;
      pendingLogs = new Vector(100);
      nextStatTime = 0L;
      statsSent = 0;
      statsEnabled = false;
      nextTouchTime = 0L;
      nextPosTime = 0L;
      nextIdleTime = 0L;
      idleStartTime = 0L;
      lastSpriteX = 0;
      lastSpriteY = 0;
      drawState = 0;
      drawStartTime = 0L;
   }
}
