package com.ixtatec.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, as the README's headless command does,
 * and reads and presses through the classes MicroEmulator loaded for it.
 */
final class Phone {
    /** Key codes of the phone description in phone/ (IsoGameCanvas.DEFAULT_KEY_MAP). */
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20;

    private final ClassLoader loader;

    private Phone(ClassLoader loader) {
        this.loader = loader;
    }

    static Phone start() throws Exception {
        return start("memory");
    }

    /** rms: "memory", or "file" for the record store in user.home's .microemulator. */
    static Phone start(final String rms) throws Exception {
        System.setProperty("java.awt.headless", "true");
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        Thread phone = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--quiet", "--rms", rms, "--appclasspath", "target/classes",
                        "com.ixtatec.game.FF42D", "--propertiesjad", "FF42D.jad"});
            }
        });
        phone.setDaemon(true);
        phone.start();
        long end = System.currentTimeMillis() + 30000;
        MIDlet midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == before) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        return new Phone(midlet.getClass().getClassLoader());
    }

    Object get(String className, String field) throws Exception {
        Field f = loader.loadClass("com.ixtatec.game." + className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    Object get(Object owner, String field) throws Exception {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    void setStatic(String className, String field, Object value) throws Exception {
        Field f = loader.loadClass("com.ixtatec.game." + className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    void set(Object owner, String field, Object value) throws Exception {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(owner, value);
                return;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Calls a method of the game's object by its name and argument count. */
    Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls a static method of a game class. */
    Object callStatic(String className, String name, Object... args) throws Exception {
        for (Method m : loader.loadClass("com.ixtatec.game." + className).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Places the car on every checkpoint of track 100, lap after lap, as a driver passes them. */
    void passCheckpoints(Object car, int laps) throws Exception {
        int track = (Integer) callStatic("Director", "findObjectInCurrent", 100);
        int nodes = (Integer) callStatic("Director", "getPointCountInCurrent", track);
        for (int lap = 0; lap < laps; lap++) {
            for (int node = 0; node < nodes; node++) {
                int x = (Integer) callStatic("Director", "pointWorldX", track, node);
                int y = (Integer) callStatic("Director", "pointWorldY", track, node);
                call(car, "place", x, y, 0, -256);
                Thread.sleep(150);
            }
        }
    }

    /** Drives straight on, up held, while the race runs (BattleScene state 11). */
    void driveStraightOn() throws Exception {
        while (((Integer) get("BattleScene", "state")).intValue() == 11) {
            hold(UP, 300);
        }
    }

    /** Drives at a car for a moment as a player does: up held, left or right while it is off to one side. */
    void steerAt(Object car, Object target) throws Exception {
        int[] heading = (int[]) get(car, "heading");
        long dx = (Integer) call(target, "midX") - (Integer) call(car, "midX");
        long dy = (Integer) call(target, "midY") - (Integer) call(car, "midY");
        long cross = heading[0] * dy - heading[1] * dx;
        Object canvas = get("IsoGameCanvas", "instance");
        invoke(canvas, "keyPressed", UP);
        if (Math.abs(cross) > 256L * 8192) {
            hold(cross > 0 ? RIGHT : LEFT, 60);
        } else {
            Thread.sleep(200);
        }
    }

    /** Enters a cheat: '#' and four digits. */
    void cheat(int code) throws Exception {
        press('#');
        for (char c : String.valueOf(code).toCharArray()) {
            press(c);
        }
    }

    /** Presses and releases a key on the game's canvas, then lets a few frames run. */
    void press(int keyCode) throws Exception {
        hold(keyCode, 100);
    }

    /** Holds a key down for a while, as a player does, then lets a few frames run. */
    void hold(int keyCode, long millis) throws Exception {
        Object canvas = get("IsoGameCanvas", "instance");
        invoke(canvas, "keyPressed", keyCode);
        Thread.sleep(millis);
        invoke(canvas, "keyReleased", keyCode);
        Thread.sleep(150);
    }

    private static void invoke(Object canvas, String name, int keyCode) throws Exception {
        Method m = canvas.getClass().getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(canvas, keyCode);
    }

    /** The menu screen now shown, or -1 outside the menus (IsoGameCanvas state 1). */
    int screen() throws Exception {
        Object scene = get("IsoGameCanvas", "currentScene");
        if (scene == null || ((Integer) get("IsoGameCanvas", "state")).intValue() != 1) {
            return -1;
        }
        return ((Integer) get(scene, "screenId")).intValue();
    }

    /** A first run up to the name prompt: English, the splash screens, sound on. */
    void toNamePrompt() throws Exception {
        waitForScreen(11);
        press(SELECT);
        while (screen() != 1) {
            press(SELECT);
        }
        press(SOFT_LEFT);
        waitForScreen(46);
    }

    /** A first run up to the main menu, playing without a name. */
    void toMainMenu() throws Exception {
        toNamePrompt();
        press(DOWN);
        press(SELECT);
        waitForScreen(0);
    }

    /** A first run up to a loaded quick race, waiting for a key (IsoGameCanvas state 4). */
    void toQuickRace() throws Exception {
        toMainMenu();
        press(SELECT);
        waitFor("IsoGameCanvas", "state", 4);
    }

    /** Waits until a static field of a game class holds the value. */
    void waitFor(String className, String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!value.equals(get(className, field))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(className + "." + field + " is " + get(className, field) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    void waitForScreen(int screen) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (screen() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + " did not show; now " + screen());
            }
            Thread.sleep(50);
        }
    }
}
