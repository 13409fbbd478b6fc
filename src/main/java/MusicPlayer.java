/*
 * Plays background MIDI through one static Player. play skips track -1 and the track already
 * current, closes any previous player, loads /mid/<track>.mid, realizes and prefetches it and sets
 * the loop count, then applies the stored volume and starts it. currentTrack also marks whether a
 * player exists: stop, resume, setVolume and stopAndClose act only when it is not -1.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 音乐播放器类
 * 负责播放和管理游戏中的背景音乐
 */
public final class MusicPlayer 
{
 /** 音乐播放器实例 */
 private static Player player;

 /** 音乐类型常量 */
 public static byte TRACK_DEFEAT     = 0,
                    TRACK_TITLE    = 1,
                    TRACK_BATTLE   = 2,
                    TRACK_VICTORY  = 3,
                    TRACK_SHOP     = 4,
                    TRACK_BOSS     = 5,
                    TRACK_TOWN     = 6,
                    TRACK_FIELD    = 7,
                    TRACK_CAVE     = 8,
                    TRACK_ENDING   = 9;

 /** 当前播放的音轨索引 */
 private static int currentTrack = -1;
 
 /** 当前播放循环数 */
 private static int currentLoop = -1;
 
 /** 音量设置 */
 static int volume = 50;

 public MusicPlayer()
 {
 }
 
 /**
  * 停止并关闭播放器
  */
 public static void stopAndClose()
 {
  if(currentTrack != -1)
  {
   try
   {
    player.close();
    // This is reached only if close succeeds; a failed close leaves currentTrack set.
    currentTrack = -1;
   }
   catch(Exception e){}
  }
 }

 /**
  * 设置音量
  * 
  * @param volumeValue 音量值 (0-100)
  */
 public static void setVolume(int volumeValue)
 {
  volume = volumeValue;
  // Clamped to 0 to 100, so 130 becomes 100 and -5 becomes 0. With no track loaded, the value is
  // only stored, and the next play applies it.
  volume = Math.max(0, volume);
  volume = Math.min(100, volume);
  if(currentTrack != -1)
   ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
 }

 /**
  * 停止播放
  */
 public static void stop()
 {
  if(currentTrack != -1)
  {
   try
   {
    player.stop();
   }
   catch(Exception e){}
  }
 }

 /**
  * 播放指定音轨
  * 
  * @param track 音轨索引
  * @param loop 循环播放
  * @throws IOException IO异常
  */
 public static void play(int track, int loop) throws IOException
 {
  if(track == -1 || track == currentTrack)
   return;
   
  if(currentTrack != -1)
  {
   try
   {
    player.close();
   }
   catch(Exception e){}
  }
  // Set before the player exists; the failure path below puts it back to -1.
  currentTrack = track;
  currentLoop  = loop;
  InputStream is = MIDPHelper.getResourceAsStream("/mid/"+track+".mid");
  try
  {
   player = Manager.createPlayer(is, "audio/midi");
   player.realize();
   player.prefetch();
   player.setLoopCount(loop);
   is.close();
  }
  catch(Exception e)
  {
	  e.printStackTrace();
	  if(is != null)
	   is.close();
	  // nothing plays, so a later play of this track tries again
	  currentTrack = -1;
	  return;
  }
  
  try
  {
   // Volume is applied before start, and setVolume reaches the player now because currentTrack is
   // already set.
   setVolume(volume);
   player.start();
  }
  catch(Exception e){}
 }


 /**
  * 恢复播放
  */
 public static void resume()
 {
  if(currentTrack != -1)
  {
   try
   {
    player.start();
   }
   catch(Exception e){}
  }
 }
}
