package com.welralio.tattoodesigns;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import imageserver.ImageServer;

/** Shared by the tests: the image server stand-in on the app's port, and waiting on async work. */
public final class TestSupport {

    /** Starts the stand-in server on the port of the app's image_server_url setting. */
    public static ImageServer startServer() throws Exception {
        int port = ImageServer.settingPort(new File("src/main/res/values/strings.xml"));
        for (int attempt = 0; ; attempt++) {
            try {
                ImageServer server = new ImageServer(new File("stubs/server/data"), port);
                server.start();
                return server;
            } catch (BindException e) {
                // Another test run on this machine still holds the port.
                if (attempt >= 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /** Runs the main looper until condition holds (UIL and async-http post back to it). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }
}
