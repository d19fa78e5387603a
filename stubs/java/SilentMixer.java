/*
 * A Java Sound mixer provider whose one device hands out clips that track open, running and
 * position state but play nothing.
 */
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in for an audio device, for machines that have none (tests only): a Java Sound mixer
 * whose clips keep their state and position as a real one does and play nothing.
 */
public final class SilentMixer extends MixerProvider {

	private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "a stand-in audio device", "1") {
	};
	private static final Line.Info CLIP = new DataLine.Info(Clip.class, null);
	private static final Mixer DEVICE = new Device();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	/**
	 * Returns the device for any info, unlike the MixerProvider contract, which throws
	 * IllegalArgumentException for an unsupported one.
	 */
	public Mixer getMixer(Mixer.Info info) {
		return DEVICE;
	}

	static final class Device implements Mixer {

	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { CLIP };
	}

	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[0];
	}

	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return new Line.Info[0];
	}

	public boolean isLineSupported(Line.Info info) {
		return info.getLineClass() == Clip.class;
	}

	/**
	 * Gives a new clip for any info with no support check, where a real mixer throws
	 * IllegalArgumentException.
	 */
	public Line getLine(Line.Info info) {
		return new SilentClip();
	}

	public int getMaxLines(Line.Info info) {
		return AudioSystem.NOT_SPECIFIED;
	}

	public Line[] getSourceLines() {
		return new Line[0];
	}

	public Line[] getTargetLines() {
		return new Line[0];
	}

	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException();
	}

	public void unsynchronize(Line[] lines) {
	}

	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	public void open() {
	}

	public void close() {
	}

	public boolean isOpen() {
		return true;
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type type) {
		return false;
	}

	public Control getControl(Control.Type type) {
		throw new IllegalArgumentException();
	}

	public void addLineListener(LineListener listener) {
	}

	public void removeLineListener(LineListener listener) {
	}
	}

	/** A clip that holds its frames and position; running it moves nothing. */
	static final class SilentClip implements Clip {

		private AudioFormat format;
		private byte[] data = new byte[0];
		private int frame, loops;
		private boolean open, running;
		private final Vector listeners = new Vector();

		private void send(LineEvent.Type type) {
			for(int i = 0; i < listeners.size(); i++)
				((LineListener)listeners.elementAt(i)).update(new LineEvent(this, type, frame));
		}

		public void open(AudioFormat format, byte[] data, int offset, int length) {
			this.format = format;
			this.data = new byte[length];
			System.arraycopy(data, offset, this.data, 0, length);
			open = true;
			send(LineEvent.Type.OPEN);
		}

		public void open(AudioInputStream stream) throws IOException {
			byte[] all = new byte[(int)(stream.getFrameLength() * stream.getFormat().getFrameSize())];
			int n = 0;
			for(int r; n < all.length && (r = stream.read(all, n, all.length - n)) > 0;)
				n += r;
			open(stream.getFormat(), all, 0, n);
		}

		public void open() {
			open = true;
		}

		public void close() {
			running = open = false;
			send(LineEvent.Type.CLOSE);
		}

		public boolean isOpen() {
			return open;
		}

		public int getFrameLength() {
			return format == null ? 0 : data.length / format.getFrameSize();
		}

		public long getMicrosecondLength() {
			return format == null ? 0 : (long)(getFrameLength() * 1000000L / format.getSampleRate());
		}

		public void setFramePosition(int frames) {
			frame = frames;
		}

		public void setMicrosecondPosition(long microseconds) {
			frame = format == null ? 0 : (int)(microseconds * format.getSampleRate() / 1000000L);
		}

		/**
		 * Loop points are ignored here, while a real clip loops over them.
		 */
		public void setLoopPoints(int start, int end) {
		}

		public void loop(int count) {
			loops = count;
			start();
		}

		/**
		 * The position never moves while running, unlike a real clip, whose frame position
		 * advances.
		 */
		public void start() {
			running = true;
			send(LineEvent.Type.START);
		}

		public void stop() {
			running = false;
			send(LineEvent.Type.STOP);
		}

		public void drain() {
		}

		public void flush() {
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return data.length;
		}

		public int available() {
			return 0;
		}

		public int getFramePosition() {
			return frame;
		}

		public long getLongFramePosition() {
			return frame;
		}

		public long getMicrosecondPosition() {
			return format == null ? 0 : (long)(frame * 1000000L / format.getSampleRate());
		}

		public float getLevel() {
			return -1;
		}

		public Line.Info getLineInfo() {
			return CLIP;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type type) {
			return false;
		}

		public Control getControl(Control.Type type) {
			throw new IllegalArgumentException();
		}

		public void addLineListener(LineListener listener) {
			listeners.addElement(listener);
		}

		public void removeLineListener(LineListener listener) {
			listeners.removeElement(listener);
		}
	}
}
