/*
 * Gives Java Sound one mixer, built as a dynamic proxy, whose source lines accept samples, pace
 * them at their frame rate and drop them. One Device handler answers every Mixer and
 * SourceDataLine call by method name, keeping the format, buffer size, open flag and frames
 * written.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card on a machine that has none, used by the play command and the tests:
 * one mixer whose audio lines take the samples at the rate they play and drop them. With it the
 * emulator's MIDI players open and play, so the tests can see which track is playing.
 */
public class SilentAudio extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "drops all samples", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Mixer.class}, new Device(true));
    }

    /** The mixer (mixer true) or one of its lines. */
    private static final class Device implements InvocationHandler {
        private final boolean mixer;
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private int bufferSize = 44100;
        private boolean open;
        private long frames;

        Device(boolean mixer) {
            this.mixer = mixer;
        }

        public Object invoke(Object self, Method m, Object[] a) throws Exception {
            String n = m.getName();
            Class r = m.getReturnType();
            if (n.equals("getMixerInfo")) {
                return INFO;
            } else if (n.equals("isLineSupported")) {
                return Boolean.valueOf(SourceDataLine.class.isAssignableFrom(((Line.Info) a[0]).getLineClass()));
            } else if (n.equals("getLine")) {
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {SourceDataLine.class}, new Device(false));
            } else if (n.equals("getSourceLineInfo") || n.equals("getTargetLineInfo")) {
                return n.equals("getSourceLineInfo") && a == null ? new Line.Info[] {new Line.Info(SourceDataLine.class)} : new Line.Info[0];
            } else if (n.equals("getLineInfo")) {
                return new Line.Info(mixer ? Mixer.class : SourceDataLine.class);
            } else if (n.equals("open")) {
                if (a != null && a.length > 0) {
                    format = (AudioFormat) a[0];
                    bufferSize = a.length > 1 ? ((Integer) a[1]).intValue() : bufferSize;
                }
                open = true;
            } else if (n.equals("close")) {
                open = false;
            } else if (n.equals("isOpen") || n.equals("isRunning") || n.equals("isActive")) {
                return Boolean.valueOf(open);
            } else if (n.equals("write")) {
                // Samples are taken no faster than they would play.
                int len = ((Integer) a[2]).intValue();
                frames += len / format.getFrameSize();
                Thread.sleep((long) (1000L * len / format.getFrameSize() / format.getFrameRate()));
                return new Integer(len);
            } else if (n.equals("getFormat")) {
                return format;
            } else if (n.equals("getBufferSize") || n.equals("available")) {
                return new Integer(bufferSize);
            } else if (n.equals("getFramePosition")) {
                return new Integer((int) frames);
            } else if (n.equals("getLongFramePosition")) {
                return new Long(frames);
            } else if (n.equals("getMicrosecondPosition")) {
                return new Long((long) (frames * 1000000L / format.getFrameRate()));
            } else if (n.equals("getControls")) {
                return new Control[0];
            } else if (n.equals("getSourceLines") || n.equals("getTargetLines")) {
                return new Line[0];
            } else if (n.equals("getMaxLines")) {
                return new Integer(AudioSystem.NOT_SPECIFIED);
            } else if (n.equals("equals")) {
                return Boolean.valueOf(self == a[0]);
            } else if (n.equals("hashCode")) {
                return new Integer(System.identityHashCode(self));
            } else if (r == boolean.class) {
                return Boolean.FALSE;
            } else if (r == float.class) {
                return new Float(0);
            }
            return null;
        }
    }
}
