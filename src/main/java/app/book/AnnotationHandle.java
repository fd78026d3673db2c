/*
 * Immutable snapshot of a player's state: playback position, whether it is playing and whether it
 * is fullscreen. The constructor sets all three and toString prints them for logging.
 */
package app.book;

public class AnnotationHandle {
	private int position;
	private boolean playing;
	private boolean fullscreen;

	public AnnotationHandle(int position, boolean playing, boolean fullscreen) {
		this.position = position;
		this.playing = playing;
		this.fullscreen = fullscreen;
	}
	
	public int getPosition() {
		return position;
	}
	
	public boolean isFullscreen() {
		return fullscreen;
	}
	
	public boolean isPlaying() {
		return playing;
	}

	@Override
	public String toString() {
		return "{ playPosition=" + position + ", isPlaying=" + playing + ", isFullscreen=" + fullscreen + " }";
	}
}
