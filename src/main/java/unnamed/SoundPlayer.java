/*
 * Singleton that plays MIDI resources for event sounds and can also vibrate. playSound looks up a
 * track, a sound switch and a vibrate switch in DataTable for the event type. playTrack then
 * throttles the request, vibrates, builds the resource name and lets stopPrevious either restart
 * the current player or close it. After that it creates, configures and starts a new Player. The
 * player registers this object as its listener, and playerUpdate closes it at end of media. The
 * static realize and prefetch flags switch those steps off for every later play after their first
 * failure.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import multime.MultiME;

public final class SoundPlayer implements PlayerListener 
{

	private static SoundPlayer instance;
	private String extension;
	private static boolean prefetchEnabled;
	private static boolean realizeEnabled;
	private static long lastPlayTime;
	public Player player;
	public String currentTrack;

	static {
		MultiME.classLoaded("z");
		instance = null;
		prefetchEnabled = true;
		realizeEnabled = true;
		lastPlayTime = 0L;
	}

	{
		this.currentTrack = null;
	}

	/**
	 * Vibrates the device through the app's Display for 250 ms.
	 */
	private static void vibrate() {
		Midlet.getDisplay().vibrate(250);
	}

	private SoundPlayer() {
		extension = ".mid";
	}

	public static SoundPlayer getInstance() {
		if (instance == null) {
			instance = new SoundPlayer();
		}
		return instance;
	}

	public final void playSound(int type) {
		int settingOffset = 0;
		
		// Each event type reads its own group of three settings: type 1 reads 97, 98 and 99, type
		// 0 reads 100, 101 and 102, and any other type reads 94, 95 and 96.
		if (type == 1) {
			settingOffset = 3;
		} else if (type == 0) {
			settingOffset = 6;
		}
		
		playTrack(DataTable.getInt(94 + settingOffset), 
				DataTable.isEnabled(95 + settingOffset), 
				DataTable.isEnabled(96 + settingOffset));
	}

	public final void playTrack(int trackId, boolean enabled, boolean vibrate) {
		long currentTime = System.currentTimeMillis();
		// A call within 500 ms of the last accepted one is dropped entirely, vibration included.
		// The timestamp is taken before the enabled checks, so a silent call still starts a new
		// window.
		if (currentTime - lastPlayTime < 500L) {
			return;
		}
		lastPlayTime = currentTime;
		
		if (vibrate) {
			vibrate();
		}
		
		if (!enabled) {
			return;
		}
		
		// A trackId of 0 plays nothing, and setting 106 being enabled also skips playback, though
		// any vibration has already happened.
		if (trackId == 0 || DataTable.isEnabled(106)) {
			return;
		}
		
		// The resource path is "/" plus the string at 827+trackId plus ".mid", so trackId 2 reads
		// string 829.
		String filename = "/" + DataTable.getString(827 + trackId) + extension;
		
		// false means the same track was restarted in the existing player, so no new player is
		// built.
		if (!stopPrevious(filename)) {
			return;
		}
		
		InputStream stream = MultiME.getResourceAsStream(this.getClass(), filename, "z");
		// Recorded before the null check, so a missing resource still becomes the current track
		// name.
		currentTrack = filename;
		
		if (stream == null) {
			return;
		}
		
		try {
			player = null;
			player = Manager.createPlayer(stream, "audio/midi");
			player.addPlayerListener(this);
			
			if (realizeEnabled) {
				try {
					player.realize();
				} catch (Exception e) {
					realizeEnabled = false;
				}
			}
			
			// Volume is setting 105 times ten, so 7 gives level 70. If the control is missing,
			// setting 103 is cleared and the thrown exception sends control to the cleanup below,
			// so this play is silent and later plays skip the volume step.
			if (DataTable.getInt(103) == 1) {
				try {
					VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
					volumeControl.setLevel(DataTable.getInt(105) * 10);
				} catch (Exception e) {
					DataTable.setInt(103, 0);
					throw new NullPointerException();
				}
			}
			
			if (prefetchEnabled) {
				try {
					player.prefetch();
				} catch (Exception e) {
					prefetchEnabled = false;
				}
			}
			
			player.start();
			return;
		} catch (Exception e) {
			try {
				// Without a player the stream is closed directly; otherwise the player is closed
				// after removing its listener.
				if (player == null) {
					stream.close();
					return;
				}
				
				try {
					player.removePlayerListener(this);
				} catch (Exception e2) {
				}
				
				player.close();
				return;
			} catch (Exception e2) {
				return;
			}
		}
	}

	/**
	 * End of media closes the player and clears the reference; other events leave both.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		try {
			if (event == END_OF_MEDIA) {
				player.close();
				this.player = null;
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	private boolean stopPrevious(String newTrack) {
		boolean shouldStart = true;
		
		// For the same track, the listener is removed and the existing player is stopped and
		// started again, which returns false. Any other track has its player stopped and closed
		// and the field cleared, which returns true.
		if (player != null) {
			if (currentTrack != null && currentTrack.equals(newTrack)) {
				try {
					player.removePlayerListener(this);
				} catch (Exception e) {
				}
				
				try {
					player.stop();
				} catch (Exception e) {
					player = null;
				}
				
				try {
					player.start();
					shouldStart = false;
					return shouldStart;
				} catch (Exception e) {
					player = null;
					return shouldStart;
				}
			}
			
			try {
				player.stop();
			} catch (Exception e) {
			}
			
			try {
				player.close();
			} catch (Exception e) {
			}
			
			player = null;
		}
		return shouldStart;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("z");
		instance = null;
		prefetchEnabled = true;
		realizeEnabled = true;
		lastPlayTime = 0L;
	}

	/**
	 * Unlike the static initializer, this leaves realize and prefetch disabled until
	 * staticClinitSuperClone runs.
	 */
	public static void staticSuperCleaningRoutine() {
		instance = null;
		prefetchEnabled = false;
		realizeEnabled = false;
		lastPlayTime = 0L;
	}
}
