/*
 * Starts the game as a MIDlet. The constructor creates a GameCanvas and a thread that runs run,
 * which sleeps frameDelay ms, calls the canvas's tick and counts frames until releaseInstance
 * clears the static instance. startApp puts the canvas on screen. openDownloadPage reads the Term
 * property, picks a brand from its first letter and opens a download URL through the platform.
 * frameDelay and frameCount are static, and MapScene reads frameCount for its shake.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{

    public GameMIDlet()
    {
        engine = new GameCanvas();
        deviceType = '\0';
        instance = this;
        gameThread = new Thread(this);
        // The loop starts here in the constructor, so ticks can run before startApp has shown the
        // canvas.
        gameThread.start();
    }

    public static void releaseInstance()
    {
        instance.notifyDestroyed();
        // Clearing instance makes run's loop test fail, so the thread ends after its current pass.
        instance = null;
    }

    public final void openDownloadPage(int i)
    {
        deviceInfo[0] = getAppProperty("Term");
        deviceInfo[2] = "RES_ID_PLACEHOLDER_0";
        deviceInfo[3] = "RES_ID_PLACEHOLDER_1";
        deviceInfo[4] = "RES_ID_PLACEHOLDER_2";
        deviceInfo[5] = "RES_ID_PLACEHOLDER_3";
        // Term must be a non-empty property, because its first character selects the brand.
        deviceType = deviceInfo[0].charAt(0);
        if (deviceType == 'N')
            deviceInfo[1] = "Nokia";
        else
        if (deviceType == 'E' || deviceType == 'C' || deviceType == 'L' || deviceType == 'V')
            deviceInfo[1] = "Moto";
        else
        if (deviceInfo[0].endsWith("K1"))
            deviceInfo[1] = "Moto";
        else
        if (deviceType == 'K' || deviceType == 'S')
            deviceInfo[1] = "Sonyericsson";
        try
        {
            // i selects resId deviceInfo[i + 2], so 0 to 3 pick the four entries set above.
            platformRequest((new StringBuffer()).append("http://download.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=").append(deviceInfo[i + 2]).append("&chargeMethod=S&feeType=F&brand=").append(deviceInfo[1]).append("&series=").append(deviceInfo[0]).toString());
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    @Override
    public final void startApp()
    {
        Display.getDisplay(this).setCurrent(engine);
    }

    /**
     * Ticks about every frameDelay ms (50 gives roughly 20 ticks a second). Exceptions are
     * swallowed so one failed tick never ends the loop; releaseInstance ends it. frameCount drives
     * the shake parity in MapScene.
     */
    public void run()
    {
        do
        {
            try
            {
                Thread.sleep(frameDelay);
                engine.tick();
                frameCount++;
            }
            catch(Exception exception) { }
        } while(instance == this);
    }

    static GameMIDlet instance;
    static final short DEFAULT_DELAY = 50;
    static short frameDelay = DEFAULT_DELAY;
    GameCanvas engine;
    char deviceType;
    Thread gameThread;
    static String deviceInfo[] = new String[6];
    static int frameCount;

}
