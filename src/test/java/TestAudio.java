/*
 * Fakes an audio device with Java Sound dynamic proxies: the provider offers one mixer, and every
 * line asked of it is a fresh clip. When a clip is opened with an AudioInputStream, it keeps that
 * stream's frame length, and each start appends it to the shared played list. Any call not handled
 * by name gets a default value chosen by its return type.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, which the test machines lack: a Java Sound mixer whose clips note the
 * frame length of each sound that starts playing.
 */
public class TestAudio extends MixerProvider {

    /** Frame lengths of the clips started, in order. */
    static final List<Long> played = new Vector<Long>();

    /**
     * The body is empty because Mixer.Info's constructor is protected, so only a subclass can
     * create one.
     */
    private static final Mixer.Info INFO = new Mixer.Info("test", "tests", "notes started clips", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) line(Mixer.class);
    }

    private static Object line(Class<?> type) {
        // This is a one-element array so the anonymous handler can update it; each proxy gets its
        // own.
        final long[] frames = new long[1];
        return Proxy.newProxyInstance(TestAudio.class.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            public Object invoke(Object self, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("getMixerInfo")) {
                    return INFO;
                } else if (name.equals("getLine")) {
                    return line(Clip.class);
                } else if (name.equals("open") && args != null && args[0] instanceof AudioInputStream) {
                    frames[0] = ((AudioInputStream) args[0]).getFrameLength();
                } else if (name.equals("start")) {
                    played.add(frames[0]);
                } else if (name.equals("equals")) {
                    return self == args[0];
                } else if (name.equals("hashCode")) {
                    return System.identityHashCode(self);
                } else if (name.equals("toString")) {
                    return "test " + type.getSimpleName();
                }
                Class<?> result = method.getReturnType();
                if (result == boolean.class) {
                    // This makes isLineSupported true, so any line request is accepted, while
                    // every other boolean method returns false.
                    return name.equals("isLineSupported");
                } else if (result == int.class) {
                    return 0;
                } else if (result == long.class) {
                    return 0L;
                } else if (result == float.class) {
                    return 0f;
                }
                return null;
            }
        });
    }
}
